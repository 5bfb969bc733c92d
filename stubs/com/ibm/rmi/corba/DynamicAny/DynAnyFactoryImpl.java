/*
 * Plain stand-in. The ORB registers a DynAnyFactory as the initial reference "DynAnyFactory",
 * and nothing in the ORB uses a DynAny; a working factory would need the whole DynAny family,
 * which would outgrow that one use. This stand-in only lets the ORB register the reference:
 * both factory operations raise NO_IMPLEMENT.
 */
package com.ibm.rmi.corba.DynamicAny;

import com.ibm.rmi.corba.ORB;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.TypeCode;
import org.omg.DynamicAny.DynAny;
import org.omg.DynamicAny.DynAnyFactory;

public class DynAnyFactoryImpl extends LocalObject implements DynAnyFactory
{
    public DynAnyFactoryImpl(ORB orb)
    {
    }

    public DynAny create_dyn_any(org.omg.CORBA.Any value)
    {
        throw new NO_IMPLEMENT("DynAny is not supported", 1229125928, CompletionStatus.COMPLETED_NO);
    }

    public DynAny create_dyn_any_from_type_code(TypeCode type)
    {
        throw new NO_IMPLEMENT("DynAny is not supported", 1229125928, CompletionStatus.COMPLETED_NO);
    }
}
