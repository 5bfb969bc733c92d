/*
 * Two ORBs in one JVM exchange valuetypes, make user policies and consult a container plugin. The
 * server is started with properties naming the Container plugin and the Init initializer, while
 * the client gets neither. start() registers the Point factory on both ORBs, activates the root
 * POA and hands the client a stringified reference to a Shapes servant. The tests then send Point
 * graphs through mirror, create Limit policies, and read the shared static log that Init and
 * Container fill while the server is set up, so they rely on start() having run first.
 */
package orbtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_POLICY_TYPE;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.ORB;
import org.omg.CORBA.Policy;
import org.omg.CORBA.PolicyError;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.ValueMember;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.CORBA.portable.StreamableValue;
import org.omg.CORBA.portable.ValueFactory;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitializer;
import org.omg.PortableInterceptor.PolicyFactory;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;
import org.omg.PortableServer.Servant;

import com.ibm.CORBA.iiop.J2EEContainerPlugin;

/** A valuetype argument through its registered factory; policy factories; ORB plugins. */
public class ValueTest {

    /**
     * valuetype Point { public long x, y; public Point next; factory create(long x, long y); },
     * as an IDL compiler writes it (the Helper's read and write folded in).
     */
    public static abstract class Point implements StreamableValue {
        /**
         * The one id used three ways: as the expected type in read_value and write_value, as the
         * key FACTORY is registered under, and as each member's defining type.
         */
        public static final String ID = "IDL:orbtest/Point:1.0";
        public int x, y;
        public Point next;

        /**
         * Only Point's own id. Point3 puts its id first and Point's after it, which is what lets a
         * receiver that lacks Point3 read the Point part.
         */
        public String[] _truncatable_ids() {
            return new String[] {ID};
        }

        /**
         * The order must match _write: x, y, then next as a nested value. Because next goes
         * through read_value, a value that was already read comes back as the same object, which
         * is how the cycle in the test survives.
         */
        public void _read(InputStream in) {
            x = in.read_long();
            y = in.read_long();
            next = read(in);
        }

        public void _write(OutputStream out) {
            out.write_long(x);
            out.write_long(y);
            write(out, next);
        }

        /**
         * next cannot name the TypeCode being built, so a recursive TypeCode refers back to it by
         * ID. There is no concrete base, hence the null.
         */
        public TypeCode _type() {
            ORB orb = ORB.init();
            TypeCode l = orb.get_primitive_tc(TCKind.tk_long);
            short pub = org.omg.CORBA.PUBLIC_MEMBER.value;
            return orb.create_value_tc(ID, "Point", org.omg.CORBA.VM_NONE.value, null, new ValueMember[] {
                new ValueMember("x", "", ID, "", l, null, pub), new ValueMember("y", "", ID, "", l, null, pub),
                new ValueMember("next", "", ID, "", orb.create_recursive_tc(ID), null, pub)});
        }

        /**
         * Only the CORBA_2_3 stream has read_value, hence the cast. A null value comes back as
         * null, as the test's mirror(shapes, null) checks.
         */
        static Point read(InputStream in) {
            return (Point) ((org.omg.CORBA_2_3.portable.InputStream) in).read_value(ID);
        }

        static void write(OutputStream out, Point p) {
            ((org.omg.CORBA_2_3.portable.OutputStream) out).write_value(p, ID);
        }
    }

    /** What the user writes: the implementation and its factory. */
    static class PointImpl extends Point { }

    /**
     * The ORB fills the given PointImpl through its _read. Every value read under Point.ID
     * therefore becomes a PointImpl, including the Point part of a truncated Point3.
     */
    static final ValueFactory FACTORY = in -> in.read_value(new PointImpl());

    /** valuetype Point3 : truncatable Point { public long z; } */
    static class Point3 extends Point {
        /**
         * Written after Point's fields, so a receiver that truncates to Point reads x, y and next
         * and drops z.
         */
        public int z;

        public String[] _truncatable_ids() {
            return new String[] {"IDL:orbtest/Point3:1.0", ID};
        }

        public void _read(InputStream in) {
            super._read(in);
            z = in.read_long();
        }

        public void _write(OutputStream out) {
            super._write(out);
            out.write_long(z);
        }
    }

    /**
     * next is left null, which ends a chain.
     */
    static Point point(int x, int y) {
        Point p = new PointImpl();
        p.x = x;
        p.y = y;
        return p;
    }

    /** interface Shapes { Point mirror(in Point p); }: negates every point of the chain. */
    static class Shapes extends Servant implements InvokeHandler {
        public String[] _all_interfaces(POA poa, byte[] objectId) {
            return new String[] {"IDL:orbtest/Shapes:1.0"};
        }

        /**
         * The operation name is not checked, so every request is handled as mirror.
         */
        public OutputStream _invoke(String op, InputStream in, ResponseHandler rh) {
            Point p = Point.read(in);
            // The loop stops at null or at the first x that is not positive. For the cycle
            // (1,2)->(3,4)->back: it makes (-1,-2), then (-3,-4), then meets x = -1 and stops, so
            // a cycle cannot loop forever.
            for (Point c = p; c != null && c.x > 0; c = c.next) {
                c.x = -c.x;
                c.y = -c.y;
            }
            // The same graph, cycle included, is written back into the reply.
            OutputStream out = rh.createReply();
            Point.write(out, p);
            return out;
        }
    }

    static Point mirror(org.omg.CORBA.Object target, Point p) throws Exception {
        // true asks for a reply; _invoke sends the request and returns the reply stream, which is
        // read back as a Point.
        OutputStream out = ((ObjectImpl) target)._request("mirror", true);
        Point.write(out, p);
        return Point.read(((ObjectImpl) target)._invoke(out));
    }

    static final int LIMIT = 0x4f540010;
    /**
     * Filled by Init and Container during ORB setup. The tests only use contains, so order and
     * duplicates do not matter.
     */
    static final List<String> log = new Vector<>();
    /**
     * Set in start() and shared by every test.
     */
    static ORB server, client;
    static org.omg.CORBA.Object shapes;

    /** A user policy and the initializer that registers its factory. */
    static class Limit extends LocalObject implements Policy {
        final int value;

        Limit(int value) { this.value = value; }

        public int policy_type() { return LIMIT; }

        public Policy copy() { return new Limit(value); }

        public void destroy() { }
    }

    public static class Init extends LocalObject implements ORBInitializer, PolicyFactory {
        /**
         * The Any must hold a long; the test inserts 5 with insert_long.
         */
        public Policy create_policy(int type, Any value) { return new Limit(value.extract_long()); }

        public void pre_init(ORBInitInfo info) { }

        /**
         * Registers the same type twice. Each BAD_INV_ORDER is logged as "registered twice", which
         * policyFactoryMakesPolicies looks for.
         */
        public void post_init(ORBInitInfo info) {
            for (int i = 0; i < 2; i++) {
                try {
                    info.register_policy_factory(LIMIT, this);
                } catch (BAD_INV_ORDER e) {
                    log.add("registered twice");
                }
            }
        }
    }

    /** A container plugin that refuses one value factory registration. */
    public static class Container implements J2EEContainerPlugin {
        /**
         * The test has no handle on the plugin instance, so init keeps the ORB here for
         * pluginIsLoadedAndConsulted to compare with server.
         */
        static com.ibm.CORBA.iiop.ORB orb;

        public void init(com.ibm.CORBA.iiop.ORB orb) { Container.orb = orb; }

        public void checkShutdown() { }

        public void checkDestroy() { }

        /**
         * Each value factory registration on the server passes through here. Any id containing
         * "Refused" gets NO_PERMISSION, which reaches the caller of register_value_factory.
         */
        public void checkRegister_value_factory(String id) {
            log.add("register " + id);
            if (id.contains("Refused"))
                throw new NO_PERMISSION(id);
        }

        public void checkUnregister_value_factory(String id) { }
    }

    @BeforeClass
    public static void start() throws Exception {
        server = Echo.initOrb("com.ibm.CORBA.ListenerPort", "0",
                              "com.ibm.CORBA.ORBPluginClass." + Container.class.getName(), "",
                              "org.omg.PortableInterceptor.ORBInitializerClass." + Init.class.getName(), "");
        client = Echo.initOrb();
        // Both sides read a Point: the server reads the request, the client reads the reply. The
        // server's registration also logs "register IDL:orbtest/Point:1.0".
        for (ORB orb : new ORB[] {server, client})
            ((org.omg.CORBA_2_3.ORB) orb).register_value_factory(Point.ID, FACTORY);
        POA root = POAHelper.narrow(server.resolve_initial_references("RootPOA"));
        root.the_POAManager().activate();
        // Going through the stringified reference gives the client a reference on its own ORB to
        // the server's object.
        shapes = client.string_to_object(server.object_to_string(root.servant_to_reference(new Shapes())));
    }

    @AfterClass
    public static void stop() {
        client.destroy();
        server.destroy();
    }

    @Test
    public void valueArgumentsGoThroughTheirFactory() throws Exception {
        Point p = point(1, 2);
        p.next = point(3, 4);
        p.next.next = p; // a cycle: the second time p is written as an indirection
        Point r = mirror(shapes, p);
        // The reply is read on the client through FACTORY, hence a PointImpl.
        assertTrue(r instanceof PointImpl);
        assertEquals(-1, r.x);
        assertEquals(-2, r.y);
        assertEquals(-3, r.next.x);
        // The indirection keeps the cycle: the third link is the first object again.
        assertSame(r, r.next.next);
        assertNull(mirror(shapes, null));

        Point3 p3 = new Point3();
        p3.x = 5;
        p3.next = point(6, 7);
        r = mirror(shapes, p3); // the server knows no Point3: it reads the Point in it
        // The server's reply holds only a Point, so the z of 5 is gone.
        assertEquals(PointImpl.class, r.getClass());
        assertEquals(-5, r.x);
        assertEquals(-6, r.next.x);
    }

    @Test
    public void policyFactoryMakesPolicies() throws Exception {
        Any v = server.create_any();
        v.insert_long(5);
        Policy p = server.create_policy(LIMIT, v);
        assertEquals(LIMIT, p.policy_type());
        assertEquals(5, ((Limit) p).value);
        try {
            // The client ORB has no Init, so no factory is registered for LIMIT and it answers
            // with PolicyError BAD_POLICY_TYPE.
            client.create_policy(LIMIT, v);
            fail();
        } catch (PolicyError e) {
            assertEquals(BAD_POLICY_TYPE.value, e.reason);
        }
        assertTrue(log.contains("registered twice"));
    }

    @Test
    public void pluginIsLoadedAndConsulted() {
        // The ORB handed to Container.init is the server itself.
        assertSame(server, Container.orb);
        assertTrue(log.contains("register " + Point.ID));
        try {
            ((org.omg.CORBA_2_3.ORB) server).register_value_factory("IDL:orbtest/Refused:1.0", FACTORY);
            fail();
        } catch (NO_PERMISSION expected) {
        }
        // the client ORB has no such plugin
        ((org.omg.CORBA_2_3.ORB) client).register_value_factory("IDL:orbtest/Refused:1.0", FACTORY);
    }
}
