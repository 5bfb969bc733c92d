package com.ibm.CORBA.iiop;

/**
 * CONV_FRAME::CodeSetComponentInfo: the native and conversion code sets of an ORB.
 */
public interface CodeSetComponentInfo
{
    /**
     * Chooses the transmission code sets for talking to the ORB that published the given
     * component (null if it published none).
     */
    Object negotiate(CodeSetComponentInfo server);
}
