package com.ibm.rmi.corba;

/**
 * An ORB that tells the highest GIOP minor version it speaks.
 */
public interface GIOPVersionProvider
{
    /**
     * Only the minor number is given; callers get no major version from here.
     */
    byte getMaxGIOPMinor();
}
