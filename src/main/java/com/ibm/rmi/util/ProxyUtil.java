package com.ibm.rmi.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import org.omg.CORBA.ORB;

/**
 * Calls on a local servant made through a proxy servant (see the
 * InvocationHandler of com.ibm.CORBA.iiop.ClientDelegate).
 */
public class ProxyUtil {

    /**
     * Invokes the method on the servant with the ORB's privileges, so that a
     * caller without permissions can still reach the servant. An exception of
     * the servant is thrown as it is.
     */
    public static Object invokeWithPrivilege(ORB orb, final Method method, final Object[] args,
                                             final Object servant) throws Throwable {
        try {
            return AccessController.doPrivileged(new PrivilegedExceptionAction() {
                public Object run() throws Exception {
                    // Method.invoke wraps the servant's exception in InvocationTargetException.
                    // doPrivileged wraps checked exceptions in PrivilegedActionException and
                    // passes unchecked ones through.
                    return method.invoke(servant, args);
                }
            });
        } catch (PrivilegedActionException e) {
            Exception cause = e.getException();
            // Both layers are unwrapped so the caller sees the servant's own exception. An
            // IllegalAccessException is thrown as it is.
            throw (cause instanceof InvocationTargetException)
                ? ((InvocationTargetException) cause).getTargetException() : cause;
        }
    }

    /**
     * Invokes the method on a servant whose classes come from another class
     * loader than the proxy's: the same method of the servant's class is
     * called with copies of the arguments made in the servant's loader, and
     * the result or exception is copied back into the proxy's loader.
     */
    public static Object invokeWithClassLoaders(ORB orb, Method method, Object[] args,
                                                Object servant, Object proxy) throws Throwable {
        ClassLoader servantLoader = servant.getClass().getClassLoader();
        ClassLoader proxyLoader = proxy.getClass().getClassLoader();
        Class[] types = method.getParameterTypes();
        for (int i = 0; i < types.length; i++) {
            // Primitive types are the same in every loader. Passing false loads a class without
            // running its static initializers.
            if (!types[i].isPrimitive())
                types[i] = Class.forName(types[i].getName(), false, servantLoader);
        }
        // getMethod finds public methods only, inherited ones included. It throws
        // NoSuchMethodException if the servant's class has no match.
        Method target = servant.getClass().getMethod(method.getName(), types);
        // The arguments are copied as one graph, so objects shared between arguments stay shared.
        // They must be serializable. A null args array stays null.
        Object[] copies = (Object[]) copy(args, servantLoader);
        Object result;
        try {
            result = invokeWithPrivilege(orb, target, copies, servant);
        } catch (Throwable t) {
            // The exception is copied into the proxy's loader. If copying fails, that failure is
            // thrown instead.
            throw (Throwable) copy(t, proxyLoader);
        }
        // Primitive results arrive boxed and are copied like any object. Null stays null.
        return copy(result, proxyLoader);
    }

    /**
     * Copies an object graph by serialization, resolving its classes in the
     * given loader.
     */
    private static Object copy(Object o, final ClassLoader loader)
        throws IOException, ClassNotFoundException {
        if (o == null)
            return null;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(o);
        // Closing flushes buffered data, so all the bytes are in the array before reading starts.
        out.close();
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())) {
            protected Class resolveClass(ObjectStreamClass desc)
                throws IOException, ClassNotFoundException {
                try {
                    return Class.forName(desc.getName(), false, loader);
                } catch (ClassNotFoundException e) {
                    // Classes the loader cannot find fall back to the stream's default resolution.
                    return super.resolveClass(desc);
                }
            }
        };
        return in.readObject();
    }
}
