package com.ibm.rmi.corba;

import com.ibm.CORBA.ras.Trc;

import org.omg.CORBA.SystemException;

/**
 * Runs one deferred DII request on a thread of its own; the request's environment keeps what it
 * raised. When notifyOrb is set the ORB is told afterwards, waking get_next_response.
 */
class AsynchInvoke implements Runnable
{
    private static final String CLASS = AsynchInvoke.class.getName();

    private final ORB orb;
    private final RequestImpl request;
    private final boolean notifyOrb;

    AsynchInvoke(ORB orb, RequestImpl request, boolean notifyOrb)
    {
        this.orb = orb;
        this.request = request;
        this.notifyOrb = notifyOrb;
    }

    public void run()
    {
        try {
            request.invoke();
        } catch (SystemException e) {
            // Only SystemException is caught and logged; the request's environment keeps it. Other
            // exceptions leave run.
            Trc.info(e, CLASS, "run:31");
        } finally {
            // In finally so get_next_response wakes even when invoke throws.
            if (notifyOrb)
                orb.notifyResponse();
        }
    }
}
