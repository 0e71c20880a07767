package Daldario.TLib;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A one-shot that lets the Cluster check, after a switchover timeout, whether a member has
 * taken over.
 */
class SwitchoverTimer
{
    private Cluster cluster;
    private Timer timer = null;

    SwitchoverTimer(Cluster cluster)
    {
	this.cluster = cluster;
    }

    /**
     * (Re)arms the timer.
     */
    synchronized void start(int ms)
    {
	stop();
	timer = new Timer(true);
	timer.schedule(new TimerTask()
	{
	    public void run()
	    {
		cluster.switchover_verify();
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
