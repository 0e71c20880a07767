package Daldario.TLib;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A one-shot that has the Cluster reconnect a lost member. timer is non-null while armed; the
 * callback may start it again.
 */
class ReconnectTimer
{
    private Cluster cluster;
    Timer timer = null;

    ReconnectTimer(Cluster cluster)
    {
	this.cluster = cluster;
    }

    synchronized void start(int ms, final TServerListenThreadExt ts)
    {
	stop();
	final Timer t = timer = new Timer(true);
	t.schedule(new TimerTask()
	{
	    public void run()
	    {
		synchronized(ReconnectTimer.this)
		{
		    if(timer != t)
			return;
		    timer = null;
		}
		t.cancel();
		cluster.reconnect_callback(ts);
	    }
	}, ms);
    }

    synchronized void stop()
    {
	if(timer != null)
	{
	    timer.cancel();
	    timer = null;
	}
    }
}
