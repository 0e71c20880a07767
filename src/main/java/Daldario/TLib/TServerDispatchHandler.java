package Daldario.TLib;

/**
 * Implemented by the application: receives the server's events.
 */
public interface TServerDispatchHandler
{
    void dispatch_function(TEvent e);
}
