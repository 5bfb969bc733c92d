/*
 * Keeps a DII request's arguments in the order they were added, which is the order they are
 * marshalled. Each add variant comes down to add_value, which wraps the name, Any and flag in a
 * NamedValueImpl. The static item helper does the Bounds check that this list and
 * ExceptionListImpl share.
 */
package com.ibm.rmi.corba;

import java.util.ArrayList;
import java.util.List;

import org.omg.CORBA.Any;
import org.omg.CORBA.Bounds;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;

/**
 * The argument list of a DII request.
 */
public class NVListImpl extends NVList
{
    private final org.omg.CORBA.ORB orb;
    private final List<NamedValue> items;

    public NVListImpl(org.omg.CORBA.ORB orb, int count)
    {
        this.orb = orb;
        // A negative count becomes zero, because the ArrayList constructor rejects a negative
        // initial capacity with IllegalArgumentException.
        items = new ArrayList<NamedValue>(Math.max(count, 0));
    }

    public int count()
    {
        return items.size();
    }

    public NamedValue add(int flags)
    {
        // An unnamed argument gets the empty string as its name.
        return add_item("", flags);
    }

    public NamedValue add_item(String name, int flags)
    {
        // A fresh Any from the ORB, which the caller fills through the returned NamedValue.
        return add_value(name, orb.create_any(), flags);
    }

    public NamedValue add_value(String name, Any value, int flags)
    {
        NamedValue item = new NamedValueImpl(orb, name, value, flags);
        items.add(item);
        return item;
    }

    public NamedValue item(int index) throws Bounds
    {
        return (NamedValue) item(items, index);
    }

    public void remove(int index) throws Bounds
    {
        // Checked before removing, so a bad index throws Bounds.
        item(items, index);
        items.remove(index);
    }

    /**
     * The element at index of one of the DII lists; Bounds when there is none.
     */
    static Object item(List list, int index) throws Bounds
    {
        // Throws Bounds for any index from -1 down and from size up. For example, with 2 items,
        // index 2 fails and index 1 passes.
        if (index < 0 || index >= list.size())
            throw new Bounds();
        return list.get(index);
    }
}
