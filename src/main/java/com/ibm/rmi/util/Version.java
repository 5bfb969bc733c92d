package com.ibm.rmi.util;

import com.ibm.CORBA.ras.ORBRas;

import java.security.AccessController;
import java.security.PrivilegedAction;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INITIALIZE;

/**
 * Keeps track of the build and version strings for the project.
 */
public class Version {

  public static final String PROJECT_NAME = "IBM Java ORB";


  /**
   * The build level of the ORB.
   */
  public static final String BUILD = "orb50-20051029";

  /**
   * The project name together with the build level.
   */
  public static final String FULL = "IBM Java ORB build " + BUILD;





  /**
   * The ORB partner version, major in hex and minor in decimal.
   */
  public static final String PARTNER_VERSION =
    Integer.toHexString(getVersionMajor()) + ":" + getVersionMinor();


  /**
   * The full build string together with the partner version.
   */
  public static final String MAIN = FULL + " version " + PARTNER_VERSION;


  private static final String thisClassName = "com.ibm.rmi.util.Version";
  /**
   * Returns the version string.
   */
  public static String asString() {
    return FULL;
  }


  public static String getBuildLevel() {
    return BUILD;
  }

  public static short getVersionMajor() {
    // PARTNER_VERSION prints this major in hex, so a major of 5376 appears as "1500".
    return PartnerVersionUtil.getORB_MAJOR();
  }

  public static short getVersionMinor() {
    return PartnerVersionUtil.getORB_MINOR();
  }


  private static String getBaseversion() {

    String javaVersion;
    
    // Read with privileges so that the call works under a security manager. For example, "1.4.2"
    // yields the base version "1.4".
    javaVersion = (String) AccessController.doPrivileged(new PrivilegedAction() {
        public Object run() {
          return System.getProperty("java.version") ;            
        }        
    }) ;
    
    // keep only "major.minor" of the Java version; one with fewer than two dots is kept whole
    int end = javaVersion.indexOf('.', javaVersion.indexOf('.')+1);
    return (end < 0) ? javaVersion : javaVersion.substring(0, end);
  }
  
  private static String fullversion = null;

  private static String getFullversion() {
    return (String)AccessController.doPrivileged(new PrivilegedAction() {
        public Object run() {
            return System.getProperty("java.fullversion");        
          }        
      });
  }
  
  public static void logVersions() {
    // The system property is only read when trace logging is on.
    if (ORBRas.isTrcLogging) {
	// The property is read lazily, on the first call made while trace logging is on, and then
	// cached.
	if (fullversion == null) fullversion = getFullversion() ;
	ORBRas.orbTrcLogger.trace(8208L,
				  thisClassName,
				  "logVersions:112",
				  Version.FULL);
	ORBRas.orbTrcLogger.trace(8208L,
			          thisClassName,
				  "logVersions:116",
				  fullversion);          
    }
  }

  /**
   * Checks that the ORB version fits the JDK version: a 1.3.x ORB
   * cannot run on a 1.4.x JDK and the other way round.
   */
  public static void checkVersions() {

    String javaVersion = getBaseversion();
    short ORB_MAJOR = getVersionMajor();
    short ORB_MINOR = getVersionMinor();
    // The base version is compared as a number against 1.4.
    double jdkVersion = Double.valueOf(javaVersion).doubleValue();
    
    try {
      if(!PartnerVersionUtil.isORB14OrGreater(ORB_MAJOR,ORB_MINOR) &&  jdkVersion >=1.4) {
        // Trying to run 1.3 ORB on 1.4 JDK
        String mismatchMessage = "Cannot use a 1.3.x ORB with a 1.4.x JDK";
        System.err.println(mismatchMessage);
        // A single catch block traces both mismatches and turns them into INITIALIZE with
        // COMPLETED_NO.
        throw new Exception(mismatchMessage);
      } else if(PartnerVersionUtil.isORB14OrGreater(ORB_MAJOR,ORB_MINOR) && jdkVersion < 1.4) {
        // Trying to run 1.4 ORB on 1.3 JDK
        String mismatchMessage = "Cannot use a 1.4.x ORB with a 1.3.x JDK";
        System.err.println(mismatchMessage);
        throw new Exception(mismatchMessage);
      }
    } catch (Exception ex) {
	ORBRas.orbTrcLogger.exception(4104L, 
				     thisClassName,
				     "checkVersions:151",
				     ex);
	throw new INITIALIZE( ex.toString(),
		      1229124869,
		      CompletionStatus.COMPLETED_NO );
    }    
 
  }  
  
  /**
   * Prints the version string.
   */
  public static void main(String[] args) {
    System.out.println(MAIN);
  }
}
