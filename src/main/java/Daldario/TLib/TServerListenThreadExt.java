package Daldario.TLib;

import Daldario.ComLib.CLSocket;
import Daldario.ComLib.Pack.ListenThreadExt;
import Daldario.ComLib.Pack.PackedMsgLib;

/**
 * The listen thread of one TServer link. Each frame becomes a TEvent dispatched through
 * TServer.dispatch_function on this thread, so that a Cluster can tell the member by the
 * current thread.
 */
public class TServerListenThreadExt extends ListenThreadExt
{
    ServerInfo si = null;
    ReconnectTimer reconnectTimer = null;
    volatile boolean bNoNotification = false;
    private TServer server;
    private Cluster cluster = null;

    public TServerListenThreadExt(CLSocket socket, TServer server)
    {
	super(socket);
	this.server = server;
    }

    public void setCluster(Cluster cluster)
    {
	this.cluster = cluster;
    }

    public TEvent createEvent()
    {
	return server.createEvent();
    }

    protected Object msg_to_event(PackedMsgLib msg)
    {
	TEvent e = createEvent();
	e.fill(msg);
	return e;
    }

    protected void dispatch_function(Object event)
    {
	server.dispatch_function((TEvent)event);
    }

    /**
     * Nothing if bNoNotification; in a cluster the cluster handles the loss; else the handler
     * gets EventServerDisconnected, unless the link was closed on purpose.
     */
    protected void link_lost()
    {
	if(bNoNotification)
	    return;
	if(cluster != null)
	{
	    cluster.texcept_callback(this);
	}
	else if(!stopper)
	{
	    TEvent e = createEvent();
	    e.Event = TServer.EventServerDisconnected;
	    dispatch_function_safe(e);
	}
    }
}
