package Daldario.ComLib.Pack;

import Daldario.ComLib.CLSocket;
import Daldario.ComLib.protocol.Protocol;
import Daldario.ComLib.protocol.addp.ADDP;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Owns a link: reads its frames until the link fails, hands each to the subclass, then tells the
 * subclass that the link is lost. It answers keep-alive polls and, when its protocol asks for it,
 * polls a silent peer and ends the link when the peer does not answer in time.
 */
public abstract class ListenThreadExt extends Thread
{
    protected CLSocket socket;
    protected Protocol protocol = new Protocol();
    private Timer keepAlive = null;
    private volatile long lastReceived = 0;
    private volatile long pollSent = 0;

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
     * Applies the protocol's settings to the running link: a keep-alive check every 100 ms when
     * the protocol has a timeout, none otherwise or once the link is closed.
     */
    public synchronized void reconfig()
    {
	if(keepAlive != null)
	    keepAlive.cancel();
	keepAlive = null;
	final int timeout = protocol.getTimeout();
	final int remoteTimeout = protocol.getRemoteTimeout();
	if(timeout <= 0 || !socket.isConnected())
	    return;
	lastReceived = System.currentTimeMillis();
	pollSent = 0;
	keepAlive = new Timer(true);
	keepAlive.schedule(new TimerTask()
	{
	    public void run()
	    {
		long now = System.currentTimeMillis();
		if(pollSent == 0 && now - lastReceived >= timeout)
		{
		    pollSent = now;
		    try { new PackedMsgLib(ADDP.POLL).SendToSocket(socket); } catch(Exception e) { disconnect(); }
		}
		else if(pollSent != 0 && now - pollSent >= remoteTimeout)
		{
		    disconnect();
		}
	    }
	}, 100, 100);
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
	reconfig();
	try
	{
	    while(true)
	    {
		PackedMsgLib msg = new PackedMsgLib(socket.receive());
		lastReceived = System.currentTimeMillis();
		pollSent = 0;
		if(msg.getMsgId() == ADDP.POLL)
		    new PackedMsgLib(ADDP.POLL_ANSWER).SendToSocket(socket);
		else if(msg.getMsgId() != ADDP.POLL_ANSWER)
		    dispatch_function_safe(msg_to_event(msg));
	    }
	}
	catch(Exception e)
	{
	}
	disconnect();
	reconfig();	// the closed link drops its keep-alive
	link_lost();
    }
}
