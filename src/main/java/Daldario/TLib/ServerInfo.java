/*
 * Holds what is kept of one cluster member: its link, registration status, current and previous
 * role, names and protocol settings, a reconnect counter starting at Cluster.reconnect_attempts,
 * and its host and port. set_role moves the former role into srv_prev_role. The decode methods
 * turn status and role numbers into text.
 */
package Daldario.TLib;

import Daldario.ComLib.CLSocket;
import Daldario.ComLib.XKV.XKVList;

import java.net.InetAddress;

/**
 * What the Cluster keeps of one member: its link, registration status (0 none, 100 registration
 * sent, 200 registered), role and reconnect count.
 */
public class ServerInfo
{
    /**
     * A bit value for states, which getFlags returns unchanged.
     */
    static final int LINK_CONNECTED = 0x1;

    CLSocket socket = null;
    int status = 0;
    int srv_role = Cluster.ServerRoleUnknown;
    int srv_prev_role = Cluster.ServerRoleUnknown;
    String srv_name = null;
    String appl_name = null;
    String appl_passwd = null;
    XKVList proto_param = null;
    int rattempt = Cluster.reconnect_attempts;
    int states = 0;
    private String host = null;
    private int port = 0;

    /**
     * Both constructors ignore the cluster argument.
     */
    public ServerInfo(Cluster cluster)
    {
    }

    public ServerInfo(Cluster cluster, CLSocket socket)
    {
	this.socket = socket;
    }

    /**
     * The host is kept as its numeric address, the form Cluster compares it in.
     */
    public void setHost(String host)
    {
	try
	{
	    this.host = InetAddress.getByName(host).getHostAddress();
	}
	catch(Exception e)
	{
	    // When the lookup fails, the host is kept exactly as given.
	    this.host = host;
	}
    }

    public String getHost()
    {
	return host;
    }

    public void setPort(int port)
    {
	this.port = port;
    }

    public int getPort()
    {
	return port;
    }

    public void set_role(int role)
    {
	srv_prev_role = srv_role;
	srv_role = role;
    }

    public int getFlags()
    {
	return states;
    }

    public static String decodeStatus(int status)
    {
	switch(status)
	{
	case 0: return "not registered";
	case 100: return "registration sent";
	case 200: return "registered";
	// Any other value, such as 300, comes back as its digits, "300".
	default: return ""+status;
	}
    }

    public static String decodeServerRole(int role)
    {
	switch(role)
	{
	case 0: return "none";
	case 1: return "primary";
	case 2: return "backup";
	default: return ""+role;
	}
    }
}
