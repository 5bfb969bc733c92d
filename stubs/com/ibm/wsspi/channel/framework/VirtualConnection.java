// A small working replacement for the channel framework the ORB runs on in ChannelFramework mode.
package com.ibm.wsspi.channel.framework;

import java.util.Map;

/**
 * One connection through a chain: a state map shared by its links, and the permissions that
 * keep one read and one write at a time and stop both once the connection is closing.
 */
public interface VirtualConnection
{
    Map getStateMap();

    /** False while a read is in progress or once the connection is closing. */
    boolean requestPermissionToRead();

    void setReadStateToDone();

    /** Waits until no other write holds the permission; false once the connection is closing. */
    boolean requestPermissionToWrite();

    void setWriteStateToDone();

    /**
     * Marks the connection closing, so that no read or write is granted from now on, and waits up
     * to waitTime ms for a write in progress to finish.
     *
     * @return true when no write is in progress
     */
    boolean requestPermissionToClose(long waitTime);
}
