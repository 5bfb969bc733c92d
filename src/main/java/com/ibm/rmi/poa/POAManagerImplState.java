package com.ibm.rmi.poa;

/**
 * The states of a POAManagerImpl. value() is the PortableServer::POAManager::State value (and the
 * PortableInterceptor::AdapterManagerState reported to IOR interceptors); NON_EXISTENT (4) exists
 * only inside the ORB.
 */
public enum POAManagerImplState {
    /**
     * Declaration order is the value; reordering changes every reported state.
     */
    HOLDING, ACTIVE, DISCARDING, INACTIVE, NON_EXISTENT;

    public int value() {
        return ordinal();
    }
}
