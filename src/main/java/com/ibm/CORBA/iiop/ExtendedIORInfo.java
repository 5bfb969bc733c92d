package com.ibm.CORBA.iiop;

import org.omg.PortableInterceptor.IORInfo;

/**
 * The IORInfo the ORB hands to its IOR interceptors, with access to the profile being built.
 */
public interface ExtendedIORInfo extends IORInfo
{
    /**
     * The IIOP profile the components are added to.
     */
    Profile getProfile();

    /**
     * The object reference the IOR is made for, or null.
     */
    org.omg.CORBA.Object getTarget();

    /**
     * The components added for all profiles followed by those added for the given profile tag.
     */
    Profile.TaggedComponent[] getComponents(int profileTag);
}
