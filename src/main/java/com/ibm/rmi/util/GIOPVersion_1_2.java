/*
 * Represents GIOP 1.2, inheriting 1.1's unconditional wide-character permission; only the reported
 * version numbers change.
 */
package com.ibm.rmi.util;

public class GIOPVersion_1_2 extends GIOPVersion_1_1 {
	public final byte GIOPMajor = 1;
	public final byte GIOPMinor = 2;
    
    GIOPVersion_1_2 () {
        ((GIOPVersion) this).GIOPMajor = GIOPMajor;
        ((GIOPVersion) this).GIOPMinor = GIOPMinor;
    }
}
