package com.ibm.CORBA.transport;

/**
 * The key a ConnectionTable files connections under; implementations define equals and hashCode.
 */
public interface ConnectionKey {
}
