package Daldario.ComLib.protocol.addp;

import Daldario.ComLib.XKV.XKVList;
import Daldario.ComLib.protocol.Protocol;

/**
 * The keep-alive protocol "addp". Settings "addp-timeout" and "addp-remote-timeout", in whole
 * seconds: after addp-timeout of silence a link sends a poll frame, and when nothing arrives for
 * addp-remote-timeout after it the link is lost. Polls and their answers are frames with the ids
 * below, never dispatched as events.
 */
public class ADDP extends Protocol
{
    public static final int POLL = -1;
    public static final int POLL_ANSWER = -2;

    private int timeout = 0;
    private int remoteTimeout = 0;

    public ADDP()
    {
	super("addp");
    }

    public void setConfig(XKVList x)
    {
	try { timeout = x.getIntValue("addp-timeout"); } catch(Exception e) {}
	try { remoteTimeout = x.getIntValue("addp-remote-timeout"); } catch(Exception e) {}
    }

    public int getTimeout()
    {
	return timeout * 1000;
    }

    public int getRemoteTimeout()
    {
	return remoteTimeout * 1000;
    }
}
