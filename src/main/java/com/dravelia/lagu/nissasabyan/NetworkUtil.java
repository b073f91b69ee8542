/*
 * Reports whether any non-loopback network interface is up, treating a failure to list interfaces
 * as offline; an interface being up does not show it reaches the internet.
 */
package com.dravelia.lagu.nissasabyan;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Network state.
 */
final class NetworkUtil
{
    private NetworkUtil()
    {
    }

    /**
     * Returns true when a network interface other than loopback is up.
     */
    static boolean isOnline()
    {
        try
        {
            for (NetworkInterface ni :
                    Collections.list(NetworkInterface.getNetworkInterfaces()))
            {
                if (ni.isUp() && !ni.isLoopback())
                    return true;
            }
        }
        catch (SocketException e)
        {
        }

        // A SocketException, or no interface that is up and not loopback, ends here.
        return false;
    }
}
