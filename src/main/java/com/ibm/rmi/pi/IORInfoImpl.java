/*
 * Gives IOR interceptors their view of an object reference being built for a POA, and collects the
 * tagged components they add. The phase is set through setState against InterceptorManager's state
 * constants, and each IORInfo operation checks it: components may be added only during
 * establish_components, the template and factory only during components_established. Components
 * meant for every profile and components for one profile tag are stored apart. getComponents
 * merges them and caches the array per tag, and each add drops the cached arrays it affects.
 * Policies and POA manager details come from the POA given at construction.
 */
package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.ExtendedIORInfo;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.Profile;
import com.ibm.rmi.corba.LocalObjectImpl;
import com.ibm.rmi.corba.ORB;
import com.ibm.rmi.poa.POAImpl;
import com.ibm.rmi.poa.POAManagerImpl;

import java.io.NotSerializableException;
import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INV_POLICY;
import org.omg.CORBA.Policy;
import org.omg.IOP.TAG_INTERNET_IOP;
import org.omg.IOP.TaggedComponent;
import org.omg.PortableInterceptor.IORInfo;
import org.omg.PortableInterceptor.ObjectReferenceFactory;
import org.omg.PortableInterceptor.ObjectReferenceTemplate;

public class IORInfoImpl extends LocalObjectImpl implements IORInfo, ExtendedIORInfo {
    
	/**
	 * Holds tagged components added through add_ior_component; they go into the merged result for
	 * every profile tag.
	 */
	private List allProfiles = new ArrayList();
	// keyed by profile id, list of components:
	private Map specificProfiles = new HashMap(1);
	private Profile iorProfile;
	private org.omg.CORBA.Object targetObject;
	private POAImpl poaImpl;
	private ObjectReferenceTemplate adapterTemplate;
	private ObjectReferenceFactory currentFactory;
	/**
	 * -1 means the manager ID has not been fetched yet.
	 */
	private int poaManagerId = -1;
	private POAManagerImpl poaManager;
	/**
	 * Starts at 0; every check compares it with an InterceptorManager state constant, and setState
	 * changes it.
	 */
	private int interceptorState = 0;

	public IORInfoImpl(ORB orb, Profile iorProfile, Object objRefObject, POAImpl poaImpl) {
		super(orb);
		this.iorProfile = iorProfile;
		// Any other kind of object leaves targetObject null, and getTarget then returns null.
		if (objRefObject instanceof org.omg.CORBA.Object) {
			this.targetObject = (org.omg.CORBA.Object) objRefObject;
		}
		this.poaImpl = poaImpl;
	}
	
	public Policy get_effective_policy(int type) {
		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.entry(4100L, this, "get_effective_policy:108", String.valueOf(type));
		checkEstablishOrEstablished("get_effective_policy");
		// With no POA there is nowhere to look up policies, so INV_POLICY is thrown instead.
		if (poaImpl == null) {
			throw new INV_POLICY(
					"pi get_effective_policy: there is no POA - can't find policies", 
					1330446338, CompletionStatus.COMPLETED_NO);
		}
		Policy result = poaImpl.getPolicy(type);
		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.exit(4100L, this, "get_effective_policy:122");
		return result;
	}

	public void add_ior_component(TaggedComponent component) {
		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.entry(4100L, this, "add_ior_component:132", "0x"+Integer.toHexString(component.tag));
		checkEstablishComponents("add_ior_component");
		allProfiles.add(new Profile.TaggedComponent(component.tag, component.component_data));
		// Every tag's merged array includes these general components, so all cached arrays are now
		// out of date.
		returnProfiles.clear();
		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.exit(4100L, this, "add_ior_component:143");
	}

	public void add_ior_component_to_profile(TaggedComponent component,
			int profile_id) {
		if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.entry(4100L, this,
					"add_ior_component_to_profile:151",
					"0x" + Integer.toHexString(component.tag),
					String.valueOf(profile_id));
		}
		checkEstablishComponents("add_ior_component_to_profile");
		// Only the IIOP profile tag is accepted; any other tag gets BAD_PARAM and nothing is
		// stored.
		if (profile_id != TAG_INTERNET_IOP.value) {
			throw new BAD_PARAM("add_ior_component_to_profile invalid ior profile",
					1330446365,
					CompletionStatus.COMPLETED_NO);
		}
		Integer key = new Integer(profile_id);
		List profileComponents = (List) specificProfiles.get(key);
		if (profileComponents == null) {
			profileComponents = new ArrayList();
			specificProfiles.put(key, profileComponents);
		}
		profileComponents.add(new Profile.TaggedComponent(component.tag, component.component_data));
		// Only this tag's cached array includes the new component, so only it is dropped.
		returnProfiles.remove(key);
		if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.exit(4100L, this,
					"add_ior_component_to_profile:173");
		}
	}

	public ObjectReferenceTemplate adapter_template() {
		checkComponentsEstablished("adapter_template");
		// On the first call the POA itself becomes the template and the default current factory.
		// Until then, or until current_factory is set, current_factory() returns null.
		if (adapterTemplate == null) {
			adapterTemplate = this.poaImpl;
			currentFactory  = adapterTemplate;
		}
		return adapterTemplate;
	}

	public ObjectReferenceFactory current_factory() {
		checkComponentsEstablished("current_factory [read]");
		return currentFactory;
	}

	public void current_factory(ObjectReferenceFactory current_factory) {
		checkComponentsEstablished("current_factory [write]");
		currentFactory = current_factory;
		// The new factory is pushed to the POA as well as kept here, so this needs a non-null
		// poaImpl.
		poaImpl.setCurrentFactory(currentFactory);
	}

	public int manager_id() {
		checkEstablishOrEstablished("manager_id");
		// The ID is fetched once and then reused. If the manager's ID were really -1, it would be
		// fetched again on every call.
		if (poaManagerId == -1) {
			poaManagerId = getPOAManager().getID();
		}
		return poaManagerId;
	}

	public short state() {
		checkEstablishOrEstablished("state");
		// Not cached, because a POA manager's state can change between calls.
		return (short)getPOAManager().get_state().value();
	}
	
	private POAManagerImpl getPOAManager() {
		if (poaManager == null) {
			poaManager = (POAManagerImpl)poaImpl.the_POAManager();
		}
		return poaManager;
	}

	void setState(int state) {
		interceptorState = state;
	}

	private void checkEstablishComponents(String opname) {
		if (interceptorState != InterceptorManager.STATE_ESTABLISH_COMPONENTS) {
			String msg = opname + " can only be called " +
				"during establish_components.";
			throw new BAD_INV_ORDER(msg, 1330446350, CompletionStatus.COMPLETED_NO);
		}
	}

	private void checkComponentsEstablished(String opname) {
		if (interceptorState != InterceptorManager.STATE_COMPONENTS_ESTABLISHED) {
			String msg = opname + " can only be called " +
				"during components_established.";
			throw new BAD_INV_ORDER(msg, 1330446350, CompletionStatus.COMPLETED_NO);
		}
	}

	private void checkEstablishOrEstablished(String opname) {
		// Accepts either of the two phases; any other state, including the initial 0, is rejected.
		if (!((interceptorState == InterceptorManager.STATE_ESTABLISH_COMPONENTS) || 
				(interceptorState == InterceptorManager.STATE_COMPONENTS_ESTABLISHED))) {
			String msg = opname + " can only be called " +
				"during establish_components or components_established.";
			throw new BAD_INV_ORDER(msg, 1330446350, CompletionStatus.COMPLETED_NO);
		}
	}

    /** {@inheritDoc} */
	public com.ibm.CORBA.iiop.Profile getProfile() {
		if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.entry(4100L, this, "getProfile:313");
		}
		com.ibm.CORBA.iiop.Profile result = iorProfile;
		if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.exit(4100L, this, "getProfile:320");
		}
		return result;
	}

	/** {@inheritDoc} */
	public org.omg.CORBA.Object getTarget() {
		if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.entry(4100L, this, "getTarget:329");
		}
		org.omg.CORBA.Object result = targetObject;
		if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.exit(4100L, this, "getTarget:336", targetObject == null ? null : targetObject.getClass());
		}
		return result;
	}

    /** {@inheritDoc} */
	public Profile.TaggedComponent[] getComponents(int profileTag) {
		// Returns the general components first, then those added for this tag. For example, 2
		// general and 1 IIOP component give an array of 3 with the IIOP one at index 2.
		Profile.TaggedComponent[] result;
		Integer profTag = new Integer( profileTag );
		result = (Profile.TaggedComponent[]) returnProfiles.get( profTag );
		if( result == null ) {
			List specifics = (List) specificProfiles.get( profTag );
			int numAll = allProfiles.size();
			int numSpecific = ( specifics == null ) ? 0 : specifics.size();
			result =
				new Profile.TaggedComponent[ numAll + numSpecific ];
			// When specifics exist, the array is longer than the list, so toArray puts null at
			// index numAll; the arraycopy below then overwrites it. With no specifics the array
			// fits exactly.
			result = (Profile.TaggedComponent[]) allProfiles.toArray(result);
			if( specifics != null ) {
				System.arraycopy(
					        (Profile.TaggedComponent[]) specifics.toArray(new Profile.TaggedComponent[ numSpecific ]),
					        0, result, numAll, numSpecific );
			}
			// Later calls for this tag return this same array instance until an add for the tag,
			// or a general add, removes it from the cache.
			returnProfiles.put( profTag, result );
		}
		return result;
	}

    /**
     * Cache of merged component arrays, keyed by Integer profile tag.
     */
    private Map returnProfiles = new HashMap( 1 );

    private static final long serialVersionUID = 0L;

    public Object writeReplace() throws ObjectStreamException
    {
        // Refusing to supply a replacement makes any attempt to serialize this object fail.
        throw new NotSerializableException(this.getClass().getName());
    }
}
