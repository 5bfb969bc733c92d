package com.ibm.CORBA.iiop;

/**
 * The version of the ORB at the other end, as sent in its partner version component or service
 * context (see PartnerVersionUtil for the rules that depend on it).
 */
public interface PartnerVersion
{
    short getPartnerMajor();

    short getPartnerMinor();

    short getPartnerExtended();
}
