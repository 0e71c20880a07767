package Daldario.TLib;

/**
 * The library-wide hot-standby (HS) switch, off by default. With it on, TServer hands its links
 * and requests to its Cluster.
 */
public class TLib
{
    private static volatile boolean hs = false;

    public static boolean isHS()
    {
	return hs;
    }

    public static void setHS(boolean on)
    {
	hs = on;
    }
}
