package com.ibm.rmi.poa;

import java.util.ArrayList;

import org.omg.PortableServer.Current;
import org.omg.PortableServer.CurrentPackage.NoContext;
import org.omg.PortableServer.POA;

/**
 * PortableServer::Current. The invocation contexts are kept per thread in one stack shared by
 * every ORB of the JVM: a colocated call from one servant into another pushes a second context,
 * and POAManagerImpl.isInInvocationContext looks through all of them.
 */
public class POACurrent extends org.omg.CORBA.LocalObject implements Current {
    /**
     * Static, so every ORB in the JVM shares one stack per thread.
     */
    private static final ThreadLocal contexts = new ThreadLocal() {
        protected Object initialValue() {
            return new ArrayList();
        }
    };

    static void push(POAImpl.Invocation inv) {
        ((ArrayList) contexts.get()).add(inv);
    }

    static void pop() {
        ArrayList stack = (ArrayList) contexts.get();
        // Must pair with push on the same thread; it removes the innermost context.
        stack.remove(stack.size() - 1);
    }

    /**
     * The innermost invocation context of this thread, or null outside any invocation.
     */
    static POAImpl.Invocation peek() {
        ArrayList stack = (ArrayList) contexts.get();
        return stack.isEmpty() ? null : (POAImpl.Invocation) stack.get(stack.size() - 1);
    }

    private static POAImpl.Invocation current() throws NoContext {
        POAImpl.Invocation inv = peek();
        if (inv == null)
            throw new NoContext();
        return inv;
    }

    public POA get_POA() throws NoContext {
        return current().poa;
    }

    public byte[] get_object_id() throws NoContext {
        return current().oid;
    }

    /**
     * The POAs of all invocation contexts of this thread, outermost first.
     */
    public POA[] get_POA_stack() throws NoContext {
        // Called only for its NoContext on an empty stack.
        current();
        ArrayList stack = (ArrayList) contexts.get();
        // Index 0 is the outermost invocation, the last index is the innermost.
        POA[] poas = new POA[stack.size()];
        for (int i = 0; i < poas.length; i++)
            poas[i] = ((POAImpl.Invocation) stack.get(i)).poa;
        return poas;
    }
}
