import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.omg.CORBA.ARG_IN;
import org.omg.CORBA.ORB;
import org.omg.CORBA.Request;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitializer;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;
import org.omg.PortableServer.Servant;

/**
 * A server ORB serves a Greeter (interface Greeter { string greet(in string name); }) from its
 * RootPOA, writes its reference to a file and publishes it for corbaloc as "Greeter"; a client
 * ORB calls it through a stub's _request/_invoke and through the DII, and prints the replies.
 *
 *   java -cp <classpath> example/Greeter.java [host] [port]
 */
public class Greeter extends Servant implements InvokeHandler {

    public String[] _all_interfaces(POA poa, byte[] id) {
        return new String[] {"IDL:example/Greeter:1.0"};
    }

    /**
     * Every operation is answered as greet: one string argument is read and one string is replied,
     * whatever op names.
     */
    public OutputStream _invoke(String op, InputStream in, ResponseHandler rh) {
        String name = in.read_string();
        OutputStream out = rh.createReply();
        // For the name "DII caller" the reply is "Hello, DII caller! (10 letters, served by the
        // server ORB)".
        out.write_string("Hello, " + name + "! (" + name.length() + " letters, served by the server ORB)");
        return out;
    }

    /**
     * Runs while the server ORB starts: activates the Greeter in the RootPOA and registers it as
     * the initial reference "Greeter", which the ORB publishes for corbaloc.
     */
    public static class Publisher extends org.omg.CORBA.LocalObject implements ORBInitializer {
        /**
         * Set by post_init while the server ORB starts, so it holds the reference once init
         * returns. It stays null in an ORB started without a port, which runs no Publisher.
         */
        static org.omg.CORBA.Object ref;

        public void pre_init(ORBInitInfo info) {
        }

        public void post_init(ORBInitInfo info) {
            try {
                POA root = POAHelper.narrow(info.resolve_initial_references("RootPOA"));
                // The manager must be active, or requests to the Greeter are held instead of
                // dispatched.
                root.the_POAManager().activate();
                ref = root.servant_to_reference(new Greeter());
                info.register_initial_reference("Greeter", ref);
            } catch (Exception e) {
                // post_init declares no checked exceptions, so failures leave as a CORBA system
                // exception.
                throw new org.omg.CORBA.INITIALIZE(e.toString());
            }
        }
    }

    static ORB init(String host, String port) {
        Properties props = new Properties();
        props.put("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        props.put("org.omg.CORBA.ORBSingletonClass", "com.ibm.rmi.corba.ORBSingleton");
        props.put("com.ibm.CORBA.LocalHost", host);
        // Only the server ORB gets a listener port and the Publisher. The client passes null and
        // gets neither.
        if (port != null) {
            props.put("com.ibm.CORBA.ListenerPort", port);
            // The initializer is named by the key suffix; the value is not read.
            props.put("org.omg.PortableInterceptor.ORBInitializerClass." + Publisher.class.getName(), "");
        }
        return ORB.init(new String[0], props);
    }

    public static void main(String[] args) throws Exception {
        String host = args.length > 0 ? args[0] : "127.0.0.1";
        String port = args.length > 1 ? args[1] : "12809";

        // The server.
        ORB server = init(host, port);
        Path file = Files.createTempFile("greeter", ".ior");
        // Publisher.ref is set by now, because init ran post_init before returning.
        Files.writeString(file, server.object_to_string(Publisher.ref));
        // run blocks until shutdown, so it gets its own thread.
        Thread serverThread = new Thread(server::run);
        serverThread.start();

        // The client.
        ORB client = init(host, null);
        org.omg.CORBA.Object greeter = client.string_to_object(Files.readString(file));

        ObjectImpl stub = (ObjectImpl) greeter;
        // true asks for a reply; greet is not oneway.
        OutputStream out = stub._request("greet", true);
        out.write_string("stub caller");
        System.out.println("_invoke:  " + stub._invoke(out).read_string());

        Request request = greeter._request("greet");
        request.add_in_arg().insert_string("DII caller");
        // The return type must be set before invoke, or return_value has no string to extract.
        request.set_return_type(client.get_primitive_tc(TCKind.tk_string));
        request.invoke();
        System.out.println("DII:      " + request.return_value().extract_string());

        // "Greeter" is found through the initial reference registered in post_init. host and port
        // must match the server's listener.
        org.omg.CORBA.Object byName = client.string_to_object("corbaloc::" + host + ":" + port + "/Greeter");
        out = ((ObjectImpl) byName)._request("greet", true);
        out.write_string("corbaloc caller");
        System.out.println("corbaloc: " + ((ObjectImpl) byName)._invoke(out).read_string());

        // The client goes first. shutdown(true) waits for requests in progress, and run returns
        // after it, so the join ends before destroy.
        client.destroy();
        server.shutdown(true);
        serverThread.join();
        server.destroy();
        Files.delete(file);
    }
}
