package com.ibm.CORBA.iiop;

/**
 * A plugin that registers server subcontracts: its init calls orb.registerServerSubcontract
 * (server class name, subcontract type, subcontract id) before the ORB registers the defaults and
 * closes registration.
 */
public interface SubcontractInit extends Plugin
{
}
