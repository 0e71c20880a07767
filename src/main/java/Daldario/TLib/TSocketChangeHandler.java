package Daldario.TLib;

import Daldario.ComLib.CLSocket;

/**
 * Told the socket of the hot-standby member that requests go to, each time it changes.
 */
public interface TSocketChangeHandler
{
    void socket_changed(CLSocket socket);
}
