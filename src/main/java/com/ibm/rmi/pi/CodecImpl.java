/*
 * Converts CORBA Any values to and from CDR byte arrays for the GIOP version fixed at
 * construction. Each encode writes an endian marker and then either the whole Any with its
 * TypeCode or only its value; each decode reads the marker back first. So decode reads only encode
 * output, and decode_value reads only encode_value output with the caller's TypeCode.
 */
package com.ibm.rmi.pi;

import com.ibm.rmi.ORB;

import org.omg.IOP.Codec;
import org.omg.IOP.CodecPackage.FormatMismatch;
import org.omg.IOP.CodecPackage.InvalidTypeForEncoding;
import org.omg.IOP.CodecPackage.TypeMismatch;

public class CodecImpl extends com.ibm.rmi.corba.LocalObjectImpl implements Codec
{
	private final byte GIOPmajor, GIOPminor;
	private final ORB orb;
	
	public CodecImpl(com.ibm.rmi.corba.ORB orb, byte major, byte minor)
	{
		super(orb);
		this.orb = orb;
		GIOPmajor = major;
		GIOPminor = minor;
	}

	/**
	 * Unlike the constructor above, this one passes nothing to the superclass, so only this
	 * class's orb field holds the ORB.
	 */
	public CodecImpl(ORB orb, byte major, byte minor)
	{
		this.orb = orb;
		GIOPmajor = major;
		GIOPminor = minor;
	}

	public byte[] encode(org.omg.CORBA.Any data) throws InvalidTypeForEncoding
	{
		com.ibm.rmi.iiop.CDROutputStream out = new com.ibm.rmi.iiop.CDROutputStream(orb, GIOPmajor, GIOPminor);
		out.putEndian();
		out.write_any(data);
		byte[] encoded = out.toByteArray();
		// The bytes are taken before the buffer is released; releasing first would leave nothing
		// to read.
		out.releaseBuffer();
		return encoded;
	}
	
    public byte[] encode_value(org.omg.CORBA.Any value) throws InvalidTypeForEncoding
    {
		com.ibm.rmi.iiop.CDROutputStream out = new com.ibm.rmi.iiop.CDROutputStream(orb, GIOPmajor, GIOPminor);
		out.putEndian();
		value.write_value(out);
		byte[] encoded = out.toByteArray();
		out.releaseBuffer();
		return encoded;
    }
    
	public org.omg.CORBA.Any decode(byte[] data) throws FormatMismatch
	{
		com.ibm.rmi.iiop.CDRInputStream in = new com.ibm.rmi.iiop.CDRInputStream(orb, data, data.length);
		// The input is read with the same GIOP version the encoder used, so both sides lay out
		// data alike.
		in.setGIOPVersion(GIOPmajor, GIOPminor, false);
		in.consumeEndian();
		return in.read_any();
	}


    public org.omg.CORBA.Any decode_value(byte[] data, org.omg.CORBA.TypeCode tc) throws FormatMismatch, TypeMismatch
    {
		com.ibm.rmi.iiop.CDRInputStream in = new com.ibm.rmi.iiop.CDRInputStream(orb, data, data.length);
		in.setGIOPVersion(GIOPmajor, GIOPminor, false);
		org.omg.CORBA.Any any = orb.create_any();
		in.consumeEndian();
		// encode_value wrote no TypeCode, so the caller's tc is the only guide to reading these
		// bytes.
		any.read_value(in, tc);
		return any;
    }
}
