package com.ibm.rmi;

import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.CORBA.iiop.CDROutputStream;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.corba.GIOPVersionProvider;
import com.ibm.rmi.util.JDKBridge;
import com.ibm.rmi.util.PartnerVersionUtil;
import com.ibm.rmi.util.Utility;

import java.io.IOException;
import java.util.Locale;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.SystemException;
import org.omg.IOP.TAG_CODE_SETS;
import org.omg.IOP.TAG_JAVA_CODEBASE;
import org.omg.IOP.TAG_RMI_CUSTOM_MAX_STREAM_FORMAT;

/**
 * A Profile object represents an IIOP Profile.
 */

public class Profile
    implements com.ibm.CORBA.iiop.Profile
{

    public static class TaggedComponent
        implements com.ibm.CORBA.iiop.Profile.TaggedComponent
    {

    	public TaggedComponent() {     
    		tag = -1;
    		component_data = null;
    		
    	}
    	
        public TaggedComponent(int tag, byte component_data[]) {
        	this.tag = tag;
        	
        	setComponentData(component_data);      
        	     
        }

       
        

        public void read(CDRInputStream istream)
        {
            tag = istream.read_ulong();
            int length = istream.read_long();
            // The length is read into a signed int, so values of 2^31 and above arrive negative
            // and are rejected here instead of failing in the allocation.
            if (length < 0)
            {
                throw new MARSHAL("Component data of length 0x" +
                                   Integer.toHexString(length) +
                                   " while reading Profile",
                                  1229126035, 
                                  CompletionStatus.COMPLETED_NO);
            }
            byte[] data = null;
            try
            {
                  data = new byte[length];
            }
            catch (OutOfMemoryError e)
            {

                // An allocation failure from an oversized length is reported as MARSHAL with
                // COMPLETED_NO, like the negative-length case.
                throw new MARSHAL("Component data of length 0x" +
                                   Integer.toHexString(length) +
                                   " while reading Profile",
                                  1229126035, 
                                  CompletionStatus.COMPLETED_NO);
            }
            istream.read_octet_array(data, 0, length);

            // normalize the component data read from the stream
            component_data = Utility.canonicalByteArray(data, false);
        }
        
        public void write(CDROutputStream ostream)
        {
            ostream.write_ulong(tag);
            ostream.write_long(component_data.length);
            ostream.write_octet_array(component_data, 0, component_data.length);
        }
        
        public CDRInputStream getComponentData(com.ibm.CORBA.iiop.ORB orb) {
        	return getComponentData((ORB)orb);
        }
        
        public CDRInputStream getComponentData(ORB orb) {
        	// Each call creates a fresh stream over the stored bytes. The component data begins
        	// with a byte-order marker, which must be consumed before any field can be read.
        	CDRInputStream in = orb.newInputStream(component_data, component_data.length);
        	// Consume the byte order so all the data can be read.
        	in.consumeEndian();
        	return in;
        }
        
        
        public int tag() {
        	
        	return tag;
        }
        
      
        
        public void setTag(int tag) {
        	this.tag = tag;
        }
        
        public byte[] componentData() {
        	
        	// Callers get a copy here, whereas the public component_data field and
        	// Profile.getTaggedComponent(int) expose the stored array itself.
        	byte[] copy = new byte[component_data.length];
        	System.arraycopy( component_data, 0,
                copy, 0, component_data.length );
        	return copy;
        }
        
        public void setComponentData( byte[] componentData ) {
        	
        	// store new component data in canonical form
        	this.component_data = Utility.canonicalByteArray(componentData, true);
        }
        
        public int tag;
        public byte component_data[];
    }

    public Profile(ORB orb_)
    {
        this(orb_, null, 0, null, new TaggedComponent[0]);
    }

    /**
     * Constructs a profile with the given ObjectKey and no host, port
     * or tagged components.
     */
    public Profile(ORB orb_, ObjectKey objectKey)
    {
        this(orb_, null, 0, objectKey, new TaggedComponent[0]);
    }


    /** When isBootstrap is set, the profile starts without tagged
     * components and the partner ORB version is marked unknown. */
    public Profile(ORB orb_, String host, int port, 
		   ObjectKey objectKey, boolean isBootstrap)
    {
        // use this boolean to know that the partnered ORB should be unknown.
        this(orb_, host, port, objectKey, isBootstrap ? new TaggedComponent[0] : null);
        // This runs after the delegated constructor has processed the empty component array. It
        // overrides the partner fields with -1 values so the partner ORB reads as unknown.
        if (isBootstrap) {
            this.partnerVersion = PartnerVersionUtil.pack((short) -1, (short) -1);
            this.partnerExtended = -1;
        }
    }

    
    public Profile(ORB orb_, String host, int port, ObjectKey objectKey)
    {
        this(orb_, host, port, objectKey, null);
    }

    public Profile(ORB orb_, String host, int port, ObjectKey objectKey, TaggedComponent[] components)
    {
        factory = orb_;
        this.host = host;
        this.port = port;
        this.objectKey = objectKey;

        // set this profile's IIOP version to the maximum GIOP minor
        // supported by the ORB.
	byte maxMinor = ((GIOPVersionProvider) factory).getMaxGIOPMinor();
	// minor must hold its final value before the components branch below, because the component
	// count is derived from major and minor.
	this.maxMinor = maxMinor;
	this.minor = maxMinor;

        // With the field default major = 1, an ORB whose maximum GIOP minor is 2 gets three
        // components (code set, partner, stream format). Any other maximum gets two.
        if (components == null) {
	    // any newly created profile gets a tagged component for the
	    // CodeSet and one for the partner ORB.  If the version is
	    // 1.2, we'll have a stream format version tagged component, too.
	    int size = (major == 1 && minor == 2 ? 3 : 2);
	    this.components = new TaggedComponent[size];
	    this.components[0] = createCodeSetComponent( );
	    this.components[1] = createPartnerComponent( );
	    if (size > 2) {
		this.components[2] = createStreamFormatComponent( );
	    }
        } else {
	    // Supplied components are taken as given, and the cached code set, codebase, partner and
	    // stream format values are read from them. An empty array leaves all of those at their
	    // defaults.
	    this.components = components;
	    setCachedComponentInfo( );
	}
    }


    // create the CodeSet component for this Profile
    private TaggedComponent createCodeSetComponent( ) {
	CDROutputStream out = factory.newOutputStream( );
	cs = (CodeSetComponentInfo) factory.getCodeSetComponentInfo();
	out.putEndian( );
	cs.write(out);
	byte[] csData = out.toByteArray();
	out.releaseBuffer();
	return new TaggedComponent(TAG_CODE_SETS.value, csData);
    }


    // create the ORB version tagged component for this Profile.
    private TaggedComponent createPartnerComponent( )
    {
	CDROutputStream out = factory.newOutputStream( );
	out.putEndian( );
        partnerExtended = ((com.ibm.rmi.corba.ORB) factory).getPartnerExtended();
        out.write_ushort( partnerExtended );
	partnerVersion = ((com.ibm.rmi.corba.ORB) factory).getPartnerVersion();
	out.write_ulong( partnerVersion );
	byte[] orbVersionData = out.toByteArray();
	out.releaseBuffer();
	return new TaggedComponent(0x49424D0A, orbVersionData);
    }

    // create the stream format version tagged component for this Profile
    private TaggedComponent createStreamFormatComponent () {
        CDROutputStream out = factory.newOutputStream();
        out.putEndian();
        streamFormatVersion = (byte) 0x2;                   // v2
        out.write_octet(streamFormatVersion);
        
        byte[] sfvData = out.toByteArray();
        out.releaseBuffer();
        return new TaggedComponent(TAG_RMI_CUSTOM_MAX_STREAM_FORMAT.value, sfvData);
    }

    // add the codebase URL component to this Profile.
    void addCodebaseComponent( String codebaseURL )
    {
	CDROutputStream out = factory.newOutputStream( );
        out.putEndian( );
        out.write_string( codebaseURL );
        byte[] codebaseData = out.toByteArray();
        out.releaseBuffer();
        addTaggedComponent(new TaggedComponent(TAG_JAVA_CODEBASE.value, codebaseData));
	
	// save the codebase in the cache in case asked for later.
	codebase = codebaseURL;
    }


    // initialize the cached component data after a profile is read or created with
    // tagged components.
    private void setCachedComponentInfo( )
    {
	for( int ii = 0 ; ii < components.length ; ++ii )
	    setCachedComponentInfo( components[ii] );
    }
    private void setCachedComponentInfo( TaggedComponent component )
    {
	CDRInputStream cdr = null;
	// Tags not listed are kept in components but leave the cached fields untouched.
	switch( component.tag ) {
	case TAG_CODE_SETS.value: // code sets
	                               cdr = component.getComponentData(factory);
				       cs = new CodeSetComponentInfo();
				       cs.read(cdr);
				       break;
	case TAG_JAVA_CODEBASE.value: // codebase
	                               cdr = component.getComponentData(factory);
				       codebase = cdr.read_string();
				       break;
	case TAG_RMI_CUSTOM_MAX_STREAM_FORMAT.value: // stream format version
	    streamFormatVersion = component.getComponentData(factory).read_octet();
	    break;
	case 0x49424D0A: // partner ORB version
				       cdr = component.getComponentData( factory );
				       partnerExtended = cdr.read_ushort( );
				       partnerVersion = cdr.read_ulong( );
                                       // The pack uses getORB11() and 0, so a partner that sends 0
                                       // is reported as an ORB 1.1 partner rather than as 0.
                                       if (partnerVersion == 0) {
                                           // a zero version is taken as an ORB 1.1 partner
                                           partnerVersion = PartnerVersionUtil.pack(
                                                   PartnerVersionUtil.getORB11(), (short) 0);
                                       }
				       break;
	}
    }


    // returns the raw marshaled representation of this Profile (i.e. the PROFILE_BODY)
    public byte[] getEncapsulation()
        throws SystemException
    {
        // Built on the first call and then reused. Every later call returns this same array
        // instance, until a change to the profile drops it.
        if (data != null) {
            return data;
        }
        CDROutputStream out = factory.newOutputStream();
        out.putEndian();
        out.write_octet(major);
        out.write_octet(minor);
        out.write_string(host);
        // Ports 32768–65535 are written as negative shorts. For example, 65535 goes out as (short)
        // -1 and comes back as 65535 through the & 0xFFFF in read(byte[]).
        out.write_short((short) port);
        out.write_long(objectKey.length());
        out.write_octet_array(objectKey.getBytes(), 0, objectKey.length());
        // Tagged components exist only from IIOP 1.1 on. A minor of 0 writes the body without the
        // count or the components.
        if (minor > 0) {
            out.write_long(components.length);
            // Preserve the tagged components in the same order they were
            // added and read.
            for (int ii = 0 ; ii < components.length ; ++ii)
                components[ii].write(out);
        }
        data = out.toByteArray();
        out.releaseBuffer();
        return data;
    }


    // returns TaggedComponents, whose representation
    // is the raw encoding of the component data.
    // This returns the actual data structure as held by this
    // Profile.  This generally is not what you want.
    public com.ibm.CORBA.iiop.Profile.TaggedComponent[] getTaggedComponents()
    {
        return components;
    }

    // returns TaggedComponents, whose representation
    // is the raw encoding of the component data.
    // This is generally preferred to the getTaggedComponents().
    public com.ibm.CORBA.iiop.Profile.TaggedComponent[] getTaggedComponents(int type)
    {
        // The first pass counts matches so the result array has the exact size. No match gives an
        // empty array, never null.
        int counter = 0;
        for (int ii = 0 ; ii < components.length ; ++ii)
            if (components[ii].tag == type)
                ++counter;
        TaggedComponent[] result = new TaggedComponent[counter];
        counter = 0;
        for (int ii = 0 ; ii < components.length ; ++ii)
            if (components[ii].tag == type)
                result[counter++] = components[ii];
        return result;
    }

    public byte[] getTaggedComponent(int type)
    {
        // Returns the first match's stored array, not a copy, or null when the tag is absent.
        for (int ii = 0 ; ii < components.length ; ++ii)
            if (components[ii].tag == type)
                return components[ii].component_data;
        return null;
    }

    public void putTaggedComponent(int type, byte[] data)
    {
        putTaggedComponent(type, data, true);
    }

    public void putTaggedComponent(int type, byte[] data, boolean replaceExisting)
    {
        TaggedComponent targetComponent = null;
        if (replaceExisting) {
            // The loop does not stop at the first match, so the last component with this tag is
            // the one replaced.
            for (int ii = 0 ; ii < components.length ; ++ii)
                if (components[ii].tag == type)
                    targetComponent = components[ii];
        }
        if (targetComponent == null) {
            int oldSize = components.length;
            TaggedComponent[] temptc = components;
            components = new TaggedComponent[oldSize + 1];
            System.arraycopy(temptc, 0, components, 0, oldSize);
            targetComponent = new TaggedComponent(type, data);
            components[oldSize] = targetComponent;
        } else {
            // Data set here is stored as given, without the canonical form applied by
            // setComponentData.
            targetComponent.component_data = data;
        }
        this.data = null;
        // the following lines allow an update or editing of a tagged component
        // to be correctly read on the other side, even if the first caller
        // didn't ask for the update
        setCachedComponentInfo(targetComponent);
    }

    public void removeTaggedComponent(int type)
    {
        int count = 0;
        for (int ii = 0 ; ii < components.length ; ++ii)
            if (components[ii].tag != type)
                ++count;
        // The array is replaced only when something was removed. Cached values read from removed
        // components are not reset.
        if (count < components.length) {
            TaggedComponent[] result = new TaggedComponent[count];
            count = 0;
            for (int ii = 0 ; ii < components.length ; ++ii)
                if (components[ii].tag != type)
                    result[count++] = components[ii];
            components = result;
            data = null;
        }
    }

    /**
     * Add a new tagged component to the list of components in this
     * profile.  The representation of the new component is the raw
     * encoding of the component data.
     */
    public void addTaggedComponent(TaggedComponent tc)
    {
        // No cached info is updated here. addCodebaseComponent sets codebase itself for that
        // reason.
        TaggedComponent[] temptc = components;
        components = new TaggedComponent[temptc.length + 1];
        System.arraycopy(temptc, 0, components, 0, temptc.length);
        components[temptc.length] = tc;
        data = null;
    }
    public void addTaggedComponents(TaggedComponent[] tcs)
    {
        TaggedComponent[] temptcs = components;
        // tcs must not be null. Its elements are appended in order after the existing ones.
        components = new TaggedComponent[temptcs.length + tcs.length];
        System.arraycopy(temptcs, 0, components, 0, temptcs.length);
        System.arraycopy(tcs, 0, components, temptcs.length, tcs.length);
        data = null;
    }

    public String getHost()
    {
	return host;
    }


    public void setHost(String s)
    {
        // The cached dotted-decimal address belongs to the old host and must be looked up again.
        host = s;

	// We've changed the host name, so clear the saved address.
	dottedDecimalHostAddress = null;
	data = null;
    }

    /**
     * @return host address in dotted-decimal (xxx.xxx.xxx.xxx) form
     */
    public String getHostIPAddress() {
	if (dottedDecimalHostAddress == null) {
	    // Resolved lazily through the ORB transport and reused until setHost or read clears it.
	    dottedDecimalHostAddress = factory.getTransport().getHostIPAddress(host);
	}
	return dottedDecimalHostAddress;
    }

    public int getPort()
    {
	return port;
    }


    public void setPort(int p)
    {
	port = p;
	data = null;
    }


    public byte[] getObjectKey()
    {
	return objectKey.getBytes();
    }

    public ObjectKey getObjectKeyObject()
    {
	return objectKey;
    }

    public void setObjectKey(ObjectKey key)
    {
	objectKey = key;
	data = null;
    }

    public ORB getFactory()
    {
	return factory;
    }


    public byte getMajor()
    {
        return major;
    }


    public byte getMinor()
    {
        return minor;
    }


    public void setMinor(byte minor_) 
    {
	// Clamps to the range 0..maxMinor. For example, with maxMinor 2, a request of 5 becomes 2 and
	// -1 becomes 0. A trace is logged only when clamping occurred.
	if (minor_ < 0) 
	    minor = 0;
	else if (minor_ > maxMinor) 
	    minor = maxMinor;
	else 
	    minor = minor_;
	data = null;
	
	if (minor != minor_)
	    if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.trace(4112L, this,
                               "setMinor:522",
                               "requested GIOP minor = " + minor_ +
                               " out of range, reset to " + minor);
	    }
    }


    public void interceptorsRun(boolean interceptorsRun_)
    {
        interceptorsRun = interceptorsRun_;
    }

    public boolean interceptorsRun()
    {
        return interceptorsRun;
    }


    public com.ibm.CORBA.iiop.CodeSetComponentInfo getCodeSetComponentInfo( )
    {
	return cs;
    }


    public int getPartnerVersion()
    {
        return partnerVersion;
    }


    public short getPartnerExtended()
    {
        return partnerExtended;
    }

    public byte getStreamFormatVersion() {
        return streamFormatVersion;
    }

    public String getCodebase( )
    {
	return codebase;
    }


    // method to compare endpoint and object id from this profile to another

    public boolean isEquivalent(com.ibm.CORBA.iiop.Profile profile) {
        // Uses the same criteria as equals(Profile). GIOP versions and components are ignored.
        if((this.getPort() == profile.getPort()) &&
           (this.getHost().equalsIgnoreCase( profile.getHost())) &&
           (this.getObjectKeyObject().equals( profile.getObjectKeyObject()))) {
            return true;
        }
        return false;
    }

    public void read(CDRInputStream stream)
    {
        // The length is an unsigned CDR ulong held in an int, so values above 0x7FFFFFFF show up
        // negative and are rejected.
        int length = stream.read_ulong();
        if (length < 0)
        {
              throw new MARSHAL("Data of length 0x" +
                                 Integer.toHexString(length) +
                                 " while reading Profile",
                                1229126036,
                                CompletionStatus.COMPLETED_NO);
        }
        byte[] buf = null;
        try
        {
              buf = new byte[length];
        }
        catch (OutOfMemoryError e)
        {
              throw new MARSHAL("Data of length 0x" +
                                 Integer.toHexString(length) +
                                 " while reading Profile",
                                1229126036,
                                CompletionStatus.COMPLETED_NO);
        }
        stream.read_octet_array(buf, 0, length);
        
        read(buf);
    }

    protected void read(byte[] data)
    {
    	// The host is about to be replaced, so any cached address for the old one is dropped.
    	dottedDecimalHostAddress = null;
    	this.data = null;
    	CDRInputStream istream = new com.ibm.rmi.iiop.CDRInputStream(factory, 
                                                                    data, 
                                                                    data.length);
        // Consume the byte order so all the data can be read.
        istream.consumeEndian();
        major = istream.read_octet();
        minor = istream.read_octet();
        host = istream.read_string();
        // Masking restores the unsigned 16-bit port, so -1 on the wire becomes 65535.
        port = istream.read_short() & 0xFFFF;
        int length = istream.read_long();
        // An object key can never be longer than the whole encapsulation. Rejecting larger values
        // avoids allocating a huge buffer from a corrupt length.
        if (length < 0 || length > data.length)
        {
              throw new MARSHAL("ObjectKey of length 0x" +
                                 Integer.toHexString(length) +
                                 " while reading Profile",
                                1229126037,
                                CompletionStatus.COMPLETED_NO);
        }
        byte []  buf = null;
        try
        {
              buf = new byte[length];
        }
        catch (OutOfMemoryError e)
        {
              throw new MARSHAL("ObjectKey of length 0x" +
                                 Integer.toHexString(length) +
                                 " while reading Profile",
                                1229126037,
                                CompletionStatus.COMPLETED_NO);
        }
        istream.read_octet_array(buf, 0, length);
        objectKey = factory.createObjectKey( buf );
        if (minor > 0) {
            length = istream.read_long();
            // Each component takes several bytes, so a count larger than the encapsulation's byte
            // length cannot be valid and is rejected before the array is allocated.
            if (length < 0 || length > data.length)
            {
                  throw new MARSHAL("TaggedComponent sequence of length 0x" +
                                     Integer.toHexString(length) +
                                     " while reading Profile",
                                    1229126038,
                                    CompletionStatus.COMPLETED_NO);
            }
            try
            {
                  components = new TaggedComponent[length];
            }
            catch (OutOfMemoryError e)
            {
                  throw new MARSHAL("TaggedComponent sequence of length 0x" +
                                     Integer.toHexString(length) +
                                     " while reading Profile",
                                    1229126038,
                                    CompletionStatus.COMPLETED_NO);
            }

            for (int ii = 0; ii < length; ii++)
            {
                components[ii] = new TaggedComponent();
                components[ii].read(istream);
            }
            // Caching runs only after every component has been read. If a component of the same
            // tag appears more than once, the last one's values win.
            setCachedComponentInfo( ); // cache info about all components

            // If the Profile doesn't have a Codebase component,
            // add the local codebase, if any.
            if (codebase == null) { 
                // The added codebase component becomes part of components, so a later write() of
                // this profile includes it.
                String codebase = JDKBridge.getLocalCodebase();
                if (codebase != null)
                    addCodebaseComponent(codebase);
            }
        } else {
            // set the component list to empty.
            components = new TaggedComponent[0];
        }
        try
        {
            istream.close();
        }
        catch (IOException ex)
        {
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.exception(4104L, this,
                                   "read:644", ex);
            }
        }
    }


    public void write(CDROutputStream stream)
    {
        // The body is built in its own stream with its own byte-order marker. It is then copied
        // into stream as a length-prefixed octet sequence, which is the shape read(CDRInputStream)
        // expects.
        CDROutputStream ostream = factory.newOutputStream();
        ostream.putEndian();
        ostream.write_octet(major);
        ostream.write_octet(minor);
        ostream.write_string(host);
        ostream.write_short((short) port);
        ostream.write_long(objectKey.length());
        ostream.write_octet_array(objectKey.getBytes(), 0, objectKey.length());
        // tagged components are only written for GIOP 1.1 and later
        if (minor > 0) {
            ostream.write_long(components.length);
            for (int ii = 0 ; ii < components.length ; ++ii)
                components[ii].write(ostream);
        }
        ostream.writeOctetSequenceTo(stream);
        ostream.releaseBuffer();
    }

    public Object clone()
    {
        try
        {
            // The copy is shallow, so the clone shares the components array and its
            // TaggedComponent objects. Adding or removing components replaces the array in one
            // profile only, but replacing data in place through putTaggedComponent changes the
            // component object both profiles share.
            return super.clone();
        }
        catch (CloneNotSupportedException cns)
        {
            ORBRas.orbTrcLogger.exception(4104L, this,
                               "clone:684", cns);
            throw new INTERNAL("failed to clone Profile:" + cns.getMessage(),
                               1229125048,
                               CompletionStatus.COMPLETED_MAYBE);
        }
    }

    public int hashCode()
    {
        // host is compared ignoring case, so hash it case-insensitively
        return objectKey.hashCode() + host.toLowerCase(Locale.ROOT).hashCode() + port;
    }


    /**
     * Only the port, host, and object key must match.  The Iiop
     * major and minor versions can be different.
     */
    public boolean equals(Profile other)
    {
        // Host case is ignored, matching hashCode, which lowercases the host.
        return port == other.getPort() &&
            host.equalsIgnoreCase(other.getHost()) &&
            objectKey.equals(other.getObjectKeyObject());
    }

    public boolean equals(Object other)
    {
        if (other instanceof Profile)
            return equals((Profile) other);
        return false;
    }


    // model fields of this object
    protected String host;
    protected int port;
    protected byte major = 1;
    protected byte minor = 2;
    /**
     * Fixed at construction. setMinor never lets minor exceed it.
     */
    private final byte maxMinor;      // set in ctor from the ORB's maximum GIOP minor

    // A value of 0 is taken as an ORB 1.1 partner.
    private int partnerVersion = 0;
    private short partnerExtended = 0;
    protected ObjectKey objectKey;
    private ORB factory;
    // saved raw data of the profile
    private byte[] data;

    private boolean interceptorsRun = false;

    // save the code set tagged component.
    private CodeSetComponentInfo cs = null;
    private String codebase = null;

    // save the host name represented in dotted-decimal form
    private String dottedDecimalHostAddress = null;

    // the tagged components of this profile
    protected  TaggedComponent[] components;

    // The version of the stream format used should go here
    private byte streamFormatVersion = 0;
}
