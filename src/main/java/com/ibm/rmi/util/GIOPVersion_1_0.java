package com.ibm.rmi.util;

import org.omg.CORBA.ORB;

public class GIOPVersion_1_0 extends GIOPVersion {
	public final byte GIOPMajor = 1;
	public final byte GIOPMinor = 0;
    
    GIOPVersion_1_0 () {
        // the base class's getters read its own fields, which these fields hide
        ((GIOPVersion) this).GIOPMajor = GIOPMajor;
        ((GIOPVersion) this).GIOPMinor = GIOPMinor;
    }
    
    public boolean allowSendingWideCharacters( ORB orb ) {
        // Only use wide characters with an IBM ORB
        if( orb instanceof com.ibm.rmi.corba.ORB ) {
            com.ibm.rmi.corba.ORB ibmOrb = (com.ibm.rmi.corba.ORB)orb;
            return ibmOrb.allowSendingGiop10Wchars();
        } else
            return false;
    }
    
    /**
     * Same rule as sending, using the ORB's receiving setting.
     */
    public boolean allowReceivingWideCharacters( ORB orb ) {
      // Only use wide characters with an IBM ORB
        if( orb instanceof com.ibm.rmi.corba.ORB ) {
            com.ibm.rmi.corba.ORB ibmOrb = (com.ibm.rmi.corba.ORB)orb;
            return ibmOrb.allowReceivingGiop10Wchars();
        } else
            return false;    
    }
}
