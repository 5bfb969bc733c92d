/*
 * Reads Java serializable, externalizable and array values from a CORBA IIOP input stream, and
 * gives user readObject and readExternal methods an ObjectInputStream-style view of the same
 * bytes. The ORB calls setOrbStream and optionally setSender, then simpleReadObject for each
 * value; primitive reads and readObjectDelegate go straight to the ORB stream. When the ORB stream
 * is a CDRInputStream, a nested value can come back as the PENDING_READ marker instead of an
 * object. The reader then pushes a PendingRead frame saying where to resume (next class level,
 * start of fields, a field index or an array index), and simpleReadObjectLoop pops and runs those
 * frames, so nested values are read iteratively rather than by recursion. Per-level state in
 * currentObject, currentClassDesc, currentFVD, currentEnclose and readResolveClassDesc is shared
 * by every method and must be in place before user code runs. clearStream resets that state so an
 * instance can be reused.
 */
package com.ibm.rmi.io;

import com.ibm.CORBA.iiop.IOInputStream;
import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.org.omg.CORBA.ValueDefPackage.FullValueDescription;
import com.ibm.org.omg.SendingContext.CodeBase;
import com.ibm.rmi.iiop.CDRInputStream;
import com.ibm.rmi.util.Interop;
import com.ibm.rmi.util.PartnerVersionUtil;
import com.ibm.rmi.util.RepositoryId;
import com.ibm.rmi.util.Utility;

import java.io.EOFException;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.InvalidObjectException;
import java.io.NotActiveException;
import java.io.ObjectInputValidation;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.rmi.CORBA.Util;
import javax.rmi.PortableRemoteObject;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.ValueMember;
import org.omg.CORBA.portable.IndirectionException;
import org.omg.CORBA.portable.ValueInputStream;
import org.omg.CORBA_2_3.portable.InputStream;

/**
 * All reading state lives in unsynchronized instance fields, so one instance serves one unmarshal
 * at a time and must be cleared with clearStream before it reads a new top-level value.
 */
public class IIOPInputStream extends InputStreamHook implements IOInputStream {
	
    private static final String thisClassName = "com.ibm.rmi.io.IIOPInputStream";
    
    /**
     * When true, setOrbStream drops orbStream2, which forces every read through the portable
     * org.omg API branches instead of the CDRInputStream fast path and its pending-read stack.
     */
    public static boolean usePortableInterface = false;
    /**
     * Single argument array passed to every reflective readObject call; it holds this stream, so
     * user readObject methods read from it.
     */
    private final Object[] readObjectArglist = new Object[] { this }; 

    // stream format version read from custom marshaled data
    private byte formatVersion;

    // stream that was set by setOrbStream
    private org.omg.CORBA_2_3.portable.InputStream orbStream;

    // orbStream as a CDRInputStream, or null
    private CDRInputStream orbStream2;
	
	/**
	 * Needed only for start_value and end_value around format-2 custom data; it stays null for a
	 * stream that is neither a CDRInputStream nor a ValueInputStream, and setFormatVersion rejects
	 * format 2 in that case.
	 */
	private ValueInputStream vStream;
	
    // table used to store objects unmarshalled from the stream
    protected Hashtable marshalledObjectTable = null;

	/**
	 * Source of FullValueDescriptions for classes whose local form differs from the sender's; when
	 * unset, inputObjectFVD tries orbStream2.getFVDCodeBase().
	 */
	private CodeBase cbSender;
	
	/**
	 * Object whose class level is being read; defaultReadObject and registerValidation throw
	 * NotActiveException while this or currentClassDesc is null.
	 */
	private Object currentObject = null;
	
	/**
	 * Local descriptor of the class level being read; its field list is what defaultReadObject and
	 * readClassFields fill when currentFVD is null.
	 */
	private ObjectStreamClass currentClassDesc = null;
	
	// Save classdesc used to read object so that we can call read_resolve on it.
	private ObjectStreamClass readResolveClassDesc = null;
	
	// offset of the value being read, used as key in marshalledObjectTable
	private int currentOffset;
	
	/**
	 * Sender's description of the level being read, or null when the local descriptor's field
	 * order is used; inputObjectUsingClassDesc resets it to null and inputObjectUsingFVD sets it.
	 */
	private FullValueDescription currentFVD = null;
	
	/**
	 * Frames that say how to continue a read after a nested value returned PENDING_READ;
	 * recursion-break frames divide work owned by different callers.
	 */
	private PendingReadStack pendingReadStack = new PendingReadStack();
	
    /**
     * One reusable adapter that lets a ValueMember be passed where a ClassDescription is expected;
     * each use calls setValueMember first, overwriting the previous member.
     */
    private ValueMemberWrapper wrapper = new ValueMemberWrapper();
	
	/**
	 * NONE means no enclosure is active; START means format-2 custom data whose start_value has
	 * not been read yet; END means start_value was read and end_value is still owed.
	 */
	private static final int ENCLOSE_NONE  = 0;
	private static final int ENCLOSE_START = 1;
	private static final int ENCLOSE_END   = 2;
    /**
     * EMPTY means a readObject runs for a class that sent no custom data, so startEnclosure throws
     * MARSHAL with minor 0x4F4D0008 on any primitive read, which the read methods turn into
     * end-of-data results.
     */
    private static final int ENCLOSE_EMPTY = 3;

	private int currentEnclose = ENCLOSE_NONE;

	/**
	 * ObjectValidation entries collected by registerValidation; created lazily and run by
	 * doValidation at the outermost simpleReadObject.
	 */
	private Vector callbacks = null;

	/**
	 * Set by the first simpleReadObject and only cleared by clearStream, so on one instance
	 * validations run only in the call that found it false.
	 */
	private boolean inUse = false; // if this is recursive, only the outermost call
								   // does validation

    private Interop interop = Interop.NO_IBM_ORB;
    
    // test code
    private static boolean useFVDOnly = false;
	/**
	 * Test hook: when set, useFullValueDescription returns true for every serializable class, so
	 * every such read goes through the sender's FullValueDescription.
	 */
	public static void setTestFVDFlag(boolean value) {
		useFVDOnly = value;
	}

    
    /**
     * Does no setup; setOrbStream must be called before any read because every read method
     * dereferences orbStream.
     */
    public IIOPInputStream() throws IOException {
	}
	
    /**
     * The CDRInputStream check comes first because such a stream is also used as the
     * ValueInputStream; interop is copied only from a CDRInputStream and keeps its earlier value
     * otherwise.
     */
    public final void setOrbStream(org.omg.CORBA_2_3.portable.InputStream stream) {
		orbStream = stream;
		
		if (orbStream instanceof CDRInputStream) {
			orbStream2 = (CDRInputStream) orbStream;
			vStream = (ValueInputStream)orbStream;
            interop = orbStream2.interop;
		} else if (orbStream instanceof ValueInputStream) {
			vStream = (ValueInputStream)orbStream;
		}
		
		// Test code
		if (IIOPInputStream.usePortableInterface) {
			// Only orbStream2 is cleared, so vStream and interop keep what the CDRInputStream
			// branch gave them.
			orbStream2 = null;
		}
	}

	public final void setSender(CodeBase send) {
		cbSender = send;
	}

	/**
	 * formatVersion is stored before the checks; for example 3 throws MARSHAL, 2 throws BAD_PARAM
	 * when vStream is null, and 1 is always accepted.
	 */
	private void setFormatVersion(byte version) {
		formatVersion = version;
		if (version > 2)
			throw new MARSHAL("Requested stream format not supported", 0x4F4D0007, CompletionStatus.COMPLETED_MAYBE);
		if (version > 1 && vStream == null)
			throw new BAD_PARAM("ORB stream does not support format version", 0x4F4D0029, CompletionStatus.COMPLETED_MAYBE);
	}
	
	/**
	 * Returns a map from field name to value for the current class level; it reads the sender's
	 * member list when currentFVD is set, so sender-only members are skipped instead of breaking
	 * the stream position.
	 */
	protected HashMap readClassFields() throws IOException, ClassNotFoundException {
		// readClassFields gets called in the user's readObject so clear enclose
		int saveEnclose = this.currentEnclose;
		this.currentEnclose = ENCLOSE_NONE;
		HashMap val;
		if (currentFVD != null) {
			val = readClassFields(currentFVD.members);
		} else {
			val = readClassFields(currentClassDesc.getFieldsNoCopy());
		}
		this.currentEnclose = saveEnclose;
		return val;
	}
	
	//
	// custom marshaling/unmarshaling methods
	//

    public final Object readObjectDelegate() throws IOException, ClassNotFoundException {
		startEnclosure();
		
		// readObject gets called in the user's readObject so clear enclose
		int saveEnclose = this.currentEnclose;
		this.currentEnclose = ENCLOSE_NONE;

        Object obj = null;
        
        try {
	        // Portable path: an IndirectionException means the value was already read, so its
	        // offset is looked up in marshalledObjectTable.
	        if (orbStream2 == null) {
	        	try {
					obj = orbStream.read_abstract_interface();
	        	} catch (IndirectionException ex) {
	        		Integer key = new Integer(ex.offset);
		            obj = marshalledObjectTable.get(key);
	        	}
	        } else {
	            // PENDING_READ means the stream has read the value header and left the body to
	            // this class; isChunked and the value indirection are saved now because nested
	            // reads change them.
	            Object value = orbStream2.fast_read_abstract_interface();
	            if (value == CDRInputStream.PENDING_READ) { 
	    	        boolean isChunked = orbStream2.getPrevIsChunked();
	    	        
	    	        // doPostReadProcessing needs this
	    	        this.currentOffset = orbStream2.getValueIndirection();
	    	        int offset = this.currentOffset;
	    	        
	    	        // In case we are nested in a custom readObject, add a recursion break
	    	        // as this simple read must be completed before reading the nested
	    	        // custom data 
					if (!pendingReadStack.isEmpty())
						pendingReadStack.addRecursionBreak();
	

	    		    Object continuation = simpleReadObjectLoop(value);
					
		            // doPostReadProcessing finishes the value in the ORB stream and applies
		            // readResolve, recaching the result at offset if it was replaced.
		            obj = doPostReadProcessing(continuation, isChunked, offset);
	            } else {
	            	obj = value;
	            }
	        }
        } catch (MARSHAL m) {
        	// This minor code is the one startEnclosure uses for a class with no custom data; it
        	// is reported as an OptionalDataException with eof true, the form java.io readObject
        	// callers expect at end of data.
        	if (m.minor == 0x4F4D0008) {
				this.currentEnclose = saveEnclose;
				OptionalDataException ode = getOptionalDataException(true);
				ode.initCause(m);
        		throw ode;
        	} else {
        		throw m;
			}
		}
		this.currentEnclose = saveEnclose;

		return obj;
	}

	/**
	 * Chooses how to build one value and may return PENDING_READ for the caller's loop; a null
	 * class means no local class, so sequence ids are read and discarded as an array and other ids
	 * go through the sender's FVD with no local descriptor.
	 */
	private Object simpleReadObjectInternal(Class clz, String id) 
			throws ClassNotFoundException, IOException
	{
		if (clz == null) {
			if (RepositoryId.cache.getId(id).isSequence())
				return readArray(clz);
			return inputObjectFVD(null, id, null);
		}
		
		// Arrays are checked before the descriptor lookup; externalizable classes read themselves,
		// and every other class is read as serializable.
		if (clz.isArray())
			return readArray(clz);
			
		ObjectStreamClass classDesc = ObjectStreamClass.lookup(clz);
		if (classDesc.isExternalizable())
			return readExternalizable(classDesc, clz);
		else
			return readSerializable(classDesc, id);
	}

	//
	// This method does a "simple readObject", meaning one that does
	// not involve a readObject method or a writeReplace method
	//
	public final Object simpleReadObject(Class clz, String id, int offset) {
		if (ORBRas.isTrcLogging) { 
			ORBRas.orbTrcLogger.entry(4100L, this, "simpleReadObject:335", clz);
		}
		
		currentOffset = offset;
		
		boolean topLevel = false;
		if (!inUse) {
			topLevel = true;
			inUse = true;
		}
	
	    Object retValue = null;
	    
	    // A nested call made while frames are pending gets a recursion break so its loop stops at
	    // the right frame.
	    try {
			// If this function is recursive due to a custom marshaled nested 
	    	// readObject, then we must make sure to complete the simple read object
	    	// before reading the nested custom data.
			if (!pendingReadStack.isEmpty())
				pendingReadStack.addRecursionBreak();
			
			retValue = simpleReadObjectInternal(clz, id);

			// Drains the frames this read pushed, up to the recursion break or an empty stack, and
			// returns the finished object.
			retValue = simpleReadObjectLoop(retValue);
			
			// readResolveClassDesc holds the class level that completed last, so readResolve is
			// applied to the top-level result here.
			if (readResolveClassDesc != null)
				retValue = readResolveClassDesc.readResolve(retValue);

			if (topLevel) {
				doValidation();
			}
		} catch (ClassNotFoundException ex) {
			ORBRas.orbTrcLogger.exception(4104L, this, "simpleReadObject:367", ex);
			throw new MARSHAL(ex.getMessage(), 
				0x4942F8B0, CompletionStatus.COMPLETED_NO);
		} catch (IOException ex) {
			ORBRas.orbTrcLogger.exception(4104L, this, "simpleReadObject:375", ex);
			throw new MARSHAL(ex.getMessage(), 
				0x4942F8B1, CompletionStatus.COMPLETED_NO);
		}

		if (ORBRas.isTrcLogging) { 
			ORBRas.orbTrcLogger.exit(4100L, this, "simpleReadObject:385",
				retValue == null ? null : retValue.getClass());
		}
	
		return retValue;
	}
	
	/**
	 * Drives the pending-read stack. Example: reading A, field 2 returns PENDING_READ, so a
	 * RESUME_FIELDS(A, 2) frame is pushed; here the value's class is read into B, then the frame
	 * is popped, B is stored in field 2, field 3 onward are read, and A is returned once a break
	 * or an empty stack is reached.
	 */
	private Object simpleReadObjectLoop(Object value) 
			throws ClassNotFoundException, IOException 
	{
	    while (true) {
	    	if (value == CDRInputStream.PENDING_READ) {
	            // The repository id and class come from the header the stream just read for the
	            // pending value.
	            String id = orbStream2.getRepositoryIDString();
			    value = simpleReadObjectInternal(orbStream2.getValueClass(), id);
			    continue;
			}
		    PendingRead pr = pendingReadStack.getNextPendingRead();
			// Popping the break removes it from the stack, so frames below it stay for the outer
			// loop that added them.
			if (pr == null || pr.isRecursionBreak())
			    return value;
		    value = continueSimpleReadObject(value, pr);
	    }
	}
	
	/**
	 * The locals shadow the fields of the same name, so the frame's values are used; the input
	 * methods called here set the fields themselves.
	 */
	private final Object continueSimpleReadObject(Object value, PendingRead prPar) 
			throws IOException, ClassNotFoundException 
	{
        Object currentObject;
        ObjectStreamClass currentClassDesc;
        FullValueDescription currentFVD;
        
        currentObject = prPar.obj;
        currentClassDesc = prPar.classDesc;
        currentFVD = prPar.fvd;

        // A SUBCLASS frame continues with the next, more derived class level once its superclasses
        // are done, using the FVD when the frame has one.
        if (prPar.isSubclass()) { 
	        if (currentFVD == null) {
				return inputObjectUsingClassDesc(currentObject, currentClassDesc);
	        }
			return inputObjectUsingFVD(currentObject, currentFVD, currentClassDesc);
   
        } else if (prPar.isBeginFields()) {
	        if (currentFVD == null) {
				return inputClassFields(currentObject, currentClassDesc, 0);
	        }
			return inputClassFields(currentObject, currentClassDesc, currentFVD, 0);
        
        } else if (prPar.isResumeFields()) {
            int fieldOffset = prPar.index;
			value = doPostReadProcessing(value, prPar.isChunked, prPar.offset);
			
			inputObjectField(currentObject, value, currentClassDesc.getFieldsNoCopy()[fieldOffset]);
			
			if (currentFVD == null) {
				return inputClassFields(currentObject, currentClassDesc, fieldOffset + 1);
			}
			
			short fvdOffset = prPar.fvdIndex;
			
			return inputClassFields(currentObject, currentClassDesc, currentFVD, fvdOffset + 1);

        } else if (prPar.isResumeArray()) {
        	Object[] array = (Object[])currentObject;
        	int arrayOffset = prPar.index;
            value = doPostReadProcessing(value, prPar.isChunked, prPar.offset);
		
        	if (array != null) {
				array[arrayOffset] = value;
        		return inputArray(array, currentClassDesc, arrayOffset + 1);
        	}
 
        	// With no array the frame came from skipArray, where index counts remaining elements
        	// including the finished one, so index minus one elements are still to skip.
        	return inputArray(array, currentClassDesc, arrayOffset - 1);

        } else {
            // The stream's value is still closed by doPostReadProcessing before the unknown frame
            // type is reported.
            value = doPostReadProcessing(value, prPar.isChunked, prPar.offset);
	    	throw new MARSHAL("Unknown PendingRead type", 
	    		0x4942F8C2, CompletionStatus.COMPLETED_NO);
        }
	}
	
	/**
	 * Runs registered validations once the outermost object is complete; the first failure stops
	 * the rest, and any Throwable other than InvalidObjectException is wrapped with its cause.
	 */
	private void doValidation() throws InvalidObjectException {
		ObjectValidation nextValidation = null;
		
		// Call validateObject() on all objects that needed it, sorted by priority
		if (callbacks != null && callbacks.size() > 0) {
			
			Object o = callbacks.firstElement();

			// Any element serves as the Comparator since compare ignores its own instance; it puts
			// higher priority first, so priorities 5, 10, 1 run as 10, 5, 1, and equal priorities
			// keep registration order because Collections.sort is stable.
			Collections.sort(callbacks, (ObjectValidation)o);

			Iterator itr = callbacks.iterator();
			
			while (itr.hasNext()) {
				nextValidation = (ObjectValidation)itr.next();
				try {
					nextValidation.obj.validateObject();
				} catch (InvalidObjectException e) {
					throw e;
				} catch (Throwable t) {
					InvalidObjectException e = 
						new InvalidObjectException(t.toString());
					e.initCause(t);
					throw e;
				}
			}
		}
	}

    /**
     * Uses readObjectDelegate, including its OptionalDataException at the end of custom data.
     */
    protected final Object readObjectOverride() throws OptionalDataException, ClassNotFoundException, IOException
    {
		return readObjectDelegate();
	}
	
	/* Read the non-static and non-transient fields of the current class from
	 * this stream.  This may only be called from within the readObject
	 * method of the stream classes being deserialized.  It will throw a 
	 * NotActiveException if it is called otherwise.
	 * @exception java.lang.ClassNotFoundException
	 * @exception java.io.IOException
	 * @exception java.io.NotActiveException
	 */
    public final void defaultReadObject() throws IOException, ClassNotFoundException, NotActiveException {
		// Valid only while a class level is being read, which is when currentObject and
		// currentClassDesc are set.
		if (currentObject == null || currentClassDesc == null)
			throw new NotActiveException("defaultReadObject");

		// readObject gets called in the user's readObject so clear enclose
		int saveEnclose = this.currentEnclose;
		this.currentEnclose = ENCLOSE_NONE;
		
		// Portable path reads fields inline; nested values cannot come back pending there.
		if (orbStream2 == null) { // this is used when the stream is not a CDRInputStream
			if (currentFVD == null) {
				inputClassFields(currentObject, currentClassDesc, 0);
			} else {
				inputClassFields(currentObject, currentClassDesc, currentFVD, 0);
			}
		} else {
			// if this was called in the user's readObject it must be complete
			// before we continue
			if (!pendingReadStack.isEmpty())
				pendingReadStack.addRecursionBreak();
				
			
			if (currentFVD == null) {
				pendingReadStack.addBeginFields(currentObject, currentClassDesc, null);
			} else {
				pendingReadStack.addBeginFields(currentObject, currentClassDesc, currentFVD);
			}
			
			// currentObject is not PENDING_READ, so the loop pops the BEGIN_FIELDS frame right
			// away and nested pending values are handled through the stack.
			simpleReadObjectLoop(currentObject);
		}

		this.currentEnclose = saveEnclose;
    }
	
    /**
     * Always 0, so callers cannot learn how much custom data remains.
     */
    public final int available() throws IOException {
		return 0;
	}
	
    /**
     * Closes nothing; the ORB stream is only released by clearStream.
     */
    public final void close() throws IOException {
	}

    /**
     * Returns the octet as 0 to 255, for example octet -1 gives 255; the shift by zero leaves it
     * unchanged, and -1 is returned only for the no-custom-data minor code.
     */
    public final int read() throws IOException {
		try {
			startEnclosure();
		    return orbStream.read_octet()<<(8*0) & 0xFF;
        } catch (MARSHAL m) {
        	if (m.minor == 0x4F4D0008) {
        		return -1;
        	} else {
        		throw m;
        	}
        } catch (Error e) {					
			ORBRas.orbTrcLogger.trace(4104L, this, "read:593", e.toString(), e);
			throw new IOException(e.getMessage());
        }
	}
	
    /**
     * Returns len on success because read_octet_array fills exactly len bytes or throws; -1 is
     * returned when no custom data is present.
     */
    public final int read(byte b[], int off, int len) throws IOException {
		try {
		    startEnclosure();
		    orbStream.read_octet_array(b, off, len);
		    return len;
        } catch (MARSHAL m) {
        	if (m.minor == 0x4F4D0008) {
        		return -1;
        	} else {
        		throw m;
        	}
        } catch (Error e) {					
			ORBRas.orbTrcLogger.trace(4104L, this, "read:614", e.toString(), e);
			throw new IOException(e.getMessage());
        }
	}
	
    /**
     * Same pattern for every typed read: end of custom data becomes EOFException with the MARSHAL
     * as cause, other MARSHALs pass through, and an Error becomes an IOException carrying only its
     * message.
     */
    public final boolean readBoolean() throws IOException {
		try {
		    startEnclosure();
		    return orbStream.read_boolean();
        } catch (MARSHAL m) {
        	if (m.minor == 0x4F4D0008) {
        		EOFException eof = new EOFException();
        		eof.initCause(m);
				throw eof;
        	}
        	throw m;
        } catch (Error e) {					
			ORBRas.orbTrcLogger.trace(4104L, this, "readBoolean:637", 
				e.toString(), e);
			throw new IOException(e.getMessage());
        }
	}
	
    /**
     * The IDL octet comes back as a signed Java byte.
     */
    public final byte readByte() throws IOException {
		try {
		    startEnclosure();
		    return orbStream.read_octet();
        } catch (MARSHAL m) {
        	if (m.minor == 0x4F4D0008) {
        		EOFException eof = new EOFException();
        		eof.initCause(m);
				throw eof;
        	}
        	throw m;
        } catch (Error e) {
			ORBRas.orbTrcLogger.trace(4104L, this, "readByte:659", e.toString(), e);
			throw new IOException(e.getMessage());
		}
	}
	
    /**
     * The two-octet form puts the first octet in the high byte; the second is masked with 0xFF so
     * a negative octet cannot sign-extend, for example 0x00 then 0x41 gives 'A'.
     */
    public final char readChar() throws IOException {
		try {
        	startEnclosure();

			if (interop.omg4591.inUseWith(orbStream)) {
                // the partner sends an old style char as two octets
                return (char)(orbStream.read_octet()<<(8) | orbStream.read_octet()<<(8*0) & 0xFF);
			} else {
				// normal
				return orbStream.read_wchar();
			}
			
		} catch (MARSHAL m) {
			if (m.minor == 0x4F4D0008) {
				EOFException eof = new EOFException();
				eof.initCause(m);
				throw eof;
			}
			throw m;
       	} catch (Error e) {
			ORBRas.orbTrcLogger.trace(4104L, this, "readChar:688", e.toString(), e);
			throw new IOException(e.getMessage());
       	}
	}
	
    public final double readDouble() throws IOException {
		try {
		    startEnclosure();
		    return orbStream.read_double();
        } catch (MARSHAL m) {
        	if (m.minor == 0x4F4D0008) {
        		EOFException eof = new EOFException();
        		eof.initCause(m);
				throw eof;
        	}
        	throw m;
        } catch (Error e) {
			ORBRas.orbTrcLogger.trace(4104L, this, "readDouble:710", e.toString(), e);
			throw new IOException(e.getMessage());
        }
	}
	
    public final float readFloat() throws IOException {
		try {
		    startEnclosure();
		    return orbStream.read_float();
        } catch (MARSHAL m) {
        	if (m.minor == 0x4F4D0008) {
        		EOFException eof = new EOFException();
        		eof.initCause(m);
				throw eof;
        	}
        	throw m;
        } catch (Error e) {					
			ORBRas.orbTrcLogger.trace(4104L, this, "readFloat:732", 
				e.toString(), e);
			throw new IOException(e.getMessage());
        }
	}
	
    /**
     * Reads exactly b.length bytes.
     */
    public final void readFully(byte b[]) throws IOException {
		readFully(b, 0, b.length);
	}
	
    /**
     * Unlike read, any shortage ends in an exception, never a partial count.
     */
    public final void readFully(byte b[], int off, int len) throws IOException {
		try {
		    startEnclosure();
			orbStream.read_octet_array(b, off, len);
        } catch (MARSHAL m) {
        	if (m.minor == 0x4F4D0008) {
        		EOFException eof = new EOFException();
        		eof.initCause(m);
				throw eof;
        	}
        	throw m;
        } catch (Error e) {					
			ORBRas.orbTrcLogger.trace(4104L, this, "readFully:762", 
				e.toString(), e);
			throw new IOException(e.getMessage());
        }
	}
	
    /**
     * IDL long is the 32-bit Java int.
     */
    public final int readInt() throws IOException {
		try {
		    startEnclosure();
		    return orbStream.read_long();
        } catch (MARSHAL m) {
        	if (m.minor == 0x4F4D0008) {
        		EOFException eof = new EOFException();
        		eof.initCause(m);
				throw eof;
        	}
        	throw m;
        } catch (Error e) {					
			ORBRas.orbTrcLogger.trace(4104L, this, "readInt:784", e.toString(), e);
			throw new IOException(e.getMessage());
        }
	}

    /**
     * Always throws; line-based reading is not offered on this stream.
     */
    public final String readLine() throws IOException {
        throw new IOException("Method readLine not supported");
	}
	
    /**
     * IDL long long is the 64-bit Java long.
     */
    public final long readLong() throws IOException {
		try {
		    startEnclosure();
		    return orbStream.read_longlong();
        } catch (MARSHAL m) {
        	if (m.minor == 0x4F4D0008) {
        		EOFException eof = new EOFException();
        		eof.initCause(m);
				throw eof;
        	}
        	throw m;
        } catch (Error e) {
			ORBRas.orbTrcLogger.trace(4104L, this, "readLong:811", e.toString(), e);
			throw new IOException(e.getMessage());
        }
	}
	
    public final short readShort() throws IOException {
		try {
		    startEnclosure();
		    return orbStream.read_short();
        } catch (MARSHAL m) {
        	if (m.minor == 0x4F4D0008) {
        		EOFException eof = new EOFException();
        		eof.initCause(m);
				throw eof;
        	}
        	throw m;
        } catch (Error e) {					
			ORBRas.orbTrcLogger.trace(4104L, this, "readShort:833", 
				e.toString(), e);
			throw new IOException(e.getMessage());
        }
	}
	
    /**
     * Reads nothing, so no bytes are consumed as a stream header.
     */
    protected final void readStreamHeader() throws IOException, StreamCorruptedException {
	}
	
    /**
     * Masking maps the signed octet into 0 to 255, for example -2 becomes 254.
     */
    public final int readUnsignedByte() throws IOException {
		try {
		    startEnclosure();
		    return orbStream.read_octet()<<(8*0) & 0xFF;
        } catch (MARSHAL m) {
        	if (m.minor == 0x4F4D0008) {
        		EOFException eof = new EOFException();
        		eof.initCause(m);
				throw eof;
        	}
        	throw m;
        } catch (Error e) {					
			ORBRas.orbTrcLogger.trace(4104L, this, "readUnsignedByte:861", 
				e.toString(), e);
			throw new IOException(e.getMessage());
        }
	}
	
    /**
     * The 0xFFFF mask gives 0 to 65535, for example a ushort read back as -1 becomes 65535.
     */
    public final int readUnsignedShort() throws IOException {
		try {
		    startEnclosure();
		    return orbStream.read_ushort()<<(8*0) & 0xFFFF;
        } catch (MARSHAL m) {
        	if (m.minor == 0x4F4D0008) {
        		EOFException eof = new EOFException();
        		eof.initCause(m);
				throw eof;
        	}
        	throw m;
        } catch (Error e) {					
			ORBRas.orbTrcLogger.trace(4104L, this, "readUnsignedShort:883", 
				e.toString(), e);
			throw new IOException(e.getMessage());
        }
	}
	
    /**
     * The string form follows the partner version: IDL string for partners that send Java chars as
     * IDL chars, IDL wstring otherwise.
     */
    public final String readUTF() throws IOException {
		try {
	        startEnclosure();
	        
	        // partners that send java chars as IDL chars send strings as IDL strings
	        if ((orbStream instanceof PartnerVersion) && PartnerVersionUtil.sendJavaCharAsIDLChar(
					((PartnerVersion)orbStream).getPartnerMajor(),
					((PartnerVersion)orbStream).getPartnerMinor())) {
	            return orbStream.read_string();
			} else {
				return orbStream.read_wstring();
			}
		} catch (MARSHAL m) {
        	if (m.minor == 0x4F4D0008) {
        		EOFException eof = new EOFException();
        		eof.initCause(m);
				throw eof;
        	}
        	throw m;
        } catch (Error e) {					
			ORBRas.orbTrcLogger.trace(4104L, this, "readUTF:912", 
				e.toString(), e);
			throw new IOException(e.getMessage());
        }
	}

	/**
	 * Only allowed during a class-level read; each call adds an entry, so one object registered
	 * twice is validated twice.
	 */
	public final void registerValidation(ObjectInputValidation obj, int priority)
            throws NotActiveException, InvalidObjectException
    {
		if (currentObject == null || currentClassDesc == null) {
			throw new NotActiveException("registerValidation");
		}
		if (obj == null)
			throw new InvalidObjectException("object is null");
		if (callbacks == null)
			callbacks = new Vector();
		ObjectValidation o = new ObjectValidation(obj, priority);
		callbacks.add(o);
	}
	
    /**
     * Always throws; classes are resolved from repository ids and the ORB stream, not through this
     * hook.
     */
    protected final Class resolveClass(ObjectStreamClass v)
		throws IOException, ClassNotFoundException {
		throw new IOException("Method resolveClass not supported");
	}
	
	/**
	 * Always throws; object replacement is done only through readResolve.
	 */
	protected final Object resolveObject(Object obj)
		throws IOException {
		throw new IOException("Method resolveObject not supported");
	}
	
    /**
     * len must be non-negative, since new byte[len] throws NegativeArraySizeException otherwise;
     * exactly len bytes are read and discarded.
     */
    public final int skipBytes(int len) throws IOException {
		try {
		    startEnclosure();
		    byte[] b = new byte[len];
		    orbStream.read_octet_array(b, 0, len);
		    return len;
        } catch (MARSHAL m) {
        	if (m.minor == 0x4F4D0008) {
        		EOFException eof = new EOFException();
        		eof.initCause(m);
				throw eof;
        	}
        	throw m;
        } catch (Error e) {
			ORBRas.orbTrcLogger.trace(4104L, this, "skipBytes:962", 
				e.toString(), e);
			throw new IOException(e.getMessage());
         
		}
	}

	/**
	 * The object is built with its public no-arg constructor and cached before readExternal runs,
	 * so back-references inside its data resolve to this instance.
	 */
	private Object readExternalizable(ObjectStreamClass clsDesc, Class clz) 
			throws IOException, ClassNotFoundException {
		if (ORBRas.isTrcLogging) { 
			ORBRas.orbTrcLogger.entry(4100L, this, "readExternalizable:979", clz);
		}
		
		Externalizable externalizable = null;
		try {
			externalizable = 
				(Externalizable)allocateNewExternalizableObject(clz);
		} catch (NoSuchMethodError e) {
			ORBRas.orbTrcLogger.trace(4104L, this, "readExternalizable:988", 
				e.toString(), e);
			throw new InvalidClassException(clz.getName(), 
						"NoSuchMethodError accessing no-arg constructor");
		}
		addToCache(externalizable);

		// clear enclose while the user's readExternal runs
		int saveEnclose = this.currentEnclose;
		this.currentEnclose = ENCLOSE_NONE;

		// Consumes the leading format byte of externalized data; its value is not used.
		readByte();
		externalizable.readExternal(this);
		
		this.currentEnclose = saveEnclose;
		
		// readResolve is not applied here; the class is recorded so the caller applies it to the
		// finished object.
		this.readResolveClassDesc = clsDesc;

		if (ORBRas.isTrcLogging) { 
			ORBRas.orbTrcLogger.exit(4100L, this, "readExternalizable:1012", 
				externalizable == null ? null : externalizable.getClass());
		}

		return externalizable;
	}

	/**
	 * The object is built through the constructor of the first non-serializable superclass, then
	 * cached before any field is read so cycles resolve to it.
	 */
	private Object readSerializable(ObjectStreamClass classDesc, String id) 
			throws IOException, ClassNotFoundException {
		Object o = null;
		
		// Check to see if the class has a no-arg constructor.  If not,
		// we throw an exception
		Class clz = classDesc.forClass();

		try {
			o = allocateNewSerializableObject(clz);
		} catch (NoSuchMethodError e) {
			ORBRas.orbTrcLogger.trace(4104L, this, "readSerializable:1035", 
				e.toString(), e);
			throw new InvalidClassException(clz.getName(), 
						"NoSuchMethodError accessing no-arg constructor");
		}
		addToCache(o);
		
		// A matching repository id means sender and receiver agree on the class; a mismatch, for
		// example from a different serial version, routes the read through the sender's FVD.
		boolean sameId = RepositoryId.createForAnyType(clz).equals(id);
		
		if (useFullValueDescription(clz, sameId, id))
			return inputObjectFVD(o, id, classDesc);
		
	    return inputObjectClassDesc(o, classDesc);
	}
	
	/**
	 * The ulong length is read into an int, so lengths of 2^31 or more turn negative and are
	 * reported unsigned, for example 0x80000000 shows as 2147483648.
	 */
	private Object readArray(Class clz) 
			throws InvalidClassException {
		int n = orbStream.read_ulong();

		if (n < 0) {
			throw new MARSHAL("Invalid array length " + (n & 0xFFFFFFFFL),
				0, CompletionStatus.COMPLETED_NO);
		}

		// No local class: the n elements are read and thrown away.
		if (clz == null) {
			return inputArray(null, null, n);
		}
		
		Class componentClass = clz.getComponentType();
		// Primitive arrays are read in one bulk call; object arrays are cached before their
		// elements are read so an element can refer back to the array.
		if (componentClass.isPrimitive()) {
			Object ret = readPrimArray(componentClass, n);
			addToCache(ret);
			readResolveClassDesc = null;
			return ret;
		} else {
			Object[] objArray = (Object[])Array.newInstance(componentClass, n);
			addToCache(objArray);
			ObjectStreamClass classDesc = ObjectStreamClass.lookup(componentClass);
			return inputArray(objArray, classDesc, 0);
		}
	}
	
	/**
	 * A null array means skipping, with offset as the count of elements still to discard;
	 * otherwise offset is the first slot to fill and the component kind picks the element reader.
	 */
	private Object inputArray(Object[] array, ObjectStreamClass classDesc, int offset) 
			throws InvalidClassException {
		if (array == null)
			return skipArray(offset);

		Object retObject = null;
			
		if (classDesc.isValueType(orbStream2)) { 
			retObject = readValueArray(array, classDesc, offset);
			
		} else if (classDesc.isAny()) {
			retObject = readObjectArray(array, classDesc, offset);
		
		} else if (classDesc.isRemoteInterface()) {
			retObject = readRemoteInterfaceArray(array, classDesc, offset);
		
		} else	if (classDesc.isAbstractInterface(orbStream2)) {
			retObject = readAbstractInterfaceArray(array, classDesc, offset);
		
		} else {
			throw new MARSHAL("Unknown array type " + classDesc.forClass().getName(), 
				0x4942F88B, CompletionStatus.COMPLETED_NO);
		}

		return retObject;

	}
	
	/**
	 * Must run right after allocation and before contents are read; the CDR stream records the
	 * offset itself, while the portable path keys the object by currentOffset.
	 */
	private void addToCache(Object o) {
		if (orbStream2 == null) {
			if (marshalledObjectTable == null) {
				marshalledObjectTable = new Hashtable();
			}
			Integer key = new Integer(currentOffset);
			marshalledObjectTable.put(key, o);
			
		} else {
			orbStream2.addToValueCache(o);
		}
	}
	
	/**
	 * Counts down from offset, reading and discarding one value per step; IndirectionException is
	 * ignored since the referenced value is not needed.
	 */
	private Object skipArray(int offset) {
		Object obj = null;

		for (int i = offset; i > 0; i--) {
			if (orbStream2 != null) {
				try {
					obj = orbStream2.fast_read_value((Class)null);
					if (obj == CDRInputStream.PENDING_READ) {
						boolean isChunked = orbStream2.getPrevIsChunked();
						// The frame stores the count i including this element and offset -1, and
						// continueSimpleReadObject later resumes with i minus one elements left,
						// for example 3 left becomes 2.
						pendingReadStack.addResumeArray(null, null, i, isChunked, -1);
						return obj;
					}
				} catch (IndirectionException ex) {
				}
			} else {
				try {
					obj = orbStream.read_value((Class)null);
				} catch (IndirectionException ex) {
				}
			}
		}
		
		readResolveClassDesc = null;
		return null;
	}
	
	/**
	 * On PENDING_READ the frame saves slot i and the value indirection, and PENDING_READ is
	 * returned so the loop reads the element and then fills slot i.
	 */
	private Object readValueArray(Object[] objArray, ObjectStreamClass classDesc, int offset)
			throws InvalidClassException {
		Class clz = classDesc.forClass();
		
		Object obj = null;
		for (int i = offset; i < objArray.length; i++) {
			obj = readValueType(clz);
			if (obj == CDRInputStream.PENDING_READ) {
				boolean isChunked = orbStream2.getPrevIsChunked();
				currentOffset = orbStream2.getValueIndirection();
				
				pendingReadStack.addResumeArray(objArray, classDesc, i, isChunked, currentOffset);
				return obj;
			}
			objArray[i] = obj;
		}
    
		// Cleared because arrays have no readResolve; otherwise the last element's class would
		// have readResolve applied to the array.
		readResolveClassDesc = null;
		return objArray;
	}

	/**
	 * Same resume protocol as readValueArray, with each element read as an any.
	 */
	private Object readObjectArray(Object[] objArray, ObjectStreamClass classDesc, 
			int offset) {
		Object obj = null;
		for (int i = offset; i < objArray.length; i++) {
		    obj = readAny();
			if (obj == CDRInputStream.PENDING_READ) {
				boolean isChunked = orbStream2.getPrevIsChunked();
				currentOffset = orbStream2.getValueIndirection();
				
				pendingReadStack.addResumeArray(objArray, classDesc, i, isChunked, currentOffset);
				return obj;
			}
			objArray[i] = obj;
		}
    
		readResolveClassDesc = null;
		return objArray;
	}
    
	/**
	 * Same resume protocol as readValueArray, with each element read as an abstract interface and
	 * narrowed to the component class.
	 */
	private Object readAbstractInterfaceArray(Object[] objArray, 
      ObjectStreamClass classDesc, int offset) {
      
       Class clz = classDesc.forClass();
       Object obj = null;
		for (int i = offset; i < objArray.length; i++) {
			obj = readAbstractInterface(clz);
			if (obj == CDRInputStream.PENDING_READ) {
				boolean isChunked = orbStream2.getPrevIsChunked();
				currentOffset = orbStream2.getValueIndirection();
				
				pendingReadStack.addResumeArray(objArray, classDesc, i, isChunked, currentOffset);
				return obj;
			}
			objArray[i] = obj;
		}
    
		readResolveClassDesc = null;
		return objArray;
    }
	
	/**
	 * Remote references never come back pending, so no frame is pushed; the stub class is looked
	 * up once for all elements.
	 */
	private Object readRemoteInterfaceArray(Object[] objArray, 
      ObjectStreamClass classDesc, int offset) {
		Class clz = classDesc.forClass();
		Class stubClass = getStubClass(clz);

		for (int i = offset; i < objArray.length; i++) {
            objArray[i] = readRemoteInterface(clz, stubClass);
        }

		readResolveClassDesc = null;
		return objArray;
    }
	
	/**
	 * n elements of the component type are read in one call; a type not listed, such as void, ends
	 * in an Error.
	 */
	private Object readPrimArray(Class clz, int n) {
		if (clz == Integer.TYPE) {
			int[] objArray = new int[n];
		    orbStream.read_long_array(objArray, 0, n);
            return objArray;
        } else if (clz == Byte.TYPE) {
        	byte[] objArray = new byte[n];
        	orbStream.read_octet_array(objArray, 0, n);
        	return objArray;
        } else if (clz == Boolean.TYPE) {
        	boolean[] objArray = new boolean[n];
        	orbStream.read_boolean_array(objArray, 0, n);
        	return objArray;
        } else if (clz == Long.TYPE) {
        	long[] objArray = new long[n];
        	orbStream.read_longlong_array(objArray, 0, n);
        	return objArray;
        } else if (clz == Float.TYPE) {
        	float[] objArray = new float[n];
        	orbStream.read_float_array(objArray, 0, n);
        	return objArray;
        } else if (clz == Double.TYPE) {
          	double[] objArray = new double[n];
           	orbStream.read_double_array(objArray, 0, n);
           	return objArray;
        } else if (clz == Short.TYPE) {
            short[] objArray = new short[n];
           	orbStream.read_short_array(objArray, 0, n);
           	return objArray;
        } else if (clz == Character.TYPE) {
        	char[] objArray = new char[n];
               
            // Old-char partners send chars as IDL chars, so the char array form is read instead of
            // wchar.
            boolean oldChars = false;
            if (orbStream instanceof PartnerVersion) {
                oldChars = PartnerVersionUtil.useOldChar(
                                ((PartnerVersion)orbStream).getPartnerMajor(),
                                ((PartnerVersion)orbStream).getPartnerMinor());
            }

            if (oldChars) {
                // the partner sends old style chars
                orbStream.read_char_array(objArray, 0, n);
            } else {
                // normal
                orbStream.read_wchar_array(objArray, 0, n);
            }
               
            return objArray;
		}
		throw new Error("Invalid primitive type: " + clz.getName());
    }

	/**
	 * Returns true when the sender's FVD must drive the read: always under the test flag, never
	 * for a matching id without the stream's old-SUID flag, and otherwise as RepositoryId decides.
	 */
	private boolean useFullValueDescription(Class clz, boolean sameId, String repositoryID) 
			throws IOException {

		if (useFVDOnly)
			return true;
			
		boolean oldSUID = false;
		if (orbStream2 != null) {
			oldSUID = orbStream2.getOldSUID();
		}
		
		if (sameId && !oldSUID) {
			return false;
		}

		if (RepositoryId.useFullValueDescription(clz, repositoryID, oldSUID))
			return true;

		return false;
	}

	/**
	 * Pushes a SUBCLASS frame for each level from the most derived upward and reads the topmost
	 * serializable level now. Example: C extends B extends A pushes C then B and reads A; the loop
	 * pops B then C, so levels are read base first.
	 */
	private Object inputObjectClassDesc(Object currentObject, ObjectStreamClass currentClassDesc) 
			throws IOException, ClassNotFoundException {
	    ObjectStreamClass startClassDesc = currentClassDesc;
	    ObjectStreamClass nextClassDesc = currentClassDesc.getSuperclass();

	    while (nextClassDesc != null && nextClassDesc.isSerializable()) {
			pendingReadStack.addSubclass(currentObject, startClassDesc, null);
			startClassDesc = nextClassDesc;
			nextClassDesc = nextClassDesc.getSuperclass();
	    }
	    
		return inputObjectUsingClassDesc(currentObject, startClassDesc);
	}
	
	/**
	 * perClass stays true unless the class writes custom data; the format byte and boolean are
	 * read only for classes with writeObject, and format 2 opens the enclosure.
	 */
	private Object inputObjectUsingClassDesc(Object currentObject, 
			ObjectStreamClass currentClassDesc) 
				throws IOException, ClassNotFoundException {

		boolean perClass = true;

		// readObject gets called in the user's readObject so clear enclose
		currentEnclose = ENCLOSE_NONE;

		if (currentClassDesc.hasWriteObject()) {
			setFormatVersion(readByte());
			perClass = readBoolean();
			if (formatVersion >= 2) {
				currentEnclose = ENCLOSE_START;
			}
		}

		// set these for defaultReadObject and registerValidation
		currentFVD = null;
		this.currentObject = currentObject;
		this.currentClassDesc = currentClassDesc;
			
		if (invokeObjectReader(currentClassDesc, currentObject, 
			currentClassDesc.hasWriteObject())) {
			
			// The reader has been called so if the class has a readResolve 
			// method we must remember to call it.
			readResolveClassDesc = currentClassDesc;
			
		} else if (orbStream2 != null && 
				// partners that do not consume default fields send none
				// when perClass is false
				!PartnerVersionUtil.consumeDefaultFields(orbStream2.getPartnerMajor(), orbStream2.getPartnerMinor()) &&
				!perClass
		) {
	        readResolveClassDesc = currentClassDesc;

		} else if (currentEnclose != ENCLOSE_NONE) {
		
			// In case readFields() is called by the user's readObject	
			int saveEnclose = currentEnclose;
		
			if (!pendingReadStack.isEmpty())
				pendingReadStack.addRecursionBreak();
					
			pendingReadStack.addBeginFields(currentObject, currentClassDesc, null);
	
			simpleReadObjectLoop(currentObject);
				
			currentEnclose = saveEnclose;
		} else {
			currentObject = inputClassFields(currentObject, currentClassDesc, 0);
		}

		// We did not read any custom data so we must terminate the custom marshaling
		if (currentEnclose != ENCLOSE_NONE) {
			endEnclosure();
		}
		
		return currentObject;
	}

	/**
	 * Walks the sender's FVD chain from the derived class to its bases, matching each level to a
	 * local serializable superclass by class name, pushing a SUBCLASS frame per level and reading
	 * the base level now.
	 */
	private Object inputObjectFVD(Object currentObject, String id, 
			ObjectStreamClass currentClassDesc) 
				throws IOException, ClassNotFoundException {

		if (cbSender == null) {
			if (orbStream2 != null)
				cbSender = orbStream2.getFVDCodeBase();
			if (cbSender == null) {
				IOException x = new IOException("No sending context");
			ORBRas.orbTrcLogger.trace(4104L, this, "inputObjectFVD:1423",
				x.toString() + " " + id + " " +
					(currentClassDesc == null ? null : currentClassDesc.getName()), x);
				throw x;
			}
		}

		FullValueDescription currentFVD;
 		ObjectStreamClass nextClassDesc;
	
   		currentFVD = cbSender.meta(id);
	
		// if we don't have the class locally and it is not truncatable 
		// we can't unmarshal it
		if (currentClassDesc == null && !currentFVD.is_truncatable) {
			throw new org.omg.CORBA.NO_IMPLEMENT(
	        "The sender's class " + id + " is not present on the " +
            "local classpath, and the class is not marked as " +
            "truncatable, so it cannot be unmarshaled.",
            0x4f4d0001, CompletionStatus.COMPLETED_NO
            );
		}

	    while (true) {

		    FullValueDescription startFVD = currentFVD;
		    String className = RepositoryId.cache.getId(currentFVD.id).getClassName();

			// The search starts at the last matched level, so local levels must appear in the
			// sender's order; a non-serializable level ends the search with no match.
			for (nextClassDesc = currentClassDesc; nextClassDesc != null;
					nextClassDesc = nextClassDesc.getSuperclass()) {
		        if (!nextClassDesc.isSerializable()) {
		            nextClassDesc = null;
		            break;
		        }

		        if (nextClassDesc.forClass().getName().equals(className)) {
					currentClassDesc = nextClassDesc;
					break;
				}
			}
					
			// the class is custom marshalled and we don't have the class
			if (nextClassDesc == null && currentFVD.is_custom) {
				throw new org.omg.CORBA.NO_IMPLEMENT(
			        "The sender's class " + id + " is not " +
		            "present on the local classpath, and the class " +
		            "is marked as custom marshalled, so it cannot be " +
		            "unmarshaled.",
		            0x4f4d0001, CompletionStatus.COMPLETED_NO
				);
			}

			// An empty base_value, or one the CodeBase cannot describe, marks the base level,
			// which is read now; the loop otherwise goes on with the base's description.
			if (currentFVD.base_value == null ||
				currentFVD.base_value.length() == 0 ||
				(currentFVD = cbSender.meta(currentFVD.base_value)) == null)
				return inputObjectUsingFVD(currentObject, startFVD, nextClassDesc);

			// read this level after its base values have been read
			pendingReadStack.addSubclass(currentObject, nextClassDesc, startFVD);

	    }
	}

	/**
	 * Reads one class level by the sender's member order; with no local class its fields are read
	 * and discarded and the object is returned unchanged.
	 */
	private Object inputObjectUsingFVD(Object currentObject, FullValueDescription currentFVD,
			ObjectStreamClass currentClassDesc) 
				throws IOException, ClassNotFoundException {
	
		// the class is not present locally so discard its fields
		if (currentClassDesc == null) {
			skipFields(currentFVD.members);
	        return currentObject;
		}
	    
		boolean perClass = true;

		// readObject gets called in the user's readObject so clear enclose
		currentEnclose = ENCLOSE_NONE;

		if (currentFVD.is_custom) {
			setFormatVersion(readByte());
			perClass = readBoolean();
			if (formatVersion >= 2) {
				currentEnclose = ENCLOSE_START;
			}
		}

		// set these for defaultReadObject and registerValidation
		this.currentFVD = currentFVD;
		this.currentObject = currentObject;
		this.currentClassDesc = currentClassDesc;
		
		// When the sender's class is custom but the local class has no readObject, the data is
		// read as default fields and a trace notes the mismatch.
		if (invokeObjectReader(currentClassDesc, currentObject, currentFVD.is_custom)) {
			
			// The reader has been called so if the class has a readResolve 
			// method we must remember to call it.
			readResolveClassDesc = currentClassDesc;
			
		} else {
			
			if (currentEnclose != ENCLOSE_NONE) {
		
				// In case readFields() is called by the user's readObject	
				int saveEnclose = currentEnclose;
		
				if (!pendingReadStack.isEmpty())
					pendingReadStack.addRecursionBreak();
					
				pendingReadStack.addBeginFields(currentObject, currentClassDesc, currentFVD);
	
				simpleReadObjectLoop(currentObject);
				
				currentEnclose = saveEnclose;
			} else {
				currentObject = inputClassFields(currentObject, currentClassDesc, currentFVD, 0);
			}

			if (currentFVD.is_custom && ORBRas.isTrcLogging) {
				ORBRas.orbTrcLogger.trace(4112L, this, "inputObjectUsingFVD:1547",
	            	"Local class for " + RepositoryId.cache.getId(currentFVD.id) + 
	        		" not custom marshal capable whereas remote class is.");
			}
		}

		// We did not read any custom data so we must terminate the custom marshaling
		if (this.currentEnclose != ENCLOSE_NONE) {
			endEnclosure();
		}
		
		return currentObject;
	}
	

	/* If we don't have a readObject, return false.
	   If we do have a readObject and it reads the fields, return true.
	*/
    private boolean invokeObjectReader(ObjectStreamClass classDesc, Object obj, boolean custom) 
			throws ClassNotFoundException, IOException {
	    if (classDesc.readObjectMethod == null) {
			return false;
	    }
		try {
			// With no custom data sent, ENCLOSE_EMPTY makes any primitive read in the user's
			// readObject report end of data, while defaultReadObject still works because it clears
			// the state first.
			if (!custom) {
				currentEnclose = ENCLOSE_EMPTY;
			}
			
			// some partners need java.util.Calendar read with default fields only
			if (classDesc.getName().equals("java.util.Calendar") && orbStream instanceof PartnerVersion) {
				short partnerMajor = ((PartnerVersion)orbStream).getPartnerMajor();
				short partnerMinor = ((PartnerVersion)orbStream).getPartnerMinor();
				if (PartnerVersionUtil.needAnOldCalendar(partnerMajor, partnerMinor)) {
					if (ORBRas.isTrcLogging) {
						ORBRas.orbTrcLogger.trace(4112L, this, "invokeObjectReader:1600",
        	    			"WARNING: IBM partner version major=" + partnerMajor + 
        	    			" and minor=" + partnerMinor + 
        	    			": Only default fields of java.util.Calendar were read");
        	    	}
	    			// we can ONLY read the default fields ONLY then we're done
	    			defaultReadObject();
	    			return true;
				}
			}
			
			classDesc.readObjectMethod.invoke(obj, readObjectArglist);
		} catch (InvocationTargetException ite) {
			ORBRas.orbTrcLogger.exception(4104L, this, "invokeObjectReader:1615", ite);
			Throwable e = ite.getTargetException();
		    if (e instanceof ClassNotFoundException) {
				throw (ClassNotFoundException)e;
		    } else if (e instanceof IOException) {
				throw (IOException)e;
		    } else if (e instanceof RuntimeException) {
				throw (RuntimeException )e;
		    } else if (e instanceof Error) {
				throw (Error)e;
		    } else {
				throw new Error("internal error");
			}
		} catch (IllegalAccessException iae) {
			ORBRas.orbTrcLogger.exception(4104L, this, "invokeObjectReader:1630", iae);
			// must return false as the code doing the invocation needs to know this
		    return false;
		}

		return true;
	}
	
	/**
	 * Resets per-read state for reuse; the table and callback vector are emptied but kept, and the
	 * static constructor cache is not touched.
	 */
	protected void clearStream() {
		if (marshalledObjectTable != null) {
			marshalledObjectTable.clear();
		}
		if (callbacks != null) {
			callbacks.clear();
		}
		pendingReadStack.reset();
		wrapper.reset();
		cbSender = null;
		orbStream = null;
		orbStream2 = null;
		currentObject = null;
		currentClassDesc = null;
		readResolveClassDesc = null;
		currentFVD = null;
		inUse = false;
		currentEnclose = ENCLOSE_NONE;
	}
	
	/**
	 * Reads one primitive for readClassFields and boxes it by type code; chars are always read as
	 * wchar here, unlike readChar.
	 */
	private Object readPrimGetField(ObjectStreamField osf) 
		throws IOException {
		switch (osf.getTypeCode()) {
			case 'B':
				byte byteValue = orbStream.read_octet();
				return new Byte(byteValue);
			case 'C':
				char charValue = orbStream.read_wchar();
				return new Character(charValue);
			case 'F':
				float floatValue = orbStream.read_float();
				return new Float(floatValue);
			case 'D':
				double doubleValue = orbStream.read_double();
				return new Double(doubleValue);
			case 'I':
				int intValue = orbStream.read_long();
				return new Integer(intValue);
			case 'J':
				long longValue = orbStream.read_longlong();
				return new Long(longValue);
			case 'S':
				short shortValue = orbStream.read_short();
				return new Short(shortValue);
			case 'Z':
				boolean booleanValue = orbStream.read_boolean();
				return new Boolean(booleanValue);
		}
		throw new InvalidClassException(osf.getObjectStreamClass().getName());
	}

	/**
	 * Unlike inputClassFields, a pending nested value is finished right away behind a recursion
	 * break, so the map is complete when it is returned.
	 */
	private HashMap readClassFields(ObjectStreamField[] fields) 
			throws IOException, ClassNotFoundException {

		HashMap table = new HashMap();
		Object value;
	
		for (int i = 0; i < fields.length; i++ ) {
	    	if (fields[i].isPrimitive()) {
                value = readPrimGetField(fields[i]);
			} else {
				value = readObjectField(fields[i].getObjectStreamClass());
				if (value == CDRInputStream.PENDING_READ) {
					boolean isChunked = orbStream2.getPrevIsChunked();
					currentOffset = orbStream2.getValueIndirection();
					
					// In case readObject() is called by the user's readObject we
					// need to add a recursion break to make sure the nested readObject()
					// completes with this simpleReadObject.
					int offset = currentOffset;
					if (!pendingReadStack.isEmpty())
						pendingReadStack.addRecursionBreak();
				
					Object continuation = simpleReadObjectLoop(value);
	
			        value = doPostReadProcessing(continuation, isChunked, offset);
				}
			}

            table.put(fields[i].getName(), value);

		}// for loop end
    
		return table;
	}
	/**
	 * Members without a local field are skipped and get no map entry; keys are the local field
	 * names.
	 */
	private HashMap readClassFields(ValueMember[] members) 
			throws IOException, ClassNotFoundException {

		HashMap table = new HashMap();
		Object value;
    
		ObjectStreamClass currentClassDesc = this.currentClassDesc;
	
		for (int i = 0; i < members.length; i++ ) {
		
			ObjectStreamField osf = currentClassDesc.getField(members[i]);
			
	    	if (osf == null) {
	    		skipField(members[i]);
	    	} else {
				if (osf.isPrimitive()) {
                	value = readPrimGetField(osf);
				} else {
					wrapper.setValueMember(members[i]);
					value = readObjectField(wrapper);

					if (value == CDRInputStream.PENDING_READ) {
						boolean isChunked = orbStream2.getPrevIsChunked();
						currentOffset = orbStream2.getValueIndirection();
			
						// In case readObject() is called by the user's readObject we
						// need to add a recursion break to make sure the nested readObject()
						// completes with this simpleReadObject.
						int offset = currentOffset;
						if (!pendingReadStack.isEmpty())
							pendingReadStack.addRecursionBreak();
				
						Object continuation = simpleReadObjectLoop(value);
	
			        	value = doPostReadProcessing(continuation, isChunked, offset);
					}
				}

            	table.put(osf.getName(), value);
            }
		}// for loop end
    
		return table;
	}
	
    /**
     * Fills local fields from position onward; on PENDING_READ it saves field i in a RESUME_FIELDS
     * frame and returns the marker, and only a fully read level becomes readResolveClassDesc.
     */
    private Object inputClassFields(Object currentObject, ObjectStreamClass currentClassDesc, int position)
		throws InvalidClassException, StreamCorruptedException,
			ClassNotFoundException, IOException {
		Object value;
	    ObjectStreamField[] fields = currentClassDesc.getFieldsNoCopy();
		ObjectStreamField field;
		int fieldsLength = fields.length;
	
		for (int i = position; i < fieldsLength; i++ ) {
	    	field = fields[i];
			if (field.isPrimitive()) {
				inputPrimitiveField(currentObject, field);
			} else {
				value = readObjectField(field.getObjectStreamClass());
				if (value == CDRInputStream.PENDING_READ) {
					boolean isChunked = orbStream2.getPrevIsChunked();
					currentOffset = orbStream2.getValueIndirection();
			
					pendingReadStack.addResumeFields(currentObject, currentClassDesc, 
						i, isChunked, currentOffset);

					return value;
				}
				
				inputObjectField(currentObject, value, field);
			}
		}
        
		readResolveClassDesc = currentClassDesc;
		return currentObject;
	}

	/**
	 * A null value leaves the field at its allocation default, and a field missing locally or an
	 * object that was not built (null) drops the value.
	 */
	private void inputObjectField(Object currentObject, Object value, 
			ObjectStreamField field) 
				throws InvalidClassException {
		// if the current field is not part of the local class, then we can discard it
		ReflectField reflectField = field.getReflectField();
		if (currentObject != null && reflectField != null && value != null) {
			try {
	    		reflectField.set(currentObject, value);
			} catch (Exception e) {
				ORBRas.orbTrcLogger.exception(4104L, this, "inputObjectField:1846", e);
				InvalidClassException ice = 
	    			new InvalidClassException(value.getClass().getName(), 
					"Assigning instance to field " + 
					field.getField().getName() + " of type " +
					field.getType().getName());

				ice.initCause(e);
				throw ice;
			}
		}
	}
	
    /**
     * Follows the sender's member order, so the frame stores both the local field index, for
     * storing the value, and the member index i, for resuming.
     */
    private Object inputClassFields(Object currentObject, ObjectStreamClass currentClassDesc, 
			FullValueDescription valueDescription, int valPosition)
				throws InvalidClassException,
				StreamCorruptedException,
				ClassNotFoundException, IOException {
	
		Object value = null;

		ValueMember[] valueFields = valueDescription.members; 
    
		for (int i = valPosition; i < valueFields.length; i++ ) {
	    	ValueMember valueField = valueFields[i];

			// check if the field is known in the local class
			ObjectStreamField osf = currentClassDesc.getField(valueField);

			// if the field is unknown, discard it
			if (osf == null) {
	    		skipField(valueField);
	    	
	    	// If the field is primitive
			} else if (osf.isPrimitive()) {
				inputPrimitiveField(currentObject, osf);
	        
			} else {
				wrapper.setValueMember(valueField);

				value = readObjectField(wrapper);

				if (value == CDRInputStream.PENDING_READ) {
					boolean isChunked = orbStream2.getPrevIsChunked();
				
					int osfPos = getFieldOffset(currentClassDesc, osf);

					currentOffset = orbStream2.getValueIndirection();
					
					// Add all we will need to know to finish reading this stack frame
					pendingReadStack.addResumeFields(currentObject, currentClassDesc, 
						osfPos, valueDescription, i, isChunked, currentOffset);

					return value;
				}

				inputObjectField(currentObject, value, osf);
			}
		}

		readResolveClassDesc = currentClassDesc;
		return currentObject;
	}

	/**
	 * Compares by identity within the descriptor's own field array; -1 when the field is not in
	 * it.
	 */
	private int getFieldOffset(ObjectStreamClass osc, ObjectStreamField osf) {
		ObjectStreamField[] fields = osc.getFieldsNoCopy();
		for (int i = 0; i < fields.length; i++) {
			if (fields[i] == osf)
				return i;
		}
		return -1;
	}

	/**
	 * Used only on the CDR path, since it calls orbStream2; a readResolve replacement is recached
	 * at offset so later indirections to it return the replacement.
	 */
	private Object doPostReadProcessing(Object value, boolean isChunked, int offset) {
		orbStream2.post_fast_read_value(isChunked);

		// If readResolve replaced the value, the cached value at this offset is
		// replaced as well
		if (readResolveClassDesc != null) {
			Object oldValue = value;
			value = readResolveClassDesc.readResolve(value);
			if (value != oldValue) {
				orbStream2.addToValueCache(offset, value);
			}
		}
		
		return value;
	}

	private void skipFields(ValueMember[] fields) 
			throws InvalidClassException, StreamCorruptedException,
			ClassNotFoundException, IOException {
		
		for (int i = 0; i < fields.length; i++) {
			skipField(fields[i]);
		}
	}
		
	/**
	 * Primitives are consumed by their IDL kind; objects are read fully, with pending reads
	 * finished right away, and then discarded.
	 */
	private void skipField(ValueMember field) 
			throws IOException, ClassNotFoundException {
		wrapper.setValueMember(field);
		
		// If the field is primitive
		if (wrapper.isPrimitive()) {
			skipPrimField(field);
		} else {
			Object value = readObjectField(wrapper);
			if (value == CDRInputStream.PENDING_READ) {
				boolean isChunked = orbStream2.getPrevIsChunked();
				currentOffset = orbStream2.getValueIndirection();
				
				// In case readObject() is called by the user's readObject we
				// need to add a recursion break to make sure the nested readObject()
				// completes with this simpleReadObject.
				int offset = currentOffset;
				if (!pendingReadStack.isEmpty())
					pendingReadStack.addRecursionBreak();
				
				Object continuation = simpleReadObjectLoop(value);
	
		        value = doPostReadProcessing(continuation, isChunked, offset);
			}
		}
	}

	private void skipPrimField(ValueMember field) {
		// Kinds not listed here read nothing.
		switch (field.type.kind().value()) {
			case TCKind._tk_long:
				orbStream.read_long();
				break;

			case TCKind._tk_short:
				orbStream.read_short();
				break;

			case TCKind._tk_boolean:
				orbStream.read_boolean();
				break;

			case TCKind._tk_char:
				orbStream.read_char();
				break;

			case TCKind._tk_double:
				orbStream.read_double();
				break;

			case TCKind._tk_longlong:
				orbStream.read_longlong();
				break;

			case TCKind._tk_float:
				orbStream.read_float();
				break;
	
			case TCKind._tk_wchar:
				orbStream.read_wchar();
				break;
	
			case TCKind._tk_octet:
				orbStream.read_octet();
				break;
		}
	}


	/**
	 * Reads the primitive matching the field's type code and sets it by reflection; access and
	 * type errors become InvalidClassException naming the class.
	 */
	private void inputPrimitiveField(Object currentObject, ObjectStreamField osf) 
			throws InvalidClassException {
		
		ReflectField rf = osf.getReflectField();

		if (rf == null) {
			return;
		}
		
		try {
		
			switch (osf.getTypeCode()) {
				case 'Z':
					rf.setBoolean(currentObject, orbStream.read_boolean());
				    break;
				case 'B':
				    rf.setByte(currentObject, orbStream.read_octet());
				    break;
				case 'C':
					rf.setChar(currentObject, orbStream.read_wchar());
				    break;
				case 'S':
				    rf.setShort(currentObject, orbStream.read_short());
				    break;
				case 'I':
				    rf.setInt(currentObject, orbStream.read_long());
				    break;
				case 'J':
				    rf.setLong(currentObject, orbStream.read_longlong());
				    break;
				case 'F':
				    rf.setFloat(currentObject, orbStream.read_float());
				    break;
				case 'D':
					rf.setDouble(currentObject, orbStream.read_double());
    				break;
				default:
					throw new IllegalArgumentException("field is not a primitive");
			}
		} catch (IllegalAccessException iae) {
			ORBRas.orbTrcLogger.exception(4104L, this, "inputPrimitiveField:2074", iae);
			throw new InvalidClassException(osf.getClazz().getName(), "IllegalAccessException");
		} catch( IllegalArgumentException e) {
			ORBRas.orbTrcLogger.exception(4104L, this, "inputPrimitiveField:2083", e);
			throw new InvalidClassException( osf.getClazz().getName(), 
										 "Assigning instance of class " + osf.getType().getName() +
										 " to field " + osf.getField().getName());
		}
	}

	/**
	 * Checks value type, remote interface, abstract interface and any in that order; anything else
	 * is a MARSHAL, and a value-type or abstract read may return PENDING_READ.
	 */
	private Object readObjectField(ClassDescription osc) {
		Class clz = osc.getType();
		Object value = null;

		if (osc.isValueType(orbStream2)) {
			value = readValueType(clz);
			
		} else if (osc.isRemoteInterface()) { 
			value = readRemoteInterface(clz, getStubClass(clz));
			
		} else	if (osc.isAbstractInterface(orbStream2)) {
			value = readAbstractInterface(clz);
			
		} else if (osc.isAny()) {
			value = readAny();
			
		} else {
			throw new MARSHAL("Unknown field type " + clz.getName(), 
				0x4942F8B7, CompletionStatus.COMPLETED_NO);
		}
		return value;
	}

	/**
	 * The CDR path may return PENDING_READ; the portable path resolves indirections through
	 * marshalledObjectTable.
	 */
	private Object readValueType(Class clz) {
		if (orbStream2 == null) {
			try {
				return orbStream.read_value(clz);
			} catch (IndirectionException ex) {
	            Integer key = new Integer(ex.offset);
				return marshalledObjectTable.get(key);
			}
		} else {
			return orbStream2.fast_read_value(clz);
    	}
	}
		
	private Object readAny() {
		if (orbStream2 == null) {
			try {
				return Util.readAny(orbStream);
			} catch (IndirectionException ex) {
	            Integer key = new Integer(ex.offset);
				return marshalledObjectTable.get(key);
			}
		} else {
			return orbStream2.fast_readAnyOpt();
		}
	}
		
	/**
	 * null and PENDING_READ are passed through unchanged, since neither can be narrowed.
	 */
	private Object readAbstractInterface(Class clz) {
		Object obj = null;
		
		if (orbStream2 == null) {
	    	try {
				obj = Utility.readAbstractAndNarrow(orbStream, clz);
			} catch (IndirectionException ex) {
				Integer key = new Integer(ex.offset);
		        obj = marshalledObjectTable.get(key);
			}
    	} else {
            Object value = orbStream2.fast_read_abstract_interface();
            if (value == null || value == CDRInputStream.PENDING_READ) {
	            obj = value;
            } else {
    		    obj = PortableRemoteObject.narrow(value, clz);
        	}
        }
        
        return obj;
	}

	/**
	 * With no stub class the reference is read and narrowed generically.
	 */
	private Object readRemoteInterface(Class clz, Class stubClass) {
		if (stubClass == null)
			return Utility.readObjectAndNarrow(orbStream, clz);
		else
			return orbStream.read_Object(stubClass);
	}

	/**
	 * Uses the CDR stream's class loader when there is one; a stub that cannot be loaded is traced
	 * and null is returned.
	 */
	private Class getStubClass(Class clz) {
		try {
			String codeBase = Util.getCodebase(clz);
			String id = RepositoryId.createForAnyType(clz);
			ClassLoader loader = null;
			if (orbStream instanceof CDRInputStream)
				loader = ((CDRInputStream)orbStream).getClassLoader();
			return Utility.loadStubClass(id, codeBase, clz, loader);
		} catch (ClassNotFoundException ex) {
			if (ORBRas.isTrcLogging) {
				ORBRas.orbTrcLogger.trace(4112L, this, "getStubClass:2195", ex.toString());
			}
		} 
		return null;
	}
    
    //
    // The following allocate new instances of serializable classes without
    // calling the constructor of that class.  They call the constructor of the
    // first non-serializable class.
    //
    private static Object allocateNewSerializableObject(Class clz) 
    		throws InvalidClassException {
   		return allocateNewObject(clz, false);
    }
    
    private static Object allocateNewExternalizableObject(Class clz) 
    		throws InvalidClassException {
    	return allocateNewObject(clz, true);
    }
    
    /**
     * Shared by all instances and keyed by class only, so a class gets whichever constructor kind
     * first asked for it.
     */
    private static Hashtable classToCtorCache = new Hashtable();
    
    // Access the serializable and externalizable constructors using reflection
    // so that they can be called on classes without an accessible no-arg constructor.
    private static final Method methodGetSerializableConstructor;
    private static final Method methodGetExternalizableConstructor;

    static {
    	Class[] paramTypes = new Class[] {Class.class};
    	try {
    		methodGetSerializableConstructor = getDeclaredMethod(java.io.ObjectStreamClass.class,
    			"getSerializableConstructor", paramTypes);
    		setAccessible(IIOPInputStream.methodGetSerializableConstructor);
    		methodGetExternalizableConstructor = getDeclaredMethod(java.io.ObjectStreamClass.class,
    			"getExternalizableConstructor", paramTypes);
    		setAccessible(IIOPInputStream.methodGetExternalizableConstructor);
    	} catch (NoSuchMethodException ex) {
    		ORBRas.orbTrcLogger.exception(4104L, thisClassName, "<clinit>:2320", ex);
    		throw new ExceptionInInitializerError(ex);
    	}
    }

	/**
	 * On a cache miss the constructor is obtained with privileges; any failure becomes
	 * InvalidClassException with the underlying cause.
	 */
	private static Object allocateNewObject(final Class clz, 
			final boolean isExternalizable) 
				throws InvalidClassException {
		
        Constructor cons = (Constructor)classToCtorCache.get(clz);
        if (cons == null) {
        	
			try {
				cons = (Constructor)AccessController.doPrivileged(
					new PrivilegedExceptionAction() {
						public Object run() 
								throws IllegalAccessException, 
								InstantiationException, 
								InvocationTargetException
						{
							if (isExternalizable) {
								return methodGetExternalizableConstructor.invoke(
                                         null, 
                                         new Object[] {clz});
							} else {
								return methodGetSerializableConstructor.invoke(
                                         null, 
                                         new Object[] {clz});
                            }
                        }
					});
				classToCtorCache.put(clz, cons);
			} catch (PrivilegedActionException ex) {
                ORBRas.orbTrcLogger.trace(4104L, thisClassName, "allocateNewObject:2253", 
                    clz.getName(), ex.getCause());
				InvalidClassException ice = new InvalidClassException(
                    clz.getName(),
                    ex.getMessage());
				ice.initCause(ex.getCause());
				throw ice;
			}
		}
		
		return allocateNewObject(cons);
	}
	
	/**
	 * Empties the static constructor cache and always returns true.
	 */
	private static boolean ibmJVMTidyUp() {
		classToCtorCache.clear();
		return true;
	}
    	

	/**
	 * Calls the no-arg constructor; any failure becomes InvalidClassException with the
	 * constructor's name and the cause.
	 */
	private static Object allocateNewObject(Constructor cons)
		throws InvalidClassException {
			
		try {
			return cons.newInstance((Object[]) null);
		} catch (Exception e) {
            ORBRas.orbTrcLogger.trace(4104L, thisClassName, "allocateNewObject:2285", 
				cons.getName(), e);
                
			InvalidClassException ice = 
				new InvalidClassException(cons.getName(), e.getMessage());
			ice.initCause(e);
			throw ice;
		}
	}
	
	/**
	 * Unwraps the privileged action so callers see the NoSuchMethodException itself.
	 */
	private static Method getDeclaredMethod(final Class clz, 
			final String name, final Class[] parameterTypes)
		throws NoSuchMethodException {

		try {
			return (Method)AccessController.doPrivileged(
				new PrivilegedExceptionAction() {
					public Object run() throws NoSuchMethodException {
						return clz.getDeclaredMethod(name, parameterTypes);
					}
				}
			);
		} catch (PrivilegedActionException ex) {
			throw (NoSuchMethodException)ex.getCause();
		}
	}
	
	private static void setAccessible(final AccessibleObject ao) {
		if (ao != null && !ao.isAccessible()) {
			AccessController.doPrivileged(new PrivilegedAction() {
				public Object run() {
					ao.setAccessible(true);
					return null;
				}
			});
		}
	}

	/**
	 * START reads start_value once and moves to END, so later reads do nothing here; EMPTY always
	 * throws.
	 */
	private void startEnclosure() {
		if (currentEnclose == ENCLOSE_START) {
			vStream.start_value();
			currentEnclose = ENCLOSE_END;
        } else if (currentEnclose == ENCLOSE_EMPTY) { 
            throw new MARSHAL(
                "No custom marshaled data present",
                0x4F4D0008,
                CompletionStatus.COMPLETED_MAYBE);
            // EOF in this case is determined by reading the end tag. 
            // Since no end tag has been written EOF will be thrown.
		}
	}

 	/**
 	 * If custom data was never read, the enclosure is still opened so end_value has a matching
 	 * start_value.
 	 */
 	private void endEnclosure() {
		if (currentEnclose == ENCLOSE_START) {
			startEnclosure();
		}
		if (currentEnclose == ENCLOSE_END) {
			vStream.end_value();
		}
	}
	
	/**
	 * Uses the non-public OptionalDataException(boolean) constructor; returns null when it cannot
	 * be called.
	 */
	private static OptionalDataException getOptionalDataException(final boolean eof) {
		OptionalDataException ode;
		try {
			ode = (OptionalDataException)AccessController.doPrivileged(
					new PrivilegedExceptionAction() {
						public Object run() throws Exception {
							Constructor con = OptionalDataException.class.
								getDeclaredConstructor(boolean.class);
							con.setAccessible(true);
							return con.newInstance(new Boolean(eof));
						}
					});
		} catch (Exception e) {
            ORBRas.orbTrcLogger.exception(4104L, thisClassName, "getOptionalDataException:2402", e);                
            return null;
		} 
		return ode;
	}
	


	/**
	 * Both the element and the comparator for callbacks; equals and hashCode use priority only.
	 */
	private class ObjectValidation implements Comparator {
		int priority;
		ObjectInputValidation obj;
		
		public ObjectValidation(ObjectInputValidation obj, int priority) {
			this.obj = obj;
			this.priority = priority;
		}
		
		public int compare(Object o1, Object o2) {
			ObjectValidation a = (ObjectValidation)o1;
			ObjectValidation b = (ObjectValidation)o2;
			
		    if (a.priority == b.priority)
		        return 0;
			else if (a.priority < b.priority)
				return 1;
			return -1;
		}
		
		public boolean equals(Object obj) {
			if (obj != null && obj instanceof ObjectValidation)
				return (priority == ((ObjectValidation)obj).priority);
			
			return false;
		}
		
		public int hashCode() {
			return priority;
		}
	}
	
	/**
	 * Slot objects are created once and reused, so pushing normally allocates nothing.
	 */
	private class PendingReadStack {
		private static final int INIT_SIZE = 8;
		
		private PendingRead[] pendingReads = new PendingRead[INIT_SIZE];
		private int size = 0;
		private int maxDepth = 0;

		/**
		 * Resets only the slots used since the last reset and shrinks the array back to INIT_SIZE
		 * if it grew.
		 */
		protected void reset() {
			if (ORBRas.isTrcLogging) {
				ORBRas.orbTrcLogger.trace(4112L, this, "reset:2457", 
					"max recursion was " + maxDepth);
			}
			
			for (int i = 0; i < maxDepth; i++) {
				pendingReads[i].reset();
			}
			
			// shrink to INIT_SIZE 
			if (maxDepth > INIT_SIZE) {
				PendingRead[] oldPendingReads = pendingReads;
				pendingReads = new PendingRead[INIT_SIZE];
				System.arraycopy(oldPendingReads, 0, pendingReads, 0, 
					INIT_SIZE);
			}
			
			size = 0;
			maxDepth = 0;
		}

		protected boolean isEmpty() {
			return (size == 0);
		}

		protected void addRecursionBreak() {
			PendingRead pr = createPendingRead();

			pr.reset();
			pr.type = PendingRead.RECURSION_BREAK;
		}

		protected void addSubclass(Object obj, ObjectStreamClass classDesc, 
			FullValueDescription fvd) {
		
			PendingRead pr = createPendingRead();

			pr.type = PendingRead.SUBCLASS;
			pr.obj = obj;
			pr.classDesc = classDesc;
			pr.fvd = fvd;
		}

    	protected void addBeginFields(Object obj, ObjectStreamClass classDesc,
			FullValueDescription fvd) {
		
			PendingRead pr = createPendingRead();

			pr.type = PendingRead.BEGIN_FIELDS;
			pr.obj = obj;
			pr.classDesc = classDesc;
			pr.fvd = fvd;
		}
	    
    	protected void addResumeFields(Object obj, ObjectStreamClass classDesc, 
				int index, boolean isChunked, int offset) {

			PendingRead pr = createPendingRead();

			pr.type = PendingRead.RESUME_FIELDS;
			pr.obj = obj;
			pr.classDesc = classDesc;
			pr.index = index;
			pr.fvd = null;
			
			pr.isChunked = isChunked;
			pr.offset = offset;
	    }
	    
    	protected void addResumeFields(Object obj, ObjectStreamClass classDesc, 
				int index, FullValueDescription fvd, int fvdIndex, 
				boolean isChunked, int offset) {

			PendingRead pr = createPendingRead();

			pr.type = PendingRead.RESUME_FIELDS;
			pr.obj = obj;
			pr.classDesc = classDesc;
			pr.index = index;
			pr.fvd = fvd;
			pr.fvdIndex = (short)fvdIndex;
			
			pr.isChunked = isChunked;
			pr.offset = offset;
	    }
	    
    	protected void addResumeArray(Object obj, ObjectStreamClass classDesc, 
    		int index, boolean isChunked, int offset) {

			PendingRead pr = createPendingRead();

			pr.type = PendingRead.RESUME_ARRAY;
			pr.obj = obj;
			pr.classDesc = classDesc;
			pr.index = index;
			pr.fvd = null;

			pr.isChunked = isChunked;
			pr.offset = offset;
	    }

    	private PendingRead createPendingRead() {
			if (size == pendingReads.length)
			{
				int capacity = pendingReads.length;
				
				// Growth doubles up to 50 extra slots, for example 8, 16, 32, 64, 114, 164.
				int newCapacity = Math.min(capacity * 2, capacity + 50);
				
				PendingRead[] oldPendingReads = pendingReads; 
				pendingReads = new PendingRead[newCapacity];
				System.arraycopy(oldPendingReads, 0, pendingReads, 0, 
					capacity);
					
				if (ORBRas.isTrcLogging) {
					ORBRas.orbTrcLogger.trace(4112L, this, "createPendingRead:2577", 
						"grew from " + capacity + " to " + newCapacity);
				}
			}

			PendingRead pr = pendingReads[size];
			if (pr == null) {
			    pr = new PendingRead();
				pendingReads[size] =  pr;
			}
			size++;

			if (size > maxDepth) {
				maxDepth = size;
			}
			
			return pr;
		}
				
		/**
		 * Pops the top frame; the slot keeps its object for reuse, so a caller must finish with it
		 * before the next push.
		 */
		protected PendingRead getNextPendingRead() {
			if (size == 0) 
				return null;
			return pendingReads[--size];
		}

    }
	
	/**
	 * Fields not written by an add method keep values from an earlier use of the slot; each branch
	 * of continueSimpleReadObject reads only the fields its add method writes.
	 */
	private class PendingRead {
		
		protected final static byte RECURSION_BREAK = 0;
		protected final static byte SUBCLASS = 1;
		protected final static byte BEGIN_FIELDS = 2;
		protected final static byte RESUME_FIELDS = 3;
		protected final static byte RESUME_ARRAY = 4;
		
		protected byte type;
		protected Object obj;
		protected ObjectStreamClass classDesc;
		/**
		 * Local field index for RESUME_FIELDS; array slot, or remaining count when skipping, for
		 * RESUME_ARRAY.
		 */
		protected int index;
		protected FullValueDescription fvd;
		/**
		 * Sender member index, stored narrowed to a short.
		 */
		protected short fvdIndex;
		protected boolean isChunked;
		/**
		 * Value indirection that doPostReadProcessing uses to recache a readResolve replacement;
		 * -1 for skipped elements.
		 */
		protected int offset;

		protected boolean isRecursionBreak() {
			return (type == RECURSION_BREAK);
		}

		protected boolean isSubclass() {
			return (type == SUBCLASS);
		}

		protected boolean isBeginFields() {
			return (type == BEGIN_FIELDS);
		}

		protected boolean isResumeFields() {
			return (type == RESUME_FIELDS);
		}

		protected boolean isResumeArray() {
			return (type == RESUME_ARRAY);
		}

		/**
		 * Drops references so reused slots do not keep object graphs alive; type and the numeric
		 * fields are left as they are.
		 */
		protected void reset() {
			obj = null;
			classDesc = null;
			fvd = null;
		}
	}
}
