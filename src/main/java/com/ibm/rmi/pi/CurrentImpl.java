package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.rmi.corba.ClientDelegate;
import com.ibm.rmi.corba.LocalObjectImpl;
import com.ibm.rmi.corba.ORB;

import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.TCKind;
import org.omg.PortableInterceptor.Current;
import org.omg.PortableInterceptor.InvalidSlot;

/**
 * PICurrent. Each thread holds a stack of slot tables; the top one is the thread scope seen by
 * get_slot and set_slot. Every run of the interceptors pushes an empty table and pops it again, so
 * what an interceptor sets there never reaches the caller. Each thread also keeps, per delegate,
 * the target IOR a WLM plugin chose for it.
 */
public class CurrentImpl extends LocalObjectImpl implements Current
{
    /**
     * -1 until the ORB initializers have run and the number of allocated slots is known.
     */
    private int slotCount = -1;

    private final ThreadLocal<State> threadState = new ThreadLocal<State>() {
        protected State initialValue() {
            return new State();
        }
    };

    private class State
    {
        final ArrayList<Any[]> stack = new ArrayList<Any[]>();
        /**
         * Weak keys, so an entry goes once its delegate is no longer reachable elsewhere.
         */
        final Map<ClientDelegate, IOR> iors = new WeakHashMap<ClientDelegate, IOR>();

        State()
        {
            // The bottom table is the thread scope outside any interceptor run; it has slotCount
            // entries at the time of the thread's first use.
            stack.add(new Any[slotCount]);
        }
    }

    public CurrentImpl(ORB orb)
    {
        super(orb);
    }

    public Any get_slot(int id) throws InvalidSlot
    {
        Any any = top()[checkSlot(id)];
        // An unset slot reads as a new Any of tk_null each time; the table itself stays unchanged.
        if (any == null) {
            any = orb.create_any();
            any.type(orb.get_primitive_tc(TCKind.tk_null));
        }
        return any;
    }

    public void set_slot(int id, Any data) throws InvalidSlot
    {
        // Data is stored as given; a null read back later gives a tk_null Any.
        top()[checkSlot(id)] = data;
    }

    private int checkSlot(int id) throws InvalidSlot
    {
        // Slots cannot be used while the ORB initializers are still allocating them.
        if (slotCount < 0)
            throw new BAD_INV_ORDER("PICurrent used during ORB initialization",
                                    1330446346, CompletionStatus.COMPLETED_NO);
        // Valid ids are 0 to slotCount-1: with 3 slots, id 3 or -1 throws InvalidSlot.
        if (id < 0 || id >= slotCount)
            throw new InvalidSlot();
        return id;
    }

    private Any[] top()
    {
        ArrayList<Any[]> stack = threadState.get().stack;
        return stack.get(stack.size() - 1);
    }

    void setSlotCount(int count)
    {
        slotCount = count;
    }

    void push()
    {
        threadState.get().stack.add(new Any[slotCount]);
    }

    void pop()
    {
        ArrayList<Any[]> stack = threadState.get().stack;
        // Must pair with push on the same thread; popping the bottom table as well would leave
        // top() without a table.
        stack.remove(stack.size() - 1);
    }

    /**
     * A copy of the thread scope, taken as the request scope of a client request.
     */
    Any[] peek()
    {
        // Shallow copy: the table is new but the Any objects are shared, so later set_slot on the
        // thread scope does not change the request scope.
        return top().clone();
    }

    /**
     * An empty request scope for a server request.
     */
    Any[] empty()
    {
        return new Any[slotCount];
    }

    int depth()
    {
        // 1 outside any interceptor run; each push adds one.
        return threadState.get().stack.size();
    }

    /**
     * Makes the given table the thread scope; the server gives its servant the request scope so.
     */
    void set(Any[] entries)
    {
        ArrayList<Any[]> stack = threadState.get().stack;
        // The given table itself becomes the top, not a copy, so set_slot then writes into
        // entries.
        stack.set(stack.size() - 1, entries);
    }

    /**
     * The target IOR chosen for the delegate on this thread, or null.
     */
    public IOR getIOR(ClientDelegate delegate)
    {
        return threadState.get().iors.get(delegate);
    }

    public void setIOR(ClientDelegate delegate, IOR ior)
    {
        threadState.get().iors.put(delegate, ior);
    }
}
