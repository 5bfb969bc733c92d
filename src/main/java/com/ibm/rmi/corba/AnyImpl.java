/*
 * Each insert goes either through set, for values kept as objects, or through put, which returns a
 * fresh encoding stream that the insert then writes into; both reset every holder first. Each
 * typed extract goes through get, which checks that a value is present and that its kind matches
 * before handing back either a stream over the encoding or the stored object. write_value is the
 * single path out: create_input_stream, equal and the encoding of non-encoded values all rely on
 * it. type(tc) is the one way to leave a TypeCode with no value.
 */
package com.ibm.rmi.corba;

import com.ibm.rmi.iiop.CDRInputStream;
import com.ibm.rmi.iiop.CDROutputStream;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Arrays;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Principal;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.Streamable;
import org.omg.CORBA.portable.StreamableValue;

/**
 * An any: a TypeCode and a value of that type. Object references, values, TypeCodes, anys and
 * principals are held as the Java objects they are, a Streamable inserted as itself; any other
 * value is held in its CDR encoding (in UTF-8 and UTF-16, so every Java string fits), copied in
 * and out by TypeCode.
 */
public class AnyImpl extends Any
{
    private static final long serialVersionUID = 0L;

    /**
     * newStream needs it for every encoding the any makes.
     */
    private transient com.ibm.rmi.ORB orb;
    /**
     * A fresh any is of kind tk_null with no value, so write_value writes nothing for it rather
     * than throwing.
     */
    private TypeCode type = TypeCodeImpl.get_primitive_tc(TCKind.tk_null);
    /**
     * Set by every insert through set; cleared only by type(tc), which makes get and write_value
     * treat the any as empty.
     */
    private boolean hasValue;
    // a value of a reference kind
    private Object value;
    /**
     * Set only by insert_Streamable; write_value uses it before any other holder.
     */
    private Streamable streamable;
    // the encoding of any other value
    private transient CDROutputStream stream;

    public AnyImpl(com.ibm.rmi.ORB orb)
    {
        this.orb = orb;
    }

    private CDROutputStream newStream()
    {
        CDROutputStream out = new CDROutputStream(orb);
        // Every stream the any makes uses the same char and wchar code sets, which lets equal
        // compare two encodings byte for byte.
        out.setCodeSets(CDROutputStream.UTF_8, CDROutputStream.UTF_16);
        return out;
    }

    public TypeCode type()
    {
        return type;
    }

    /**
     * Sets the type; the value is gone.
     */
    public void type(TypeCode tc)
    {
        set(tc, null);
        // Cleared after set, because set always marks the any as holding a value.
        hasValue = false;
    }

    /**
     * Clears value, streamable and stream together, so a value left by an earlier insert of
     * another kind cannot be written or extracted.
     */
    private void set(TypeCode tc, Object v)
    {
        type = tc;
        value = v;
        streamable = null;
        stream = null;
        hasValue = true;
    }

    private CDROutputStream put(TCKind kind)
    {
        return put(TypeCodeImpl.get_primitive_tc(kind));
    }

    private CDROutputStream put(TypeCode tc)
    {
        set(tc, null);
        // The returned stream becomes the any's encoding; the caller writes the value into it
        // without its TypeCode.
        return stream = newStream();
    }

    /**
     * The value for an extraction of one of the given kinds (BAD_OPERATION if the any holds
     * none), as an encoding to read, or for a reference kind the object itself.
     */
    private Object get(int kind1, int kind2)
    {
        // Kinds are compared on TypeCodeImpl.realType(type), not on the TypeCode as stored.
        int kind = TypeCodeImpl.realType(type).kind().value();
        // && binds tighter than ||, so this reads as no value, or a kind that is neither kind1 nor
        // kind2; an any holding a long fails extract_short because tk_long is not tk_short.
        if (!hasValue || kind != kind1 && kind != kind2)
            throw new BAD_OPERATION("The any holds no value of kind " + kind1 + " (its kind: " + kind + ")",
                                    1229125035, CompletionStatus.COMPLETED_NO);
        if (!TypeCodeImpl.isReference(kind))
            return create_input_stream();
        // A Streamable inserted with a reference-kind TypeCode leaves value null, so the object is
        // read back from the Streamable's encoding; otherwise the object stored by set is
        // returned.
        return streamable != null ? TypeCodeImpl.realType(type).readReference(create_input_stream()) : value;
    }

    private InputStream in(int kind)
    {
        return (InputStream) get(kind, kind);
    }

    public boolean equal(Any any)
    {
        if (any == this)
            return true;
        // Unequal TypeCodes decide at once, so no encoding is made for them.
        if (!type.equal(any.type()))
            return false;
        CDROutputStream mine = newStream();
        CDROutputStream other = newStream();
        // Both anys are encoded through write_value, so an any of a kind other than null or void
        // with no value makes equal throw BAD_OPERATION.
        write_value(mine);
        any.write_value(other);
        return Arrays.equals(mine.toByteArray(), other.toByteArray());
    }

    public void read_value(InputStream in, TypeCode tc)
    {
        TypeCodeImpl real = TypeCodeImpl.realType(tc);
        // A reference kind is read as an object; any other kind is copied from in into a new
        // encoding, so the any keeps its own bytes and no link to in.
        if (TypeCodeImpl.isReference(real.kind().value()))
            set(tc, real.readReference(in));
        else
            TypeCodeImpl.impl(tc).copy(in, put(tc));
    }

    public void write_value(OutputStream out)
    {
        TypeCodeImpl real = TypeCodeImpl.realType(type);
        int kind = real.kind().value();
        // Holders are tried in the order streamable, encoding, object; with none of them a null or
        // void kind writes nothing, and any other kind throws, as after type(tc) with a long
        // TypeCode.
        if (streamable != null)
            streamable._write(out);
        else if (stream != null)
            TypeCodeImpl.impl(type).copy(stream.create_input_stream(), out);
        else if (hasValue && TypeCodeImpl.isReference(kind))
            real.writeReference(value, out);
        else if (kind != TCKind._tk_null && kind != TCKind._tk_void)
            throw new BAD_OPERATION("The any holds no value", 1229125036, CompletionStatus.COMPLETED_NO);
    }

    public OutputStream create_output_stream()
    {
        // Returns a new stream with the any's code sets; writing to it does not change the any.
        return newStream();
    }

    public InputStream create_input_stream()
    {
        // An encoded value is read from its own stream; any other value is first encoded through
        // write_value, which throws when no value is held.
        if (stream != null)
            return stream.create_input_stream();
        CDROutputStream out = newStream();
        write_value(out);
        return out.create_input_stream();
    }

    public void insert_Streamable(Streamable s)
    {
        set(s._type(), null);
        streamable = s;
    }

    public Streamable extract_Streamable()
    {
        // Only a value inserted through insert_Streamable counts; a value of the same type
        // inserted any other way still throws here.
        if (streamable == null)
            throw new BAD_INV_ORDER("The any holds no Streamable", 1229125037, CompletionStatus.COMPLETED_NO);
        return streamable;
    }

    public short extract_short()
    {
        return in(TCKind._tk_short).read_short();
    }

    public void insert_short(short s)
    {
        put(TCKind.tk_short).write_short(s);
    }

    public int extract_long()
    {
        return in(TCKind._tk_long).read_long();
    }

    public void insert_long(int l)
    {
        put(TCKind.tk_long).write_long(l);
    }

    public long extract_longlong()
    {
        return in(TCKind._tk_longlong).read_longlong();
    }

    public void insert_longlong(long l)
    {
        put(TCKind.tk_longlong).write_longlong(l);
    }

    public short extract_ushort()
    {
        return in(TCKind._tk_ushort).read_ushort();
    }

    public void insert_ushort(short s)
    {
        put(TCKind.tk_ushort).write_ushort(s);
    }

    public int extract_ulong()
    {
        return in(TCKind._tk_ulong).read_ulong();
    }

    public void insert_ulong(int l)
    {
        put(TCKind.tk_ulong).write_ulong(l);
    }

    public long extract_ulonglong()
    {
        return in(TCKind._tk_ulonglong).read_ulonglong();
    }

    public void insert_ulonglong(long l)
    {
        put(TCKind.tk_ulonglong).write_ulonglong(l);
    }

    public float extract_float()
    {
        return in(TCKind._tk_float).read_float();
    }

    public void insert_float(float f)
    {
        put(TCKind.tk_float).write_float(f);
    }

    public double extract_double()
    {
        return in(TCKind._tk_double).read_double();
    }

    public void insert_double(double d)
    {
        put(TCKind.tk_double).write_double(d);
    }

    public boolean extract_boolean()
    {
        return in(TCKind._tk_boolean).read_boolean();
    }

    public void insert_boolean(boolean b)
    {
        put(TCKind.tk_boolean).write_boolean(b);
    }

    public char extract_char()
    {
        return in(TCKind._tk_char).read_char();
    }

    public void insert_char(char c)
    {
        put(TCKind.tk_char).write_char(c);
    }

    public char extract_wchar()
    {
        return in(TCKind._tk_wchar).read_wchar();
    }

    public void insert_wchar(char c)
    {
        put(TCKind.tk_wchar).write_wchar(c);
    }

    public byte extract_octet()
    {
        return in(TCKind._tk_octet).read_octet();
    }

    public void insert_octet(byte b)
    {
        put(TCKind.tk_octet).write_octet(b);
    }

    public String extract_string()
    {
        return in(TCKind._tk_string).read_string();
    }

    public void insert_string(String s)
    {
        put(TCKind.tk_string).write_string(s);
    }

    public String extract_wstring()
    {
        return in(TCKind._tk_wstring).read_wstring();
    }

    public void insert_wstring(String s)
    {
        put(TCKind.tk_wstring).write_wstring(s);
    }

    public BigDecimal extract_fixed()
    {
        CDRInputStream in = (CDRInputStream) in(TCKind._tk_fixed);
        try {
            TypeCode real = TypeCodeImpl.realType(type);
            // Digits and scale come from the TypeCode and are handed to read_fixed.
            return in.read_fixed(real.fixed_digits(), real.fixed_scale());
        } catch (BadKind e) {
            throw new BAD_OPERATION(e.toString(), 1229125035, CompletionStatus.COMPLETED_NO);
        }
    }

    public void insert_fixed(BigDecimal value)
    {
        // Digits are the larger of precision and scale: 0.05 has precision 1 and scale 2, giving
        // fixed<2,2>; 123.45 gives fixed<5,2>.
        insert_fixed(value, new TypeCodeImpl(orb, TCKind._tk_fixed, (short) Math.max(value.precision(), value.scale()),
                                             (short) value.scale()));
    }

    public void insert_fixed(BigDecimal value, TypeCode tc)
    {
        try {
            put(tc).write_fixed(value, tc.fixed_digits(), tc.fixed_scale());
        } catch (BadKind e) {
            // A TypeCode that is not of kind fixed raises BadKind, reported here as BAD_INV_ORDER.
            throw new BAD_INV_ORDER(e.toString(), 1229125038, CompletionStatus.COMPLETED_NO);
        }
    }

    public Any extract_any()
    {
        // An inserted any is kept as the object itself, so this returns that same instance.
        return (Any) get(TCKind._tk_any, TCKind._tk_any);
    }

    public void insert_any(Any any)
    {
        set(TypeCodeImpl.get_primitive_tc(TCKind.tk_any), any);
    }

    public TypeCode extract_TypeCode()
    {
        return (TypeCode) get(TCKind._tk_TypeCode, TCKind._tk_TypeCode);
    }

    public void insert_TypeCode(TypeCode tc)
    {
        set(TypeCodeImpl.get_primitive_tc(TCKind.tk_TypeCode), tc);
    }

    public Principal extract_Principal()
    {
        return (Principal) get(TCKind._tk_Principal, TCKind._tk_Principal);
    }

    public void insert_Principal(Principal p)
    {
        set(TypeCodeImpl.get_primitive_tc(TCKind.tk_Principal), p);
    }

    public org.omg.CORBA.Object extract_Object()
    {
        return (org.omg.CORBA.Object) get(TCKind._tk_objref, TCKind._tk_objref);
    }

    /**
     * The type is an objref TypeCode with the object's repository id.
     */
    public void insert_Object(org.omg.CORBA.Object obj)
    {
        // The first of the object's repository ids is used; an object that is not an ObjectImpl,
        // null included, gets the generic CORBA Object id.
        String id = obj instanceof ObjectImpl ? ((ObjectImpl) obj)._ids()[0] : "IDL:omg.org/CORBA/Object:1.0";
        insert_Object(obj, new TypeCodeImpl(orb, TCKind._tk_objref, id, ""));
    }

    public void insert_Object(org.omg.CORBA.Object obj, TypeCode tc)
    {
        set(tc, obj);
    }

    public Serializable extract_Value()
    {
        // An IDL value or a boxed value both pass the kind check here.
        return (Serializable) get(TCKind._tk_value, TCKind._tk_value_box);
    }

    /**
     * The type is the value's own TypeCode for an IDL value, else that of CORBA::ValueBase.
     */
    public void insert_Value(Serializable v)
    {
        insert_Value(v, v instanceof StreamableValue ? ((StreamableValue) v)._type() : TypeCodeImpl.get_primitive_tc(TCKind.tk_value));
    }

    public void insert_Value(Serializable v, TypeCode tc)
    {
        set(tc, v);
    }
}
