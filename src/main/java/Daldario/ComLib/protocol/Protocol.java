package Daldario.ComLib.protocol;

import Daldario.ComLib.XKV.XKVList;

import java.util.Hashtable;

/**
 * The settings of a link protocol. A plain Protocol keeps no keep-alive. A Protocol holds
 * settings only, so one object may serve several links; what a link tracks lives in its listen
 * thread.
 */
public class Protocol
{
    private static Hashtable known = new Hashtable();	// name -> Class

    public Protocol()
    {
    }

    /**
     * A protocol known by name registers itself when constructed.
     */
    protected Protocol(String name)
    {
	known.put(name, getClass());
    }

    /**
     * The protocol named by x's "protocol" value, configured from x; a plain Protocol when x is
     * null or names none. Never null.
     */
    public static Protocol createFromXKVList(XKVList x)
    {
	Protocol p;
	try
	{
	    p = (Protocol)((Class)known.get(x.getStringValue("protocol"))).newInstance();
	}
	catch(Exception e)
	{
	    p = new Protocol();
	}
	p.setConfig(x);
	return p;
    }

    public void setConfig(XKVList x)
    {
    }

    /**
     * Milliseconds of silence on a link after which it sends a poll; 0 for none.
     */
    public int getTimeout()
    {
	return 0;
    }

    /**
     * Milliseconds after a poll within which something must arrive, or the link is lost.
     */
    public int getRemoteTimeout()
    {
	return 0;
    }
}
