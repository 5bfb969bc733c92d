/*
 * Represents GIOP 1.1, permitting wide characters in both directions with any ORB; the orb
 * argument is ignored.
 */
package com.ibm.rmi.util;

import org.omg.CORBA.ORB;

public class GIOPVersion_1_1 extends GIOPVersion_1_0 {
	public final byte GIOPMajor = 1;
	public final byte GIOPMinor = 1;
    
    /**
     * Runs after the 1.0 constructor, so 1.1 overwrites its values in the base fields the getters
     * read.
     */
    GIOPVersion_1_1 () {
        ((GIOPVersion) this).GIOPMajor = GIOPMajor;
        ((GIOPVersion) this).GIOPMinor = GIOPMinor;
    }
    
    public boolean allowSendingWideCharacters( ORB orb ) {
         return true; // Allow wide characters in GIOP 1.1
    }
    
    public boolean allowReceivingWideCharacters( ORB orb ) {
         return true; // Allow wide characters in GIOP 1.1
    }
}
