package Daldario.TLib;

/**
 * A dispatch handler that also implements this makes every event handed to it.
 */
public interface EventFactoryIF
{
    TEvent createEvent();
}
