/*
 * Exercises the singleton ORB that ORB.init() returns without arguments. It builds recursive
 * TypeCodes, anys, CDR streams carrying values and fixed numbers, DII lists and codecs for three
 * encapsulation versions. Every call that needs a running or full ORB must fail with
 * SecurityException, NO_IMPLEMENT or InvalidName. A full ORB from Echo.initOrb only produces an
 * object reference and its encoding, which the singleton then has to refuse. All tests share the
 * one static ORB, which is never destroyed.
 */
package orbtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.omg.CORBA.Any;
import org.omg.CORBA.Bounds;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.NVList;
import org.omg.CORBA.ORB;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecFactory;
import org.omg.IOP.ENCODING_CDR_ENCAPS;
import org.omg.IOP.Encoding;
import org.omg.IOP.CodecFactoryPackage.UnknownEncoding;

/**
 * The singleton ORB (job 2): ORB.init() with org.omg.CORBA.ORBSingletonClass set (by the build,
 * as a system property) makes TypeCodes, anys, lists, streams and codecs, and refuses the rest.
 */
public class SingletonTest {

    /**
     * Shared by every test; typeCodesAnysAndStreams checks by identity that a second ORB.init()
     * returns this same instance.
     */
    static final ORB orb = ORB.init();

    @Test
    public void typeCodesAnysAndStreams() {
        assertTrue(orb instanceof com.ibm.rmi.corba.ORBSingleton);
        assertSame(orb, ORB.init());
        // struct Tree { wstring name; sequence<Tree> kids; } in an any, in a stream with other data
        TypeCode tree = orb.create_struct_tc("IDL:orbtest/STree:1.0", "STree", new StructMember[] {
            new StructMember("name", orb.get_primitive_tc(TCKind.tk_wstring), null),
            new StructMember("kids", orb.create_sequence_tc(0, orb.create_recursive_tc("IDL:orbtest/STree:1.0")), null)});
        Any any = orb.create_any();
        // Bytes follow the struct's CDR layout: name, then kids as a count and its elements. That
        // makes "r€" with one kid named "kid" that has zero kids, and read_value binds them to the
        // recursive TypeCode.
        OutputStream out = any.create_output_stream();
        out.write_wstring("r\u20ac");
        out.write_ulong(1);
        out.write_wstring("kid");
        out.write_ulong(0);
        any.read_value(out.create_input_stream(), tree);
        out = orb.create_output_stream();
        out.write_any(any);
        out.write_wchar('\u00e9');
        out.write_fixed(new java.math.BigDecimal("-7.25"));
        ((org.omg.CORBA_2_3.portable.OutputStream) out).write_value(new java.util.Date(9));
        out.write_Object(null);
        InputStream in = out.create_input_stream();
        Any back = in.read_any();
        // Equality covers the value and the TypeCode, including the member built with
        // create_recursive_tc.
        assertTrue(back.equal(any) && back.type().equal(tree));
        // The any's own stream replays the four fields in the order they were written.
        InputStream value = back.create_input_stream();
        assertEquals("r\u20ac 1 kid 0", value.read_wstring() + " " + value.read_ulong() + " " + value.read_wstring() + " "
                     + value.read_ulong());
        assertEquals('\u00e9', in.read_wchar());
        // Fixed-point CDR carries digits and sign but no scale, so -7.25 comes back as -725 when
        // read without a TypeCode.
        assertEquals(new java.math.BigDecimal("-725"), in.read_fixed());
        assertEquals(new java.util.Date(9), ((org.omg.CORBA_2_3.portable.InputStream) in).read_value());
        assertEquals(null, in.read_Object());
    }

    @Test
    public void listsOfTheDii() throws Exception {
        NVList list = orb.create_list(0);
        Any a = orb.create_any();
        a.insert_long(3);
        list.add_value("a", a, org.omg.CORBA.ARG_IN.value);
        list.add_item("b", org.omg.CORBA.ARG_OUT.value).value().insert_string("out");
        list.add(org.omg.CORBA.ARG_INOUT.value);
        // Removing index 0 drops "a", so "b" moves to index 0 and the unnamed INOUT item to index
        // 1.
        list.remove(0);
        assertEquals(2, list.count());
        assertEquals("b out " + org.omg.CORBA.ARG_OUT.value,
                     list.item(0).name() + " " + list.item(0).value().extract_string() + " " + list.item(0).flags());
        assertEquals(org.omg.CORBA.ARG_INOUT.value, list.item(1).flags());
        assertEquals("n", orb.create_named_value("n", a, 0).name());
        ExceptionList exceptions = orb.create_exception_list();
        exceptions.add(orb.create_exception_tc(Echo.Oops.ID, "Oops", new StructMember[0]));
        assertEquals(Echo.Oops.ID, exceptions.item(0).id());
        org.omg.CORBA.ContextList contexts = orb.create_context_list();
        contexts.add("ctx");
        assertEquals("ctx", contexts.item(0));
        org.omg.CORBA.Environment env = orb.create_environment();
        env.exception(new NO_IMPLEMENT());
        assertTrue(env.exception() instanceof NO_IMPLEMENT);
        // Each case reaches one past the end, or below zero, of a list just filled: two
        // NamedValues, one exception TypeCode, one context. Every case must throw Bounds.
        for (int i = 0; i < 4; i++) {
            try {
                switch (i) {
                case 0: list.item(2); break;
                case 1: list.remove(-1); break;
                case 2: exceptions.item(1); break;
                default: contexts.remove(1);
                }
                fail();
            } catch (Bounds e) {
            }
        }
    }

    @Test
    public void codecsOfEachGiopVersion() throws Exception {
        CodecFactory factory = (CodecFactory) orb.resolve_initial_references("CodecFactory");
        Any any = orb.create_any();
        any.insert_string("coded");
        // Minor 0 to 2 select CDR encapsulation 1.0 to 1.2. encode carries the TypeCode with the
        // value and encode_value does not, so decode_value is handed any.type().
        for (byte minor = 0; minor < 3; minor++) {
            Codec codec = factory.create_codec(new Encoding(ENCODING_CDR_ENCAPS.value, (byte) 1, minor));
            assertEquals("coded", codec.decode(codec.encode(any)).extract_string());
            assertEquals("coded", codec.decode_value(codec.encode_value(any), any.type()).extract_string());
        }
        // Version 1.3 and a format other than ENCODING_CDR_ENCAPS must both be rejected with
        // UnknownEncoding.
        for (Encoding bad : new Encoding[] {new Encoding(ENCODING_CDR_ENCAPS.value, (byte) 1, (byte) 3),
                                            new Encoding((short) 1, (byte) 1, (byte) 2)}) {
            try {
                factory.create_codec(bad);
                fail();
            } catch (UnknownEncoding e) {
            }
        }
    }

    /**
     * Lets the refused calls be lambdas that throw checked exceptions, such as InvalidName from
     * resolve_initial_references, which Runnable would not allow.
     */
    interface Job {
        void run() throws Exception;
    }

    @Test
    public void theRestIsRefused() throws Exception {
        // object references need a full ORB, also in streams and in anys a codec decodes
        ORB full = Echo.initOrb();
        // The full ORB builds an object reference and an encoded any holding it; after destroy,
        // only these objects and bytes remain for the singleton to handle.
        org.omg.CORBA.Object ref = full.string_to_object("corbaloc::127.0.0.1:1/Key");
        Any any = full.create_any();
        any.insert_Object(ref);
        Encoding cdr = new Encoding(ENCODING_CDR_ENCAPS.value, (byte) 1, (byte) 2);
        byte[] encoded = ((CodecFactory) full.resolve_initial_references("CodecFactory")).create_codec(cdr).encode(any);
        full.destroy();
        // codecsOfEachGiopVersion shows that the last job can resolve CodecFactory and create this
        // codec, so its SecurityException has to come from decoding the reference inside the any.
        Job[] refused = {() -> orb.object_to_string(null), () -> orb.string_to_object("IOR:00"), orb::run,
            () -> orb.shutdown(false), orb::perform_work, orb::work_pending, orb::poll_next_response,
            () -> ((org.omg.CORBA_2_3.ORB) orb).register_value_factory(Echo.ID, null),
            () -> ((org.omg.CORBA_2_3.ORB) orb).lookup_value_factory(Echo.ID),
            () -> orb.create_output_stream().write_Object(ref),
            () -> ((CodecFactory) orb.resolve_initial_references("CodecFactory")).create_codec(cdr).decode(encoded)};
        for (Job job : refused) {
            try {
                job.run();
                fail();
            } catch (SecurityException e) {
            }
        }
        try {
            orb.get_current();
            fail();
        } catch (NO_IMPLEMENT e) {
        }
        // With no initial services listed, resolving RootPOA must throw InvalidName.
        assertEquals(0, orb.list_initial_services().length);
        try {
            orb.resolve_initial_references("RootPOA");
            fail();
        } catch (InvalidName e) {
        }
    }
}
