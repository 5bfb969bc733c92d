package com.ibm.CORBA.iiop;

/**
 * A GIOP request, client or server side, as the interceptors see it.
 */
public interface Request
{
    String getOperationName();

    /**
     * A oneway request gets no reply; ClientRequest.invoke returns null for it.
     */
    boolean isOneWay();

    ObjectKey getObjectKeyObject();

    byte[] getAdapterId();

    ServiceContext getServiceContext(int id);

    /**
     * Sets the context, replacing one with the same id only when replace is set; returns false
     * when one with that id was kept.
     */
    boolean setServiceContext(ServiceContext context, boolean replace);
}
