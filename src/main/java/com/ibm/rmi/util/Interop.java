package com.ibm.rmi.util;

import com.ibm.CORBA.iiop.ORB;
import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.util.ranges.FreeRange;
import com.ibm.rmi.util.ranges.RangeSetHolder;
import com.ibm.rmi.util.ranges.Ranges;

import java.util.ArrayList;

/**
 * On/off switches for interoperability issues - particularly
 * ORB property dependent ones.
 * <p>
 * Each issue has a set of partner version ranges it applies to,
 * a default setting, and an ORB property that can override the
 * default. Callers query an issue via {@link Issue#inUseWith}
 * for each partner they communicate with.
 */
public final class Interop extends PartnerVersionUtil {

  private static final String CLASS = Interop.class.getName();


  /**
   * A singleton that is not bound to an ORB and reads no properties.
   */
  public static final Interop NO_IBM_ORB = new Interop();
  

  /** 
 * Private: the ORB, may be null.
 */
private final ORB orb;

/**
 * The OMG 4591 issue; defaults to OFF and is enabled for partners
 * from version 5376.0 onwards.
 */
public final Issue omg4591; 


  /**
   * The partner bit for the issue setting: set when the partner
   * version is outside the issue's ranges.
   */
  private final static byte PARTNER_IGNORES_ISSUE = 0x01;
  /**
   * The partner bit for the issue setting: set when the partner
   * version is within the issue's ranges.
   */
  private final static byte PARTNER_ENABLES_ISSUE = 0x02;
  /**
   * The partner bit for the issue setting: set when the partner
   * is assumed to work according to the specification.
   */
  private final static byte PARTNER_ADHERES_TO_SPEC = 0x04;

  /**
   * The value for a setting that is not resolved during initialization.
   */
  private final static byte UNSET = (byte) 0x80;

  /**
   * No bits set: the issue is never in use.
   */  
  private final static byte NEVER = 0;

  /**
   * Only PARTNER_ENABLES_ISSUE: in use only for partners within the ranges.
   */
  private final static byte OFF = 2;

  /**
   * Only PARTNER_ADHERES_TO_SPEC: in use only for partners assumed to follow the spec.
   */
  private final static byte RARELY = 4;

  /**
   * PARTNER_ENABLES_ISSUE and PARTNER_ADHERES_TO_SPEC.
   */
  private final static byte ON = 6;

  /**
   * All bits set: the issue is always in use.
   */
  private final static byte ALWAYS = 7;

  /**
   * The issues created by this Interop.
   */
  ArrayList standardIssues = new ArrayList();

/**
 * Use this constructor if the ORB is enabled.
 */
  public Interop(ORB orb) {
    this(orb, false);
  }

  /**
   * Used only for NO_IBM_ORB. With a null ORB, getByte() always returns UNSET, so readProperties()
   * leaves every default in place.
   */
  private Interop() {
    this(null, true);
  }

private Interop(ORB orb, boolean never) {
    // Public construction requires an ORB, because the issue properties are read from it.
    if (orb == null && !never)
	    throw new IllegalArgumentException(
                 "orb parameter to Interop constructor must not be null - use Interop.NO_ORB");
    this.orb = orb;

	  // The default is applied here. The ORB property takes effect only once readProperties()
	  // runs.
	  omg4591 = createIssue(
		"com.ibm.CORBA.UseOMG4591",
		defaultTo(OFF),
		ranging(). from(5376, 0) .onwards());

}

  /**
   * Create a standard issue and register it with this Interop.
   */
  public final Issue createIssue(String propertyName, Object defaultSetting,
				 RangeSetHolder rangeSetHolder) {
    StandardIssue issue = new StandardIssue(propertyName, defaultSetting,
					    rangeSetHolder);
    standardIssues.add(issue);
    return issue;
  }
  

  /**
   * Read the ORB property of each registered issue.
   */
  public final void readProperties() {
    // Each issue falls back to its current setting when its property is absent or invalid, so
    // repeated calls are harmless.
    for (int n=0, max=standardIssues.size();
	 n<max;
	 ++n) {
      ((StandardIssue) standardIssues.get(n)).readSetting();
    }
  }
  

  private final FreeRange ranging() {
    return Ranges.buildRangeSet();
  }

/**
 * The returned bit is tested against the setting bits, so these values line up with NEVER, OFF,
 * RARELY, ON and ALWAYS.
 */
private static byte getExpectedPartnerBehaviourForIssue(int major, int minor, int[] ranges) {
	    // a zero major partner version identifies the partner as speaking
	    // the spec.
	    if (major==0)
	      return PARTNER_ADHERES_TO_SPEC;
	    else if (Ranges.contains(ranges, major, minor))
	      return PARTNER_ENABLES_ISSUE;
	    else 
	      return PARTNER_IGNORES_ISSUE;
}

private static byte retrieveSettingFromDefault(Object defaultSetting) {
	byte setting = UNSET;
	    // A non-Byte default stays UNSET. isValidSetting() rejects that, so the StandardIssue
	    // constructor throws.
	    try { // anything other than a Byte leaves the setting UNSET
	      setting = ((Byte) defaultSetting).byteValue();
	    }
	    catch (Exception e) {
	    }
	    return setting;
}
private static boolean isValidSetting(byte setting) {
	// Only 0..7 are valid. UNSET is (byte)0x80, that is -128, so it never passes.
	return ((0 <= setting) & (setting <= ALWAYS));
}

private static Object defaultTo(byte value) {
	return new Byte(value);
}
private static String stringify(byte setting) {
	switch(setting) {
	case UNSET   : return "UNSET";
	case NEVER   : return "NEVER";
	case OFF     : return "OFF";
	case RARELY  : return "RARELY";
	case ON      : return "ON";
	case ALWAYS  : return "ALWAYS";
	// Other values print as unsigned hex, so -1 prints "ff".
	default      : return Integer.toHexString(0xff & setting);
	}
}

private byte getByte(String propertyName) {
	byte setting;


	String value = null;

	if (orb != null) {
	  value = orb.getProperty(propertyName);

	  if (value != null) {        
	    // Work on uppercase strings.
	    value = value.toUpperCase(); 
	  }
	}

	if (value == null || value.length() == 0) {
	  setting = UNSET; 
	}
	else {

	  if (      value.equals( "NEVER") ) setting = NEVER;

	  else if ( value.equals( "OFF"  ) ) setting = OFF;

	  else if ( value.equals( "RARELY" ) ) setting = RARELY;

	  else if ( value.equals(  "ON"  ) ) setting = ON;

	  else if ( value.equals(  "ALWAYS") ) setting = ALWAYS;

	  else {

	    try { 
	      // Numeric bit patterns are accepted too. "3" means in use for every versioned partner
	      // but not for spec-adhering ones. "9" parses here but readSetting() rejects it. "200"
	      // overflows a byte and gives UNSET.
	      setting = Byte.valueOf(value).byteValue();
	    } catch(NumberFormatException nfe) {
	      Trc.ffdc(nfe, CLASS, 
		       "getByte:313");
	      Trc.ffdc("Invalid value for ORB property: "+propertyName+"="+value,
		       CLASS,
		       "getByte:314");
	      setting = UNSET;
	    }
	  }
	}
	return setting;
}
/**
 * Implementation of {@link Issue} created through {@link Interop#createIssue}.
 */
private final class StandardIssue implements Issue {

  /**
   * The version range set, owned by its RangeSetHolder.
   */
  private int[] versionBoundaries;


  /**
   * The setting bits, initialized from the default and possibly
   * overridden by the ORB property.
   */
  private byte setting;

  /**
   * The ORB property name of this issue.
   */
  private String propertyName;

  /**
   * Create a StandardIssue.
   * The default setting is a {@link Byte} containing
   * some pattern of PARTNER_ENABLES|PARTNER_ADHERES|PARTNER_IGNORES
   * in bits 0..2. 
   * @param propertyName the ORB property name.
   * @param defaultSetting the default setting.
   * @param rangeSetter the holder of the version range set.
   */
  StandardIssue(String propertyName, Object defaultSetting, 
			     RangeSetHolder rangeSetter) {
    this.propertyName = propertyName;
    if (rangeSetter==null)
      throw new IllegalArgumentException("RangeSetHolder must not be null; use Ranges.EMPTY");
    if (defaultSetting   ==null)
      throw new IllegalArgumentException("default setting must not be null");

    byte setting = retrieveSettingFromDefault(defaultSetting);

    if (!isValidSetting(setting))
      throw new IllegalArgumentException("invalid default setting: " + defaultSetting);
    this.setting = setting;

    versionBoundaries = rangeSetter.getRangeSet();
  }

  /**
   * Tells whether the issue is in use with a partner of the given
   * major and minor version.
   */
  public final boolean inUseWithVersion(int major, int minor) {
    byte relation = getExpectedPartnerBehaviourForIssue(major,minor, versionBoundaries);
     
    // For example, ON (6) with a partner outside the ranges gives relation 1, and 6 & 1 = 0, so
    // the issue is not in use. A major of 0 gives 4, and 6 & 4 is non-zero, so it is in use.
    return (this.setting & relation) != 0;
  }

  /**
   * Tells whether the issue is in use with the given partner.
   * @param partner is any object; if it is not a PartnerVersion,
   * adherence to the spec is assumed.
   */
  public final boolean inUseWith(Object partner) {

    boolean isInUseWith;

    if (partner instanceof PartnerVersion) {

      PartnerVersion pv = ( PartnerVersion ) partner;

      isInUseWith = inUseWithVersion(pv.getPartnerMajor(), pv.getPartnerMinor());
    }
    else {
      // no partner. so use adherence to spec - no ifs or buts
      isInUseWith = (this.setting & PARTNER_ADHERES_TO_SPEC) != 0;
    }
    return isInUseWith;
  }

  /**
   * Tells whether the issue is in use with the given partner version.
   * @param partner the partner version, or null to assume adherence to the spec.
   */
  public final boolean inUseWith(PartnerVersion partner) {

    boolean isInUseWith;

    if (partner != null) {

      isInUseWith = inUseWithVersion(partner.getPartnerMajor(), partner.getPartnerMinor());
    }
    else {
      // no partner. so use adherence to spec...
      isInUseWith = (this.setting & PARTNER_ADHERES_TO_SPEC)!=0;
    }
    return isInUseWith;
  }

  /**
   * Pick up the setting from the relevant ORB property.  If the property
   * value is not valid, the current setting is kept.
   */
  private void readSetting() {

    byte defaultSetting = this.setting;
    byte newSetting = getByte(this.propertyName);

    // UNSET, meaning absent, empty or unparsable, silently keeps the previous setting. Other
    // out-of-range values are reported first.
    if (!isValidSetting(newSetting)) {
      if (newSetting!=UNSET)
	Trc.ffdc("Invalid ORB prop: "+propertyName+"="+newSetting,
		 CLASS,
		 "initializeSetting:399");
      newSetting = defaultSetting;
    }
    this.setting = newSetting;
    Trc.info("ORB interop setting: ", this.propertyName, " setting=",
	     stringify(this.setting), " and rangeset=", Ranges.stringify(this.versionBoundaries),
	     CLASS,
	     "initializeSetting:407");
  }
}

} // Interop
