/*
 * Reports a connection's char and wide-char code sets, plus its local host and port.
 */
package com.ibm.CORBA.channel.giop;

import com.ibm.CORBA.iiop.PartnerVersion;

public interface GIOPConnectionInfo extends PartnerVersion
{
    int getCharCodeSet();
    
    int getWCharCodeSet();
    
    String getLocalHost();
    
    int getLocalPort();
    
}
