/*
 * Provides a GIOP connection key, and a retry variant selected by an integer.
 */
package com.ibm.CORBA.channel;

import com.ibm.CORBA.channel.giop.GIOPConnectionKey;

public interface ConnectionKeyGenerator
{
    GIOPConnectionKey getKey();
    GIOPConnectionKey getRetryKey(int k);
}
