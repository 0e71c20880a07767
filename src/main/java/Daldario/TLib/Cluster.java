package Daldario.TLib;

import Daldario.ComLib.CLSocket;
import Daldario.ComLib.Pack.ListenThreadExt;
import Daldario.ComLib.Pack.Msg;
import Daldario.ComLib.Pack.PackedMsgLib;
import Daldario.ComLib.TKV.TKVList;
import Daldario.ComLib.XKV.XKVList;
import Daldario.ComLib.protocol.Protocol;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Vector;

public class Cluster
{
	private static boolean bDebug = false;
	static int connect_timeout = 3600;
	static int switchover_timeout = 3600;
	static int reconnect_attempts = -1;
	static int reconnect_interval = 20000;
	private int status = 0;
	private int TCSbit_Active = 0x1;
	private TServerDispatchHandler preHandler = null;
	
	static int MAX_SERV_PER_CLUSTER = 2;
	
	// Server Roles 
	static final int ServerRoleUnknown = 0;
	static final int ServerRolePrimary = 1;
	static final int ServerRoleBackup = 2;

	private boolean bCloseAll = false;
	
	/**
	 * Attribute 2 set to this value marks a stored registration. Marked entries are replayed to
	 * every server that connects and survive ha_set_new_primary. Unmarked queued messages go once
	 * to the next primary and are then dropped. Incoming events with this reference id never reach
	 * the user handler.
	 */
	public static final int REF_ID_ABSOLUTE_MAX = Integer.MAX_VALUE; 
	
	EventFactoryIF eventFactory = null;
	
	int sessionID = 0;
	
	public TEvent createEvent(){
		if(eventFactory != null){
			return eventFactory.createEvent();
		}else{
			return new TEvent();
		}
	}
	
	Vector servers;           // list of ListenThreads
	Vector reg_queue;   // queue of registration messages
	
	static TSocketChangeHandler socketChangeHandler;
	SwitchoverTimer switchoverTimer;

	TServer server;     // our parent TServer - in order to dispatch events
	public Cluster(TServer ts)
	{
		server = ts;
		servers = new Vector();
		reg_queue = new Vector();
		switchoverTimer = new SwitchoverTimer (this);
	}

	public void registerServer(TServerListenThreadExt s)
	{
		if(!servers.contains(s))
			servers.addElement(s); 
	}

	public void unregisterServer(TServerListenThreadExt s)
	{
		debug_println("in unregisterServer:");
				
		// first, stop its reconnect timer if set
		if(s.reconnectTimer!=null)
		{
			if(s.reconnectTimer.timer!=null)
			s.reconnectTimer.stop();
		}
		
		// second, remove it from the cluster list
		servers.removeElement(s);		// this is a synchronized operation
	}

	// If there are errors, nothing is returned to the user
	public void closeAll()
	{
		switchoverTimer.stop();
		synchronized(servers)
		{
			int i;
			for(i=0; i<servers.size(); ++i)
			{
				ListenThreadExt item = (TServerListenThreadExt) servers.elementAt(i);
				try { item.closeSocket(); } catch(Exception e){}
			}
		}
	}
	
	private void printServers()
	{
		debug_println(servers.size() + " servers registered {{{");
		synchronized(servers)
		{
			int i;
			for(i=0; i<servers.size(); ++i)
			{
				TServerListenThreadExt ts = (TServerListenThreadExt)servers.elementAt(i);
				debug_println(""+ts.si.getPort() + ":status=" + ServerInfo.decodeStatus(ts.si.status)
												+ ",role=" + ServerInfo.decodeServerRole(ts.si.srv_role)
												+ ( (ts.reconnectTimer!=null) && (ts.reconnectTimer.timer != null)?",timer set":",no timer"));
			}
		}
		debug_println("}}}");
	}
	
	/**
	 * Returns the first member whose role is ServerRolePrimary, the role ha_set_new_primary
	 * assigns, so this is the member that plain requests and user events go through; null if no
	 * member has it.
	 */
	public TServerListenThreadExt find_primary()
	{
		synchronized(servers)
		{
			int i;
			for(i=0; i<servers.size(); ++i)
			{
				TServerListenThreadExt ts = (TServerListenThreadExt)servers.elementAt(i);
				if(ts.si.srv_role == ServerRolePrimary)
				{
					return ts;
				}
			}
		}
		return null;
	}
	
	/**
	 * True once any member holds a role other than 0; otherwise the cluster is treated as a single
	 * server.
	 */
	public boolean isRedundant()
	{
		synchronized(servers)
		{
			int i;
			for(i=0; i<servers.size(); ++i)
			{
				TServerListenThreadExt ts = (TServerListenThreadExt)servers.elementAt(i);
				if(ts.si.srv_role != ServerRoleUnknown)
				{
					return true;
				}
			}
		}
		return false;
	}
	
	// Returns the stored registration with the same msg id (for msgs 5 and 7; for 6, the stored 5)
	// or, for other msgs, the one with a matching DN
	private synchronized reg_msg registrationExists(PackedMsg m)
	{
		int bKeyIsMsgId = 0;
		int id_to_find = m.getMsgId();
		String dn_to_find = null;
		String dn;
		reg_msg rm = null;

		switch(m.getMsgId())
		{
			case TServer.RequestUnregisterAll:
				id_to_find = TServer.RequestRegisterAll;
			case TServer.RequestRegisterAll:
			case TServer.RequestSetInputMask:
				bKeyIsMsgId = 1;
				break;
			default:
				bKeyIsMsgId = 0;
				try {
					dn_to_find = m.getStringAttribValue(TServer.AttributeThisDN);
				} catch(Exception e) { dn_to_find = null; }
				break;
		}

		// search for it now
		int i;
		for(i=0; i<reg_queue.size(); ++i)
		{
			rm = (reg_msg)reg_queue.elementAt(i);
			if(bKeyIsMsgId != 0)
			{
				// compare the msg ids
				if(rm.msg.getMsgId() == id_to_find)
					return rm;
			}
			else
			{
				// compare the DN attr
				// if one doesn't have a DN, skip it
				try {
					dn = rm.msg.getStringAttribValue(TServer.AttributeThisDN);
				} catch(Exception e) { dn = null; }

				if(dn != null)
				{
					if(dn.equals(dn_to_find)) { return rm; }
				}
			}
		}
		return null;
	}
	
	private PackedMsg store_msg_for_primary(PackedMsg m)
	{
		if(m==null) return null;
		
		reg_msg rm = new reg_msg();
		rm.msg = (PackedMsg) m.dup();
		
		reg_queue.addElement(rm);
		
		return rm.msg;
	}
	
	private synchronized void add_registration(PackedMsg m)
	{
		PackedMsgLib msg = store_msg_for_primary(m);
		
		// the new msg needs to be marked with REF_ID_ABSOLUTE_MAX
		// in order to flush the messages to the next primary
		if(msg != null)
		{
			// The old attribute 2 is deleted first so the stored copy carries only the marker
			// value.
			msg.deleteAttrib(TServer.AttributeReferenceID);
			msg.AddIntAttrib(TServer.AttributeReferenceID, REF_ID_ABSOLUTE_MAX);
			msg.cutBuffer();
		}
	}

	private synchronized void delete_stored_msg(reg_msg rm_to_delete)
	{
		if(rm_to_delete==null) return;
		if(rm_to_delete.msg != null)
		{
			// no need to dealloc
		}
		int i;
		if((i=reg_queue.indexOf(rm_to_delete)) != -1)
			reg_queue.removeElementAt(i);
	}

	private synchronized void delete_all_registration()
	{
		reg_queue.removeAllElements();
	}

	public TServerListenThreadExt getCurrentTServerListenThreadExt()
	{
		Thread t = Thread.currentThread();
		if(t instanceof TServerListenThreadExt)
			return (TServerListenThreadExt)t;
		else
			return null;
	}
	
	// 	possible return values
	//	-1 	an error occurred
	//	 0  otherwise
	int haSendMsg(PackedMsg m, TKVList h_list_cdata, TKVList h_list_assn) throws TServerEx
	{
		TServerListenThreadExt s;
		int ret_val = 0;
		reg_msg rm = null;
		
		// Registrations (5, 3) are stored once, 4 and 6 drop the stored one, and 7 replaces it.
		// All of them are then sent to every connected member with status 200. Other messages go
		// only to the target or are queued unmarked.
		switch(m.getMsgId())
		{
			case TServer.RequestRegisterAll:
			case TServer.RequestRegisterAddress:
				// add the registration to the store queue
				if(registrationExists(m) == null)
				{
					// if we get here, the registration didn't yet exist, so queue it up!
					add_registration(m);
				}
				
				if(isRedundant()==false)
				{
					s = getCurrentTServerListenThreadExt();
					if(s.si.status == 100)
					{
						s.si.status = 200;
					}
				}
				break;
			case TServer.RequestUnregisterAddress:
			case TServer.RequestUnregisterAll:
				if((rm=registrationExists(m)) != null)
				{
					// remove the message from the list
					delete_stored_msg(rm);
				}
				break;
			case TServer.RequestSetInputMask:
				if((rm=registrationExists(m))!=null)
				{
					delete_stored_msg(rm);
				}
				add_registration(m);
				break;
			default:
				// find the current primary and send just to him
				if( ((s = find_primary())!=null) && (s.si.socket.isConnected()==true) )
				{
					try {
						m.SendToSocket(s.si.socket);
					} catch(Exception ex) { ret_val = -1; };
				}
				else
				{
					//
					// just save the message - no primary to send it to
					//
					store_msg_for_primary(m);
				}
				return ret_val;
		}

		// send the registration to every server with a completed connection
		 synchronized(servers)
		 {
			int i;
			for(i=0; i<servers.size(); ++i)
			{
				s = (TServerListenThreadExt)servers.elementAt(i);
				if(s.si.socket.isConnected() && s.si.status == 200)
				{
					try {
						m.SendToSocket(s.si.socket);
					} catch(Exception ex) { return -1; }
				}
			}
		}
		return ret_val;
	}
	
	public synchronized void send_registration_to_server(CLSocket s)
	{
		int i;
		PackedMsgLib m;
		reg_msg rm;
		int ref_id;
		for(i=0; i<reg_queue.size(); ++i)
		{
			rm = (reg_msg)reg_queue.elementAt(i);
			m = rm.msg;

			// let's see what the REF_ID is
			try {
				ref_id = m.getIntAttribValue(TServer.AttributeReferenceID);
			} catch(Exception ex) { ref_id = 0; }

			// this needs to be sent to the server
			if(ref_id == REF_ID_ABSOLUTE_MAX)
			{
				try {
					m.SendToSocket(s);
				} catch(Exception ex) {}
			}
		}
	}
	
	// for HA connections and redundant servers which join existing clusters
	public synchronized void ha_set_new_primary(TServerListenThreadExt ts)
	{
		ServerInfo si = ts.si;
		int i;
		PackedMsgLib m;
		reg_msg rm;
		int ref_id;

		si.set_role(ServerRolePrimary);		// note that we've switched to the primary server
									// so that all requests will send to this
									// until, of course, it goes down!
	
		for(i=0; i<reg_queue.size(); )
		{
			rm = (reg_msg)reg_queue.elementAt(i);
			m = rm.msg;

			// let's see what the REF_ID is
			try {
				ref_id = m.getIntAttribValue(TServer.AttributeReferenceID);
			} catch(Exception ex) { ref_id = 0; }

			// then, it isn't stored and should be sent to the server
			if(ref_id != REF_ID_ABSOLUTE_MAX)
			{
				try {
					m.SendToSocket(si.socket);
				} catch(Exception ex) {}

				// we delete the message from the list
				// no matter what!
				reg_queue.removeElementAt(i);
			}
			else
			{
				// do not increment i if we deleted the message
				++i;
			}
		}
		if(socketChangeHandler != null)
			socketChangeHandler.socket_changed(si.socket);
	}
	
	// Start new listeners
	public TServerListenThreadExt ha_connect(ServerInfo info, String host, int port)
	{
		CLSocket s = null;
		XKVList x_param = null;
		String app_name = info.appl_name;
		String app_passwd = info.appl_passwd;
		TServerListenThreadExt ts = null;
		TServerListenThreadExt oldTs = null;

		if((info.proto_param)!=null)
		{
			try { x_param = (XKVList)info.proto_param.dup(); }
			catch(Exception ex)	{}
			
			if(x_param == null) x_param = new XKVList();
		
			x_param.addString("host", host);
			x_param.addInt("port", port);
		}
		
		// By this time, the info structure should be filled
		try {
			// Any old entry at the same host and port that has a reconnect timer is removed first.
			// It is replaced by the new thread and frees a slot under MAX_SERV_PER_CLUSTER.
			s = new CLSocket(host, port);
			if((oldTs = find_by_location(host, port))!=null)
			{
				if(oldTs.reconnectTimer != null)
				{
					unregisterServer(oldTs);
					oldTs.reconnectTimer.stop();
				}
			}
			
			// At most MAX_SERV_PER_CLUSTER (2) members; a further connect returns null.
			if(servers.size() < MAX_SERV_PER_CLUSTER)
			{
				ts = new TServerListenThreadExt(s, server);
				ts.setProtocol(x_param != null ? Protocol.createFromXKVList(x_param) : TServer.proto);
				ts.reconnectTimer = new ReconnectTimer(this);
				
				//we should set info to created TServerListenThreadExt before register it
				ts.si = info;
				ts.setCluster(this);

				registerServer(ts);
				ts.start();
				
            }
			else
			{	
				s.close();
				return null;
			}
		} catch (Exception ex)
		{
			try { if(s != null) s.close(); } catch(Exception ex2) {}
			return null;
		}

		// Role 0 keeps the new member from being a target until a connect event assigns its role.
		info.socket = s;
		info.srv_prev_role = ServerRoleUnknown;
		info.srv_role = ServerRoleUnknown;
		
		// 100 means the registration was sent. Event 95 replays stored registrations and moves it
		// to 200, the only status that receives broadcast registrations.
		info.status = 100;

		// register
		try {
			ts_send_registration(info.socket, app_name, app_passwd);
		} catch(Exception ex2)
		{
			ts.bNoNotification = true;
			ts_conn_close(ts);
			return null;
		}
		
		return ts;
	}
	
	// clean up the ListenThreadExt
	public void ts_conn_close(TServerListenThreadExt ts)
	{
		if(ts==null)
			return;
			
		unregisterServer(ts);
		try { ts.closeSocket(); } catch(Exception ex) {};
	}
	
	// send a registration with protocol
	public void ts_send_registration(CLSocket s, String app_name, String app_passwd)
						throws Exception
	{
		PackedMsgLib m = new PackedMsgLib(TServer.RequestRegisterClient);
		m.AddStringAttrib(TServer.AttributeProtocolVersion, TServer.T_PROTOCOL_VERSION);
		if(app_name != null)
			m.AddStringAttrib(TServer.AttributeApplicationName, app_name);
		
		if(app_passwd != null)
			m.AddStringAttrib(TServer.AttributeApplicationPassword, app_passwd);
		
		// sessionID stays 0 until a connect event carries a positive attribute 108.
		m.AddIntAttrib(TServer.AttributeSessionID, sessionID);
		m.SendToSocket(s);
	}

	private int ha_get_server_port(TKVList h_list, int nServer)
	{
		int port;
		if(h_list == null)
			return 0;
		// Example: nServer 0 gives the key "port-0". A missing or unreadable key yields 0, which
		// callers treat as absent.
		String in = "port-" + nServer;

		try {
			port = (h_list).TKVListGetIntValue(in);
		} catch(Exception ex) { port = 0; }

		return port;
	}

	private String ha_get_server_host(TKVList h_list, int nServer)
	{
		String host = null;
		if(h_list == null)
			return null;
		String in = "host-" + nServer;

		try {
			host = (h_list).TKVListGetStringValue(in);
		} catch(Exception ex) { host = null; }

		return host;
	}

	// see if a socket is already open to the server passed in the list
	// - if not then connect it with the server info of ts
	private TServerListenThreadExt ha_open_server(TServerListenThreadExt ts, TKVList h_list)
	{
		ServerInfo si = ts.si;
		int port;
		String host;
		ServerInfo info;
		TServerListenThreadExt newts = null;
		
		port = ha_get_server_port(h_list, 0);
		host = ha_get_server_host(h_list, 0);
		
		if((port==0)||(host == null))
			return null;
		
		// A connected member at that location is reused. A stale one is unregistered so ha_connect
		// has a free slot.
		if((newts = find_by_location(host, port))!=null)
		{
			// socket is already open
			// but let's check if it's perhaps been
			// closed. If so, reopen it, else return
			if((newts.si.socket != null) && (newts.si.socket.isConnected()==true))
			{
				return newts;
			}
			unregisterServer(newts);
		}

		// The new member inherits app name, password, protocol parameters and reconnect count from
		// ts.
		info = new ServerInfo(this);
		info.srv_name = "(byRef)";
		info.appl_name = si.appl_name;
		info.appl_passwd = si.appl_passwd;
		info.setHost(host);
		info.setPort(port);

		if((si.proto_param)!=null)
		{
			try { info.proto_param = (XKVList)si.proto_param.dup(); }
			catch(Exception ex)	{}
		}

		info.rattempt = si.rattempt;
		return ha_connect(info, host, port);
	}

	// Just switch primaries
	private TServerListenThreadExt ha_switch_primary_by_kvlist(CLSocket s, TKVList h_list)
	{
		int port;
		String host;
		TServerListenThreadExt ts;
		
		port = ha_get_server_port(h_list, 0);
		host = ha_get_server_host(h_list, 0);
		ts = find_by_location(host, port);

		if( (port !=0) && (host!=null) && (ts!=null) )
		{
			ha_set_new_primary(ts);
			return ts;
		}
		return null;
	}
	
	// the server has disconnected - close the whole cluster
	private void do_event_server_disconnected(TServerListenThreadExt s)
	{
		debug_println("in do_event_server_disconnected:",s);
		TCloseServer();
	}
	
	// Return 0 if at least one socket was still active
	public int TCloseServer()
	{
		int i;
		TServerListenThreadExt ts;
		int nstat = -1;

		bCloseAll = true;
		
		// clone is a shallow copy
		Vector servers_copy = (Vector) servers.clone();
		for(i=0; i<servers_copy.size(); ++i)
		{
			ts = (TServerListenThreadExt)servers_copy.elementAt(i);
			ts.bNoNotification = true;
			if(true==ts.si.socket.isConnected())
				nstat = 0;
			ts_conn_close(ts);
		}
		
		delete_all_registration();
		// Event 51 is sent only if there were members. nstat stays -1 when no socket was
		// connected.
		if(servers_copy.size()>0)
		{
			TEvent e = createEvent();
			e.Event = TServer.EventServerDisconnected;
			server.dispatch_handler.dispatch_function(e);
		}
		
		switchoverTimer.stop();
		bCloseAll = false;
		return nstat;
	}
	
	void switchover_verify()
	{
		TServerListenThreadExt ts;
		// With members left but none holding the target role, the cluster is closed.
		if((find_primary() == null) && ((ts = find_by_cluster())!=null))
		{
			do_event_server_disconnected(ts);
		}
	}
	
	// Reconnect to the right server
	void reconnect_callback(TServerListenThreadExt s)
	{
		if(s == null) return;

		ServerInfo info = s.si;
		s.si.srv_prev_role = ServerRoleUnknown;
		info.srv_role = ServerRoleUnknown;
		
		if(	(ha_connect(s.si, s.si.getHost(), s.si.getPort()))==null)
		{
			ha_process_server_disconnect(s);
		}
	}
	
	// Return 1 if there are no more servers
	public int ha_process_server_disconnect(TServerListenThreadExt s)
	{
		printServers();
		
		// The other member's flags plus status below 100 (0 when there is no other member) means
		// nobody can take over, so the whole cluster is closed.
		if(get_cluster_stat_other(s) < 100)
		{
			do_event_server_disconnected(s);
			return 1;
		}
		
		// Losing the target member: close it and give another member switchover_timeout to take
		// the role; switchover_verify closes the cluster if none has.
		if(s.si.srv_role == ServerRolePrimary)
		{
			// start switchover timer
			ts_conn_close(s);
			switchoverTimer.start(switchover_timeout);
		}
		else
		{
			if(s.si.rattempt == 0)
			{
				// If we've got 0 rattempts then we go through the
				// normal disconnect process
				ts_conn_close(s);
			}
			else
			{
				// Otherwise, we reset the role so reconnect works as connect
				ServerInfo info = s.si;
				s.si.srv_prev_role = ServerRoleUnknown;
				info.srv_role = ServerRoleUnknown;
				// Set new r_attempt
				if(s.si.rattempt > 0)
					--s.si.rattempt;
				else
					s.si.rattempt = reconnect_attempts;
					
				// Now initiate the reconnect timer
				if(s.reconnectTimer != null)
					s.reconnectTimer.start(reconnect_interval, s);
			}
		}
		
		return 0;
	}
	
	private int get_cluster_stat_other(TServerListenThreadExt s)
	{
		TServerListenThreadExt ts;
		synchronized(servers)
		{
			int i;
			for(i=0; i<servers.size(); ++i)
			{
				ts = (TServerListenThreadExt)servers.elementAt(i);
				if(ts.equals(s)==false)
				{
					return ts.si.getFlags() + ts.si.status;
				}
			}
		}
		return 0;
	}
	
	// TODO: verify host can handle partial names, uppercase etc..
	private TServerListenThreadExt find_by_location(String host, int port)
	{
		TServerListenThreadExt ts = null;

		if (host == null)
		{
			return ts;
		}

		String host_name = host;
		try
		{
			host_name = InetAddress.getByName( host).getHostAddress();
		} catch (UnknownHostException e){}

		synchronized(servers)
		{
			for(int i=0; i < servers.size(); ++i)
			{
				ts = (TServerListenThreadExt)servers.elementAt(i);
				if( ts != null
					&&	host_name.equalsIgnoreCase( ts.si.getHost())
					&&	ts.si.getPort() == port )
				{
					return ts;
				}
			}
		}
		return null;
	}
	
	/**
	 * The first registered member, whatever its role.
	 */
	private TServerListenThreadExt find_by_cluster()
	{
		if(servers.size()!=0)
			return (TServerListenThreadExt)servers.elementAt(0);
			
		return null;
	}
	
	private void process_event(TEvent e, TServerDispatchHandler dh)
	{
		dh.dispatch_function(e);
	}
	
	private void process_event_locally(TEvent e)
	{
		// don't do anything
	}

	// Return 0 if the message is not an HA-related message and proceeding with
	// normal execution is ok
	// Return 1 if the message is HA and we finished processing locally
	// Return 2 if the message is HA and the event was forwarded
	private int process_ha_event(TServerListenThreadExt ts, TEvent e, TServerDispatchHandler dh)
	{
		int msg_id;
		int status=0;
		TServerListenThreadExt oldts = null;
		ServerInfo info;
		TKVList h_list = null;
		
		info = ts.si;
		PackedMsgLib pm = e.getPackedMsg();
		
		if(pm==null)
			return 0;
		
		Msg m = pm.unpack();
		if(m==null)
			return 0;

		msg_id = m.getMsgId();
		switch(msg_id)
		{
			// Attribute 95 picks the sender's role: 0 makes it the target, 1 gives it role 2.
			// Without the attribute, the first connect event counts as 0 and later ones as -1
			// (TCSbit_Active is already set by then).
			case TServer.EventLinkDisconnected:
			case TServer.EventLinkConnected:
				if(msg_id == TServer.EventLinkConnected)
				{	
					info.states |= ServerInfo.LINK_CONNECTED;
				}
				else
				{
					info.states &= ~ServerInfo.LINK_CONNECTED;
				}
				// see if we already have a primary 
				// passed by the multireq message
				try {
					status = m.getIntAttribValue(TServer.AttributeRegistrationCode);
				} catch(Exception ex){
					if(	((this.status & TCSbit_Active) > 0)
						)
						status = -1;
					else
						status = 0;
						
				}
				this.status |= TCSbit_Active;

				int _sessionID = 0;	
				try{
					_sessionID = m.getIntAttribValue(TServer.AttributeSessionID);
				}
				catch(Exception ex){ _sessionID = 0;}
				boolean bNeedLoggingFilters = false;
				// The first positive session id is adopted. A later different id sets
				// bNeedLoggingFilters and is adopted only when status is 0, so the sender is
				// dropped and re-registered with the current sessionID.
				if(_sessionID>0)
				{
					if(sessionID>0)
					{
						if(sessionID!=_sessionID)
						{
							bNeedLoggingFilters=true;
							if(status==0)
							{
								sessionID=_sessionID; 
							}
						}
					}
					else
						sessionID=_sessionID;
				}
				
				if(status != -1)
				{
					// we have already seen a primary cluster member
					// so just add the new server into the cluster and 
					// designate the new primary
					
					try
					{
						h_list = m.getTKVListAttribValue(TServer.AttributeUserData);
					} catch (Exception e1){};
					if(h_list != null)
					{
						// add the server passed in the list - if it isn't aready open
						ha_open_server(ts, h_list);
					}

					if(status == 0)
						ha_set_new_primary(ts);
					else if(status == 1)
					{
						info.set_role(ServerRoleBackup);
					}

				}
				else 
				{
					// no primary yet - a single server
					// is automatically designated as primary
					if( isRedundant() == false )
					{
						ha_set_new_primary(ts);
					}
				}
				
				// if we get a new server's connect message
				// make sure that the server gets the registrations
				if(m.getMsgId() == TServer.EventLinkConnected)
				{
					if(info.status == 100)
					{
						send_registration_to_server(info.socket);
						info.status = 200;
					}
				}
				if(info.srv_role == ServerRolePrimary)
				{
					process_event(e, dh);
					return 2; 			// primary server will handle this - we're done!
				}
				else
				{
					// No target yet: start the switchover timer and finish locally.
					if( (find_primary()==null) )
					{
						switchoverTimer.start(switchover_timeout);
						break;
					}
					
					if(bNeedLoggingFilters==true)
					{
						// We need to "disconnect" it first
						ts.bNoNotification = true;
						ts.disconnect();
						ts.si.status = 0; // Reset for the timer reconnect
						// now init the timer
						if(ts.reconnectTimer == null)
						ts.reconnectTimer = new ReconnectTimer(this);
						System.out.println(""+ts.si.getPort()+" "+ _sessionID+" reconnect_interval: "+ Integer.toString(reconnect_interval));
						ts.reconnectTimer.start(reconnect_interval, ts);
					}
				}
				break;
			case TServer.EventRestoreConnection:
				try {
					h_list = m.getTKVListAttribValue(TServer.AttributeUserData);
				} catch (Exception e1) { h_list = null; }
				int nSwitch;
				try {
					nSwitch = m.getIntAttribValue(TServer.AttributeServerRole);
				} catch(Exception ex) { nSwitch = -1; }

				// nSwitch 1 gives the sender role 2 and the other member the target role. A known
				// member named in the list then also becomes a target; without one the sender
				// keeps role 2.
				if(nSwitch == 1)
				{
					if(servers.size() > 1)
					{
						// swap the roles inside the cluster
						ts.si.srv_role = ServerRoleBackup;
						for(int i=0; i<MAX_SERV_PER_CLUSTER; ++i)
						{
							oldts = (TServerListenThreadExt)servers.elementAt(i);
							if(ts != oldts)
								oldts.si.srv_role = ServerRolePrimary;
						}
					}
					if((h_list == null) || (ha_switch_primary_by_kvlist(info.socket, h_list) == null))
					{
						info.srv_role = ServerRoleBackup;
					}
				}
				// With no list or no host-0 entry this opens nothing.
				ha_open_server(ts, h_list);
				break;
			case TServer.EventPrimaryChanged:
				ha_set_new_primary(ts);
				// The sender becomes the target. For each other member whose link is down, a
				// synthetic event 95 goes to the handler.
				if( (servers.size() > 1) && ((info.states & ServerInfo.LINK_CONNECTED) > 0))
				{
					for(int i=0; i<MAX_SERV_PER_CLUSTER; ++i)
					{
						oldts = (TServerListenThreadExt)servers.elementAt(i);
						if( (ts != oldts) && ((oldts.si.states & ServerInfo.LINK_CONNECTED) == 0))
						{
							process_event(new TEvent(TServer.EventLinkConnected), dh);
						}
					}
				}
				process_event(e, dh);
				return 2;					// no switchover!
			default:
				return 0;
		}
		process_event_locally(e);
		return 1;
	}
	
	protected void setPreHandler(TServerDispatchHandler preHandler)
	{
		this.preHandler = preHandler;
	}
	
	public void dispatch_function(TEvent e, TServerDispatchHandler dh)
	{
		// call preHandler before evaluation of Event could cause reconnect!!!
		if(preHandler != null)
		{
			preHandler.dispatch_function(e);
		}
		
		if (TLib.isHS())
		{
			TServerListenThreadExt ts	= getCurrentTServerListenThreadExt();
			if(ts == null)
			{
				// not called from a server listen thread
				dh.dispatch_function(e);
				return;
			}
			
			// During TCloseServer, event 51 bypasses HA filtering.
			if( (e.Event == TServer.EventServerDisconnected) && (bCloseAll==true))
			{
				dh.dispatch_function(e);
				return;
			}

			// If we get a message and we are auto-trying to reconnect, then we
			// succeeded in reconnecting !
			if(ts.reconnectTimer != null)
				ts.reconnectTimer.stop();	// just in case

			int res = process_ha_event(ts, e, dh);

			switch(res)
			{
				case 0:
					int ref_id;
					try
					{
						ref_id = e.ReferenceID;
					} catch(Exception ex) { ref_id = -1; }
					// events from the other servers may come BUT
					// if we have changed role, do not send these to the user
					if(	(find_primary() == ts) &&
						(ref_id != REF_ID_ABSOLUTE_MAX)
					   )
					{
						// yes, this is the primary server, so we process as usual
						process_event(e, dh);				
					}
					else
					{
						process_event_locally(e);
					}
				break;
			}
		}
		else
			dh.dispatch_function(e);
	}
	
	public void SendMsg(PackedMsg m, TKVList h_list_cdata, TKVList h_list_assn) throws TServerEx
	{	
		TServerListenThreadExt s;
		reg_msg rm = null;
		
		// Attributes 17 and 53 are added before storing, so replayed registrations carry them.
		m.AddKVListAttrib(TServer.AttributeReason, h_list_cdata);
		m.AddKVListAttrib(TServer.AttributeExtensions, h_list_assn);
		
		// TODO: technically, we should add the message to the queue, then try to remove
		// it off. This covers all cases, even if we have an open socket in our cluster list
		// and the server disconnects while the logic is processed below.

		switch(m.getMsgId())
		{
			case TServer.RequestRegisterAll:
			case TServer.RequestRegisterAddress:
				if(registrationExists(m) == null)
				{
					// if we get here, the registration didn't yet exist, so queue it up!
					add_registration(m);
				}
				if(isRedundant()==false)
				{
					s = find_by_cluster();
					if(	s!=null && 
						s.si.status == 100)
					{
						s.si.status = 200;
					}
				}
				break;
			case TServer.RequestUnregisterAddress:
			case TServer.RequestUnregisterAll:
				// always remove the previous registration for unregister and reregister
				if((rm=registrationExists(m))!=null)
				{
					delete_stored_msg(rm);
					rm=null;
				}
				break;
			case TServer.RequestSetInputMask:
				if((rm=registrationExists(m))!=null)
				{
					delete_stored_msg(rm);
					rm=null;
				}
				add_registration(m);
				break;
			default:
				// send to the current primary, or store the message until there is one
				if( ((s = find_primary())!=null) && (s.si.socket != null))
				{
					if(s.si.socket.isConnected()==true)
					{				
						try {
							m.SendToSocket(s.si.socket);
						} catch(Exception ex) { throw new TServerEx(3, "Cannot send: " + ex.getMessage()); };
					}
					else
					{
						store_msg_for_primary(m);
					}
				}
				else
				{
					store_msg_for_primary(m);
				}
				return ;
		}

		synchronized(servers)
		{
			int i;
			for(i=0; i<servers.size(); ++i)
			{
				s = (TServerListenThreadExt)servers.elementAt(i);
				if((s.si.socket != null) && s.si.socket.isConnected()
					&&(s.si.status == 200))
				{
					try {
						m.getIntAttribValue(TServer.AttributeReferenceID);
						m.SendToSocket(s.si.socket);
					} catch(Exception ex) { throw new TServerEx(3, "Cannot send: " + ex.getMessage()); };
				}
			}
		}
		
		if(rm != null)
		{
			delete_stored_msg(rm);
			rm=null;
		}
	}

	public void TProtocolReconfig(XKVList x_param) throws Exception
	{
		ListenThreadExt ts;
		int i;
		for(i=0; i<servers.size(); ++i)
		{
			ts = (TServerListenThreadExt)servers.elementAt(i);
			if(ts!= null)
			{
				// Each member gets its own Protocol built from x_param.
				ts.setProtocol(Protocol.createFromXKVList(x_param));
				ts.reconfig();
			}
		}
	}

	public void texcept_callback(TServerListenThreadExt ts)
	{
		// Status 0 removes the member from broadcasts. While closing everything, no reconnect is
		// started.
		ts.si.status = 0;
		if(bCloseAll==false){
			ha_process_server_disconnect(ts);
		}
	}
	
	public static void debug_println(String s)
	{
		if(bDebug)
		{
			System.out.println(s);
		}
	}
	
	public static void debug_println(String s, TServerListenThreadExt ts)
	{
		if(bDebug)
			System.out.println(""+ts.si.getPort()+":"+s);
	} 

	public static void setConnectTimeout(int connect_timeout)
	{
		Cluster.connect_timeout = connect_timeout;
	}
	
	public static int getConnectTimeout()
	{
		return Cluster.connect_timeout;
	}
	
	public static void setSwitchoverTimeout(int switchover_timeout)
	{
		Cluster.switchover_timeout = switchover_timeout;
	}
	
	public static int getSwitchoverTimeout()
	{
		return Cluster.switchover_timeout;
	}
	
	public static void setReconnectAttempts(int reconnect_attempts)
	{
		Cluster.reconnect_attempts = reconnect_attempts;
	}
	
	public static int getReconnectAttempts()
	{
		return Cluster.reconnect_attempts;
	}
	public static void setReconnectInterval(int reconnect_interval)
	{
		Cluster.reconnect_interval = reconnect_interval;
	}
	
	public static int getReconnectInterval()
	{
		return Cluster.reconnect_interval;
	}
}
