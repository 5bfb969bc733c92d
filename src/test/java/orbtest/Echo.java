package orbtest;

import java.util.Properties;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.ORB;
import org.omg.CORBA.UserException;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.Servant;

/**
 * The test interface, written as an IDL compiler would write its skeleton and client calls:
 * interface Echo { string echo(in string s); long add(in long a, in long b, out long product);
 * oneway void note(in string s); string last(); void fail(in long how) raises (Oops); }
 */
public class Echo extends Servant implements InvokeHandler {

    public static final String ID = "IDL:orbtest/Echo:1.0";

    /** exception Oops { string why; } */
    public static class Oops extends UserException {
        public static final String ID = "IDL:orbtest/Oops:1.0";
        public final String why;

        public Oops(String why) {
            super(ID);
            this.why = why;
        }
    }

    /**
     * volatile because the oneway note writes it and last reads it, possibly on different ORB
     * threads.
     */
    private volatile String last = "";

    public String[] _all_interfaces(POA poa, byte[] objectId) {
        return new String[] {ID};
    }

    /**
     * The arguments are read from in, in declaration order, before the reply is created.
     */
    public OutputStream _invoke(String op, InputStream in, ResponseHandler rh) {
        OutputStream out;
        switch (op) {
        case "echo":
            String s = in.read_string();
            out = rh.createReply();
            out.write_string("echo:" + s);
            return out;
        case "add":
            int a = in.read_long(), b = in.read_long();
            out = rh.createReply();
            // The return value goes first, then the out parameter: 3 and 4 give 7, then 12.
            out.write_long(a + b);
            out.write_long(a * b);
            return out;
        case "note":
            last = in.read_string();
            // note is oneway, so no reply is created and null is returned.
            return null;
        case "last":
            out = rh.createReply();
            out.write_string(last);
            return out;
        case "fail":
            int how = in.read_long();
            // how 1 gives a system exception with minor 7, and how 2 an unchecked exception out of
            // the servant. Any other value gives an Oops.
            if (how == 1)
                throw new BAD_PARAM("bad how", 7, CompletionStatus.COMPLETED_YES);
            if (how == 2)
                throw new IllegalStateException("servant failed");
            // A user exception reply carries the repository id first, then the members.
            out = rh.createExceptionReply();
            out.write_string(Oops.ID);
            out.write_string("how=" + how);
            return out;
        default:
            // Unknown names, like the peer's long one, get minor 0, and the operation never ran.
            throw new BAD_PARAM("no operation " + op, 0, CompletionStatus.COMPLETED_NO);
        }
    }

    // The client side, as a generated stub calls it: marshal, invoke, and marshal again on
    // RemarshalException (a location forward).

    public static String echo(org.omg.CORBA.Object target, String s) {
        return call(target, "echo", out -> out.write_string(s)).read_string();
    }

    /** Returns {a + b, a * b}: the result and the out parameter. */
    public static int[] add(org.omg.CORBA.Object target, int a, int b) {
        InputStream in = call(target, "add", out -> { out.write_long(a); out.write_long(b); });
        return new int[] {in.read_long(), in.read_long()};
    }

    public static void note(org.omg.CORBA.Object target, String s) {
        call(target, "note", out -> out.write_string(s));
    }

    public static String last(org.omg.CORBA.Object target) {
        return call(target, "last", out -> { }).read_string();
    }

    public static void fail(org.omg.CORBA.Object target, int how) throws Oops {
        try {
            call(target, "fail", out -> out.write_long(how));
        } catch (AppException e) {
            throw new Oops(e.in.read_string());
        }
    }

    private static class AppException extends RuntimeException {
        final InputStream in;

        AppException(InputStream in) {
            this.in = in;
        }
    }

    private static InputStream call(org.omg.CORBA.Object target, String op,
                                    java.util.function.Consumer<OutputStream> args) {
        ObjectImpl o = (ObjectImpl) target;
        // Each pass builds a new request. The loop repeats only on a location forward and ends
        // with a reply or an exception.
        while (true) {
            // Only note is oneway, and every other operation expects a response.
            OutputStream out = o._request(op, !op.equals("note"));
            args.accept(out);
            try {
                return o._invoke(out);
            } catch (ApplicationException e) {
                InputStream in = e.getInputStream();
                // The id is consumed here, so only the member why remains in the stream for Oops.
                // Any other id becomes UNKNOWN.
                if (!in.read_string().equals(Oops.ID))
                    throw new org.omg.CORBA.UNKNOWN(e.getId());
                throw new AppException(in);
            } catch (org.omg.CORBA.portable.RemarshalException e) {
                // marshal the request again for the new target
            }
        }
    }

    /** Activates a new Echo in the ORB's RootPOA, lets the POA manager in, returns the reference. */
    public static org.omg.CORBA.Object serve(ORB orb) throws Exception {
        POA root = org.omg.PortableServer.POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
        // The POA only dispatches requests once its manager is active.
        root.the_POAManager().activate();
        return root.servant_to_reference(new Echo());
    }

    /** Starts an ORB of this project with the given extra properties (name, value, ...). */
    public static ORB initOrb(String... props) {
        return initOrbArgs(new String[0], props);
    }

    /** The same, with arguments for ORB.init. */
    public static ORB initOrbArgs(String[] args, String... props) {
        Properties p = new Properties();
        // These two properties select the project's ORB classes, not the JDK's.
        p.put("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        p.put("org.omg.CORBA.ORBSingletonClass", "com.ibm.rmi.corba.ORBSingleton");
        // References made by this ORB carry the loopback address.
        p.put("com.ibm.CORBA.LocalHost", "127.0.0.1");
        // Properties come in name and value pairs, and a pair overrides a default above with the
        // same name. An odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < props.length; i += 2)
            p.put(props[i], props[i + 1]);
        return ORB.init(args, p);
    }
}
