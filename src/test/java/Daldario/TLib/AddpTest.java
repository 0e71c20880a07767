/*
 * Opens a TServer from key-value config text and checks ADDP keep-alive polling. Against a live
 * server the link stays up and the polls never reach the handler. A port that accepts but never
 * answers is dropped within the configured timeouts, and TProtocolReconfig turns polling on for a
 * link that is already open. stop closes the TServer and both listeners after each test.
 */
package Daldario.TLib;

import static org.junit.Assert.*;

import Daldario.ComLib.XKV.XKVList;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import standin.StandInServer;

/** The config list, ADDP keep-alive and TProtocolReconfig. */
public class AddpTest
{
    Harness app = new Harness();
    StandInServer standIn;
    ServerSocket silent;	// accepts links and never answers

    @After
    public void stop() throws Exception
    {
	app.server.TCloseServer();
	if(standIn != null)
	    standIn.kill();
	if(silent != null)
	    silent.close();
    }

    private static XKVList config(String hostKey, int port, String protocol)
    {
	// Builds a one-level config list from the host key, the loopback host, the port and the
	// protocol text appended as it is.
	return XKVList.listFromString("{"+hostKey+"=127.0.0.1,port="+port+protocol+"}");
    }

    private static final String ADDP_1S = ",protocol=addp,addp-timeout=1,addp-remote-timeout=1";

    private int silentPort() throws Exception
    {
	silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
	return silent.getLocalPort();
    }

    @Test
    public void answeredPollsKeepTheLinkAndNeverReachTheHandler() throws Exception
    {
	standIn = Harness.standIn();
	app.server.OpenServerX(config("host", standIn.getPort(), ADDP_1S), app, "app", null,
			       TServer.OpenMode_Async);
	// Waits through several 1-second poll periods before the request, so a lost link or a poll
	// reply passed to the handler would sit in the queue ahead of the answer.
	Thread.sleep(3500);
	int ref = app.server.SetDNDOn("1001", null, null);
	assertEquals(TServer.EventServerConnected, app.events.poll().Event);
	assertEquals(TServer.EventLinkConnected, app.events.poll().Event);
	assertEquals(ref, app.events.poll(5, TimeUnit.SECONDS).ReferenceID);
    }

    @Test
    public void silentServerIsFoundLostWithinTheTimeouts() throws Exception
    {
	long start = System.currentTimeMillis();
	app.server.OpenServerX(config("host", silentPort(), ADDP_1S), app, "app", null, TServer.OpenMode_Async);
	app.await(TServer.EventServerDisconnected);
	long took = System.currentTimeMillis() - start;
	// With addp-timeout and addp-remote-timeout of 1 s each, the loss must come between 1.9 s and
	// 3.5 s after opening.
	assertTrue("lost after "+took+" ms", took >= 1900 && took < 3500);
    }

    @Test
    public void reconfigTurnsAddpOnForALiveLink() throws Exception
    {
	app.server.OpenServerEx("127.0.0.1", silentPort(), app, "app", null, TServer.OpenMode_Async);
	app.await(TServer.EventServerConnected);
	// Without keep-alive the silent link stays quiet for 2.5 s, so only the reconfig can cause the
	// later disconnect.
	assertNull(app.events.poll(2500, TimeUnit.MILLISECONDS));
	app.server.TProtocolReconfig(XKVList.listFromString("{protocol=addp,addp-timeout=1,addp-remote-timeout=1}"));
	app.await(TServer.EventServerDisconnected);
    }

    @Test
    public void hostnameKeyWorksAndAMissingPortFails() throws Exception
    {
	standIn = Harness.standIn();
	app.server.OpenServerX(config("hostname", standIn.getPort(), ""), app, "app", null, TServer.OpenMode_Async);
	app.await(TServer.EventLinkConnected);
	try
	{
	    new TServer().OpenServerX(XKVList.listFromString("{host=127.0.0.1}"), app, "app", null,
				      TServer.OpenMode_Async);
	    fail("opened with no port");
	}
	catch(TServerEx e)
	{
	    // A config with no port fails with code 3, the socket or packing failure.
	    assertEquals(3, e.getCode());
	}
    }
}
