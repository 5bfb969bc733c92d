/*
 * Plain stand-in. ORB.createCodeBaseServant makes the SendingContext CodeBase implementation
 * for a partner ORB version, and nothing reaches that method (getServantIOR has no caller), so
 * this class only has what that method calls. It describes no value type.
 */
package com.ibm.rmi.io;

public class FVDCodeBaseImpl
{
    public void setPartnerVersion(short major, short minor, short extended)
    {
    }
}
