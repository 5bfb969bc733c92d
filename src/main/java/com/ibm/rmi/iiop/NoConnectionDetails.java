package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ServiceContext;

/**
 * The part of a request that exists without a connection: the operation, whether it is one-way,
 * and its service contexts.
 */
public class NoConnectionDetails {

    private final String operationName;
    private final boolean isOneway;
    /**
     * Unlike the operation and the one-way flag, the service contexts can change after
     * construction, through setServiceContext.
     */
    private final ServiceContextList serviceContexts = new ServiceContextList();

    public NoConnectionDetails(String operationName, boolean isOneway) {
        this.operationName = operationName;
        this.isOneway = isOneway;
    }

    public String getOperationName() {
        return operationName;
    }

    public boolean isOneWay() {
        return isOneway;
    }

    public ServiceContext[] getServiceContextList() {
        return serviceContexts.get();
    }

    public ServiceContext getServiceContext(int id) {
        return serviceContexts.getServiceContext(id);
    }

    public boolean setServiceContext(ServiceContext context, boolean replace) {
        return serviceContexts.add(context, replace);
    }
}
