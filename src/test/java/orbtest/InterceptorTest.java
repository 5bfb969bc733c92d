/*
 * Installs one ORBInitializer in a server ORB and a client ORB in this JVM and checks the order
 * and data of every interception point through a shared log. post_init stores a PICurrent slot id
 * and a CDR Codec in statics, which all the interceptors use. Since both ORBs run it, the values
 * stored last are the ones kept. Tests set a thread's slot value, and its text steers the
 * interceptors: deny, spoil, forward, cforward and eforward raise exceptions or forwards. The log,
 * cleared before each test and by slot(String), is then compared with the expected sequence.
 */
package orbtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.omg.CORBA.Any;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.NO_RESOURCES;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.UserException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.CORBA.portable.ServantObject;
import org.omg.IOP.Codec;
import org.omg.IOP.ENCODING_CDR_ENCAPS;
import org.omg.IOP.Encoding;
import org.omg.IOP.ServiceContext;
import org.omg.IOP.TaggedComponent;
import org.omg.PortableInterceptor.ClientRequestInfo;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.Current;
import org.omg.PortableInterceptor.CurrentHelper;
import org.omg.PortableInterceptor.ForwardRequest;
import org.omg.PortableInterceptor.IORInfo;
import org.omg.PortableInterceptor.IORInterceptor;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitializer;
import org.omg.PortableInterceptor.ServerRequestInfo;
import org.omg.PortableInterceptor.ServerRequestInterceptor;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;

/**
 * Portable interceptors between two ORBs that run the same initializer: service contexts both
 * ways (their data through the initializer's Codec), PICurrent slots, exceptions and
 * ForwardRequest at the interception points, colocated calls, IOR components.
 */
public class InterceptorTest {

    /**
     * The tags that the service context and the IOR component are written and looked up under.
     */
    static final int CONTEXT = 0x4f540001, COMPONENT = 0x4f540002;
    /**
     * A Vector, because interceptors on ORB threads and the test thread append to it.
     */
    static final List<String> log = new Vector<>();
    static int slot;
    static Codec codec;
    static ORB server, client;
    static org.omg.CORBA.Object echo, other;
    /**
     * Never reset, so each server or client forward happens only for the first matching request in
     * a run.
     */
    static int forwards, clientForwards;

    /**
     * Lets lambdas that throw UserException pass through unchecked.
     */
    interface Call<T> {
        T call() throws UserException;
    }

    /** The checked exceptions of the PI operations, which these tests never expect, unchecked. */
    static <T> T unchecked(Call<T> c) {
        try {
            return c.call();
        } catch (UserException e) {
            throw new IllegalStateException(e);
        }
    }

    public static class Init extends LocalObject implements ORBInitializer {
        public void pre_init(ORBInitInfo info) { }

        public void post_init(ORBInitInfo info) {
            slot = info.allocate_slot_id();
            // A CDR encapsulation in version 1.2, used to encode and decode the service context
            // data.
            Encoding cdr = new Encoding(ENCODING_CDR_ENCAPS.value, (byte) 1, (byte) 2);
            codec = unchecked(() -> info.codec_factory().create_codec(cdr));
            unchecked(() -> {
                info.add_client_request_interceptor(new Client());
                info.add_server_request_interceptor(new Server());
                info.add_ior_interceptor(new Ior());
                return null;
            });
        }
    }

    /**
     * Gives "-" for an Any that holds no string, such as a slot that was never set.
     */
    static String text(Any a) { return a.type().kind() == TCKind.tk_string ? a.extract_string() : "-"; }

    static Any any(String value) {
        // Any values are created by the singleton ORB, so no full ORB is needed.
        Any a = ORB.init().create_any();
        a.insert_string(value);
        return a;
    }

    /** Service context data: a string in an Any, through the initializer's Codec. */
    static ServiceContext context(String value) {
        return new ServiceContext(CONTEXT, unchecked(() -> codec.encode(any(value))));
    }

    static String text(ServiceContext context) { return text(unchecked(() -> codec.decode(context.context_data))); }

    /** The slot in the request's scope. */
    static String slot(org.omg.PortableInterceptor.RequestInfo ri) { return text(unchecked(() -> ri.get_slot(slot))); }

    /** The slot in the thread's scope; sets it to value first when value is not null. */
    static String slot(ORB orb, String value) {
        // PICurrent holds the slots of the calling thread, apart from the request's own slots.
        Current current = CurrentHelper.narrow(unchecked(() -> orb.resolve_initial_references("PICurrent")));
        if (value != null)
            unchecked(() -> { current.set_slot(slot, any(value)); return null; });
        return text(unchecked(() -> current.get_slot(slot)));
    }

    static abstract class Named extends LocalObject {
        public String name() { return getClass().getSimpleName(); }

        public void destroy() { }
    }

    static class Client extends Named implements ClientRequestInterceptor {
        /**
         * Logs the operation, the slot value and the bytes of the IOR component, which are [1, 2,
         * 3] on every reference made by these ORBs.
         */
        public void send_request(ClientRequestInfo ri) throws ForwardRequest {
            String v = slot(ri);
            log.add("send_request " + ri.operation() + " " + v + " "
                    + Arrays.toString(ri.get_effective_component(COMPONENT).component_data));
            // For cforward, only the first send forwards to B; the resent request then logs
            // whether its effective target is B.
            if (v.equals("cforward") && clientForwards++ == 0)
                throw new ForwardRequest(client.string_to_object(server.object_to_string(other)));
            if (v.equals("cforward"))
                log.add("effective target is B: " + ri.effective_target()._is_equivalent(other));
            // For eforward, a request aimed at A is forwarded to B. Together with
            // receive_exception this makes the chain dead port to A to B.
            if (v.equals("eforward") && ri.effective_target()._is_equivalent(echo))
                throw new ForwardRequest(client.string_to_object(server.object_to_string(other)));
            // Sends the slot text to the server, where receive_request_service_contexts reads it
            // back.
            ri.add_request_service_context(context(v), false);
        }

        public void send_poll(ClientRequestInfo ri) { }

        public void receive_reply(ClientRequestInfo ri) {
            log.add("receive_reply " + text(ri.get_reply_service_context(CONTEXT)));
        }

        public void receive_exception(ClientRequestInfo ri) throws ForwardRequest {
            log.add("receive_exception " + ri.received_exception_id());
            // When the eforward request fails, it is forwarded to A.
            if (slot(ri).equals("eforward"))
                throw new ForwardRequest(echo);
        }

        public void receive_other(ClientRequestInfo ri) { log.add("receive_other " + ri.reply_status()); }
    }

    static class Server extends Named implements ServerRequestInterceptor {
        /**
         * Copies the context into the request slot with the prefix "srv:". receive_request and
         * send_reply read it there, and the servant's thread sees it too.
         */
        public void receive_request_service_contexts(ServerRequestInfo ri) {
            String v = text(ri.get_request_service_context(CONTEXT));
            log.add("rrsc " + v);
            unchecked(() -> { ri.set_slot(slot, any("srv:" + v)); return null; });
        }

        public void receive_request(ServerRequestInfo ri) throws ForwardRequest {
            String v = slot(ri);
            log.add("receive_request " + ri.target_most_derived_interface() + " " + v);
            if (v.equals("srv:deny"))
                throw new NO_PERMISSION("denied", 7, CompletionStatus.COMPLETED_NO);
            // Forwards only the first such request. The server then logs send_other, and the
            // client logs receive_other 3, the LOCATION_FORWARD status, before the request goes to
            // B.
            if (v.equals("srv:forward") && forwards++ == 0)
                throw new ForwardRequest(other);
        }

        public void send_reply(ServerRequestInfo ri) {
            String v = slot(ri);
            log.add("send_reply");
            // endsWith, because the servant has already rewritten the slot to "A>srv:spoil".
            if (v.endsWith("srv:spoil"))
                throw new NO_RESOURCES("spoilt", 9, CompletionStatus.COMPLETED_YES);
            // The reply context carries the slot as the servant left it, and the client logs that
            // value in receive_reply.
            ri.add_reply_service_context(context(v), false);
        }

        public void send_exception(ServerRequestInfo ri) {
            log.add("send_exception " + unchecked(() -> ri.sending_exception().type().id()));
        }

        public void send_other(ServerRequestInfo ri) { log.add("send_other"); }
    }

    static class Ior extends Named implements IORInterceptor {
        public void establish_components(IORInfo info) {
            info.add_ior_component(new TaggedComponent(COMPONENT, new byte[] {1, 2, 3}));
        }
    }

    /** An Echo that notes its thread's PICurrent slot and marks it with its tag. */
    static class Noting extends Echo {
        final String tag;

        Noting(String tag) { this.tag = tag; }

        public OutputStream _invoke(String op, InputStream in, ResponseHandler rh) {
            // Reads the thread's slot, then sets it to tag>old. For example, A with srv:hello
            // stores "A>srv:hello" and logs "A A>srv:hello".
            log.add(tag + " " + slot(server, tag + ">" + slot(server, null)));
            return super._invoke(op, in, rh);
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        // Registers Init by property name; the value of the property is not used.
        String init = "org.omg.PortableInterceptor.ORBInitializerClass." + Init.class.getName();
        server = Echo.initOrb("com.ibm.CORBA.ListenerPort", "0", init, "");
        client = Echo.initOrb(init, "");
        POA root = POAHelper.narrow(server.resolve_initial_references("RootPOA"));
        root.the_POAManager().activate();
        // A is reached remotely through the client ORB.
        echo = client.string_to_object(server.object_to_string(root.servant_to_reference(new Noting("A"))));
        // B stays a server-side reference: it is the target of forwards and the object of the
        // colocated call.
        other = root.servant_to_reference(new Noting("B"));
    }

    @AfterClass
    public static void stop() {
        client.destroy();
        server.destroy();
    }

    /** Sets the client thread's slot, clears the log. */
    static void slot(String value) {
        // The thread's slot is set through the client ORB; the log is cleared afterwards, so only
        // the call that follows is recorded.
        slot(client, value);
        log.clear();
    }

    @Before
    public void clear() { log.clear(); }

    @Test
    public void contextsAndSlotsFlowThroughEveryPoint() throws Exception {
        slot("hello");
        assertEquals("echo:x", Echo.echo(echo, "x"));
        // the servant's change of its thread's slot is seen by send_reply; the client's slot stays
        assertEquals("[send_request echo hello [1, 2, 3], rrsc hello, receive_request " + Echo.ID + " srv:hello, "
                     + "A A>srv:hello, send_reply, receive_reply A>srv:hello]", log.toString());
        // The client thread's own slot keeps "hello"; only the request scope carried the changed
        // values.
        assertEquals("hello", slot(client, null));
    }

    @Test
    public void exceptionsAndForwardsAtInterceptionPoints() throws Exception {
        slot("deny");
        try {
            Echo.echo(echo, "x");
            fail();
        } catch (NO_PERMISSION e) {
            assertEquals(7, e.minor);
        }
        String noPermission = "IDL:omg.org/CORBA/NO_PERMISSION:1.0", denied = "send_request echo deny [1, 2, 3], "
            + "rrsc deny, receive_request " + Echo.ID + " srv:deny, send_exception " + noPermission
            + ", receive_exception " + noPermission;
        assertEquals("[" + denied + ", " + denied + "]", log.toString()); // the ORB retries NO_PERMISSION once

        slot("spoil"); // the servant ran, but send_reply's exception replaces the reply
        try {
            Echo.echo(echo, "x");
            fail();
        } catch (NO_RESOURCES e) {
            assertEquals(CompletionStatus.COMPLETED_YES, e.completed);
        }
        // The servant ran, but the client sees only the exception that send_reply raised.
        assertEquals("receive_exception IDL:omg.org/CORBA/NO_RESOURCES:1.0", log.get(log.size() - 1));

        slot("user");
        try {
            Echo.fail(echo, 0);
            fail();
        } catch (Echo.Oops e) {
            assertEquals("receive_exception " + Echo.Oops.ID, log.get(log.size() - 1));
        }

        slot("forward");
        assertEquals("echo:x", Echo.echo(echo, "x"));
        String forward = "send_request echo forward [1, 2, 3], rrsc forward, receive_request " + Echo.ID
            + " srv:forward, ";
        // The first pass goes to A and is forwarded; the request is then sent again and served by
        // B.
        assertEquals("[" + forward + "send_other, receive_other 3, "
                     + forward + "B B>srv:forward, send_reply, receive_reply B>srv:forward]", log.toString());

        slot("cforward"); // the client's own interceptor forwards: the request is sent again, to B
        // C is only the reference called. The forward from the client interceptor means the log
        // shows B, never C.
        assertEquals("echo:x", Echo.echo(client.string_to_object(server.object_to_string(
            POAHelper.narrow(server.resolve_initial_references("RootPOA")).servant_to_reference(new Noting("C")))), "x"));
        assertEquals("[send_request echo cforward [1, 2, 3], send_request echo cforward [1, 2, 3], "
                     + "effective target is B: true, rrsc cforward, receive_request " + Echo.ID + " srv:cforward, "
                     + "B B>srv:cforward, send_reply, receive_reply B>srv:cforward]", log.toString());
    }

    @Test(timeout = 10000)
    public void forwardsOfARequestSentAgain() throws Exception {
        // A socket with a backlog of 1; the thread below closes every connection it accepts.
        try (ServerSocket peer = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // B's reference at a server that drops every connection: the request fails once sent
            new Thread(() -> { try { while (true) peer.accept().close(); } catch (IOException end) { } }).start();
            // A reference to B whose profile port is changed to that socket, so the first attempt
            // fails after it is sent.
            com.ibm.rmi.IOR ior = new com.ibm.rmi.IOR((com.ibm.rmi.ORB) client, server.object_to_string(other));
            ((com.ibm.rmi.Profile) ior.getProfile()).setPort(peer.getLocalPort());
            slot("eforward"); // receive_exception sends the failed request to A, send_request sends it on to B
            assertEquals("echo:x", Echo.echo(client.string_to_object(ior.stringify()), "x"));
            // The call ends at B with the slot as B's servant set it.
            assertEquals("receive_reply B>srv:eforward", log.get(log.size() - 1));
        }
    }

    @Test
    public void colocatedCallsRunTheInterceptors() throws Exception {
        // The call runs inside the server ORB, so it is the server thread's slot that is set.
        slot(server, "local");
        ObjectImpl o = (ObjectImpl) other;
        // Runs the client and server interception points in this thread. Since _invoke is never
        // called, the log has no Noting entry, only "servant B" between receive_request and
        // send_reply.
        ServantObject so = o._servant_preinvoke("echo", Echo.class);
        log.add("servant " + ((Noting) so.servant).tag);
        o._servant_postinvoke(so);
        // on this path the target is the reference itself, here an untyped one
        assertEquals("[send_request echo local [1, 2, 3], rrsc local, "
                     + "receive_request IDL:omg.org/CORBA/Object:1.0 srv:local, "
                     + "servant B, send_reply, receive_reply srv:local]", log.toString());
    }

    @Test
    public void iorInterceptorComponentIsInNewReferences() throws Exception {
        POA root = POAHelper.narrow(server.resolve_initial_references("RootPOA"));
        // A child POA created after the IOR interceptor was registered, with default policies.
        POA child = root.create_POA("child", root.the_POAManager(), null);
        org.omg.CORBA.Object ref = child.id_to_reference(child.activate_object(new Echo()));
        slot("child");
        // The new reference must already carry the component, as the first log entry shows.
        Echo.echo(client.string_to_object(server.object_to_string(ref)), "x");
        assertEquals("send_request echo child [1, 2, 3]", log.get(0));
        // Destroying the child frees the name "child" for any later create_POA.
        child.destroy(true, true);
    }
}
