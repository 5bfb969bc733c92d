package com.ibm.rmi.util;

import com.ibm.CORBA.ras.ORBRas;

import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * A record of a class resolution result, used for delegation checking
 * and kept as a hint for future reference.
 */
public final class ClassInfo {

	/**
	 * Class name passed to the trace logger as the source of logged exceptions.
	 */
	static final String thisClassName = "com.ibm.rmi.util.ClassInfo" ;
	
	/**
	 * The method that returns the latest user-defined loader, looked up
	 * reflectively and invoked through reflection.
	 */
	private static Method latestLoaderMethod = 
	    (Method) AccessController.doPrivileged(new PrivilegedAction() {
	        // Looked up once, at class initialization, with privileges. If the lookup yields null,
	        // latestUserDefinedLoader() always returns null.
	        public Object run() {
	            return JDKClassLoader.getMethodLatestUserDefinedLoader() ;
	        }
	    }); 

	/**
	 * the resolved class.
	 */
	private Class actualClass;

	/**
	 * the expected type.
	 */
	private Class expectedType;

	/**
	 * the resolution codebase passed in by RMI.
	 */
	private String codebase;

	/**
	 * the resolution repID passed in by RMI.
	 */
	private String repID;

	/**
	 * the class loader of the resolved class, or null if there is none (or the class has not been resolved at all).
	 */
	private ClassLoader actualCL;

	/**
	 * the class loader used in parent delegation.
	 */
	private ClassLoader preferredCL;

	/**
	 * the latest user-defined loader (which may turn out to be a parent or a system CL)
	 */
	private ClassLoader latestUserDefinedCL;

	/**
	 * The context class loader at the time of resolution (may be null).
	 */
	private ClassLoader contextCL;
	
	/**
	 * the next alternative version of resolution.
	 * null if no alternative / fallback (old) version.
	 */
	private ClassInfo next = null;

	/**
	 * Create a new instance.
	 * 
	 * @param cls the resolved class.
	 * @param expected the expected type.
	 * @param codebase the codebase string.
	 * @param repID the repository ID.
	 * @param preferredCL the preferred CL for resolution, might be one of the loader or parents or null.
	 */
	public ClassInfo(Class cls, Class expected,
			 			String codebase, String repID,
			 			ClassLoader preferredCL) {
		actualClass = cls;
		expectedType = expected;
		this.codebase = codebase;
		this.repID = repID;
		this.preferredCL = preferredCL;
		
		//
		// Remember what these class loaders were at the time of resolution,
		// so that later matches can compare against them.
		//
		latestUserDefinedCL = latestUserDefinedLoader();
		// Captured so that matches() can later compare the current loaders against these by
		// identity.
		contextCL = Thread.currentThread().getContextClassLoader();
		
		//
		// The loader that actually defined the resolved class.
		//
		actualCL = (cls == null) ? null : cls.getClassLoader();
	}

	/**
	 * Checks if the given resolution parameters match the ones contained here
	 * AND are compatible with the latest stack.
	 * 
	 * @param expected
	 * @param codebase
	 * @param repID
	 * @param preferredCL
	 */
	public boolean matches(Class expected, String codebase, String repID,
								ClassLoader preferredCL) {
		//
		// 1) Match the codebase strings
		//
		if (this.codebase != null	&& !this.codebase.equals(codebase)
			|| this.codebase == null && codebase != null) {
			return false;
		}

		//
		// 2) Match the repID strings
		//
		if (this.repID != null	&& !this.repID.equals(repID)
			|| this.repID == null && repID != null) {
			return false;
		}

		// if we get here codebase and repID match (or were both null).
		ClassLoader latestUserDefinedCL = latestUserDefinedLoader();
		ClassLoader contextCL = Thread.currentThread().getContextClassLoader();
		
		// A cached failure applies only while the preferred, latest user-defined and context
		// loaders and the expected type are all the very same objects as when the lookup failed.
		if (actualClass == null){
			//
			// If there was no previous resolution successful,
			// all preferred CLs on the basis of which the original
			// resolution failed, must still be the same.
			//
			return this.preferredCL == preferredCL
					&& this.latestUserDefinedCL == latestUserDefinedCL
					&& this.contextCL == contextCL
					&& expectedType == expected;
		}

		// else match the type compatibility
		if (expected != null && !expected.isAssignableFrom(actualClass)) {
				// A null expected type skips the type check.
				return false;
		}
		//
		// A class without a defining loader is always accepted.
		//
		if (actualCL == null)
			return true;
		
		//
		// This is the normal immediate resolution scenario.
		//
		if (isAncestor(actualCL, preferredCL)){
			// Visible through parent delegation from the preferred loader. actualCL is non-null
			// here, so a null preferredCL never passes this test.
			return true;
		}
		//
		// Otherwise the preferred CL must be the one used at resolution
		// time before the latest user-defined CL is considered.
		//

		if (preferredCL != this.preferredCL){
			// Loaders are compared by identity, never by equals().
			return false;
		}

		if (isAncestor(actualCL, latestUserDefinedCL)){
			return true;
		}
		//
		// Next to the latest user-defined CL (which may be system CL)
		// is a context class loader which may be different and not
		// delegatable in either direction, and yet a candidate for
		// resolution.
		//
		if (latestUserDefinedCL != this.latestUserDefinedCL){
			return false;
		}
		// The context loader is tried last. An unchanged context loader is accepted even when it
		// cannot delegate to actualCL.
		if (isAncestor(actualCL, contextCL)){
			return true;
		}
		if (contextCL == this.contextCL){
			return true;
		}
		return false;
	}
	
	/**
	 * Checks if the given class is considered compatible with the
	 * expected type and visible from the preferred CL, the context CL
	 * or the latest user-defined loader.
	 * 
	 * @param clazz
	 * @param expected
	 * @param preferredCL
	 */
	public static boolean isCompatible(Class clazz, Class expected, ClassLoader preferredCL) {
		// clazz must not be null. Unlike matches(), nothing was recorded, so no identity
		// comparison with earlier loaders is possible.
		if ( expected != null  && !expected.isAssignableFrom(clazz)){
			return false;
		}
		//
		// A class without a defining loader is always accepted.
		//
		ClassLoader actualCL = clazz.getClassLoader();
		if (actualCL == null)
			return true;
		
		if (isAncestor(actualCL, preferredCL)){
			return true;
		}

		// The order is preferred loader, then context loader, then latest user-defined loader. The
		// first one that delegates to actualCL wins.
		if (isAncestor(actualCL, Thread.currentThread().getContextClassLoader())){
			return true;
		}
		
		if (isAncestor(actualCL, latestUserDefinedLoader())){
			return true;
		}
		
		return false;
	}

	/**
	 * Set the next field.
	 * 
	 * @param r the resolution to chain to this one.
	 */

	public void next(ClassInfo r) {
		this.next = r;
	}

	/**
	 * Get the next field.
	 * 
	 * @return the next resolution.
	 */
	public ClassInfo next() {
		return this.next;
	}

	/**
	 * Get the actual class field.
	 * 
	 * @return the class that was resolved.
	 */
	public Class getActualClass() {
		return this.actualClass;
	}

	/**
	 * Is loader an ancestor of cl, that is, does the parent chain of cl
	 * contain the loader.
	 * 
	 * @param loader
	 *            the loader, maybe null
	 * @param cl
	 *            the loader, maybe null (then returns true only if loader is null)
	 * @return true if loader is cl or one of its parents.
	 */
	private static boolean isAncestor(ClassLoader loader, ClassLoader cl) {
		// For example, if cl is an application loader whose parent is the system loader, a
		// system-loader argument yields true.
		while (cl != null) {
			if (loader == cl) {
				return true;
			}

			// prepare next iteration
			cl = cl.getParent();
		}
		// cl is null here, so this is true only when loader is null as well.
		return loader == cl;
	}

	/**
	 * Reflectively gets the latest user-defined loader.
	 * 
	 * @return the loader, or null if it is not available
	 */
	private static ClassLoader latestUserDefinedLoader() {
		ClassLoader ret = null;
		if (latestLoaderMethod != null) {
			try {
				// Invoked as a static method with no arguments. Any failure is traced and treated
				// as "no loader".
				ret = (ClassLoader) latestLoaderMethod.invoke(null, (Object[]) null);
			} catch (Exception e) {
				ORBRas.orbTrcLogger.exception(4104L,
						thisClassName,
						"latestUserDefinedLoader:253",
						e);
			}
		}
	
		return ret;
	
	}
}
