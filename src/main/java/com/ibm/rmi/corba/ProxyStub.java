package com.ibm.rmi.corba;

/**
 * Marks a servant that is itself a dynamic proxy stub; it is never wrapped in another proxy.
 */
public interface ProxyStub
{
}
