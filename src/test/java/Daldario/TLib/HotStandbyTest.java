/*
 * Runs a TServer in hot-standby mode against two local servers, one started as primary and one as
 * backup, each with a session id and each naming the other as its peer. The test records every
 * socket the Cluster reports through socket_changed. The tests check that registrations reach both
 * members while call requests reach only the primary, and that requests made during a switchover
 * go to the backup. They also check that a lost backup is reconnected and gets the kept
 * registrations, and that TSetParamHA takes one key at a time. start switches HS on before any
 * link opens, and stop resets HS and the Cluster's static settings.
 */
package Daldario.TLib;

import static org.junit.Assert.*;

import Daldario.ComLib.CLSocket;
import Daldario.ComLib.Pack.PackedMsgLib;
import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import standin.StandInServer;

/** Hot standby against a primary and a backup stand-in that name each other. */
public class HotStandbyTest implements TSocketChangeHandler
{
    int primaryPort, backupPort;
    StandInServer primary, backup;
    Harness app = new Harness();
    TServer ts = app.server;
    Vector sockets = new Vector();

    public void socket_changed(CLSocket socket)
    {
	sockets.addElement(socket);
    }

    /**
     * Binds and closes a socket to learn a free port, so each server can be told the other's port
     * before either starts.
     */
    private static int freePort() throws Exception
    {
	ServerSocket s = new ServerSocket(0);
	s.close();
	return s.getLocalPort();
    }

    private StandInServer standIn(int port, String role, int peer, int session) throws Exception
    {
	StandInServer s = new StandInServer(new String[] {""+port, "--role", role,
	    "--peer", "127.0.0.1:"+peer, "--session", ""+session});
	s.start();
	return s;
    }

    @Before
    public void start() throws Exception
    {
	// HS must be on before the link opens, since TServer hands links to its Cluster only while the
	// switch is set.
	TLib.setHS(true);
	primaryPort = freePort();
	backupPort = freePort();
	primary = standIn(primaryPort, "primary", backupPort, 5);
    }

    private void open(int backupSession) throws Exception
    {
	backup = standIn(backupPort, "backup", primaryPort, backupSession);
	app.open(primary);
	Harness.request(backup, TServer.RequestRegisterClient, 1);
	// With matching sessions, this waits up to 5 s for the Cluster to list the backup member with
	// status 200; with a different backup session the wait is skipped and the test itself checks
	// the re-registration.
	for(int i=0; i<500 && backupSession == 5 && (member(backupPort) == null
						     || member(backupPort).si.status != 200); ++i)
	    Thread.sleep(10);
    }

    private TServerListenThreadExt member(int port)
    {
	// Finds the Cluster's member thread for a port, or null once the Cluster has dropped that
	// member.
	for(Object o : ts.ha.servers.toArray())
	    if(((TServerListenThreadExt)o).si.getPort() == port)
		return (TServerListenThreadExt)o;
	return null;
    }

    @After
    public void stop() throws Exception
    {
	ts.TCloseServer();
	primary.kill();
	if(backup != null)
	    backup.kill();
	TLib.setHS(false);
	// The Cluster settings are static and outlive the TServer, so each one that TSetParamHA can
	// change is put back here.
	Cluster.connect_timeout = Cluster.switchover_timeout = 3600;
	Cluster.reconnect_attempts = -1;
	Cluster.reconnect_interval = 20000;
	Cluster.socketChangeHandler = null;
    }

    @Test
    public void registrationsGoToBothOtherRequestsToThePrimary() throws Exception
    {
	open(5);
	int ref = ts.RegisterAddress("1001", TServer.RegisterMode_Share, TServer.CtrlMode_RegisterDefault,
				     TServer.AddressTypeDN, null);
	app.answer(ref, TServer.EventRegistered);
	Harness.request(backup, TServer.RequestRegisterAddress, 1);
	app.answer(ts.MakeCall("1001", "2002", null, 0, null, null, null), TServer.EventDialing);
	Harness.request(primary, TServer.RequestMakeCall, 1);
	// No further event may follow, and the backup must never have received the MakeCall.
	assertNull(app.events.poll(300, TimeUnit.MILLISECONDS));
	for(Object o : backup.received.toArray())
	    assertNotEquals(TServer.RequestMakeCall, ((PackedMsgLib)o).getMsgId());
    }

    @Test
    public void switchoverSendsQueuedRequestsToTheBackup() throws Exception
    {
	Harness pre = new Harness();
	ts.setPreHandler(pre);
	ts.TSetSocketChangeCallback(this);
	TServer.TSetParamHA(TServer.THA_SWO_TIMEOUT, 5000);
	open(5);
	int codes = 0;
	// Each member's EventLinkConnected reaches the pre-handler with its registration code; ORing 1
	// << code for both and expecting 3 means one member has code 0 and the other code 1.
	for(int i=0; i<2; ++i)
	    codes |= 1 << pre.await(TServer.EventLinkConnected).getPackedMsg()
		.getIntAttribValue(TServer.AttributeRegistrationCode);
	assertEquals("the primary's and the backup's", 3, codes);
	// The first socket reported is the TServer's own link to the primary.
	assertSame(ts.serverSocket, sockets.firstElement());

	primary.kill();
	// Waits up to 5 s until the Cluster knows no primary, so the MakeCall below is made while no
	// member takes requests.
	for(int i=0; i<500 && ts.ha.find_primary() != null; ++i)
	    Thread.sleep(10);
	int ref = ts.MakeCall("1001", "2002", null, 0, null, null, null);
	// Once the backup announces itself as primary, the waiting request reaches it, its answer
	// comes back, and the last socket reported is the backup's.
	backup.sendEvent(TServer.EventPrimaryChanged);
	app.await(TServer.EventPrimaryChanged);
	app.answer(ref, TServer.EventDialing);
	Harness.request(backup, TServer.RequestMakeCall, 1);
	assertSame(member(backupPort).si.socket, sockets.lastElement());
    }

    @Test
    public void noSwitchoverWithinTheTimeoutDisconnects() throws Exception
    {
	TServer.TSetParamHA(TServer.THA_SWO_TIMEOUT, 300);
	open(5);
	// With a 300 ms switchover timeout and no EventPrimaryChanged, losing the primary ends in
	// EventServerDisconnected.
	primary.kill();
	app.await(TServer.EventServerDisconnected);
    }

    @Test
    public void lostBackupIsReconnectedAndGetsTheRegistrations() throws Exception
    {
	TServer.TSetParamHA(TServer.THA_BRC_INTERVAL, 200);
	open(5);
	ts.RegisterAll(null);
	ts.UnregisterAll(null);
	app.answer(ts.RegisterAddress("1001", TServer.RegisterMode_Share, TServer.CtrlMode_RegisterDefault,
				      TServer.AddressTypeDN, null), TServer.EventRegistered);
	backup.kill();
	Thread.sleep(500);
	backup = standIn(backupPort, "backup", primaryPort, 5);
	Harness.request(backup, TServer.RequestRegisterClient, 1);
	// The replayed registration carries Cluster.REF_ID_ABSOLUTE_MAX as its reference id, not the
	// application's.
	assertEquals(Cluster.REF_ID_ABSOLUTE_MAX, Harness.request(backup, TServer.RequestRegisterAddress, 1)
		     .getIntAttribValue(TServer.AttributeReferenceID));
	// RegisterAll followed by UnregisterAll must not be replayed to the new backup.
	for(Object o : backup.received.toArray())
	    assertNotEquals("RegisterAll was undone", TServer.RequestRegisterAll, ((PackedMsgLib)o).getMsgId());
    }

    @Test
    public void reconnectStopsAfterTheAttempts() throws Exception
    {
	TServer.TSetParamHA(TServer.THA_BRC_INTERVAL, 100);
	TServer.TSetParamHA(TServer.THA_BRC_ATTEMPTS, 2);
	open(5);
	backup.kill();
	// A plain listener takes the backup's port with address reuse and counts the reconnect
	// attempts until 1.5 s pass with none.
	ServerSocket counter = new ServerSocket();
	counter.setReuseAddress(true);
	counter.bind(new java.net.InetSocketAddress(InetAddress.getLoopbackAddress(), backupPort));
	counter.setSoTimeout(1500);
	int attempts = 0;
	try
	{
	    while(true)
	    {
		Socket s = counter.accept();
		++attempts;
		DataInputStream in = new DataInputStream(s.getInputStream());
		// Reads a 4-byte length and then that many bytes before closing, so each attempt counts
		// once and fails.
		in.readFully(new byte[in.readInt()]);
		s.close();
	    }
	}
	catch(java.net.SocketTimeoutException e)
	{
	    counter.close();
	}
	// With THA_BRC_ATTEMPTS at 2, exactly two attempts arrive, and then the member is removed.
	assertEquals(2, attempts);
	assertNull(member(backupPort));
    }

    @Test
    public void closeEndsEveryLinkWithOneDisconnect() throws Exception
    {
	open(5);
	TServerListenThreadExt b = member(backupPort);
	ts.TCloseServer();
	app.await(TServer.EventServerDisconnected);
	assertNull(app.events.poll(300, TimeUnit.MILLISECONDS));
	assertFalse(ts.serverSocket.isConnected());
	assertFalse(b.si.socket.isConnected());
    }

    @Test
    public void setParamHATakesOneSettingAtATime()
    {
	assertEquals(0, TServer.TSetParamHA(TServer.THA_CON_TIMEOUT, 11));
	assertEquals(0, TServer.TSetParamHA(TServer.THA_SWO_TIMEOUT, 12));
	assertEquals(0, TServer.TSetParamHA(TServer.THA_BRC_ATTEMPTS, 13));
	assertEquals(0, TServer.TSetParamHA(TServer.THA_BRC_INTERVAL, 14));
	// A key that combines two settings returns -1, and any key returns -1 with HS off; the values
	// read back are the ones set before, so neither failed call changed a setting.
	assertEquals(-1, TServer.TSetParamHA(TServer.THA_CON_TIMEOUT | TServer.THA_SWO_TIMEOUT, 15));
	TLib.setHS(false);
	assertEquals(-1, TServer.TSetParamHA(TServer.THA_CON_TIMEOUT, 16));
	assertEquals(11, Cluster.getConnectTimeout());
	assertEquals(12, Cluster.getSwitchoverTimeout());
	assertEquals(13, Cluster.getReconnectAttempts());
	assertEquals(14, Cluster.getReconnectInterval());
    }

    @Test
    public void memberOfAnotherSessionIsReconnectedWithTheCurrentOne() throws Exception
    {
	TServer.TSetParamHA(TServer.THA_BRC_INTERVAL, 200);
	open(7);
	// The backup was started with session 7, but its second RegisterClient carries the primary's
	// session 5, and the Cluster keeps 5.
	assertEquals(5, Harness.request(backup, TServer.RequestRegisterClient, 2)
		     .getIntAttribValue(TServer.AttributeSessionID));
	assertEquals(5, ts.ha.sessionID);
    }
}
