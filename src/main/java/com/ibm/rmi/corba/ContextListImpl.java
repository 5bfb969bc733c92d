/*
 * Keeps the names in insertion order in a list; item and remove both pass the index through
 * NVListImpl.item first, so remove only changes the list once that check has returned.
 */
package com.ibm.rmi.corba;

import java.util.ArrayList;
import java.util.List;

import org.omg.CORBA.Bounds;
import org.omg.CORBA.ContextList;

/**
 * The context property names of a DII request.
 */
public class ContextListImpl extends ContextList
{
    private final List<String> items = new ArrayList<String>();

    public ContextListImpl(org.omg.CORBA.ORB orb)
    {
    }

    public int count()
    {
        return items.size();
    }

    public void add(String context)
    {
        items.add(context);
    }

    public String item(int index) throws Bounds
    {
        return (String) NVListImpl.item(items, index);
    }

    public void remove(int index) throws Bounds
    {
        // Called for its check alone; its result is discarded.
        NVListImpl.item(items, index);
        items.remove(index);
    }
}
