package com.ibm.rmi.corba;

/**
 * The pseudo operations _interface, _is_a and _non_existent, run against a local servant or tie
 * rather than sent. A POA servant answers them itself (through its POA delegate); any other tie
 * is an ObjectImpl whose own delegate would only come back here, so its answers come from its
 * type ids.
 */
public abstract class SpecialMethod
{
    /**
     * Single shared instances; the subclasses keep no state, so one serves every call and thread.
     */
    public static final SpecialMethod GETINTERFACE = new GetInterface();
    public static final SpecialMethod ISA = new IsA();
    public static final SpecialMethod NONEXISTENT = new NonExistent();
}
