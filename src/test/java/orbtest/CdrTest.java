/*
 * Runs the full ORB's CDR streams, TypeCodes and anys against themselves and against hand-built
 * byte arrays. start runs once before all tests and stop once after them, and every test relies on
 * the static state start sets up. That state is an ORB serving an Echo object, one
 * CDR-encapsulation Codec per GIOP 1.x minor version, a value factory for Node, and Node's
 * self-referencing TypeCode. Helpers build anys from a stream writer, round-trip TypeCodes and
 * anys through the ORB's streams, and assemble aligned encapsulations by hand so encoded bytes can
 * be compared exactly.
 */
package orbtest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.IntHolder;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.ORB;
import org.omg.CORBA.StringValueHelper;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UnionMember;
import org.omg.CORBA.ValueMember;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.TypeCodePackage.Bounds;
import org.omg.CORBA.portable.StreamableValue;
import org.omg.CORBA_2_3.portable.InputStream;
import org.omg.CORBA_2_3.portable.OutputStream;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecFactory;
import org.omg.IOP.ENCODING_CDR_ENCAPS;
import org.omg.IOP.Encoding;
import org.omg.IOP.CodecPackage.InvalidTypeForEncoding;

/**
 * TypeCodes, anys and CDR streams on the full ORB (job 3): every kind through the ORB's streams
 * and through the Codec's GIOP 1.0, 1.1 and 1.2 encapsulations, the bytes of both byte orders.
 */
public class CdrTest {

    static ORB orb;
    static org.omg.CORBA.Object echo;
    /**
     * The index is the GIOP minor version, so codecs[2] encodes as GIOP 1.2.
     */
    static Codec[] codecs = new Codec[3];

    /** valuetype Node { public long v; public Node next; }, as an IDL compiler writes it. */
    public static class Node implements StreamableValue {
        /**
         * Used as the TypeCode id, the value factory key and the expected id in read_value and
         * write_value.
         */
        static final String ID = "IDL:orbtest/Node:1.0";
        /**
         * Set in start, because building it needs the ORB; _type returns null until then.
         */
        static TypeCode type;
        public int v;
        public Node next;

        public String[] _truncatable_ids() {
            return new String[] {ID};
        }

        /**
         * Reads in the order _write writes: the long, then next, which in a cycle is an
         * indirection back to this node.
         */
        public void _read(org.omg.CORBA.portable.InputStream in) {
            v = in.read_long();
            next = (Node) ((InputStream) in).read_value(ID);
        }

        public void _write(org.omg.CORBA.portable.OutputStream out) {
            out.write_long(v);
            ((OutputStream) out).write_value(next, ID);
        }

        public TypeCode _type() {
            return type;
        }
    }

    /** The stub class a generated helper reads an Echo reference into. */
    public static class EchoStub extends org.omg.CORBA.portable.ObjectImpl {
        /**
         * Only the repository id is given; read_Object(EchoStub.class) makes one of these to hold
         * a reference.
         */
        public String[] _ids() {
            return new String[] {Echo.ID};
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        orb = Echo.initOrb("com.ibm.CORBA.ListenerPort", "0");
        echo = Echo.serve(orb);
        CodecFactory factory = (CodecFactory) orb.resolve_initial_references("CodecFactory");
        // The loop byte is both the GIOP minor version and the array slot, giving the 1.0, 1.1 and
        // 1.2 codecs.
        for (byte minor = 0; minor < 3; minor++)
            codecs[minor] = factory.create_codec(new Encoding(ENCODING_CDR_ENCAPS.value, (byte) 1, minor));
        ((org.omg.CORBA_2_3.ORB) orb).register_value_factory(Node.ID, in -> in.read_value(new Node()));
        // The next member's TypeCode is a recursive placeholder for Node's own id, so the finished
        // TypeCode refers to itself; visibility 1 marks both members public.
        Node.type = orb.create_value_tc(Node.ID, "Node", (short) 0, null, new ValueMember[] {
            new ValueMember("v", "", "", "", tc(TCKind.tk_long), null, (short) 1),
            new ValueMember("next", "", "", "", orb.create_recursive_tc(Node.ID), null, (short) 1)});
    }

    @AfterClass
    public static void stop() {
        orb.destroy();
    }

    static TypeCode tc(TCKind kind) {
        return orb.get_primitive_tc(kind);
    }

    static StructMember m(String name, TypeCode type) {
        return new StructMember(name, type, null);
    }

    /** struct Tree { long v; sequence<Tree> kids; } */
    static TypeCode tree() {
        // The kids sequence holds a recursive placeholder for Tree's id, which the enclosing
        // struct resolves; each call builds a new TypeCode.
        return orb.create_struct_tc("IDL:orbtest/Tree:1.0", "Tree", new StructMember[] {
            m("v", tc(TCKind.tk_long)), m("kids", orb.create_sequence_tc(0, orb.create_recursive_tc("IDL:orbtest/Tree:1.0")))});
    }

    /**
     * A one-node cycle: writing it must use an indirection for next, and reading must give back a
     * node whose next is itself.
     */
    static Node cycle(int v) {
        Node n = new Node();
        n.v = v;
        n.next = n;
        return n;
    }

    /** An any of the given type whose value the writer writes. */
    static Any any(TypeCode type, java.util.function.Consumer<OutputStream> writer) {
        // The writer writes bare members with no TypeCode, so its writes must follow the type's
        // member layout in order for read_value to take them as that type.
        Any any = orb.create_any();
        OutputStream out = (OutputStream) any.create_output_stream();
        writer.accept(out);
        any.read_value(out.create_input_stream(), type);
        return any;
    }

    /**
     * A hand-made CDR encapsulation: the byte order flag, then each item aligned on its size
     * (Byte, Short, Integer, Long, Double); a String is a CDR string, a byte[] an octet sequence.
     */
    static byte[] cdr(boolean littleEndian, Object... items) {
        ByteBuffer b = ByteBuffer.allocate(1024).order(littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
        // The flag byte counts toward alignment, so a following int is padded out to offset 4.
        b.put((byte) (littleEndian ? 1 : 0));
        for (Object o : items) {
            // A string becomes its ISO-8859-1 bytes plus a NUL, written below as an octet
            // sequence: a ulong length that counts the NUL, then the bytes, as a CDR string is
            // laid out.
            if (o instanceof String)
                o = (o + "\0").getBytes(StandardCharsets.ISO_8859_1);
            // byte arrays, and so strings, align as 4 because they start with a ulong length;
            // after the flag at offset 0, a Short pads to 2, an Integer to 4, and a Long or Double
            // to 8.
            int size = o instanceof Byte ? 1 : o instanceof Short ? 2 : o instanceof Long || o instanceof Double ? 8 : 4;
            while (b.position() % size != 0)
                b.put((byte) 0);
            if (o instanceof Byte)
                b.put((Byte) o);
            else if (o instanceof Short)
                b.putShort((Short) o);
            else if (o instanceof Integer)
                b.putInt((Integer) o);
            else if (o instanceof Long)
                b.putLong((Long) o);
            else if (o instanceof Double)
                b.putDouble((Double) o);
            else
                b.putInt(((byte[]) o).length).put((byte[]) o);
        }
        return Arrays.copyOf(b.array(), b.position());
    }

    @Test
    public void everyKindThroughEachGiopVersion() throws Exception {
        TypeCode tree = tree();
        Any one = orb.create_any(), other = orb.create_any();
        one.insert_long(1);
        other.insert_octet((byte) 0);
        // One member of every kind the ORB must marshal, including a union, a recursive struct, an
        // any, a TypeCode, an object reference, a cyclic value, a boxed string and an abstract
        // interface.
        TypeCode all = orb.create_struct_tc("IDL:orbtest/All:1.0", "All", new StructMember[] {
            m("b", tc(TCKind.tk_boolean)), m("o", tc(TCKind.tk_octet)), m("s", tc(TCKind.tk_short)),
            m("us", tc(TCKind.tk_ushort)), m("l", tc(TCKind.tk_long)), m("ul", tc(TCKind.tk_ulong)),
            m("ll", tc(TCKind.tk_longlong)), m("ull", tc(TCKind.tk_ulonglong)), m("f", tc(TCKind.tk_float)),
            m("d", tc(TCKind.tk_double)), m("c", tc(TCKind.tk_char)), m("str", orb.create_string_tc(5)),
            m("fx", orb.create_fixed_tc((short) 6, (short) 2)),
            m("e", orb.create_enum_tc("IDL:orbtest/Color:1.0", "Color", new String[] {"RED", "GREEN"})),
            m("u", orb.create_union_tc("IDL:orbtest/U:1.0", "U", tc(TCKind.tk_long), new UnionMember[] {
                new UnionMember("s", one, tc(TCKind.tk_string), null), new UnionMember("d", other, tc(TCKind.tk_double), null)})),
            m("arr", orb.create_array_tc(2, orb.create_alias_tc("IDL:orbtest/Id:1.0", "Id", tc(TCKind.tk_long)))),
            m("t", tree), m("a", tc(TCKind.tk_any)), m("tc", tc(TCKind.tk_TypeCode)),
            m("obj", orb.create_interface_tc(Echo.ID, "Echo")), m("val", Node.type),
            m("box", orb.create_value_box_tc("IDL:omg.org/CORBA/StringValue:1.0", "StringValue", orb.create_string_tc(0))),
            m("abs", orb.create_abstract_interface_tc("IDL:orbtest/Abs:1.0", "Abs"))});
        Any inner = orb.create_any();
        inner.insert_string("inner");
        // The writes follow the All members in order; a mismatch would shift every later member.
        Any value = any(all, out -> {
            out.write_boolean(true);
            out.write_octet((byte) -1);
            out.write_short((short) -2);
            out.write_ushort((short) 0xFFFF);
            out.write_long(-3);
            out.write_ulong(-1);
            out.write_longlong(Long.MIN_VALUE);
            out.write_ulonglong(-1);
            out.write_float(1.5f);
            out.write_double(-0.25);
            out.write_char('z');
            out.write_string("abc");
            out.write_fixed(new BigDecimal("-1234.50"));
            // Enum ordinal 1, GREEN.
            out.write_long(1);
            out.write_long(7);  // no label: the default member
            out.write_double(2.5);
            // The two Id elements of arr, which are aliases of long.
            out.write_long(4);
            out.write_long(5);
            // Tree t: v 1 and one kid, whose v is 2 and whose kids are empty.
            out.write_long(1);
            out.write_ulong(1);
            out.write_long(2);
            out.write_ulong(0);
            out.write_any(inner);
            out.write_TypeCode(tree);
            out.write_Object(echo);
            out.write_value(cycle(6));
            out.write_value("boxed", new StringValueHelper());
            out.write_abstract_interface(echo);
        });
        Any user = any(orb.create_exception_tc(Echo.Oops.ID, "Oops", new StructMember[] {m("why", tc(TCKind.tk_string))}),
            out -> { out.write_string(Echo.Oops.ID); out.write_string("why"); });
        Any system = any(orb.create_exception_tc("IDL:omg.org/CORBA/BAD_PARAM:1.0", "BAD_PARAM", new StructMember[] {
                m("minor", tc(TCKind.tk_ulong)), m("completed", org.omg.CORBA.CompletionStatusHelper.type())}),
            out -> { out.write_string("IDL:omg.org/CORBA/BAD_PARAM:1.0"); out.write_ulong(7); out.write_long(1); });
        // encode carries the TypeCode with the data, while encode_value needs the type passed back
        // to decode_value; both forms must round-trip for every codec.
        for (Codec codec : codecs) {
            for (Any a : new Any[] {value, user, system}) {
                assertTrue(codec.decode(codec.encode(a)).equal(a));
                assertTrue(codec.decode_value(codec.encode_value(a), a.type()).equal(a));
            }
            // Reads the decoded any's stream member by member; unsigned kinds come back as signed
            // Java types, so the ushort 0xFFFF and both all-ones unsigned values read as -1.
            InputStream in = (InputStream) codec.decode(codec.encode(value)).create_input_stream();
            // read_fixed needs digits and scale (6, 2) because a fixed value on the wire carries
            // neither; the cast reaches the ORB's own CDR input stream.
            assertEquals("true -1 -2 -1 -3 -1 " + Long.MIN_VALUE + " -1 1.5 -0.25 z abc -1234.50 1 7 2.5 4 5 1 1 2 0",
                in.read_boolean() + " " + in.read_octet() + " " + in.read_short() + " " + in.read_ushort() + " "
                + in.read_long() + " " + in.read_ulong() + " " + in.read_longlong() + " " + in.read_ulonglong() + " "
                + in.read_float() + " " + in.read_double() + " " + in.read_char() + " " + in.read_string() + " "
                + ((com.ibm.rmi.iiop.CDRInputStream) in).read_fixed((short) 6, (short) 2) + " " + in.read_long() + " "
                + in.read_long() + " " + in.read_double() + " " + in.read_long() + " " + in.read_long() + " "
                + in.read_long() + " " + in.read_ulong() + " " + in.read_long() + " " + in.read_ulong());
            assertEquals("inner", in.read_any().extract_string());
            assertTrue(in.read_TypeCode().equal(tree));
            // The decoded reference must still reach the Echo servant.
            assertEquals("echo:cdr", Echo.echo(in.read_Object(), "cdr"));
            Node node = (Node) in.read_value();
            // The cycle must come back as one node, not a chain of copies.
            assertSame(node, node.next);
            assertEquals("boxed", in.read_value());
            assertEquals("echo:abs", Echo.echo((org.omg.CORBA.Object) in.read_abstract_interface(), "abs"));
        }
    }

    @Test
    public void giopVersionObjectsTellTheirVersion() {
        // Major version 1 with minors 0 to 2 must report back as "1.0", "1.1" and "1.2".
        for (byte minor = 0; minor < 3; minor++) {
            com.ibm.rmi.util.GIOPVersion v = com.ibm.rmi.util.GIOPVersion.getGIOPVersion((byte) 1, minor);
            assertEquals("1." + minor, v.getGIOPMajor() + "." + v.getGIOPMinor());
        }
    }

    @Test
    public void encapsulationBytesInBothByteOrders() throws Exception {
        // struct Wide { wchar c; wstring s; }: GIOP 1.0 has no wide characters, 1.1 writes code
        // units in the stream's byte order, 1.2 octets of UTF-16 (big-endian, or after a byte order mark)
        TypeCode wideType = orb.create_struct_tc("IDL:orbtest/Wide:1.0", "Wide", new StructMember[] {
            m("c", tc(TCKind.tk_wchar)), m("s", tc(TCKind.tk_wstring))});
        // A wchar and a two-character wstring, both outside 7-bit ASCII.
        Any wide = any(wideType, out -> { out.write_wchar('\u00e9'); out.write_wstring("\u00e9\u20ac"); });
        // The GIOP 1.0 codec must refuse wide characters; either exception is accepted.
        try {
            codecs[0].encode_value(wide);
            fail();
        } catch (MARSHAL | InvalidTypeForEncoding e) {
        }
        // an any of struct Mix { double d; Tree t; long long ll; }: TypeCodes in encapsulations,
        // the recursive one as an indirection to the Tree's kind, 96 bytes back
        TypeCode mixType = orb.create_struct_tc("IDL:orbtest/Mix:1.0", "Mix", new StructMember[] {
            m("d", tc(TCKind.tk_double)), m("t", tree()), m("ll", tc(TCKind.tk_longlong))});
        Any mix = any(mixType, out -> {
            out.write_double(2.5);
            out.write_long(1);
            out.write_ulong(1);
            out.write_long(2);
            out.write_ulong(0);
            out.write_longlong(Long.MIN_VALUE + 1);
        });
        for (boolean le : new boolean[] {false, true}) {
            // GIOP 1.1: the wchar as one 2-byte unit, then the wstring as a length of 3 units
            // counting a terminating zero unit, then the units.
            byte[] wide11 = cdr(le, (short) 0xE9, 3, (short) 0xE9, (short) 0x20AC, (short) 0);
            // GIOP 1.2 writes each wide character as an octet count and UTF-16 octets with no
            // terminator; little-endian data starts with the FF FE mark (4 octets for the wchar, 6
            // for the wstring), big-endian has none (2 and 4).
            byte[] wide12 = le ? cdr(true, (byte) 4, (byte) 0xFF, (byte) 0xFE, (byte) 0xE9, (byte) 0,
                                     new byte[] {(byte) 0xFF, (byte) 0xFE, (byte) 0xE9, 0, (byte) 0xAC, 0x20})
                : cdr(false, (byte) 2, (byte) 0, (byte) 0xE9, new byte[] {0, (byte) 0xE9, 0x20, (byte) 0xAC});
            // The any's TypeCode as kind 15 (tk_struct) and an encapsulation holding the id, the
            // name, 3 members and their kinds: 7 tk_double, the nested Tree struct and 23
            // tk_longlong. Tree's own encapsulation gives v kind 3 (tk_long) and kids kind 19
            // (tk_sequence), whose element is the -1 indirection marker with offset -96, then
            // bound 0. The Mix value follows. Each nested cdr call adds its own byte order flag,
            // as each encapsulation starts with one.
            byte[] mix12 = cdr(le, 15, cdr(le, "IDL:orbtest/Mix:1.0", "Mix", 3, "d", 7, "t", 15,
                    cdr(le, "IDL:orbtest/Tree:1.0", "Tree", 2, "v", 3, "kids", 19, cdr(le, -1, -96, 0)), "ll", 23),
                2.5, 1, 1, 2, 0, Long.MIN_VALUE + 1);
            // Only the big-endian arrays are compared with encoder output; both byte orders must
            // decode back to equal anys.
            if (!le) {
                assertArrayEquals(wide11, codecs[1].encode_value(wide));
                assertArrayEquals(wide12, codecs[2].encode_value(wide));
                assertArrayEquals(mix12, codecs[2].encode(mix));
            }
            assertTrue(codecs[1].decode_value(wide11, wideType).equal(wide));
            assertTrue(codecs[2].decode_value(wide12, wideType).equal(wide));
            assertTrue(codecs[2].decode(mix12).equal(mix));
        }
    }

    /**
     * Writes the TypeCode to an ORB stream and reads it back as a new TypeCode.
     */
    static TypeCode roundTrip(TypeCode t) {
        OutputStream out = (OutputStream) orb.create_output_stream();
        out.write_TypeCode(t);
        return out.create_input_stream().read_TypeCode();
    }

    @Test
    public void typeCodesOfEachKind() throws Exception {
        TypeCode tree = tree(), id = orb.create_alias_tc("IDL:orbtest/Id:1.0", "Id", tc(TCKind.tk_long));
        Any three = orb.create_any(), other = orb.create_any();
        three.insert_short((short) 3);
        other.insert_octet((byte) 0);
        TypeCode union = orb.create_union_tc("IDL:orbtest/V:1.0", "V", tc(TCKind.tk_short), new UnionMember[] {
            new UnionMember("a", three, id, null), new UnionMember("b", other, tc(TCKind.tk_string), null)});
        TypeCode color = orb.create_enum_tc("IDL:orbtest/Color:1.0", "Color", new String[] {"RED", "GREEN"});
        TypeCode[] all = {tc(TCKind.tk_null), tc(TCKind.tk_longdouble), tc(TCKind.tk_wchar), tc(TCKind.tk_Principal),
            orb.create_string_tc(5), orb.create_wstring_tc(3), orb.create_fixed_tc((short) 6, (short) 2),
            orb.create_sequence_tc(4, id), orb.create_array_tc(3, tc(TCKind.tk_double)), color, union, tree, Node.type, id,
            orb.create_exception_tc(Echo.Oops.ID, "Oops", new StructMember[] {m("why", tc(TCKind.tk_string))}),
            orb.create_interface_tc(Echo.ID, "Echo"), orb.create_abstract_interface_tc("IDL:orbtest/Abs:1.0", "Abs"),
            orb.create_native_tc("IDL:orbtest/Nat:1.0", "Nat"),
            orb.create_value_box_tc("IDL:orbtest/Box:1.0", "Box", tc(TCKind.tk_long))};
        for (TypeCode t : all) {
            TypeCode back = roundTrip(t);
            // Each read-back keeps its kind and is both equal and equivalent to its own source and
            // to no other TypeCode in the list, so no two entries of the list may be equivalent.
            assertEquals(t.kind(), back.kind());
            for (TypeCode u : all)
                assertEquals(u == t, u.equal(back) && back.equivalent(u));
        }
        // a recursive TypeCode: the placeholder stands for the struct, which after a round trip
        // or made compact is its own element type; so is the struct of a recursive sequence
        assertEquals("Tree", tree.member_type(1).content_type().name());
        // Streaming or compacting resolves the placeholder, so the kids' element type becomes the
        // struct itself.
        TypeCode back = roundTrip(tree), compact = tree.get_compact_typecode();
        assertSame(back, back.member_type(1).content_type());
        assertSame(compact, compact.member_type(1).content_type());
        // Equivalent but not equal, because compacting drops the names.
        assertTrue(compact.equivalent(tree) && !compact.equal(tree));
        // Recursive sequence with bound 0 and offset 1, meaning one level up, which is the List
        // struct.
        TypeCode list = orb.create_struct_tc("IDL:orbtest/List:1.0", "List", new StructMember[] {
            m("next", orb.create_recursive_sequence_tc(0, 1))});
        assertSame(list, list.member_type(0).content_type());
        // equal tells names and aliases apart, equivalent does not; compact drops the names only
        TypeCode a = orb.create_struct_tc("", "A", new StructMember[] {m("x", id)});
        TypeCode b = orb.create_struct_tc("", "B", new StructMember[] {m("y", tc(TCKind.tk_long))});
        // a and b differ only in names and in the alias on x, so they are equivalent but not
        // equal, while a struct with no members is not equivalent to a.
        assertTrue(!a.equal(b) && a.equivalent(b) && !a.equivalent(orb.create_struct_tc("", "A", new StructMember[0])));
        compact = union.get_compact_typecode();
        // The compact union keeps the repository id and the alias as member a's type, but has
        // empty names; default index 1 is member b, and member a keeps its short label 3.
        assertEquals("IDL:orbtest/V:1.0 /// " + TCKind._tk_alias + " 1 3",
            compact.id() + " /" + compact.name() + "/" + compact.member_name(1) + "/ " + compact.member_type(0).kind().value()
            + " " + compact.default_index() + " " + compact.member_label(0).extract_short());
        // The default member's label keeps the octet type.
        assertEquals(TCKind.tk_octet, union.member_label(1).type().kind());
        // parameters a kind does not have, members out of range
        TypeCode[] badKind = {tc(TCKind.tk_long), tree, color, union};
        // A long has no members, a struct no content type, an enum no member types, and a union no
        // length.
        for (int i = 0; i < badKind.length; i++) {
            try {
                switch (i) {
                case 0: badKind[i].member_count(); break;
                case 1: badKind[i].content_type(); break;
                case 2: badKind[i].member_type(0); break;
                default: badKind[i].length();
                }
                fail();
            } catch (BadKind e) {
            }
        }
        try {
            // The union has two members, so index 2 is out of range.
            union.member_name(2);
            fail();
        } catch (Bounds e) {
        }
        try {
            Node.type.member_visibility(-1);
            fail();
        } catch (Bounds e) {
        }
    }

    /** Inserts a value, then extracts it from the any and from a copy read back from a stream. */
    static void check(java.util.function.Consumer<Any> insert, java.util.function.Function<Any, Object> extract, Object expected) {
        Any a = orb.create_any();
        insert.accept(a);
        OutputStream out = (OutputStream) orb.create_output_stream();
        out.write_any(a);
        Any b = out.create_input_stream().read_any();
        assertEquals(expected, extract.apply(a));
        assertEquals(expected, extract.apply(b));
        assertTrue(b.equal(a) && a.equal(b));
        try {
            if (a.type().kind() == TCKind.tk_long)
                a.extract_string();
            else
                a.extract_long();
            fail();
        } catch (BAD_OPERATION e) {
        }
    }

    @Test
    public void anysOfEachType() throws Exception {
        check(a -> a.insert_short((short) -4), Any::extract_short, (short) -4);
        // Unsigned kinds hold their bits in signed Java types, so -5 must come back as -5.
        check(a -> a.insert_ushort((short) -5), Any::extract_ushort, (short) -5);
        check(a -> a.insert_long(-6), Any::extract_long, -6);
        check(a -> a.insert_ulong(-7), Any::extract_ulong, -7);
        check(a -> a.insert_longlong(-8), Any::extract_longlong, -8L);
        check(a -> a.insert_ulonglong(-9), Any::extract_ulonglong, -9L);
        check(a -> a.insert_float(1.25f), Any::extract_float, 1.25f);
        check(a -> a.insert_double(-2.5), Any::extract_double, -2.5);
        check(a -> a.insert_boolean(true), Any::extract_boolean, true);
        check(a -> a.insert_char('q'), Any::extract_char, 'q');
        check(a -> a.insert_wchar('\u20ac'), Any::extract_wchar, '\u20ac');
        check(a -> a.insert_octet((byte) -1), Any::extract_octet, (byte) -1);
        check(a -> a.insert_string("str"), Any::extract_string, "str");
        check(a -> a.insert_wstring("w\u20ac"), Any::extract_wstring, "w\u20ac");
        check(a -> a.insert_fixed(new BigDecimal("-12.30")), Any::extract_fixed, new BigDecimal("-12.30"));
        // (the second Tree made here does not take the place of the first in the first's recursion)
        check(a -> a.insert_TypeCode(tree()), a -> a.extract_TypeCode().equal(tree()), true);
        check(a -> a.insert_Object(echo), a -> Echo.echo(a.extract_Object(), "any"), "echo:any");
        check(a -> a.insert_Value(cycle(5)), a -> ((Node) a.extract_Value()).next.v, 5);
        // A plain Java object inserted as a value must come back equal.
        check(a -> a.insert_Value(new java.util.Date(5)), Any::extract_Value, new java.util.Date(5));
        // A Streamable IntHolder gives the any type long, so extract_long works.
        check(a -> a.insert_Streamable(new IntHolder(11)), Any::extract_long, 11);
        check(a -> { Any in = orb.create_any(); in.insert_string("in"); a.insert_any(in); },
            a -> a.extract_any().extract_string(), "in");
        // a Streamable is held as itself; a type without a value, or another value, is not equal
        Any a = orb.create_any(), b = orb.create_any();
        IntHolder holder = new IntHolder(1);
        a.insert_Streamable(holder);
        assertSame(holder, a.extract_Streamable());
        b.insert_long(2);
        assertFalse(a.equal(b));
        // Setting only the TypeCode leaves b with no value, so extract_long must throw even though
        // the kind is long.
        b.type(tc(TCKind.tk_long));
        try {
            b.extract_long();
            fail();
        } catch (BAD_OPERATION e) {
        }
    }

    @Test
    public void referencesAndValuesThroughTheOrbsStream() {
        Node node = cycle(4);
        ArrayList<Object> shared = new ArrayList<>(Arrays.asList("s", 1));
        HashMap<String, Object> map = new HashMap<>();
        map.put("a", shared);
        map.put("b", shared);
        // A 100000-character string, far longer than the other items written.
        String big = new String(new char[100000]).replace('\0', 'x');
        OutputStream out = (OutputStream) orb.create_output_stream();
        out.write_Object(echo);
        // A null reference and a null value must each read back as null.
        out.write_Object(null);
        out.write_value(node);
        // The second write of the same node must read back as the same instance.
        out.write_value(node);
        // Both map entries share one list, and that sharing must survive the stream.
        out.write_value(map);
        out.write_value(null);
        // The node, written again as an abstract interface, must read back as the instance already
        // read.
        out.write_abstract_interface(node);
        out.write_string(big);
        // A final long shows that every earlier read consumed exactly what was written.
        out.write_long(42);
        InputStream in = (InputStream) out.create_input_stream();
        // Reading with a stub class must give an instance of that class holding the same
        // reference.
        org.omg.CORBA.Object o = in.read_Object(EchoStub.class);
        assertTrue(o instanceof EchoStub);
        assertEquals(orb.object_to_string(echo), orb.object_to_string(o));
        assertEquals("echo:stream", Echo.echo(o, "stream"));
        assertNull(in.read_Object());
        Node r = (Node) in.read_value();
        assertTrue(r.v == 4 && r.next == r && in.read_value() == r);
        HashMap<?, ?> m = (HashMap<?, ?>) in.read_value();
        assertEquals(map, m);
        assertSame(m.get("a"), m.get("b"));
        assertNull(in.read_value());
        assertSame(r, in.read_abstract_interface());
        assertEquals(big, in.read_string());
        assertEquals(42, in.read_long());
    }
}
