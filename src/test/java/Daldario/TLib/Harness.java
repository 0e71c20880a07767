package Daldario.TLib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import Daldario.ComLib.Pack.PackedMsgLib;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import standin.StandInServer;

/** A client application for the tests: a TServer whose handler queues every event. */
class Harness implements TServerDispatchHandler
{
    final LinkedBlockingQueue<TEvent> events = new LinkedBlockingQueue<TEvent>();
    final TServer server = new TServer();

    public void dispatch_function(TEvent e)
    {
	events.add(e);
    }

    static StandInServer standIn(String... options) throws Exception
    {
	String[] args = new String[options.length + 1];
	args[0] = "0";
	System.arraycopy(options, 0, args, 1, options.length);
	StandInServer s = new StandInServer(args);
	s.start();
	return s;
    }

    Harness open(StandInServer s) throws Exception
    {
	server.OpenServerEx("127.0.0.1", s.getPort(), this, "app", "pw", TServer.OpenMode_Async);
	await(TServer.EventLinkConnected);
	return this;
    }

    /** The next event with this id, skipping others; fails after 5 s. */
    TEvent await(int eventId) throws InterruptedException
    {
	TEvent e;
	while((e = events.poll(5, TimeUnit.SECONDS)) != null)
	{
	    if(e.Event == eventId)
		return e;
	}
	fail("no event "+TEvent.getEventName(eventId));
	return null;
    }

    /** The answer to the request with this reference id, which must be the given event. */
    TEvent answer(int ref, int eventId) throws InterruptedException
    {
	TEvent e;
	while((e = events.poll(5, TimeUnit.SECONDS)) != null)
	{
	    if(e.ReferenceID == ref)
	    {
		assertEquals(TEvent.getEventName(eventId), TEvent.getEventName(e.Event));
		return e;
	    }
	}
	fail("no answer to request "+ref);
	return null;
    }

    /** The n-th request (from 1) with this id that the stand-in received; fails after 5 s. */
    static PackedMsgLib request(StandInServer s, int msgId, int n) throws InterruptedException
    {
	for(int wait=0; wait<500; ++wait)
	{
	    int seen = 0;
	    for(Object o : s.received.toArray())
	    {
		if(((PackedMsgLib)o).getMsgId() == msgId && ++seen == n)
		    return (PackedMsgLib)o;
	    }
	    Thread.sleep(10);
	}
	fail("the stand-in got no request "+TEvent.getEventName(msgId)+" #"+n);
	return null;
    }
}
