/*
 * Provides a restricted ORB that can build CORBA type codes, anys, named-value and context lists,
 * exception lists, environments and CDR input and output streams, most of them constructed with
 * this ORB passed in. Networking, object references, request dispatch, value factory registration
 * and transport or plugin access are refused by throwing SecurityException, and three standard
 * operations throw NO_IMPLEMENT instead. Named type codes live in one static table shared by every
 * instance, while the codec factory, buffer pool and channel-framework flag belong to each
 * instance. Serialization writes null in place of the object, and deserialization swaps in
 * whatever ORB.init() returns.
 */
package com.ibm.rmi.corba;

import com.ibm.rmi.iiop.BufferPool;
import com.ibm.rmi.iiop.CDROutputStream;

/**
 * A restricted ORB. It can create type codes, anys, lists and streams,
 * but most other operations are denied with a SecurityException.
 */
public class ORBSingleton extends com.ibm.rmi.ORB implements TypeCodeFactory, GIOPVersionProvider, java.io.Serializable {	

    /**
     * TypeCodes registered by name, shared by all instances.
     */
    static private java.util.Hashtable typeCodeMap = new java.util.Hashtable(64); 

    /**
     * Codec factory returned by resolve_initial_references("CodecFactory").
     */    
    private org.omg.IOP.CodecFactory codecFactory = new com.ibm.rmi.pi.CodecFactoryImpl(this);
                                                                     
    /**
     * A shared representation of a null type code. 
     */    
    private static final TypeCodeImpl kNullTypeCode = new TypeCodeImpl(org.omg.CORBA.TCKind._tk_null); 

    /**
     * Buffer pool returned for both regular and large data buffers.
     */
    private BufferPool bufferPool = new BufferPool();

    /**
     * Starts false and only setToUseChannelFramework changes it, to true; nothing here sets it
     * back, so once set it stays set for the life of this instance.
     */
    private boolean useCFW = false;

    /**
     * On deserialization, resolve to the default ORB singleton.
     */
    protected Object readResolve() throws java.io.ObjectStreamException {
        // Any instance read from a stream is replaced by the object ORB.init() returns, so a
        // deserialized copy does not keep its own codec factory, buffer pool or channel-framework
        // flag.
        return ORB.init();
    }

    /**
     * Serialize as null.
     */
    protected Object writeReplace() throws java.io.ObjectStreamException {
        // Java serialization writes whatever writeReplace returns, so the stream records a null
        // reference here and none of this object's fields are written.
        return null;
    }

    /*
     * Nothing to do
     */
    protected void set_parameters(java.applet.Applet app, java.util.Properties props) {
    }

    /*
     * Nothing to do
     */
    protected void set_parameters(String[] args, java.util.Properties props) {
    }

    /**
     * Reports 2 as the highest GIOP minor version, that is GIOP 1.2; the value is fixed and does
     * not depend on properties, which set_parameters ignores.
     */
    public byte getMaxGIOPMinor() {
        return 2;
    }

    /*************************************************************************
     *
     * Outgoing CORBA Stuff
     *
     *************************************************************************/

    /**
     * Obtain a new Output stream.
     */
    public org.omg.CORBA.portable.OutputStream create_output_stream() {
        // Each call returns a new CDR output stream bound to this ORB; newOutputStream() with no
        // arguments builds the same kind of stream.
        return new CDROutputStream(this);
    }

    
    public org.omg.CORBA.TypeCode get_primitive_tc(org.omg.CORBA.TCKind tcKind) {
        // Delegates to the static lookup on TypeCodeImpl, so the result does not depend on this
        // instance or its fields.
        return com.ibm.rmi.corba.TypeCodeImpl.get_primitive_tc(tcKind);
    }
    
    /**
     * Creates a TypeCode object for a struct.
     */
    public org.omg.CORBA.TypeCode create_struct_tc(String id,
                                            String name, 
                                            org.omg.CORBA.StructMember[] members) {        
        // Like the other type code factories here, passes this ORB as owner; the kind constant
        // plus the argument list select the TypeCodeImpl constructor, and nothing is validated
        // here, so null or empty member arrays go to TypeCodeImpl unchanged.
        return new com.ibm.rmi.corba.TypeCodeImpl(this, org.omg.CORBA.TCKind._tk_struct, 
            id, name, members);
    }
    
    /**
     * Creates a TypeCode object for a union.
     */
    public org.omg.CORBA.TypeCode create_union_tc(String id, String name, 
        org.omg.CORBA.TypeCode discriminator_type, 
        org.omg.CORBA.UnionMember[] members) {
        
         // No check is made here that member labels match the discriminator type; both are handed
         // to the constructor as given.
         return new com.ibm.rmi.corba.TypeCodeImpl(this, org.omg.CORBA.TCKind._tk_union, 
             id, name, discriminator_type, members);
    }
    
    /**
     * Creates a TypeCode for an enum.
     */
    public org.omg.CORBA.TypeCode create_enum_tc(String id, String name, String[] members) {
    
        // Enum members are plain label strings, so this uses the id, name and String[] overload
        // rather than the member-array forms used for structs.
        return new com.ibm.rmi.corba.TypeCodeImpl(this, org.omg.CORBA.TCKind._tk_enum, 
            id, name, members);
    }
    
    /**
     * Creates a TypeCode for an alias.
     */
    public org.omg.CORBA.TypeCode create_alias_tc(String id, String name, org.omg.CORBA.TypeCode original) {
    
        // The original type code is passed on as the aliased type without a null check.
        return new com.ibm.rmi.corba.TypeCodeImpl(this, org.omg.CORBA.TCKind._tk_alias, 
            id, name, original);
    }
    
    /**
     * Creates a TypeCode for an exception.
     */
    public org.omg.CORBA.TypeCode create_exception_tc(String id, String name, 
        org.omg.CORBA.StructMember[] members) {
    
        // Shares the argument shape of create_struct_tc; only the _tk_except kind tells the two
        // results apart.
        return new com.ibm.rmi.corba.TypeCodeImpl(this, org.omg.CORBA.TCKind._tk_except, 
            id, name, members);
    }
    
    /**
     * Creates a TypeCode for an interface.
     */
    public org.omg.CORBA.TypeCode create_interface_tc(String id, String name) {
    
        // Interfaces get kind _tk_objref and carry only an id and name, the same shape as the
        // native and abstract interface type codes below.
        return new com.ibm.rmi.corba.TypeCodeImpl(this, org.omg.CORBA.TCKind._tk_objref, 
            id, name);
    }

    /**
     * Creates a TypeCode for a string.
     */
    public org.omg.CORBA.TypeCode create_string_tc(int bound) {
    
        // In CORBA IDL a bound of zero means an unbounded string; the value is passed on
        // unchanged.
        return new com.ibm.rmi.corba.TypeCodeImpl(this, org.omg.CORBA.TCKind._tk_string, 
            bound);
    }

    /**
     * Creates a TypeCode for a wstring.
     */
    public org.omg.CORBA.TypeCode create_wstring_tc(int bound) {

        // Same as create_string_tc but with kind _tk_wstring for wide strings.
        return new com.ibm.rmi.corba.TypeCodeImpl(this, org.omg.CORBA.TCKind._tk_wstring,
		    bound);
	}
    
    /**
     * Creates a TypeCode for a sequence.
     */
    public org.omg.CORBA.TypeCode create_sequence_tc(int bound, 
        org.omg.CORBA.TypeCode element_type) {
        
        // The bound follows the same rule as for strings; for example create_sequence_tc(0,
        // longTc) describes an unbounded sequence of that element type.
        return new com.ibm.rmi.corba.TypeCodeImpl(this, org.omg.CORBA.TCKind._tk_sequence, 
            bound, element_type);
    }

    /**
     * Creates a TypeCode for a recursive sequence. 
     */
    public org.omg.CORBA.TypeCode create_recursive_sequence_tc(int bound, int offset) {
        
        // Uses the same _tk_sequence kind as create_sequence_tc, but passes an int offset instead
        // of an element type code, so the int, int constructor is chosen and the element type
        // refers back to an enclosing type code rather than being given directly.
        return new com.ibm.rmi.corba.TypeCodeImpl(this, org.omg.CORBA.TCKind._tk_sequence, 
	        bound, offset);
    } 
    
    /**
     * Creates a TypeCode for an array.
     */
    public org.omg.CORBA.TypeCode create_array_tc(int length, org.omg.CORBA.TypeCode element_type) {
        
        // Unlike a sequence bound, length is the fixed element count of the array.
        return new com.ibm.rmi.corba.TypeCodeImpl(this, org.omg.CORBA.TCKind._tk_array, 
            length, element_type);
    }     

    /**
     * Create a TypeCode for a native idl type
     */
    public org.omg.CORBA.TypeCode create_native_tc(String id, String name)
    {
        return new com.ibm.rmi.corba.TypeCodeImpl(this, org.omg.CORBA.TCKind._tk_native,
            id, name);
    }

    /**
     * Create a TypeCode for an abstract interface
     */
    public org.omg.CORBA.TypeCode create_abstract_interface_tc(String id, String name)
    {
        // Only the _tk_abstract_interface kind separates this from create_interface_tc, which
        // takes the same id and name.
        return new com.ibm.rmi.corba.TypeCodeImpl(this, org.omg.CORBA.TCKind._tk_abstract_interface,
            id, name);
    }

    public org.omg.CORBA.TypeCode create_fixed_tc(short digits, short scale) {
    
    	// Per the IDL fixed type, digits is the total count of decimal digits and scale how many
    	// follow the decimal point; for example digits 5 and scale 2 describe values such as
    	// 123.45.
    	return new com.ibm.rmi.corba.TypeCodeImpl(this, org.omg.CORBA.TCKind._tk_fixed, digits, scale);
    }
    
    /**
     * Creates a TypeCode for a value type
     */
    public org.omg.CORBA.TypeCode create_value_tc(String id, String name, 
        short type_modifier, 
        org.omg.CORBA.TypeCode concrete_base, 
        org.omg.CORBA.ValueMember[] members) {
        
        // A value type without a concrete base gets the shared tk_null type code instead of null,
        // so every value type code built here carries a non-null base; for example
        // create_value_tc(id, name, mod, null, members) stores kNullTypeCode as its base.
        if (concrete_base == null) 
            concrete_base = kNullTypeCode;
        
        return new com.ibm.rmi.corba.TypeCodeImpl(this, org.omg.CORBA.TCKind._tk_value, 
            id, name, type_modifier, concrete_base, members);
    }
    
    /**
     * Creates a recursive TypeCode for the given id. 
     */
    public org.omg.CORBA.TypeCode create_recursive_tc(String id) {
        
        // Only the repository id is given; the result stands in for an enclosing type code with
        // that id when nested inside it.
        return new com.ibm.rmi.corba.TypeCodeImpl(this, id);
    }

    /**
     * Creates a TypeCode for a value box.
     */
    public org.omg.CORBA.TypeCode create_value_box_tc(String id, String name, 
        org.omg.CORBA.TypeCode boxed_type) {
    
        return new com.ibm.rmi.corba.TypeCodeImpl(this, org.omg.CORBA.TCKind._tk_value_box, 
            id, name, boxed_type);
    }

    public org.omg.CORBA.Any create_any() {
        // Each call returns a new Any bound to this ORB.
        return new com.ibm.rmi.corba.AnyImpl(this);
    }

    /**
     * Associates typecode with given name. 
     */
    public void setTypeCode(String name, TypeCodeImpl typeCode) {
        // Recreates the table if it is ever null; since the field is static, the entry is visible
        // through every instance. Putting an existing name replaces the earlier type code, and
        // Hashtable rejects a null name or type code with NullPointerException.
        if (typeCodeMap == null)
            typeCodeMap = new java.util.Hashtable(64);
        typeCodeMap.put(name, typeCode);
    }
    /**
     * Retrieves typecode associated with given name. 
     */
    public TypeCodeImpl getTypeCode(String name) {
        // Returns null both when the table is absent and when the name was never registered, so
        // callers cannot tell these cases apart.
        if (typeCodeMap == null) return null;
        return (TypeCodeImpl) typeCodeMap.get(name);
    }
    
    /*************************************************************************
     *
     * Initial Service Reference Stuff
     *
     *************************************************************************/

    public String[] list_initial_services() {
        // A new empty array is returned on each call, so no service names are advertised.
        return new String[0];
    }

    public org.omg.CORBA.Object resolve_initial_references(String identifier)
    throws org.omg.CORBA.ORBPackage.InvalidName {
        // Only the exact, case-sensitive name "CodecFactory" resolves, always to this instance's
        // single codec factory; a null identifier throws NullPointerException from equals.
        if(identifier.equals("CodecFactory")) 
            return codecFactory;
          
        // Every other name ends here in InvalidName.
        throw new org.omg.CORBA.ORBPackage.InvalidName(
            "ORBSingleton: resolve_initial_references not implemented");
    }

    public org.omg.CORBA.NVList create_list(int count) {
        // The count is handed to NVListImpl as given, with no range check here.
        return new com.ibm.rmi.corba.NVListImpl(this, count);
    }

    public org.omg.CORBA.NVList create_operation_list(org.omg.CORBA.Object oper) {
        // Unsupported operations throw the CORBA system exception NO_IMPLEMENT with COMPLETED_NO,
        // telling the caller nothing was done, rather than the SecurityException used for denied
        // operations.
        throw new org.omg.CORBA.NO_IMPLEMENT(
            "ORBSingleton: create_operation_list not implemented",
            1229125925, 
            org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }

    public org.omg.CORBA.NamedValue create_named_value(String s,
                                                       org.omg.CORBA.Any any,
                                                       int flags) {
        // Name, value and flags are stored in a new NamedValueImpl bound to this ORB; none is
        // validated here.
        return new com.ibm.rmi.corba.NamedValueImpl(this, s, any, flags);
    }

    public org.omg.CORBA.ExceptionList create_exception_list() {
        // Unlike most factories here, the exception list and the environment are built without a
        // reference to this ORB.
        return new com.ibm.rmi.corba.ExceptionListImpl();
    }

    public org.omg.CORBA.ContextList create_context_list() {
        return new com.ibm.rmi.corba.ContextListImpl(this);
    }

    public org.omg.CORBA.Context get_default_context() {
        throw new org.omg.CORBA.NO_IMPLEMENT(
            "ORBSingleton: get_default_context not implemented",
            1229125927, 
            org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }

    public org.omg.CORBA.Environment create_environment() {
        return new com.ibm.rmi.corba.EnvironmentImpl();
    }        

    public org.omg.CORBA.Current get_current() {
        throw new org.omg.CORBA.NO_IMPLEMENT(
            "ORBSingleton: get_current not implemented",
            1229125923, 
            org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }

    /**
     * From here on most request, network and lifecycle operations throw SecurityException, an
     * unchecked exception, so callers get a runtime failure rather than a declared one; none of
     * these methods changes any state before throwing.
     */
    public void send_multiple_requests_oneway(org.omg.CORBA.Request[] req) {
	throw new SecurityException("ORBSingleton: access denied");
    }

    public void send_multiple_requests_deferred(org.omg.CORBA.Request[] req) {
	throw new SecurityException("ORBSingleton: access denied");
    }

    public boolean poll_next_response() {
	throw new SecurityException("ORBSingleton: access denied");
    }

    public org.omg.CORBA.Request get_next_response() {
	throw new SecurityException("ORBSingleton: access denied");
    }

    /**
     * Stringified references are refused in both directions, so objects cannot be exported or
     * imported through this ORB.
     */
    public String object_to_string(org.omg.CORBA.Object obj) {
	throw new SecurityException("ORBSingleton: access denied");
    }

    public org.omg.CORBA.Object string_to_object(String str) {
	throw new SecurityException("ORBSingleton: access denied");
    }

    public java.rmi.Remote string_to_remote(String str)
	throws java.rmi.RemoteException {
	throw new SecurityException("ORBSingleton: access denied");
    }

    public void connect(org.omg.CORBA.Object obj) {
	throw new SecurityException("ORBSingleton: access denied");
    }

    public void disconnect(org.omg.CORBA.Object obj) {
	throw new SecurityException("ORBSingleton: access denied");
    }

    /**
     * run, shutdown, work_pending and perform_work all refuse, so this ORB has no event loop to
     * start or stop.
     */
    public void run() {
	throw new SecurityException("ORBSingleton: access denied");
    }

    public void shutdown(boolean wait) {
	throw new SecurityException("ORBSingleton: access denied");
    }

    public boolean work_pending() {
	throw new SecurityException("ORBSingleton: access denied");
    }

    public void perform_work() {
	throw new SecurityException("ORBSingleton: access denied");
    }

    /**
     * Value factory registration, removal and lookup are all denied.
     */
    public org.omg.CORBA.portable.ValueFactory register_value_factory(
        String repository_id,
        org.omg.CORBA.portable.ValueFactory factory) {
	throw new SecurityException("ORBSingleton: access denied");
    }

    public void unregister_value_factory(String repository_id) {
	throw new SecurityException("ORBSingleton: access denied");
    }

    public org.omg.CORBA.portable.ValueFactory lookup_value_factory(String repository_id) {
	throw new SecurityException("ORBSingleton: access denied");
    }

    /**
     * Access to the client and server GIOP handlers, transport manager and subcontract registry is
     * denied.
     */
    public com.ibm.rmi.ClientGIOP getClientGIOP() {
	throw new SecurityException("ORBSingleton: access denied");
    }

    public com.ibm.rmi.iiop.TransportManager getTransportManager() {
	throw new SecurityException("ORBSingleton: access denied");
    }

    public com.ibm.rmi.ServerGIOP getServerGIOP() {
	throw new SecurityException("ORBSingleton: access denied");
    }

    public com.ibm.CORBA.iiop.SubcontractRegistry getSubcontractRegistry() {
	throw new SecurityException("ORBSingleton: access denied");
    }

    public boolean registerServerSubcontract(String serverClassName, int scType, int scId) {
	throw new SecurityException("ORBSingleton: access denied");
    }

    public com.ibm.CORBA.iiop.CDRInputStream newInputStream() {
        // Allocates a fresh zero-filled 1024-byte buffer for each call and reports all 1024 bytes
        // as its length.
        return new com.ibm.rmi.iiop.CDRInputStream(this, new byte[1024], 1024);
    }

    public com.ibm.CORBA.iiop.CDRInputStream newInputStream(byte[] bytes,
	    int length) {
        // This and the following overloads pass the caller's array, length, byte order and char
        // and wchar code sets straight through; no bounds are checked here.
        return new com.ibm.rmi.iiop.CDRInputStream(this, bytes, length);
    }
    
    public com.ibm.CORBA.iiop.CDRInputStream newInputStream(byte[] bytes,
	    int length, int charCodeSet,
	    int wcharCodeSet) {
        return new com.ibm.rmi.iiop.CDRInputStream(this, bytes, length, charCodeSet, wcharCodeSet);
    }

    public com.ibm.CORBA.iiop.CDRInputStream newInputStream(byte[] bytes,
	    int length,
	    boolean littleEndian) {
        return new com.ibm.rmi.iiop.CDRInputStream(this, bytes, length, littleEndian);
    }

    public com.ibm.CORBA.iiop.CDRInputStream newInputStream(byte[] bytes,
	    int length, boolean littleEndian,
	    int charCodeSet, int wcharCodeSet) {
        return new com.ibm.rmi.iiop.CDRInputStream(this, 
				  bytes, length, littleEndian, charCodeSet, wcharCodeSet);
    }

    public com.ibm.CORBA.iiop.CDROutputStream newOutputStream() {
        return new CDROutputStream(this);
    }

    public com.ibm.CORBA.iiop.CDROutputStream newOutputStream(int bufSize, int fragSize) {
        // bufSize and fragSize pass unchanged to CDROutputStream.
        return new CDROutputStream(this, bufSize, fragSize);
    }
    
    /**
     * Server identity, initial host and port, and code set settings are denied, even though
     * newInputStream accepts code sets given explicitly.
     */
    public int getTransientServerId() {
	throw new SecurityException("ORBSingleton: access denied");
    }

    public int getORBInitialPort() {
	throw new SecurityException("ORBSingleton: access denied");
   }

    public String getORBInitialHost() {
	throw new SecurityException("ORBSingleton: access denied");
   }

    public String getORBServerHost() {
	throw new SecurityException("ORBSingleton: access denied");
    }

    public int getCharEncoding() {
	throw new SecurityException("ORBSingleton: access denied");
    }

    public int getWCharEncoding() {
	throw new SecurityException("ORBSingleton: access denied");
    }

    public int getWCharDefault() {
	throw new SecurityException("ORBSingleton: access denied");
    }

    public com.ibm.CORBA.iiop.CodeSetComponentInfo getCodeSetComponentInfo() {
	throw new SecurityException("ORBSingleton: access denied");
    }

    protected com.ibm.CORBA.iiop.ServiceContext getPartnerServiceCtx() {
	throw new SecurityException("ORBSingleton: access denied");
    }

    protected org.omg.CORBA.portable.ObjectImpl getCodeBaseServant(
	    com.ibm.CORBA.iiop.PartnerVersion version) {
	throw new SecurityException("ORBSingleton: access denied");
    }

    public int getFragmentSize() {
	throw new SecurityException("ORBSingleton: access denied");
    }

    public com.ibm.rmi.iiop.BufferPool getBufferPool() {
        // The same pool instance serves regular and large data buffers, so callers of either
        // method share one set of buffers.
        return bufferPool;
    }

    public com.ibm.rmi.iiop.BufferPool getLargeDataBufferPool() {          
          return bufferPool;
    }

    /**
     * Plugin and interceptor lookups are denied.
     */
    public com.ibm.CORBA.iiop.Plugin getPlugin(String plugin) {
       throw new SecurityException("ORBSingleton: access denied");   
    }

    public com.ibm.CORBA.iiop.Plugin[] getPlugins(String plugin) {
       throw new SecurityException("ORBSingleton: access denied");   
    }

    public com.ibm.CORBA.iiop.Plugin[] getPlugins()  {
       throw new SecurityException("ORBSingleton: access denied");   
    }

    public org.omg.PortableInterceptor.Interceptor[] getInterceptors() {
       throw new SecurityException("ORBSingleton: access denied");
    } 

    protected com.ibm.rmi.util.Interop initializeInteropObject() {
       // Returns the fixed NO_IBM_ORB constant rather than computing anything from this ORB.
       return com.ibm.rmi.util.Interop.NO_IBM_ORB;
    }


    protected com.ibm.rmi.iiop.TransportService getTransportService() {
       // Transport service, transport and transport mode calls are all denied; setTransportMode
       // changes nothing before throwing.
       throw new SecurityException("ORBSingleton: access denied");
    }


    protected com.ibm.rmi.iiop.TransportInterface getTransport() {
       throw new SecurityException("ORBSingleton: access denied");
    }


    protected void setTransportMode() {
       throw new SecurityException("ORBSingleton: access denied");
    }


    public boolean useChannelFramework() {
       // Reports the flag set by setToUseChannelFramework; false for a new instance.
       return useCFW;
    }

    public void setToUseChannelFramework() {
       // One-way switch: once true it stays true for this instance.
       useCFW = true;
    }
}
