/*
 * Plain stand-in. ORB.createCodeBaseServant connects a tie of the SendingContext CodeBase
 * servant, and nothing reaches that method (getServantIOR has no caller), so this class only
 * has what that method uses: the constructor and an object it can connect. It dispatches no
 * CodeBase operation.
 */
package com.ibm.org.omg.SendingContext;

import com.ibm.rmi.io.FVDCodeBaseImpl;

import org.omg.CORBA.portable.ObjectImpl;

public class CodeBase_Tie extends ObjectImpl
{
    public CodeBase_Tie(FVDCodeBaseImpl target)
    {
    }

    public String[] _ids()
    {
        return new String[] { "IDL:omg.org/SendingContext/CodeBase:1.0" };
    }
}
