/*
 * An example TLib application: opens a link, registers a DN, makes a call and answers it with
 * the ConnID from EventDialing, queries the server for an extended capability, and prints each
 * event. Run it against the stand-in server: TLibExample HOST PORT
 */
import Daldario.TLib.TEvent;
import Daldario.TLib.TServer;
import Daldario.TLib.TServerDispatchHandler;
import Daldario.TLib.TServerEx;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Prints each event, then queues it so that waitFor on the main thread can pick it up.
 */
public class TLibExample implements TServerDispatchHandler
{
    private final LinkedBlockingQueue events = new LinkedBlockingQueue();
    private final TServer server = new TServer();

    public void dispatch_function(TEvent e)
    {
	System.out.println(server.getMessageTypeName(e.Event)+" ReferenceID="+e.ReferenceID
			   +" ThisDN="+e.ThisDN+" ConnID="+e.ConnID);
	events.add(e);
    }

    /**
     * Discards events of other types until the wanted one arrives. Each poll waits up to 5
     * seconds, so the limit restarts after every unrelated event. It throws only when 5 seconds
     * pass with no event at all.
     */
    private TEvent waitFor(int event)
	throws Exception
    {
	while(true)
	{
	    TEvent e = (TEvent)events.poll(5, TimeUnit.SECONDS);
	    if(e == null)
		throw new Exception("no "+server.getMessageTypeName(event)+" from the server");
	    if(e.Event == event)
		return e;
	}
    }

    public static void main(String[] args)
	throws Exception
    {
	try
	{
	    // Expects the host in args[0] and the port in args[1]. Without both, it throws before any
	    // link is opened.
	    new TLibExample().run(args[0], Integer.parseInt(args[1]));
	}
	catch(TServerEx e)
	{
	    System.out.println("TServerEx code "+e.getCode()+": "+e.getMessage());
	    System.exit(1);
	}
    }

    private void run(String host, int port)
	throws Exception
    {
	// Opening in async mode is followed by a wait for EventLinkConnected before the first request
	// goes out.
	server.OpenServerEx(host, port, this, "TLibExample", null, TServer.OpenMode_Async);
	waitFor(TServer.EventLinkConnected);

	server.RegisterAddress("1001", TServer.RegisterMode_Share, TServer.CtrlMode_RegisterDefault,
			       TServer.AddressTypeDN, null);
	waitFor(TServer.EventRegistered);

	server.MakeCall("1001", "2002", null, TServer.MakeCallRegular, null, null, null);
	// The ConnID carried by EventDialing identifies the call that AnswerCall answers.
	TEvent dialing = waitFor(TServer.EventDialing);
	server.AnswerCall("1001", dialing.ConnID, null, null);
	waitFor(TServer.EventEstablished);

	server.QueryServer(null);
	TEvent info = waitFor(TServer.EventServerInfo);
	int caps = TServer.TGetXCaps(info, TServer.XCAPS_ANY_MESSAGE, 1);
	System.out.println("capability 1 of any message: "+caps+", bit 2 supported: "
			   +TServer.TXCapsSupported(caps, 2));

	server.TCloseServer();
    }
}
