package com.ibm.rmi.iiop;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NO_RESPONSE;
import org.omg.CORBA.SystemException;

/**
 * An outstanding call on a connection: the client thread waits here until the connection's reader
 * hands over the reply, or the connection fails the call.
 */
public class OutCallDesc {

    private IIOPInputStream reply;
    private SystemException failure;

    synchronized void complete(IIOPInputStream reply) {
        this.reply = reply;
        notifyAll();
    }

    synchronized void fail(SystemException failure) {
        this.failure = failure;
        notifyAll();
    }

    /**
     * Waits for the reply; a timeout of 0 waits for ever. Throws the failure of the call, or
     * NO_RESPONSE when the time is up.
     */
    synchronized IIOPInputStream waitForReply(long timeout) {
        // The deadline is fixed once, so a spurious wakeup or an early notify does not lengthen
        // the total wait.
        long end = System.currentTimeMillis() + timeout;
        try {
            while (reply == null && failure == null) {
                long left = end - System.currentTimeMillis();
                if (timeout != 0 && left <= 0)
                    throw new NO_RESPONSE("No reply within " + timeout + " ms", 1229127233, CompletionStatus.COMPLETED_MAYBE);
                // wait(0) waits with no limit, which matches a timeout of 0.
                wait(timeout == 0 ? 0 : left);
            }
        } catch (InterruptedException e) {
            // An interrupt also ends the wait as NO_RESPONSE, because the call may or may not have
            // run on the server.
            throw new NO_RESPONSE(e.toString(), 1229127234, CompletionStatus.COMPLETED_MAYBE);
        }
        // The failure is checked first, so it wins if both a failure and a reply were handed over.
        if (failure != null)
            throw failure;
        return reply;
    }
}
