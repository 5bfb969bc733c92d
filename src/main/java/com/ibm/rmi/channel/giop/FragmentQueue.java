package com.ibm.rmi.channel.giop;

import com.ibm.CORBA.ras.Trc;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;

import java.util.LinkedList;

import org.omg.CORBA.TIMEOUT;

/**
 * The Fragment messages that follow one fragmented request or reply, in arrival order. Each entry
 * holds a whole Fragment message: GIOP header and request id first. The connection's reader thread
 * adds them; the thread reading the message takes them through GIOPConnection.getNextFragment.
 */
class FragmentQueue
{
    private static final String CLASS = FragmentQueue.class.getName();

    private final LinkedList fragments = new LinkedList();
    private final int timeout;
    private boolean lastAdded = false;
    private boolean lastTaken = false;

    /**
     * @param timeout milliseconds to wait for each fragment; 0 waits for ever
     */
    FragmentQueue(int timeout)
    {
        this.timeout = timeout;
    }

    synchronized void add(WsByteBuffer[] fragment, boolean last)
    {
        fragments.addLast(fragment);
        lastAdded = last;
        notifyAll();
    }

    /**
     * Waits for the next fragment; throws org.omg.CORBA.TIMEOUT when none arrives in time.
     */
    synchronized WsByteBuffer[] getNextFragment()
    {
        // The deadline is fixed once, so wakeups and interrupts never extend the total wait past
        // timeout milliseconds. With timeout 0 it is never checked.
        long deadline = System.currentTimeMillis() + timeout;
        while (fragments.isEmpty()) {
            long left = deadline - System.currentTimeMillis();
            if (timeout != 0 && left <= 0) {
                Trc.fail("Timed out waiting for fragment", CLASS, "getNextFragment:48");
                throw new TIMEOUT("Timed out waiting for fragment");
            }
            try {
                // wait(0) waits with no limit. When timeout is nonzero, left is always positive
                // here because the check above threw otherwise.
                wait(timeout == 0 ? 0 : left);
            } catch (InterruptedException e) {
                Trc.ffdc(e, CLASS, "getNextFragment:54");
            }
        }
        WsByteBuffer[] fragment = (WsByteBuffer[]) fragments.removeFirst();
        // True only when the last fragment was added and nothing is left. If A and then B (last)
        // are added, taking A gives false because B still waits, and taking B gives true.
        lastTaken = lastAdded && fragments.isEmpty();
        return fragment;
    }

    /**
     * True once the last fragment of the message has been taken.
     */
    synchronized boolean finished()
    {
        return lastTaken;
    }
}
