package com.ibm.CORBA.iiop;

/**
 * What servant_preinvoke hands out for a local call: the servant (or a proxy for it), the tie it
 * belongs to, and the state servant_postinvoke needs to undo.
 */
public class ServantObject extends org.omg.CORBA.portable.ServantObject
{
    /**
     * Kept with the servant because servant_postinvoke needs the tie to undo its state.
     */
    public Object tie;

    /**
     * The proxy invocation of this thread that was current before this one.
     */
    public ServantObject previousProxy;

    /**
     * The local request running the interceptors, when there are any.
     */
    public Object localRequest;

    /**
     * Set when servant is a proxy rather than the servant itself.
     */
    public boolean byProxy;

    /**
     * Set when the servant is not of the type the stub expected.
     */
    public boolean typeMismatch;
}
