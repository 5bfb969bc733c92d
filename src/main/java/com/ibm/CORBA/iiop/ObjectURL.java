package com.ibm.CORBA.iiop;

/**
 * A parsed object URL: "IOR:", "corbaloc:" or "corbaname:".
 */
public interface ObjectURL
{
    /**
     * The "IOR:" form carries the reference itself rather than a key string.
     */
    boolean isIOR();

    /**
     * True for a corbaloc:rir: URL, resolved through resolve_initial_references.
     */
    boolean isRir();

    /**
     * The decoded key string of a corbaloc or corbaname URL.
     */
    String getKeyString();
}
