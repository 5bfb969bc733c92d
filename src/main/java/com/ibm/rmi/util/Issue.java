package com.ibm.rmi.util;

import com.ibm.CORBA.iiop.PartnerVersion;

    /**
     * An interoperability issue that can tell whether it is in use
     * with a given communication partner.
     */
    public interface Issue {

	/**
	 * Answers the question: to be compatible with an interoperating
	 * system of the given major and minor version, can we use the issue?
	 */
	public boolean inUseWithVersion(int major, int minor);

	/**
	 * Answers the question: to be compatible with an interoperating
	 * system, can we use the issue?  A null partner version is taken
	 * to adhere to the spec.
	 */
	public boolean inUseWith(PartnerVersion partnerVersion);

	/**
	 * Answers the question: to be compatible with an interoperating
	 * system, can we use the issue?  This one, given an Object, checks if it
	 * happens to be a PartnerVersion object, and if not, defaults to
	 * "adheres to spec".
	 * @see #inUseWithVersion(int, int)
	 * @see #inUseWith(PartnerVersion)
	 */
	public boolean inUseWith(Object partner);
    } // Issue
