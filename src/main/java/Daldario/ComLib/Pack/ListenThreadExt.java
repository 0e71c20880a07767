package Daldario.ComLib.Pack;

import Daldario.ComLib.CLSocket;
import Daldario.ComLib.protocol.Protocol;

/**
 * Owns a link: reads its frames until the link fails, hands each to the subclass, then tells the
 * subclass that the link is lost.
 */
public abstract class ListenThreadExt extends Thread
{
    protected CLSocket socket;
    protected Protocol protocol = new Protocol();

    /**
     * Set before a wanted close, so that the subclass does not report the loss.
     */
    public volatile boolean stopper = false;

    public ListenThreadExt(CLSocket socket)
    {
	this.socket = socket;
	setDaemon(true);
    }

    public void setProtocol(Protocol p)
    {
	protocol = p;
    }

    /**
     * Applies the protocol's settings to the running link.
     */
    public void reconfig()
    {
    }

    public void closeSocket()
	throws Exception
    {
	socket.close();
    }

    /**
     * Ends the link; the read loop then ends as on any failure.
     */
    public void disconnect()
    {
	try { socket.close(); } catch(Exception e) {}
    }

    /**
     * Hands an event to the subclass's dispatch and catches what the handler throws, so that a
     * throwing handler never ends the thread.
     */
    public void dispatch_function_safe(Object event)
    {
	try
	{
	    dispatch_function(event);
	}
	catch(Exception e)
	{
	}
    }

    protected abstract Object msg_to_event(PackedMsgLib msg);

    protected abstract void dispatch_function(Object event);

    protected abstract void link_lost();

    public void run()
    {
	try
	{
	    while(true)
	    {
		dispatch_function_safe(msg_to_event(new PackedMsgLib(socket.receive())));
	    }
	}
	catch(Exception e)
	{
	}
	disconnect();
	link_lost();
    }
}
