package com.ibm.rmi.poa;

import com.ibm.CORBA.iiop.ClientDelegate;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.ras.Trc;
import com.ibm.org.omg.CORBA._ObjectStub;
import com.ibm.rmi.IOR;
import com.ibm.rmi.Profile;
import com.ibm.rmi.pi.ForwardRequestWrapper;
import com.ibm.rmi.pi.IORInfoImpl;
import com.ibm.rmi.pi.InterceptorManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.Policy;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.IOP.TAG_INTERNET_IOP;
import org.omg.PortableInterceptor.NON_EXISTENT;
import org.omg.PortableInterceptor.ObjectReferenceFactory;
import org.omg.PortableInterceptor.ObjectReferenceTemplate;
import org.omg.PortableServer.*;
import org.omg.PortableServer.POAPackage.AdapterAlreadyExists;
import org.omg.PortableServer.POAPackage.AdapterNonExistent;
import org.omg.PortableServer.POAPackage.InvalidPolicy;
import org.omg.PortableServer.POAPackage.NoServant;
import org.omg.PortableServer.POAPackage.ObjectAlreadyActive;
import org.omg.PortableServer.POAPackage.ObjectNotActive;
import org.omg.PortableServer.POAPackage.ServantAlreadyActive;
import org.omg.PortableServer.POAPackage.ServantNotActive;
import org.omg.PortableServer.POAPackage.WrongAdapter;
import org.omg.PortableServer.POAPackage.WrongPolicy;
import org.omg.PortableServer.ServantLocatorPackage.CookieHolder;

/**
 * The Portable Object Adapter. A POA is also the ObjectReferenceTemplate its IOR interceptors see,
 * and by default the factory of its own object references.
 *
 * An object key of a POA object is an MBI key of the GenericPOAServerSC for its lifespan (type 2,
 * transient, or type 3, persistent) whose user key is the adapter id of the POA followed by the
 * object id. The adapter id holds a stamp (0 for a PERSISTENT POA, else a value no other POA
 * incarnation gets, so transient references die with their POA and ORB) and the names of the POAs
 * from the root down. A persistent reference therefore finds its POA again in a new ORB with the
 * same ServerId and ListenerPort, through the adapter activators if need be.
 */
public class POAImpl extends org.omg.CORBA.LocalObject implements POA, ObjectReferenceTemplate {
    private static final String CLASS = POAImpl.class.getName();

    // system object ids and transient stamps
    private static final AtomicLong ids = new AtomicLong(System.currentTimeMillis() << 16);

    private final com.ibm.rmi.iiop.ORB orb;
    private final String name;
    private final POAImpl parent;
    private final POAManagerImpl manager;
    // true when this POA made its manager; only then destroy hands it removePOA
    private final boolean ownManager;
    private final Map children = new ConcurrentHashMap();
    // policy type (Integer) -> Policy, the defaults overridden by those given at creation
    private final Map policies = new HashMap();
    private final boolean uniqueId, userId, implicit, retain;
    private final int processing;
    // held across each invocation under SINGLE_THREAD_MODEL, else null
    private final ReentrantLock lock;
    private final String[] adapterName;
    private final byte[] adapterId;
    private final GenericPOAServerSC subcontract;

    // active object map: ByteBuffer of the object id -> Servant, and back for UNIQUE_ID
    private final Map aom = new HashMap();
    /**
     * Keyed by servant identity, not equals(), and maps a servant to the id it was last activated
     * with.
     */
    private final Map servantIds = new IdentityHashMap();
    private AdapterActivator activator;
    private ServantManager servantManager;
    private Servant defaultServant;
    /**
     * Starts as this POA; an IOR interceptor may replace it through setCurrentFactory.
     */
    private ObjectReferenceFactory currentFactory = this;
    private Profile templateProfile;
    // tagged components the IOR interceptors gave this POA's references
    private Profile.TaggedComponent[] components;
    private int invocations;
    private boolean destroyed;

    private POAImpl(com.ibm.rmi.iiop.ORB orb, String name, POAImpl parent, POAManagerImpl manager,
                    boolean ownManager, Policy[] given) throws InvalidPolicy {
        this.orb = orb;
        this.name = name;
        this.parent = parent;
        this.manager = manager;
        this.ownManager = ownManager;
        // Defaults first; a given policy replaces the default of its type, and of two given
        // policies of one type the later wins.
        Policy[] defaults = {
            create_thread_policy(ThreadPolicyValue.ORB_CTRL_MODEL),
            create_lifespan_policy(LifespanPolicyValue.TRANSIENT),
            create_id_uniqueness_policy(IdUniquenessPolicyValue.UNIQUE_ID),
            create_id_assignment_policy(IdAssignmentPolicyValue.SYSTEM_ID),
            create_implicit_activation_policy(ImplicitActivationPolicyValue.NO_IMPLICIT_ACTIVATION),
            create_servant_retention_policy(ServantRetentionPolicyValue.RETAIN),
            create_request_processing_policy(RequestProcessingPolicyValue.USE_ACTIVE_OBJECT_MAP_ONLY) };
        for (int i = 0; i < defaults.length; i++)
            policies.put(Integer.valueOf(defaults[i].policy_type()), defaults[i]);
        for (int i = 0; given != null && i < given.length; i++)
            policies.put(Integer.valueOf(given[i].policy_type()), given[i]);

        // The policies map must be complete before these flags are read from it.
        lock = ((ThreadPolicy) getPolicy(THREAD_POLICY_ID.value)).value() == ThreadPolicyValue.SINGLE_THREAD_MODEL ? new ReentrantLock() : null;
        boolean persistent = ((LifespanPolicy) getPolicy(LIFESPAN_POLICY_ID.value)).value() == LifespanPolicyValue.PERSISTENT;
        uniqueId = ((IdUniquenessPolicy) getPolicy(ID_UNIQUENESS_POLICY_ID.value)).value() == IdUniquenessPolicyValue.UNIQUE_ID;
        userId = ((IdAssignmentPolicy) getPolicy(ID_ASSIGNMENT_POLICY_ID.value)).value() == IdAssignmentPolicyValue.USER_ID;
        implicit = ((ImplicitActivationPolicy) getPolicy(IMPLICIT_ACTIVATION_POLICY_ID.value)).value() == ImplicitActivationPolicyValue.IMPLICIT_ACTIVATION;
        retain = ((ServantRetentionPolicy) getPolicy(SERVANT_RETENTION_POLICY_ID.value)).value() == ServantRetentionPolicyValue.RETAIN;
        processing = ((RequestProcessingPolicy) getPolicy(REQUEST_PROCESSING_POLICY_ID.value)).value().value();

        // implicit activation needs SYSTEM_ID and RETAIN, the object map alone needs RETAIN, and a
        // default servant needs MULTIPLE_ID
        if (implicit && (userId || !retain))
            throw new InvalidPolicy(indexOf(given, IMPLICIT_ACTIVATION_POLICY_ID.value));
        if ((processing == RequestProcessingPolicyValue._USE_ACTIVE_OBJECT_MAP_ONLY && !retain)
            || (processing == RequestProcessingPolicyValue._USE_DEFAULT_SERVANT && uniqueId))
            throw new InvalidPolicy(indexOf(given, REQUEST_PROCESSING_POLICY_ID.value));

        // Index 0 holds the RootPOA's name, which the adapter id leaves out. For a POA a under b
        // under the root: {RootPOA, b, a}.
        adapterName = (parent == null) ? new String[1] : Arrays.copyOf(parent.adapterName, parent.adapterName.length + 1);
        adapterName[adapterName.length - 1] = name;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // 0 keeps a persistent POA's id the same across ORB runs; a transient POA takes the
            // next counter value, so a later incarnation gets a different id.
            out.writeLong(persistent ? 0 : ids.incrementAndGet());
            // The RootPOA's id is 12 bytes (stamp and count); a child named x adds 2 length bytes
            // and 1 UTF-8 byte, 15 in all.
            out.writeInt(adapterName.length - 1);
            for (int i = 1; i < adapterName.length; i++)
                out.writeUTF(adapterName[i]);
            adapterId = bytes.toByteArray();
        } catch (IOException e) {
            throw new INTERNAL(e.toString(), 1229125016, CompletionStatus.COMPLETED_NO);
        }
        // Subcontract 3 for persistent POAs, 2 for transient ones.
        subcontract = (GenericPOAServerSC) orb.getSubcontractRegistry().getServerSubcontract(persistent ? 3 : 2);
        // The RootPOA has no template until initializeTemplateProfile; a child copies its parent's
        // as it is at creation.
        templateProfile = (parent == null) ? null : parent.templateProfile;
        // The IOR interceptors run before the POA joins its manager, and before create_POA puts it
        // among the children.
        establishComponents();
        manager.addPOA(this);
    }

    private static short indexOf(Policy[] given, int type) {
        for (short i = 0; given != null && i < given.length; i++)
            if (given[i].policy_type() == type)
                return i;
        return 0;
    }

    /**
     * The RootPOA: IMPLICIT_ACTIVATION and otherwise the default policies, with a manager of its
     * own. It is made before the interceptors are registered; initializeTemplateProfile runs its
     * IOR interceptors once they are.
     */
    public static POAImpl createRootPOA(com.ibm.rmi.iiop.ORB orb) throws InvalidPolicy {
        // ownManager is true, since the manager is made here.
        return new POAImpl(orb, "RootPOA", null, new POAManagerImpl(orb), true,
                           new Policy[] { new ImplicitActivationPolicyImpl(ImplicitActivationPolicyValue._IMPLICIT_ACTIVATION) });
    }

    /**
     * Sets the template profile (this ORB's server host and configured listener port) given to
     * the IOR interceptors, which now run for the RootPOA. Child POAs inherit the template.
     */
    public void initializeTemplateProfile() {
        // Rebuilds only the RootPOA's components; POAs made earlier keep the template they copied.
        templateProfile = new Profile(orb, orb.getORBServerHost(), orb.getListenerPort(), null);
        establishComponents();
    }

    // IOR interceptors: establish_components and components_established for this POA
    private void establishComponents() {
        InterceptorManager im = (InterceptorManager) orb.getInterceptorManager();
        IORInfoImpl info = im.createIORInfo(templateProfile, null, this);
        im.iterateEstablishComponents(info);
        im.iterateComponentsEstablished(info);
        // Only the components for IIOP profiles are kept.
        components = info.getComponents(TAG_INTERNET_IOP.value);
    }

    static POAImpl root(org.omg.CORBA.ORB orb) {
        try {
            return (POAImpl) orb.resolve_initial_references("RootPOA");
        } catch (InvalidName e) {
            throw new INTERNAL(e.toString(), 1229125016, CompletionStatus.COMPLETED_NO);
        }
    }

    /**
     * The POA a user key names, activating adapters on the way; OBJECT_NOT_EXIST when there is
     * none, or when the key was made by an earlier incarnation of a transient POA.
     */
    private static POAImpl find(org.omg.CORBA.ORB orb, byte[] userKey) {
        POAImpl poa = root(orb);
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(userKey));
            // The stamp is skipped here; owns compares it byte for byte below.
            in.readLong();
            // Each name may go through an adapter activator. A key cut short ends in an
            // IOException, and a count of 0 or less stops at the RootPOA.
            for (int n = in.readInt(); n > 0 && poa != null; n--)
                poa = poa.child(in.readUTF(), true);
        } catch (IOException e) {
            poa = null;
        }
        // owns also rejects keys whose names match but whose stamp is from another incarnation of
        // a transient POA.
        if (poa == null || !poa.owns(userKey))
            throw new OBJECT_NOT_EXIST("No POA for the object key", 1330446338, CompletionStatus.COMPLETED_NO);
        return poa;
    }

    private boolean owns(byte[] userKey) {
        // mismatch is -1 for equal arrays, else the first differing index. With a 12-byte adapter
        // id and a 20-byte key starting with it, at is 12; a key shorter than the id gives its own
        // length and fails.
        int at = Arrays.mismatch(userKey, adapterId);
        return at < 0 || at == adapterId.length;
    }

    private byte[] oid(byte[] userKey) {
        // The object id is the rest of the key after the adapter id, possibly empty.
        return Arrays.copyOfRange(userKey, adapterId.length, userKey.length);
    }

    /**
     * Starts an invocation on the object of the key: enters the POA manager, finds the servant and
     * pushes the invocation context. With local set (a colocated call on that servant) only the
     * active object map is asked and it must still hold local. Must be paired with exit.
     */
    static Invocation preinvoke(org.omg.CORBA.ORB orb, ObjectKey key, String op, Object local) {
        byte[] userKey = key.getUserKey();
        POAImpl poa = find(orb, userKey);
        return poa.enter(poa.oid(userKey), op, local);
    }

    /**
     * The servant active for the key, or null.
     */
    static Servant activeServant(org.omg.CORBA.ORB orb, ObjectKey key) {
        try {
            byte[] userKey = key.getUserKey();
            POAImpl poa = find(orb, userKey);
            // Asks only the active object map; a destroyed POA or an inactive object throws, and
            // that becomes null.
            return poa.servantFor(poa.oid(userKey), null);
        } catch (OBJECT_NOT_EXIST e) {
            return null;
        }
    }

    /**
     * Throws OBJECT_NOT_EXIST unless the POA of the key exists and could serve the object.
     */
    static void locate(org.omg.CORBA.ORB orb, ObjectKey key) {
        byte[] userKey = key.getUserKey();
        POAImpl poa = find(orb, userKey);
        // Under other policies a servant manager or the default servant may still serve the
        // object, so only AOM-only POAs check it here.
        if (poa.processing == RequestProcessingPolicyValue._USE_ACTIVE_OBJECT_MAP_ONLY)
            poa.servantFor(poa.oid(userKey), null);
    }

    private Invocation enter(byte[] oid, String op, Object local) {
        // Entered first; any failure below leaves the manager again through the finally.
        manager.enter();
        boolean entered = false;
        try {
            Invocation inv = new Invocation(this, oid, op);
            // A colocated call passes no invocation, so no servant manager or default servant is
            // asked and no cookie is set.
            inv.servant = servantFor(oid, local == null ? inv : null);
            // Compared by identity: an object reactivated with another servant counts as no longer
            // active.
            if (local != null && inv.servant != local)
                throw new OBJECT_NOT_EXIST("Servant no longer active", 1229126550, CompletionStatus.COMPLETED_NO);
            prepare(inv.servant);
            // Taken after the servant is found, so servant managers run outside the lock; only the
            // same thread can unlock it, in exit.
            if (lock != null)
                lock.lock();
            synchronized (this) {
                // Counts running invocations for destroy with wait_for_completion.
                invocations++;
            }
            // Pushed last, so POACurrent shows only fully entered invocations and exit's pop
            // matches.
            POACurrent.push(inv);
            entered = true;
            return inv;
        } finally {
            if (!entered)
                manager.exit();
        }
    }

    /**
     * Ends an invocation started by preinvoke, on the same thread: ServantLocator.postinvoke,
     * then the context is popped and the POA manager left.
     */
    void exit(Invocation inv) {
        try {
            // postinvoke runs only when a ServantLocator gave the servant; if it throws, the
            // cleanup below still runs and the exception goes on.
            if (inv.cookie != null)
                ((ServantLocator) servantManager).postinvoke(inv.oid, this, inv.op, inv.cookie.value, inv.servant);
        } finally {
            // Undone in reverse order of enter: context, lock, count, manager.
            POACurrent.pop();
            if (lock != null)
                lock.unlock();
            synchronized (this) {
                // Wakes destroy once the last invocation has ended.
                if (--invocations == 0)
                    notifyAll();
            }
            manager.exit();
        }
    }

    /**
     * The servant for oid: from the active object map, else, for a request (inv set), from the
     * ServantActivator (kept in the map), the ServantLocator (for this request only) or the
     * default servant, as the policies say.
     */
    private Servant servantFor(byte[] oid, Invocation inv) {
        try {
            Servant servant;
            // incarnate runs under the POA's lock, so two requests for one id cannot both
            // incarnate, and other POA calls wait while it runs.
            synchronized (this) {
                if (destroyed)
                    throw new OBJECT_NOT_EXIST("POA " + name + " is destroyed", 1330446338, CompletionStatus.COMPLETED_NO);
                servant = (Servant) aom.get(ByteBuffer.wrap(oid));
                if (servant == null && inv != null && retain && servantManager != null) {
                    // The cast holds because set_servant_manager requires a ServantActivator under
                    // RETAIN.
                    servant = ((ServantActivator) servantManager).incarnate(oid, this);
                    // Under UNIQUE_ID a servant already active under another id throws
                    // ServantAlreadyActive, reported as OBJ_ADAPTER below.
                    if (servant != null)
                        activate(oid, servant);
                }
            }
            if (servant == null && inv != null && !retain && servantManager != null) {
                // Made before preinvoke so the locator can fill it; cleared on no servant so exit
                // calls no postinvoke.
                inv.cookie = new CookieHolder();
                servant = ((ServantLocator) servantManager).preinvoke(oid, this, inv.op, inv.cookie);
                if (servant == null)
                    inv.cookie = null;
            }
            // defaultServant can be set only under USE_DEFAULT_SERVANT, see set_servant.
            if (servant == null && inv != null)
                servant = defaultServant;
            if (servant != null)
                return servant;
            // A lookup without a request, or an AOM-only POA, gives OBJECT_NOT_EXIST; otherwise
            // OBJ_ADAPTER, with a minor code per policy.
            if (inv == null || processing == RequestProcessingPolicyValue._USE_ACTIVE_OBJECT_MAP_ONLY)
                throw new OBJECT_NOT_EXIST("Object not active", 1229126550, CompletionStatus.COMPLETED_NO);
            throw new OBJ_ADAPTER("No servant for the object", processing == RequestProcessingPolicyValue._USE_DEFAULT_SERVANT ? 1330446339 : 1330446340,
                                  CompletionStatus.COMPLETED_NO);
        } catch (org.omg.PortableServer.ForwardRequest e) {
            // A servant manager's forward becomes the interceptor ForwardRequest, carried out of
            // dispatch in the wrapper.
            throw new ForwardRequestWrapper(new org.omg.PortableInterceptor.ForwardRequest(e.forward_reference));
        } catch (ServantAlreadyActive e) {
            throw new OBJ_ADAPTER("Incarnated servant already active", 1330446341, CompletionStatus.COMPLETED_NO);
        }
    }

    /**
     * Adds oid to the active object map; false when it is there already.
     */
    private synchronized boolean activate(byte[] oid, Servant servant) throws ServantAlreadyActive {
        // Cloned so that a caller changing its array later cannot change the map key.
        ByteBuffer key = ByteBuffer.wrap(oid.clone());
        // Checked before uniqueness, so an active id reports false even when the servant is active
        // elsewhere too.
        if (aom.containsKey(key))
            return false;
        if (uniqueId && servantIds.containsKey(servant))
            throw new ServantAlreadyActive();
        prepare(servant);
        aom.put(key, servant);
        // The id stored here is the clone wrapped by the key, not the caller's array.
        servantIds.put(servant, key.array());
        return true;
    }

    // a servant met by the POA without a delegate gets one of this ORB
    private void prepare(Servant servant) {
        try {
            // A Servant without a delegate throws BAD_INV_ORDER from _get_delegate.
            servant._get_delegate();
        } catch (BAD_INV_ORDER e) {
            orb.set_delegate(servant);
        }
    }

    /**
     * Removes oid from the active object map and etherealizes its servant through the
     * ServantActivator, if there is one; false when oid was not active.
     */
    private boolean deactivate(byte[] oid, boolean cleanup) {
        Servant servant;
        boolean remaining;
        // The map is changed under the lock; etherealize runs outside it.
        synchronized (this) {
            servant = (Servant) aom.remove(ByteBuffer.wrap(oid));
            if (servant == null)
                return false;
            servantIds.remove(servant);
            // True when the servant is still active under other ids (MULTIPLE_ID); passed on as
            // remaining activations.
            remaining = aom.containsValue(servant);
        }
        // With a ServantLocator or no servant manager, the entry is only removed.
        if (servantManager instanceof ServantActivator)
            ((ServantActivator) servantManager).etherealize(oid, this, servant, cleanup, remaining);
        return true;
    }

    /**
     * Deactivates every active object (POAManager.deactivate with etherealize_objects, destroy).
     */
    void etherealizeAll() {
        Object[] oids;
        synchronized (this) {
            // A snapshot taken under the lock; ids removed meanwhile make deactivate return false.
            oids = aom.keySet().toArray();
        }
        for (int i = 0; i < oids.length; i++)
            deactivate(((ByteBuffer) oids[i]).array(), true);
    }

    private byte[] newId() {
        // 8 bytes, big-endian, from the shared counter.
        return ByteBuffer.allocate(8).putLong(ids.incrementAndGet()).array();
    }

    // servant_to_id and servant_to_reference once their policies are checked
    private byte[] idOf(Servant servant) throws ServantNotActive {
        synchronized (this) {
            // Under UNIQUE_ID an active servant keeps its id; under MULTIPLE_ID implicit
            // activation makes a new id on every call.
            byte[] oid = uniqueId ? (byte[]) servantIds.get(servant) : null;
            if (oid != null)
                return oid;
            if (implicit) {
                oid = newId();
                try {
                    activate(oid, servant);
                } catch (ServantAlreadyActive e) {
                    // not with MULTIPLE_ID, nor for a servant found inactive above
                }
                return oid;
            }
        }
        // Outside the lock: a servant being invoked in this POA on this thread (default servant or
        // locator) answers with the id of that invocation.
        Invocation inv = POACurrent.peek();
        if (inv != null && inv.poa == this && inv.servant == servant)
            return inv.oid;
        throw new ServantNotActive();
    }

    // a reference through the current factory, typed with the servant's most derived interface
    org.omg.CORBA.Object reference(Servant servant, byte[] oid) {
        // The first of _all_interfaces is the most derived interface.
        return currentFactory.make_object(servant._all_interfaces(this, oid)[0], oid);
    }

    synchronized boolean isActive(Servant servant) {
        return aom.containsValue(servant);
    }

    /*** org.omg.PortableServer.POA ***/

    public synchronized POA create_POA(String adapter_name, POAManager a_POAManager, Policy[] policies)
        throws AdapterAlreadyExists, InvalidPolicy {
        Trc.info("create_POA ", adapter_name, CLASS, "create_POA:340");
        // Synchronized, so the check and the put cannot race another create_POA of the same name;
        // the child's IOR interceptors run under this lock.
        if (children.containsKey(adapter_name))
            throw new AdapterAlreadyExists();
        POAImpl poa = new POAImpl(orb, adapter_name, this,
                                  a_POAManager == null ? new POAManagerImpl(orb) : (POAManagerImpl) a_POAManager,
                                  a_POAManager == null, policies);
        // Added only after the constructor succeeded, so a failing constructor leaves no child
        // behind.
        children.put(adapter_name, poa);
        return poa;
    }

    public POA find_POA(String adapter_name, boolean activate_it) throws AdapterNonExistent {
        POAImpl poa = child(adapter_name, activate_it);
        if (poa == null)
            throw new AdapterNonExistent();
        return poa;
    }

    private POAImpl child(String adapter_name, boolean activate_it) {
        POAImpl poa = (POAImpl) children.get(adapter_name);
        // Read once, so the check and the call use the same activator.
        AdapterActivator aa = activator;
        // unknown_adapter returning true without making the child still gives null.
        if (poa == null && activate_it && aa != null && aa.unknown_adapter(this, adapter_name))
            poa = (POAImpl) children.get(adapter_name);
        return poa;
    }

    public void destroy(boolean etherealize_objects, boolean wait_for_completion) {
        Trc.info("destroy ", name, CLASS, "destroy:372");
        // Waiting from inside an invocation on this thread under the same manager is refused with
        // BAD_INV_ORDER.
        if (wait_for_completion && manager.isInInvocationContext())
            throw new BAD_INV_ORDER("destroy with wait_for_completion in an invocation", 1330446339, CompletionStatus.COMPLETED_NO);
        // Children go first, depth first, each with the same arguments.
        POA[] kids = the_children();
        for (int i = 0; i < kids.length; i++)
            kids[i].destroy(etherealize_objects, wait_for_completion);
        synchronized (this) {
            // Only the first destroy goes on; later and concurrent calls return here, without
            // waiting.
            if (destroyed)
                return;
            // Set before the wait, so servantFor turns away new requests with OBJECT_NOT_EXIST.
            destroyed = true;
            while (wait_for_completion && invocations > 0) {
                try {
                    // wait releases this monitor so exit can count down; interrupts are ignored.
                    wait();
                } catch (InterruptedException e) {
                    // check the loop condition again
                }
            }
        }
        // Removed after the wait, so find_POA sees the POA until its invocations are done.
        if (parent != null)
            parent.children.remove(name);
        if (etherealize_objects)
            etherealizeAll();
        synchronized (this) {
            // Without etherealize_objects the objects are dropped with no etherealize calls.
            aom.clear();
            servantIds.clear();
        }
        if (ownManager)
            manager.removePOA(this);
        ((InterceptorManager) orb.getInterceptorManager()).iterateAdapterStateChanged(
            new ObjectReferenceTemplate[] { this }, NON_EXISTENT.value);
    }

    public ThreadPolicy create_thread_policy(ThreadPolicyValue value) {
        return new ThreadPolicyImpl(value.value());
    }

    public LifespanPolicy create_lifespan_policy(LifespanPolicyValue value) {
        return new LifespanPolicyImpl(value.value());
    }

    public IdUniquenessPolicy create_id_uniqueness_policy(IdUniquenessPolicyValue value) {
        return new IdUniquenessPolicyImpl(value.value());
    }

    public IdAssignmentPolicy create_id_assignment_policy(IdAssignmentPolicyValue value) {
        return new IdAssignmentPolicyImpl(value.value());
    }

    public ImplicitActivationPolicy create_implicit_activation_policy(ImplicitActivationPolicyValue value) {
        return new ImplicitActivationPolicyImpl(value.value());
    }

    public ServantRetentionPolicy create_servant_retention_policy(ServantRetentionPolicyValue value) {
        return new ServantRetentionPolicyImpl(value.value());
    }

    public RequestProcessingPolicy create_request_processing_policy(RequestProcessingPolicyValue value) {
        return new RequestProcessingPolicyImpl(value.value());
    }

    public String the_name() {
        return name;
    }

    public POA the_parent() {
        return parent;
    }

    public POA[] the_children() {
        // A snapshot; children added or removed later do not change it.
        return (POA[]) children.values().toArray(new POA[0]);
    }

    public POAManager the_POAManager() {
        return manager;
    }

    public AdapterActivator the_activator() {
        return activator;
    }

    public void the_activator(AdapterActivator value) {
        activator = value;
    }

    public synchronized ServantManager get_servant_manager() throws WrongPolicy {
        if (processing != RequestProcessingPolicyValue._USE_SERVANT_MANAGER)
            throw new WrongPolicy();
        return servantManager;
    }

    public synchronized void set_servant_manager(ServantManager imgr) throws WrongPolicy {
        if (processing != RequestProcessingPolicyValue._USE_SERVANT_MANAGER)
            throw new WrongPolicy();
        // A servant manager can be set only once.
        if (servantManager != null)
            throw new BAD_INV_ORDER("The servant manager is already set", 1330446342, CompletionStatus.COMPLETED_NO);
        // servantFor casts on this: RETAIN needs a ServantActivator, NON_RETAIN a ServantLocator.
        if (retain ? !(imgr instanceof ServantActivator) : !(imgr instanceof ServantLocator))
            throw new OBJ_ADAPTER("Wrong kind of servant manager for this POA", 1330446340, CompletionStatus.COMPLETED_NO);
        servantManager = imgr;
    }

    public synchronized Servant get_servant() throws NoServant, WrongPolicy {
        if (processing != RequestProcessingPolicyValue._USE_DEFAULT_SERVANT)
            throw new WrongPolicy();
        if (defaultServant == null)
            throw new NoServant();
        return defaultServant;
    }

    public synchronized void set_servant(Servant p_servant) throws WrongPolicy {
        if (processing != RequestProcessingPolicyValue._USE_DEFAULT_SERVANT)
            throw new WrongPolicy();
        defaultServant = p_servant;
    }

    public byte[] activate_object(Servant p_servant) throws ServantAlreadyActive, WrongPolicy {
        // Needs SYSTEM_ID and RETAIN.
        if (userId || !retain)
            throw new WrongPolicy();
        byte[] oid = newId();
        activate(oid, p_servant);
        return oid;
    }

    public void activate_object_with_id(byte[] id, Servant p_servant)
        throws ServantAlreadyActive, ObjectAlreadyActive, WrongPolicy {
        if (!retain)
            throw new WrongPolicy();
        // ObjectAlreadyActive for an active id; ServantAlreadyActive, from activate, for a servant
        // already active under UNIQUE_ID.
        if (!activate(id, p_servant))
            throw new ObjectAlreadyActive();
    }

    public void deactivate_object(byte[] oid) throws ObjectNotActive, WrongPolicy {
        if (!retain)
            throw new WrongPolicy();
        if (!deactivate(oid, false))
            throw new ObjectNotActive();
    }

    public org.omg.CORBA.Object create_reference(String intf) throws WrongPolicy {
        if (userId)
            throw new WrongPolicy();
        // The reference is made without activation; its id comes from the shared counter.
        return currentFactory.make_object(intf, newId());
    }

    public org.omg.CORBA.Object create_reference_with_id(byte[] oid, String intf) {
        // The id is used as given, with no policy check.
        return currentFactory.make_object(intf, oid);
    }

    public byte[] servant_to_id(Servant p_servant) throws ServantNotActive, WrongPolicy {
        // Allowed with RETAIN and UNIQUE_ID or IMPLICIT_ACTIVATION, or with USE_DEFAULT_SERVANT.
        if (!(retain && (uniqueId || implicit)) && processing != RequestProcessingPolicyValue._USE_DEFAULT_SERVANT)
            throw new WrongPolicy();
        return idOf(p_servant);
    }

    public org.omg.CORBA.Object servant_to_reference(Servant p_servant) throws ServantNotActive, WrongPolicy {
        if (!(retain && (uniqueId || implicit)))
            throw new WrongPolicy();
        return reference(p_servant, idOf(p_servant));
    }

    public Servant reference_to_servant(org.omg.CORBA.Object reference)
        throws ObjectNotActive, WrongPolicy, WrongAdapter {
        return id_to_servant(reference_to_id(reference));
    }

    public byte[] reference_to_id(org.omg.CORBA.Object reference) throws WrongAdapter {
        byte[] userKey = orb.objectToIOR(reference).getProfile().getObjectKeyObject().getUserKey();
        // A reference whose key does not start with this POA's adapter id, stamp included, gives
        // WrongAdapter.
        if (!owns(userKey))
            throw new WrongAdapter();
        return oid(userKey);
    }

    public synchronized Servant id_to_servant(byte[] oid) throws ObjectNotActive, WrongPolicy {
        if (!retain && processing != RequestProcessingPolicyValue._USE_DEFAULT_SERVANT)
            throw new WrongPolicy();
        // An id not in the map falls back to the default servant, if one is set.
        Servant servant = (Servant) aom.get(ByteBuffer.wrap(oid));
        if (servant == null)
            servant = defaultServant;
        if (servant == null)
            throw new ObjectNotActive();
        return servant;
    }

    public org.omg.CORBA.Object id_to_reference(byte[] oid) throws ObjectNotActive, WrongPolicy {
        if (!retain)
            throw new WrongPolicy();
        Servant servant;
        synchronized (this) {
            servant = (Servant) aom.get(ByteBuffer.wrap(oid));
        }
        if (servant == null)
            throw new ObjectNotActive();
        return reference(servant, oid);
    }

    public byte[] id() {
        return adapterId.clone();
    }

    /*** ObjectReferenceTemplate and the members the ORB calls ***/

    /**
     * A reference to oid in this POA: the server profile's end point, the MBI key, the
     * components of the IOR interceptors. When the object is active here its delegate also holds
     * the servant, for colocated calls.
     */
    public org.omg.CORBA.Object make_object(String repository_id, byte[] oid) {
        Profile server = orb.getServerIIOPProfile();
        // The user key is the adapter id followed by the object id: a 12-byte RootPOA id and an
        // 8-byte system id make 20 bytes.
        ObjectKey key = subcontract.createKey(ByteBuffer.allocate(adapterId.length + oid.length).put(adapterId).put(oid).array());
        // Host and port come from the ORB's server profile, not from the template profile.
        Profile profile = new Profile(orb, server.getHost(), server.getPort(), key);
        profile.addTaggedComponents(components);
        ClientDelegate delegate = new ClientDelegate();
        // getServant gives null unless the object is active and its servant is no Tie.
        delegate.setOrb(orb, new IOR(orb, repository_id, profile), subcontract.getServant(key), subcontract);
        ObjectImpl ref = new _ObjectStub();
        ref._set_delegate(delegate);
        return ref;
    }

    public String server_id() {
        return String.valueOf(orb.getServerId());
    }

    public String orb_id() {
        return orb.getORBId();
    }

    public String[] adapter_name() {
        return adapterName.clone();
    }

    public String[] _truncatable_ids() {
        return new String[] { "IDL:omg.org/PortableInterceptor/ObjectReferenceTemplate:1.0" };
    }

    /**
     * The factory of this POA's references from now on (IORInfo.current_factory).
     */
    public void setCurrentFactory(ObjectReferenceFactory factory) {
        currentFactory = factory;
    }

    public Policy getPolicy(int type) {
        return (Policy) policies.get(Integer.valueOf(type));
    }

    /**
     * One invocation of a servant on a thread: what POACurrent reports, and the cookie the
     * subcontract hands back to postinvoke.
     */
    static final class Invocation {
        final POAImpl poa;
        final byte[] oid;
        final String op;
        Servant servant;
        // set when a ServantLocator gave the servant
        CookieHolder cookie;

        Invocation(POAImpl poa, byte[] oid, String op) {
            this.poa = poa;
            this.oid = oid;
            this.op = op;
        }
    }

    /**
     * The POA policies: a type and the int value of its enumeration.
     */
    static class PolicyImpl extends org.omg.CORBA.LocalObject implements Policy {
        final int type, value;

        PolicyImpl(int type, int value) {
            this.type = type;
            this.value = value;
        }

        public int policy_type() {
            return type;
        }

        public Policy copy() {
            // A policy never changes, so the same object serves as its copy.
            return this;
        }

        /**
         * A policy holds nothing to release.
         */
        public void destroy() {
        }
    }

    static final class ThreadPolicyImpl extends PolicyImpl implements ThreadPolicy {
        ThreadPolicyImpl(int value) { super(THREAD_POLICY_ID.value, value); }
        public ThreadPolicyValue value() { return ThreadPolicyValue.from_int(value); }
    }

    static final class LifespanPolicyImpl extends PolicyImpl implements LifespanPolicy {
        LifespanPolicyImpl(int value) { super(LIFESPAN_POLICY_ID.value, value); }
        public LifespanPolicyValue value() { return LifespanPolicyValue.from_int(value); }
    }

    static final class IdUniquenessPolicyImpl extends PolicyImpl implements IdUniquenessPolicy {
        IdUniquenessPolicyImpl(int value) { super(ID_UNIQUENESS_POLICY_ID.value, value); }
        public IdUniquenessPolicyValue value() { return IdUniquenessPolicyValue.from_int(value); }
    }

    static final class IdAssignmentPolicyImpl extends PolicyImpl implements IdAssignmentPolicy {
        IdAssignmentPolicyImpl(int value) { super(ID_ASSIGNMENT_POLICY_ID.value, value); }
        public IdAssignmentPolicyValue value() { return IdAssignmentPolicyValue.from_int(value); }
    }

    static final class ImplicitActivationPolicyImpl extends PolicyImpl implements ImplicitActivationPolicy {
        ImplicitActivationPolicyImpl(int value) { super(IMPLICIT_ACTIVATION_POLICY_ID.value, value); }
        public ImplicitActivationPolicyValue value() { return ImplicitActivationPolicyValue.from_int(value); }
    }

    static final class ServantRetentionPolicyImpl extends PolicyImpl implements ServantRetentionPolicy {
        ServantRetentionPolicyImpl(int value) { super(SERVANT_RETENTION_POLICY_ID.value, value); }
        public ServantRetentionPolicyValue value() { return ServantRetentionPolicyValue.from_int(value); }
    }

    static final class RequestProcessingPolicyImpl extends PolicyImpl implements RequestProcessingPolicy {
        RequestProcessingPolicyImpl(int value) { super(REQUEST_PROCESSING_POLICY_ID.value, value); }
        public RequestProcessingPolicyValue value() { return RequestProcessingPolicyValue.from_int(value); }
    }

    private static final long serialVersionUID = 0L;
}
