/*
 * Gives ORB initializers a view of the ORB while it starts up. Interceptor registrations go to the
 * InterceptorManager passed in, with one flag choosing front or end of the chain and another
 * choosing whether collocated calls are covered. Initial-reference, codec factory and
 * policy-factory requests go to the ORB inherited from LocalObjectImpl. A state value pushed in
 * through setState gates resolve_initial_references, so the owner must set it to
 * InterceptorManager.STATE_POST_INIT before that call can succeed. Each public method writes trace
 * entry and exit records only when ORBRas.isTrcLogging is set, and a thrown exception skips the
 * exit record.
 */
package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.ExtendedORBInitInfo;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.corba.LocalObjectImpl;
import com.ibm.rmi.corba.ORB;

import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.IOP.CodecFactory;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.IORInterceptor;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName;
import org.omg.PortableInterceptor.PolicyFactory;
import org.omg.PortableInterceptor.ServerRequestInterceptor;

/**
 * Implements both the standard ORBInitInfo and the extended interface, whose *_first methods pass
 * true as the position argument so the interceptor goes to the front of its chain.
 */
public class ORBInitInfoImpl
    extends
    LocalObjectImpl
    implements ORBInitInfo, ExtendedORBInitInfo
{
    /**
     * Receives every interceptor registration and hands out slot ids; it is the caller's manager,
     * so registrations land in that manager's chains.
     */
    private InterceptorManager manager;
    /**
     * Starts at Java's default of 0 and changes only through setState; resolve_initial_references
     * compares it against InterceptorManager.STATE_POST_INIT.
     */
    private int                state;

    public ORBInitInfoImpl (ORB orb, InterceptorManager manager)
    {
        super(orb);
        this.manager = manager;
    }

    /**
     * ORBInitInfo methods
     */
    public String[] arguments ()
    {
        if (ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.entry(4100L, this, "arguments:81");
        }
        // Delegates to the inherited getOrbArguments, and this method returns that array as it
        // receives it.
        String[] mArgNames = getOrbArguments();

        if (ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.exit(4100L, this, "arguments:88");
        }

        return mArgNames;
    } // arguments

    public String orb_id ()
    {
        if (ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.entry(4100L, this, "orb_id:97");
        }
        String id = "";
        if (ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.exit(4100L, this, "orb_id:105", id);
        }
        return id;
    } // orb_id

    public CodecFactory codec_factory ()
    {
        if (ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.entry(4100L, this, "codec_factory:114");
        }
        CodecFactory factory = null;
        try
        {
            // Looked up under the standard "CodecFactory" initial-reference name; unlike
            // resolve_initial_references, this lookup is not gated on the state field.
            factory = (CodecFactory) orb
                .resolve_initial_references("CodecFactory");
        } catch (InvalidName e)
        {
            // The exception record is written without checking isTrcLogging, and then the failed
            // lookup becomes an INTERNAL system exception with COMPLETED_NO.
            ORBRas.orbTrcLogger.exception( 4104L, this, "codec_factory:123", e ) ;
            throw new INTERNAL(
                               "codec_factory invalid name",
                               1229125017,
                               CompletionStatus.COMPLETED_NO);
        }

        if ( ORBRas.isTrcLogging ){
            ORBRas.orbTrcLogger.exit( 4100L,
                                      this, "codec_factory:130", (factory == null ? null : factory.getClass()) ) ;
        }
        return factory;
    } // codec_factory

    public void register_initial_reference (String objectId,
                                            org.omg.CORBA.Object obj)
        throws org.omg.PortableInterceptor.ORBInitInfoPackage.InvalidName
    {
        if ( ORBRas.isTrcLogging ){
            ORBRas.orbTrcLogger.entry( 4100L,
                                      this, "register_initial_reference:141",
                                      objectId, (obj == null ? null : obj.getClass()) ) ;
        }
        try
        {
            // Registration is not state-checked; only the exception type is adapted, rethrowing
            // the ORB's ORBPackage.InvalidName as the PortableInterceptor InvalidName that
            // ORBInitInfo declares, with the same message.
            registerInitialReferenceWithOrb(objectId, obj);
        } catch (InvalidName ex)
        {
            throw new org.omg.PortableInterceptor.ORBInitInfoPackage.InvalidName(
                ex.getMessage());
        }
        if (ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.exit(4100L, this, "register_initial_reference:156");
        }
    } // register_initial_reference

    public org.omg.CORBA.Object resolve_initial_references (String objectId)
        throws org.omg.PortableInterceptor.ORBInitInfoPackage.InvalidName
    {
        if (ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.entry(4100L, this, "resolve_initial_references:165", objectId);
        }
        org.omg.CORBA.Object obj;
        // only allowed once ORB initialization has completed
        if (state != InterceptorManager.STATE_POST_INIT)
        {
            // Any state other than STATE_POST_INIT, including the unset default, ends here with
            // BAD_INV_ORDER and COMPLETED_NO before any lookup is attempted.
            throw new BAD_INV_ORDER("resolve_initial_references not post init",
                                     1229123879,
                                     CompletionStatus.COMPLETED_NO);
        }

        try
        {
            // Same exception translation as register_initial_reference, so callers see only the
            // interceptor-package InvalidName.
            obj = orb.resolve_initial_references(objectId);
        } catch (InvalidName e)
        {
            throw new org.omg.PortableInterceptor.ORBInitInfoPackage.InvalidName(
                e.getMessage());
        }
        if (ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.exit(4100L, this, "resolve_initial_references:183", (obj == null ? null : obj.getClass()) ) ;
        }
        return obj;
    } // resolve_initial_references

    public void add_client_request_interceptor (ClientRequestInterceptor interceptor)
        throws DuplicateName
    {
        if (ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.entry(4100L, this, "add_client_request_interceptor:194",
                                      (interceptor == null ? null : interceptor.getClass()));
        }
        // The middle argument false appends at the end of the chain; the last, true, also runs the
        // interceptor for collocated calls.
        manager.addClientInterceptor(interceptor, false, true);
        if (ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.exit(4100L, this, "add_client_request_interceptor:202");
        }
    }

    public void add_client_request_interceptor (ClientRequestInterceptor interceptor, boolean local)
        throws DuplicateName
    {
        if (ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.entry(4100L, this, "add_client_request_interceptor:212",
                                      (interceptor == null ? null : interceptor.getClass()), String.valueOf(local));
        }
        // Same as the one-argument form except that the caller chooses whether it also runs for
        // collocated calls.
        manager.addClientInterceptor(interceptor, false, local);
        if (ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.exit(4100L, this, "add_client_request_interceptor:221");
        }
    }

    public void add_server_request_interceptor (ServerRequestInterceptor interceptor)
        throws DuplicateName
    {
        if (ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.entry(4100L, this, "add_server_request_interceptor:230", (interceptor == null ? null : interceptor.getClass()));
        }
        // Appends at the end of the server chain, also for collocated calls.
        manager.addServerInterceptor(interceptor, false, true);
        if (ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.exit(4100L, this, "add_server_request_interceptor:238");
        }
    }

    public void add_server_request_interceptor (ServerRequestInterceptor interceptor, boolean local)
        throws DuplicateName
    {
        if (ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.entry(4100L, this, "add_server_request_interceptor:247",
                    (interceptor == null ? null : interceptor.getClass()), String.valueOf(local));
        }
        // Like the one-argument form, this appends at the end of the server chain, but the
        // caller's local flag decides whether collocated calls run it.
        manager.addServerInterceptor(interceptor, false, local);
        if (ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.exit(4100L, this, "add_server_request_interceptor:256");
        }
    }

    public void add_ior_interceptor (IORInterceptor interceptor)
        throws DuplicateName
    {
        if (ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.entry(4100L, this, "add_ior_interceptor:265", (interceptor == null ? null : interceptor.getClass()));
        }

        // IOR interceptors take no local flag; only the position argument false is passed.
        manager.addIORInterceptor(interceptor, false);
        if (ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.exit(4100L, this, "add_ior_interceptor:273");
        }
    }

    public int allocate_slot_id ()
    {
        if (ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.entry(4100L, this, "allocate_slot_id:281");
        }
        // The manager hands out the id, which later indexes a request's slot table;
        // RequestInfoImpl.get_slot rejects an id at or beyond that table's length with
        // InvalidSlot.
        int id = manager.getNextSlotId();

        if (ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.exit(4100L, this, "allocate_slot_id:288", String.valueOf(id));
        }
        return id;
    }

    public void register_policy_factory (int type, PolicyFactory factory)
    {
        if (ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.entry(4100L, this, "register_policy_factory:297",
                                      String.valueOf(type), (factory == null ? null : factory.getClass()));
        }
        // Passed straight to the ORB with no state check here, so the ORB alone decides what
        // happens with a repeated type or a null factory.
        orb.register_policy_factory(type, factory);
        if (ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.exit(4100L, this, "register_policy_factory:306");
        }
    }

    /**
     * ExtendedORBInitInfo methods
     */

    public void add_client_request_interceptor_first(ClientRequestInterceptor interceptor, boolean local)
        throws DuplicateName
    {
        if (ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.entry(4100L, this, "add_client_request_interceptor_first:318",
                                      (interceptor == null ? null : interceptor.getClass()), String.valueOf(local));
        }
        // Head-of-chain counterpart of the two-argument add_client_request_interceptor; true as
        // the position argument places it before the interceptors already registered.
        manager.addClientInterceptor(interceptor, true, local);
        if (ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.exit(4100L, this, "add_client_request_interceptor_first:327");
        }
    }

    public void add_server_request_interceptor_first(ServerRequestInterceptor interceptor, boolean local)
        throws DuplicateName
    {
        if (ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.entry(4100L, this, "add_server_request_interceptor_first:336",
                                      (interceptor == null ? null : interceptor.getClass()), String.valueOf(local));
        }
        // Head-of-chain counterpart of the two-argument add_server_request_interceptor, with the
        // caller's local flag passed through unchanged.
        manager.addServerInterceptor(interceptor, true, local);
        if (ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.exit(4100L, this, "add_server_request_interceptor_first:345");
        }
    }

    public void add_ior_interceptor_first (IORInterceptor interceptor)
        throws DuplicateName
    {
        if (ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.entry(4100L, this, "add_ior_interceptor_first:354",
                                      (interceptor == null ? null : interceptor.getClass()));
        }
        // Front-of-chain placement for IOR interceptors; no local flag is offered here.
        manager.addIORInterceptor(interceptor, true);
        if (ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.exit(4100L, this, "add_ior_interceptor_first:362");
        }
    }

    /**
     * No validation is done; the value written here is what the next resolve_initial_references
     * call checks.
     */
    public void setState(int state)
    {
        this.state = state;
    }
}
