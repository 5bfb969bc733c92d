package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ServiceContext;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The service contexts of one message, at most one per context id.
 */
public class ServiceContextList implements com.ibm.CORBA.iiop.ServiceContextList, Serializable
{
    private static final long serialVersionUID = 0L;

    private final ArrayList contexts = new ArrayList();

    public ServiceContextList()
    {
    }

    /**
     * A new array on every call, so the caller may change it without changing the list; the
     * contexts in it are shared, not copied.
     */
    public synchronized ServiceContext[] get()
    {
        return (ServiceContext[]) contexts.toArray(new ServiceContext[contexts.size()]);
    }

    /**
     * Replaces the whole list; a null array leaves it empty. Ids are not checked here, so with two
     * contexts of one id getServiceContext finds the first.
     */
    public synchronized void set(ServiceContext[] list)
    {
        contexts.clear();
        if (list != null)
            for (int i = 0; i < list.length; i++)
                contexts.add(list[i]);
    }

    public synchronized ServiceContext getServiceContext(int id)
    {
        int i = indexOf(id);
        return i < 0 ? null : (ServiceContext) contexts.get(i);
    }

    /**
     * Adds the context, or with replace set puts it in place of one with the same id.
     *
     * @return false when a context with this id was kept
     */
    public synchronized boolean add(ServiceContext context, boolean replace)
    {
        // The context must not be null. Without replace, an id already present keeps its context
        // and the call returns false.
        int i = indexOf(context.getId());
        if (i < 0)
            contexts.add(context);
        else if (replace)
            contexts.set(i, context);
        else
            return false;
        return true;
    }

    private int indexOf(int id)
    {
        for (int i = 0; i < contexts.size(); i++)
            if (((ServiceContext) contexts.get(i)).getId() == id)
                return i;
        return -1;
    }
}
