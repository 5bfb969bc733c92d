/*
 * Maps subcontract types, which are array indexes 0 to 3, to server subcontract instances and
 * their ids, and finds the server or client subcontract for an object key or IOR. During ORB
 * initialization, registerServerSubcontract and registerServer fill the slots.
 * registerDefaultSubcontracts then loads the default class into each empty slot and sets closed,
 * after which every further registration is logged and returns false. Server lookup sends SINO
 * keys to the bootstrap subcontract, MBI keys through their id in scIds, and anything else to the
 * INS registry. Client subcontracts are created by reflection and, for MBI keys, cached weakly per
 * profile.
 */
package com.ibm.rmi;

import com.ibm.CORBA.iiop.ExtendedServerDelegate;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServerDelegate;
import com.ibm.CORBA.iiop.ServerSubcontract;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.corba.ClientSubcontract;
import com.ibm.rmi.corba.INSRegistry;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import javax.rmi.CORBA.Util;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;

public class SubcontractRegistry
    implements com.ibm.CORBA.iiop.SubcontractRegistry
{
    // this array links the subcontract type (the array index) to the
    // default subcontract ids.
    // A subcontract type of:
    //  0 implies a singleton id of 0x10
    //  1 implies an extended singleton id of 0x12
    //  2 implies id 0x15
    //  3 implies id 0x16 
    public static final String[] default_serverClassNames = {
        "com.ibm.CORBA.iiop.ServerDelegate",
        "com.ibm.CORBA.iiop.ExtendedServerDelegate",
	"com.ibm.rmi.poa.GenericPOAServerSC",
	"com.ibm.rmi.poa.GenericPOAServerSC"
    };
    
    
    /**
     * validate rejects an id that equals another type's entry here. For example, type 2 with id
     * 0x12 throws, because 0x12 belongs to type 1, while type 2 with 0x15 passes.
     */
    public  static final int[] default_scIds =  { 0x10, 0x12, 0x15, 0x16};

    protected ServerSubcontract[] serverRegistry;
    /**
     * Starts as a copy of default_scIds, so registering a slot can change that slot's id without
     * altering the defaults.
     */
    protected int[] scIds;
    protected ServerSubcontract bootstrapServer = null;
    private INSRegistry insRegistry = null;
    /**
     * The values are WeakReferences to client subcontracts, and the WeakHashMap holds its profile
     * keys weakly as well. The synchronized wrapper guards access from getClientSubcontract, which
     * is not itself synchronized.
     */
    private Map subcontractCache = Collections.synchronizedMap( new WeakHashMap() );
    protected com.ibm.CORBA.iiop.ORB orb;
    protected boolean closed = false;


    public SubcontractRegistry(com.ibm.CORBA.iiop.ORB orb_)
    {
        orb = orb_;
        initialize();
    }

    protected void initialize() { 
    	// Initialize the scIds array and serverRegistry
    	int length = default_scIds.length;
    	scIds = new int[length];
    	System.arraycopy(default_scIds, 0, scIds, 0, length);
    	serverRegistry = new ServerSubcontract[length];
    }
    
    /*
     * Registers the default subcontract for every type not yet registered
     * and closes the registration period.
     */
    public void registerDefaultSubcontracts() {    	
    	int length = serverRegistry.length;
    	
    	// Slots that a plugin has already filled are kept. If a default registration fails, it is
    	// only logged: that slot stays null, and closed is still set.
    	for (int i=0; i<length; i++ ) {
    		if (serverRegistry[i] == null) {
    			registerServerSubcontract(default_serverClassNames[i], 
    					i, 
    					default_scIds[i]);
    		}
    	}
    	closed = true;
    }
    

    public synchronized boolean registerServerSubcontract(String serverClassName, int scType, int scId) {
	try {
	    // The exception is caught below, so a call after closing logs the failure and returns
	    // false instead of throwing.
	    if (closed) 
		throw new Exception("registration period is closed - this method should only be called by a SubcontractInit plugin during ORB init processing");	

	    // Range, duplicate-slot and id-clash errors from validate also end in the catch and a
	    // false result.
	    validate(scType, scId);   		   	    

	    Class cl = Util.loadClass(serverClassName, null, null);

            // newInstance needs an accessible no-arg constructor. A class that is not a
            // ServerSubcontract fails the cast, which also returns false.
            ServerSubcontract sc = (ServerSubcontract) cl.newInstance();        	    
            sc.setOrb(this.orb);
            sc.setId(scId);
    	    // Both arrays are written only after the instance is set up, so a failed load leaves
    	    // the slot and its id unchanged.
    	    scIds[scType] = scId;
    	    serverRegistry[scType] = sc;
    	    return true;
        } catch (Exception e) {
	    ORBRas.orbTrcLogger.trace(4104L, this, 
                               "registerServerSubcontract:165", 
			   "failed to register server subcontract: " 
                               + serverClassName + " subcontract type: " 
			       + scType + " subcontract id: " + scId, e);
	    return false;	
        }
    }

    private void validate(int scType, int scId) {
       if ((scType < 0) || (scType > (default_scIds.length - 1))) 
    	    throw new IllegalArgumentException("Invalid subcontract type: " + scType);

	if ( (serverRegistry[scType]) != null)
	   throw new IllegalArgumentException("A server subcontract is already registered for subcontract type: " + scType);

	for (int i=0; i<default_scIds.length; i++) {
	    if (i==scType)
		continue;
	    if (default_scIds[i] == scId)
		throw new IllegalArgumentException("Subcontract id: " + scId + " is already registered for subcontract type: " + i);
	}
    }
    
    public boolean registerClient(Class clientClass, int scId) {
    	return true;
    }
    
    
    public boolean registerServer(ServerSubcontract delegate, int scId) {

        // infer the subcontract type from the server subcontract
      int scType;
      // ExtendedServerDelegate is tested first, so an instance of both types maps to type 1.
      if (delegate instanceof ExtendedServerDelegate)
          scType = 1;
      else if (delegate instanceof ServerDelegate)
          scType = 0;
      else {
          if (ORBRas.isTrcLogging) {
              ORBRas.orbTrcLogger.trace(4104L, this,
                                  "registerServer:222",
                                  "subcontract type cannot be inferred from the server subcontract - " +
                                  "use orb.registerServerSubcontract ", delegate);
          }
          return false;
      }
      // Only the class name is passed on, so a new instance is created and the given delegate
      // itself is not stored.
      return registerServerSubcontract(delegate.getClass().getName(), scType, scId);
    }


    public void registerBootstrapServer(ServerSubcontract delegate) {
	bootstrapServer = delegate;
    }


    // ORBRegistry equivalent
    public void setINSRegistry(INSRegistry reg) {
	insRegistry = reg;
    }

    public INSRegistry getINSRegistry() {
	return insRegistry;
    }


    public ServerSubcontract getServerSubcontract(int scType){
	ServerSubcontract sc = null;

	// Both an out-of-range type and an empty slot lead to the INTERNAL exception below.
	if ((scType >= 0) && (scType < serverRegistry.length))
	    sc = serverRegistry[scType];
       
        if (sc == null)
            throw new INTERNAL( "Unknown subcontract type:"
                                  + scType,
                                  1229125022,
                                  CompletionStatus.COMPLETED_NO);
	return sc;
    }

    private ServerSubcontract getServerSubcontractForId(int scId) {
	// The first type whose id matches wins.
	for (int i=0; i<scIds.length; i++) {
	    if ( scIds[i] == scId) 
		return getServerSubcontract(i);
	}

	throw new INTERNAL("Unknown subcontract id:" + scId,
			   1229125018,
			   CompletionStatus.COMPLETED_NO);
    }


    // ObjectKey scheme and non-MBI schemes are supported here.
    public ServerSubcontract getServerSubcontract(ObjectKey key) {
	ServerSubcontract sc = null;

	// use the bootstrap subcontract for SINO object keys
	if ( key.isSINO() )
	    return bootstrapServer;	

	// for MBI, look up the subcontract by its id
	try { 
	    // An unknown id throws INTERNAL, which is swallowed here so the lookup falls through to
	    // the INS registry.
	    if (key.isMBI()) 
		sc = this.getServerSubcontractForId(key.getSCID());
	} catch (Exception e) { } // allow non MBI

	// fall back to the INS registry
	if ( sc == null && insRegistry != null ) {
	   sc = insRegistry.getSubcontract( key.getBytes() );	
	}

	// This is null when no route matched and no INS registry is set.
	return sc;
    }



    private ClientSubcontract findClientSubcontract(com.ibm.CORBA.iiop.IOR aIOR, Class cscCls) {
	// scid is used only in the error message and is always the type 0 id.
	int scid = scIds[0];

	ClientSubcontract cs = null;

	try { 
	    // A null class means the client class of the type 0 server subcontract. Any failure,
	    // including a bad cast, becomes INTERNAL.
	    if (cscCls == null)
		cscCls = this.getServerSubcontract(0).getClientSubcontractClass(); 
	    cs = (ClientSubcontract) cscCls.newInstance(); // throws ClassCastException
	    cs.unmarshal(aIOR);
	    cs.setOrb(orb);
        } catch (Exception e) {
	    ORBRas.orbTrcLogger.exception(4104L, this,
                               "findClientSubcontract:327", e);
	    throw new INTERNAL("Unable to create ClientSubcontract for scid:" + scid,
			       1229125021,
			       CompletionStatus.COMPLETED_NO);	    
        }
	return cs;
    }


    /* 
     * Returns the client subcontract for the given IOR.  For MBI object
     * keys the subcontract is cached per profile.
     */
    public ClientSubcontract getClientSubcontract(com.ibm.CORBA.iiop.IOR aIOR) {
	ClientSubcontract cs = null;

	com.ibm.CORBA.iiop.Profile p = aIOR.getProfile();
	ObjectKey key = p.getObjectKeyObject();
	Class cscCls = null;
	if ( !key.isMBI() ) 
	    cs = findClientSubcontract(aIOR, cscCls);
	else {
	    // Reuse depends on how the profile implements equals and hashCode.
	    WeakReference ref = (WeakReference) subcontractCache.get(p);
	    if (ref != null)
		cs = (ClientSubcontract) ref.get();
	    // A cleared weak reference looks the same as a cache miss, so the subcontract is rebuilt
	    // and cached again.
	    if (cs == null) {
		// can't assume same scid in LOCATION_FORWARDs
		try {
		    // If the id lookup fails, cscCls stays null, and findClientSubcontract falls back to
		    // type 0's client class.
		    cscCls = getServerSubcontractForId(key.getSCID()).getClientSubcontractClass();
		} catch (Exception e) { } 		
		cs = findClientSubcontract(aIOR, cscCls);

		subcontractCache.put(p, new WeakReference(cs));    
	    }
	}
    	return cs;
    }

}
