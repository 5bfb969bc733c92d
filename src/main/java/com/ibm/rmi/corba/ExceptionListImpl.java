/*
 * Holds, in insertion order, the exception TypeCodes that a DII request matches a reply's user
 * exception against, and range-checks index access through NVListImpl.item.
 */
package com.ibm.rmi.corba;

import java.util.ArrayList;
import java.util.List;

import org.omg.CORBA.Bounds;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.TypeCode;

/**
 * The TypeCodes of the user exceptions a DII request may raise.
 */
public class ExceptionListImpl extends ExceptionList
{
    private final List<TypeCode> items = new ArrayList<TypeCode>();

    public int count()
    {
        return items.size();
    }

    public void add(TypeCode exception)
    {
        items.add(exception);
    }

    public TypeCode item(int index) throws Bounds
    {
        // The shared check throws Bounds for a negative index or one at or past count.
        return (TypeCode) NVListImpl.item(items, index);
    }

    public void remove(int index) throws Bounds
    {
        // The check comes first, so a bad index throws Bounds rather than the
        // IndexOutOfBoundsException that ArrayList.remove would throw.
        NVListImpl.item(items, index);
        items.remove(index);
    }
}
