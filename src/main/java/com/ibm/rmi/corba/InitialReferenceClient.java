package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ObjectURL;
import com.ibm.CORBA.ras.ORBRas;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;

import org.omg.CORBA.CompletionStatus;
import org.omg.CosNaming.NamingContextHelper;

/**
 * Adds -ORBInitRef and -ORBDefaultInitRef handling, plus locally registered references, on top of
 * SINO bootstrapping.
 */
public class InitialReferenceClient extends InitialNamingClient {

    // com.ibm.CORBA.ORBDefaultInitRef <corbaloc url>
    private String defaultInitRef = null;
    // <string> = ObjectURL
    private Hashtable initRefs = new Hashtable();
    // <string> = org.omg.CORBA.Object
    private Hashtable localRefs = new Hashtable();

    // Command line & config property names
    private static final String initRefParm = "-ORBInitRef";
    private static final String defaultInitRefParm = "-ORBDefaultInitRef";

    // Name in Properties file
    private static final String initRefProperty = "com.ibm.CORBA.ORBInitRef.";
    private static final String defaultInitRefProperty = "com.ibm.CORBA.ORBDefaultInitRef";

    InitialReferenceClient(ORB orb) {
        super(orb);
    }

    // return the names of all the initial services.
    @Override
    String[] list_initial_services() {
        // The result is the union of configured, locally registered and SINO ids. Duplicates
        // collapse in the set.
        HashSet hs = new HashSet(initRefs.keySet());
        hs.addAll(localRefs.keySet());
        if (orb.isSINOClient()) {
            try {
                // no services url, then local cached list set has bootstrap ids
                // or local services url defines local subset of ids
                String[] initialServices = super.list_initial_services();
                // If the SINO list is null, Arrays.asList throws. The catch below traces that, so
                // a missing bootstrap list only drops those names.
                hs.addAll(Arrays.asList(initialServices));
            } catch (Exception e) {
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.trace(4112L, this,
                                              "list_initial_services:105", e.toString());
            }
        }

        String[] results = new String[hs.size()];
        return (String[]) hs.toArray(results);
    }

    /*
     * The goal is to try each reference until one responds. 
     * The following order is tried:
     *  1) locally registered references 
     *  2) cached references defined by property 'com.ibm.CORBA.ORBInitRef.<id>' 
     *  3) defined default initial reference from property 'com.ibm.CORBA.ORBDefaultInitRef' with 
     *     the object id appended, or, with no services URL, a corbaloc built from the ORB initial
     *     host and port
     *  4) in SINO mode, the services URL or the bootstrap host
     */
    @Override
    protected org.omg.CORBA.Object resolve_initial_references(String id) throws org.omg.CORBA.ORBPackage.InvalidName {

        // save the exception (if any), to return if ORBInitialHost ultimately also encounters an
        // error.
        RuntimeException saveEx = null;

        // Locally registered references always take precedence and are returned without any remote
        // call.
        if (localRefs.containsKey(id))
            return (org.omg.CORBA.Object) localRefs.get(id);

        if (initRefs.containsKey(id)) {
            try {
                ObjectURL obj = (ObjectURL) initRefs.get(id);
                // A corbaloc:rir URL whose key is the same id would loop back into this method, so
                // it is rejected.
                if (obj.isRir() && obj.getKeyString().equals(id)) {
                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace(8208L, this,
                                                  "resolve_initial_references:150", "rir object " + id + " points to itself : throwing BAD_PARAM");
                    throw new org.omg.CORBA.BAD_PARAM("rir object "
                                                      + id
                                                      + " points to itself", 1330446346,
                                                      CompletionStatus.COMPLETED_NO);
                } else
                    return orb.objectURLToObject(obj);
            } catch (RuntimeException e) {
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.trace(4112L, this,
                                              "resolve_initial_references:165", e.toString());
                // Only the first failure is kept. A later default-ref failure does not replace it.
                saveEx = e;
                // fail, try next path.
            }
        }

        // make default initial ref when first needed
        if (defaultInitRef == null && getServicesURL() == null) {
            // Built lazily, so the ORB initial host and port are read only when no explicit
            // default was configured. Once built, it also blocks any later setDefaultInitRef from
            // taking effect.
            defaultInitRef = "corbaloc::" + orb.getORBInitialHost() + ":" + orb.getORBInitialPort();
        }

        try {
            // For example, "corbaloc::host:2809" and id "NameService" give
            // "corbaloc::host:2809/NameService".
            if (defaultInitRef != null)
                return orb.string_to_object(defaultInitRef + '/' + id);
        } catch (RuntimeException e) {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(4112L, this,
                                          "resolve_initial_references:184", e.toString());

            if (saveEx == null)
                saveEx = e;
            // fail, try next path.
        }

        // SINO failures are traced but not saved, so the reported cause stays the earlier init-ref
        // or default-ref error.
        if (orb.isSINOClient()) { // only supported in sino mode.
            try {
                // no services url, then cached reference set has bootstrap ids
                // or local services url defines local subset of ids
                return super.resolve_initial_references(id);
            } catch (RuntimeException e) {
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.trace(4112L, this,
                                              "resolve_initial_references:203", e.toString());
            } catch (org.omg.CORBA.ORBPackage.InvalidName e) {
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.trace(4112L, this,
                                              "resolve_initial_references:210", e.toString());
            }
        }

        if (saveEx == null)
            throw new org.omg.CORBA.ORBPackage.InvalidName(id);

        // The originating exception made it through all the failures
        org.omg.CORBA.ORBPackage.InvalidName nameEx = new org.omg.CORBA.ORBPackage.InvalidName(id + ":" + saveEx.toString());
        // The message carries the text of the first failure, and the cause keeps its stack trace.
        nameEx.initCause(saveEx);
        throw nameEx;
    }

    /*
     * Looks for known parms specifying default or explicit initial
     * references to be used by this ORB.
     */
    void setDefaultRefs(String[] args) {

        if (args == null)
            return;

        // Stops one before the end because each flag consumes the next argument as its value. A
        // trailing flag with no value is ignored.
        for (int i = 0; i + 1 < args.length; i++) {
            boolean found = initRefParm.equalsIgnoreCase(args[i]);
            boolean isDefault = found ? false : defaultInitRefParm.equalsIgnoreCase(args[i]);
            if (found || isDefault) {
                String parm = args[i + 1].trim();
                // A value that looks like another -ORB flag means the value itself was omitted, so
                // the pair is skipped rather than taken as the value.
                if (parm == null || parm.length() == 0
                    || parm.toUpperCase().startsWith("-ORB")) {
                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace(8208L, this,
                                                  "setDefaultRefs:267", "ignoring bad parameter " + args[i] + " " + args[i + 1]);
                } else {
                    if (initRefParm.equalsIgnoreCase(args[i])) {
                        int
                                        a = parm.indexOf('=');
                        // The value must have a non-empty id and a non-empty URL around '='. For
                        // example, "NameService=corbaloc::h:2809/NameService" is accepted, but
                        // "=x" and "x=" are rejected.
                        if (a == -1 || a == 0 || a + 1 == parm.length()) {
                            throw new org.omg.CORBA.BAD_PARAM(args[i] + " "
                                                              + parm + " should be <ObjectID>=<ObjectURL>", 1229124131,
                                                              CompletionStatus.COMPLETED_NO);
                        }
                        createInitRef(parm.substring(0, a).trim(),
                                      parm.substring(a + 1).trim(), true);
                    } else {
                        setDefaultInitRef(parm, true);
                    }
                }
            }
        }
    }

    /*
     * Looks for known properties specifying default or explicit initial
     * references to be used by this ORB.
     */
    void setDefaultRefsFromProperties(java.util.Properties config) {

        if (config == null)
            return;

        String dir;
        // Since we can not get at the interesting property names individually,
        // we must scan the whole list.
        // Get Default ref first, then Init Refs.
        dir = config.getProperty(defaultInitRefProperty);
        // The default is set before the per-id refs. Because the first value wins, a command-line
        // default set earlier overrides this property.
        if (dir != null) {
            setDefaultInitRef(dir, false);
        }
        Enumeration e = config.keys();
        while (e.hasMoreElements()) {
            try {
                String s = (String) e.nextElement();
                // indexOf rather than startsWith, so the prefix may appear anywhere in the key and
                // the id is whatever follows it.
                int a = s.indexOf(initRefProperty);
                if (a != -1) {
                    createInitRef(s.substring(a + initRefProperty.length()),
                                  config.getProperty(s), false);
                }
            } catch (ClassCastException ex) {
                // non-String key, skip it
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.trace(8208L, this,
                                              "setDefaultRefsFromProperties:335", ex.toString());
            }
        }
    }

    /**
     * This is common code to set the default init ref.
     */
    private void setDefaultInitRef(String parm, boolean fromParm) {

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this,
                                      "setDefaultInitRef:353", (fromParm ? defaultInitRefParm
                                                                        + " " : defaultInitRefProperty + "=") + parm);

        // Must be a base corbaloc or corbaname with no object key, because the id is appended with
        // '/' at lookup.
        if (parm.indexOf('/') != -1) {
            throw new org.omg.CORBA.BAD_PARAM((fromParm ? defaultInitRefParm + " " : defaultInitRefProperty
                                                                                     + "=") + parm + ": should not contain a /",
                                              1229124133, CompletionStatus.COMPLETED_NO);
        }

        // The first default wins. Later values are traced and ignored, but they are still checked
        // for '/'.
        if (defaultInitRef != null) {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit(4100L, this,
                                         "setDefaultInitRef:373", "ignoring value " + parm
                                                                  + " : already set to " + defaultInitRef);
        } else {
            if (!
            (parm.toLowerCase().startsWith("corbaloc:") || parm.toLowerCase().startsWith("corbaname:"))) {
                throw new org.omg.CORBA.BAD_PARAM((fromParm ? defaultInitRefParm
                                                              + " " : defaultInitRefProperty + "=")
                                                  + parm + "is invalid: must be " + "corbaloc:"
                                                  + " or " + "corbaname:", 1229124134,
                                                  CompletionStatus.COMPLETED_NO);
            }
            // parse the URL to validate it; the result is not kept
            ORB.createObjectURL(parm.trim());
            defaultInitRef = parm;
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit(4100L, this,
                                         "setDefaultInitRef:400", "defaultInitRef set to "
                                                                  + parm);
        }
    }

    /**
     * This is common code for setting an init ref from either a parameter or a
     * property. Note that setting init refs is cumulative, so if you set twice
     * for the same notation, you get the first.
     */
    private void createInitRef(String name, String parm, boolean fromParm) {

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this,
                                      "createInitRef:412", (fromParm ? initRefParm + " "
                                                                    : initRefProperty + ".") + name + "=" + parm);

        // trace if ignoring set, and return;
        // throw if the url is invalid.
        if (initRefs.containsKey(name)) {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit(4100L, this,
                                         "createInitRef:423", "ignoring value " + parm
                                                              + ": initial value for " + name + " already set");
        } else {
            ObjectURL obj = ORB.createObjectURL(parm);
            if (obj != null) {
                initRefs.put(new String(name), obj);
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.exit(4100L, this,
                                             "createInitRef:443", name + "=" + obj
                                                                  + " :initial reference set");
            } else {
                // configuration error.
                throw new org.omg.CORBA.BAD_PARAM((fromParm ? initRefParm + " "
                                                             : initRefProperty + ".") + name + "=" + parm
                                                  + ": is invalid", 1229124132,
                                                  CompletionStatus.COMPLETED_NO);
            }
        }
    }

    /**
     * Standard service ids that can never be registered locally. Attempts are reported as already
     * registered.
     */
    private String[] reservedNames = {
                    "InterfaceRepository",
                    "SecurityCurrent",
                    "TransactionCurrent",
                    "ORBPolicyManager",
                    "PolicyCurrent",
                    "ComponentHomeFinder",
                    "TypeCodeFactory",
                    "PSS"
    };

    private boolean isReservedName(String id) {
        for (int i = 0; i < reservedNames.length; i++) {
            if (id.equals(reservedNames[i]))
                return true;
        }
        return false;
    }

    void register_initial_reference(String id, org.omg.CORBA.Object obj) throws org.omg.CORBA.ORBPackage.InvalidName {
        // register the given object reference locally under the 
        // given id. 
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this,
                                      "register_initial_reference:489", id);
        }

        if (id == null || id.equals("")) {
            throw new org.omg.CORBA.ORBPackage.InvalidName("Invalid initial reference id");
        } else if (isReservedName(id) || localRefs.get(id) != null) {
            throw new org.omg.CORBA.ORBPackage.InvalidName(id + ":initial reference id already registered");
        } else if (ObjectKey.isMBI(id)) {
            // ids starting xMBI are reserved
            throw new org.omg.CORBA.ORBPackage.InvalidName(id + ":reference ids starting xMBI are reserved for IBM internal usage");
        } else {
            if (obj == null) {
                throw new org.omg.CORBA.BAD_PARAM("null obj encountered registering initial reference", 1330446363, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
            }
            // Only a NamingContext is accepted under the name 'NameService'.
            if (id.equals("NameService") && !obj._is_a(NamingContextHelper.id())) {
                throw new org.omg.CORBA.BAD_PARAM("The object " + obj.getClass()
                                                  + " is not an org.omg.CosNaming.NamingContext", 1229124143,
                                                  org.omg.CORBA.CompletionStatus.COMPLETED_NO);
            } else {
                // add obj to our cache
                localRefs.put(id, obj);
                // LocalObjects are only cached. Other objects are also published through
                // publishINSService.
                if (!(obj instanceof org.omg.CORBA.LocalObject))
                    orb.publishINSService(id, obj);
                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.exit(4100L, this, "register_initial_reference:523");
                }
            }
        }
    }

}
