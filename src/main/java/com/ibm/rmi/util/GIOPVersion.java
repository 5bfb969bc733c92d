package com.ibm.rmi.util;

import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.ORB;

/**
 * A Singleton class.  That way the GIOP version can be referenced by value,
 * or by reference.
 */
public abstract class GIOPVersion {
	
	
    /**
     * Currently containing the following GIOP versions:
     * v1.0, v1.1, v1.2 !
     */
    private final static GIOPVersion[][] giopObjects =
    {{  },
     {( new GIOPVersion_1_0()
      ),( new GIOPVersion_1_1()
      ),( new GIOPVersion_1_2()
      )}};
    
	public byte GIOPMajor;
	public byte GIOPMinor;
      
    public GIOPVersion() {
    }
    
    public abstract boolean allowSendingWideCharacters( ORB orb );
    public abstract boolean allowReceivingWideCharacters( ORB orb );

    
    /**
     * Get the GIOP minor version number.
     */
    public byte getGIOPMinor() {
        return GIOPMinor;
    }

    /**
     * Get the GIOP major version number.
     */
    public byte getGIOPMajor() {
        return GIOPMajor;
    }
    
    /**
     * Get a (singleton) GIOPVersion object to represent the GIOP
     * version specified by the given major and minor version numbers.
     *
     * Throws a MARSHAL exception if an unknown version is given.
     */
    public static GIOPVersion getGIOPVersion( byte major, byte minor ) {
        // The lookup is giopObjects[major][minor], so 1.2 gives giopObjects[1][2]. Row 0 is empty,
        // so every 0.x version throws. Byte values above 127 arrive negative and are rejected.
        if( (major >= 0) && (minor >= 0)
                && (major < giopObjects.length) && (minor < giopObjects[major].length) ) {
            // Shared instances, so callers may compare versions by reference.
            return giopObjects[major][minor];
        }
        else {
            throw new MARSHAL("Unrecognised GIOP version: v" + Integer.toString(major) + "." + Integer.toString(minor));
        }
    }

}
