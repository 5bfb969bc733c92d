/*
 * Holds one service context, an id and its data bytes, and moves it through a CDR stream as a
 * ulong id, a ulong length and that many octets. A default-constructed instance has null data
 * until read fills it, so read must come before write or toString.
 */
package com.ibm.rmi;

import java.io.Serializable;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * IOP::ServiceContext { unsigned long context_id; sequence&lt;octet&gt; context_data; }
 */
public class ServiceContext implements com.ibm.CORBA.iiop.ServiceContext, Serializable
{
    private static final long serialVersionUID = 0L;

    private int id;
    private byte[] data;

    public ServiceContext()
    {
    }

    public ServiceContext(int id, byte[] data)
    {
        this.id = id;
        this.data = data;
    }

    public int getId()
    {
        return id;
    }

    public byte[] getContextData()
    {
        return data;
    }

    public void read(InputStream in)
    {
        id = in.read_ulong();
        int length = in.read_ulong();
        // read_ulong returns a Java int, so a length above 0x7FFFFFFF arrives negative (0xFFFFFFFF
        // reads as -1) and is refused with MARSHAL before any array is allocated.
        if (length < 0)
            throw new MARSHAL("Service context " + id + " of length 0x" + Integer.toHexString(length),
                              1229126039, CompletionStatus.COMPLETED_NO);
        data = new byte[length];
        in.read_octet_array(data, 0, length);
    }

    public void write(OutputStream out)
    {
        out.write_ulong(id);
        out.write_ulong(data.length);
        out.write_octet_array(data, 0, data.length);
    }

    public String toString()
    {
        return "ServiceContext[id=0x" + Integer.toHexString(id) + ", length=" + data.length + "]";
    }
}
