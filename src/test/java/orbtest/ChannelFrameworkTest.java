/*
 * Runs Echo calls over the channel-framework transport and checks fragmentation, location
 * forwards, server shutdown, connection service contexts and asynchronous fragment writes. Two
 * ORBs in this JVM take part, plus a default-mode ORB in a child process. start builds the shared
 * state once: a server and a client ORB that both use 256-byte fragments, the Echo reference as
 * text and as an object, and the peer process together with its pipes. The two peer tests talk to
 * the peer line by line, so each line sent to it must be matched by the two lines it prints back.
 * stop tears everything down only when start got past its assumption.
 */
package orbtest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TRANSIENT;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.CORBA.portable.UnknownException;
import org.omg.PortableServer.ForwardRequest;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;
import org.omg.PortableServer.RequestProcessingPolicyValue;
import org.omg.PortableServer.Servant;
import org.omg.PortableServer.ServantLocator;
import org.omg.PortableServer.ServantLocatorPackage.CookieHolder;
import org.omg.PortableServer.ServantRetentionPolicyValue;

import com.ibm.CORBA.channel.giop.GIOPMessageContext;
import com.ibm.CORBA.channel.giop.GIOPWriteCompletedCallback;
import com.ibm.rmi.channel.giop.MessageWriter;
import com.ibm.rmi.iiop.GIOPMessageContextBase;
import com.ibm.rmi.iiop.Message;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.channel.framework.VirtualConnection;
import com.ibm.wsspi.tcp.channel.TCPWriteCompletedCallback;

/**
 * The calls of InvocationTest again with com.ibm.CORBA.TransportMode=ChannelFramework (set for this JVM by
 * the channel-framework surefire execution), plus fragments, a location forward, a shut-down server, the
 * service contexts of a server connection, a fragmented message written asynchronously, and messages
 * fragmented otherwise: by a default-mode ORB in another JVM, and in GIOP 1.1.
 */
public class ChannelFrameworkTest {

    /**
     * The server listens on a port the system picks; the client makes every call in these tests.
     */
    static ORB server, client;
    static org.omg.CORBA.Object echo;
    /**
     * Kept as text so it can be handed to the peer process and to the GIOP 1.1 helper.
     */
    static String echoIor;
    /** A DefaultModePeer: a default-mode ORB in a JVM of its own, its stdin and its stdout. */
    static Process peer;
    static PrintStream toPeer;
    static BufferedReader fromPeer;
    static org.omg.CORBA.Object peerEcho;

    @BeforeClass
    public static void start() throws Exception {
        // -Dtest=... runs this class in the default execution too: there it is skipped
        Assume.assumeTrue("ChannelFramework".equals(System.getProperty("com.ibm.CORBA.TransportMode")));
        // small fragments both ways: a long request and its long reply go out in many GIOP 1.2 Fragments
        server = Echo.initOrb("com.ibm.CORBA.ListenerPort", "0", "com.ibm.CORBA.FragmentSize", "256");
        // The client also fragments, so long requests are split on the way out as well as on the
        // way back.
        client = Echo.initOrb("com.ibm.CORBA.FragmentSize", "256");
        // Echo.serve activates the POA manager, so the reference answers as soon as it is
        // returned.
        echoIor = server.object_to_string(Echo.serve(server));
        echo = client.string_to_object(echoIor);
        // Starts the same java binary with the same class path, so the peer can load Echo and the
        // ORB classes. Its stderr goes to this process's stderr, so the peer's failures show in
        // the test output.
        peer = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                                  System.getProperty("java.class.path"), DefaultModePeer.class.getName())
            .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Autoflush makes each println reach the peer at once; without it the peer would wait on
        // its stdin and the test would hang until the timeout.
        toPeer = new PrintStream(peer.getOutputStream(), true);
        fromPeer = new BufferedReader(new InputStreamReader(peer.getInputStream()));
        // Blocks until the peer prints its first line, the reference of its Echo, which the peer
        // prints only after serving it.
        peerEcho = client.string_to_object(fromPeer.readLine());
    }

    /** A lost message fails the test instead of hanging it. */
    @Rule
    public Timeout timeout = Timeout.seconds(60);

    @AfterClass
    public static void stop() {
        // client stays null when the assumption skipped start, and then there is nothing to tear
        // down.
        if (client == null)
            return;
        peer.destroy();
        client.destroy();
        server.destroy();
    }

    @Test
    public void callsGoThroughTheChannels() throws Exception {
        // Confirms that the client really runs in channel-framework mode; otherwise the rest of
        // the test would pass over the default transport.
        assertTrue(((com.ibm.rmi.corba.ORB) client).useChannelFramework());
        assertEquals("echo:hello", Echo.echo(echo, "hello"));
        // The expected values are 3 + 4 = 7 as the result and 3 * 4 = 12 as the out value.
        assertArrayEquals(new int[] {7, 12}, Echo.add(echo, 3, 4));
        // note is sent without expecting a response, so it may not have run yet when the call
        // returns; the loop polls last up to 50 times, 20 ms apart, about one second.
        Echo.note(echo, "noted");
        for (int i = 0; i < 50 && !Echo.last(echo).equals("noted"); i++)
            Thread.sleep(20);
        assertEquals("noted", Echo.last(echo));
        try {
            // With how=0 the servant writes an exception reply with the Oops id, and Echo.fail
            // turns it into Oops with why "how=0".
            Echo.fail(echo, 0);
            fail();
        } catch (Echo.Oops e) {
            assertEquals("how=0", e.why);
        }
        try {
            // With how=1 the servant throws BAD_PARAM with minor 7, which must arrive as that same
            // system exception.
            Echo.fail(echo, 1);
            fail();
        } catch (BAD_PARAM e) {
            assertEquals(7, e.minor);
        }
        try {
            // With how=2 a plain runtime exception from the servant must reach the client as
            // UnknownException that carries the original exception.
            Echo.fail(echo, 2);
            fail();
        } catch (UnknownException e) {
            assertTrue(e.originalEx.toString(), e.originalEx instanceof IllegalStateException);
        }
    }

    @Test
    public void serverConnectionHasItsServiceContextsAfterTheFirstReply() throws Exception {
        POA root = POAHelper.narrow(server.resolve_initial_references("RootPOA"));
        // A servant whose last operation reports whether the server side of the connection holds a
        // connection service context.
        org.omg.CORBA.Object ref = client.string_to_object(server.object_to_string(root.servant_to_reference(new Echo() {
            public OutputStream _invoke(String op, InputStream in, ResponseHandler rh) {
                // Every other operation is handled as in Echo, so the echo call below works
                // normally.
                if (!op.equals("last"))
                    return super._invoke(op, in, rh);
                // Reaches the channel-framework connection context of the connection this request
                // arrived on.
                com.ibm.CORBA.channel.giop.GIOPConnectionContext c = (com.ibm.CORBA.channel.giop.GIOPConnectionContext)
                    ((com.ibm.rmi.iiop.IIOPInputStream) in).getConnection().getTransportConnection();
                OutputStream out = rh.createReply();
                out.write_string(String.valueOf(c.getConnectionServiceContext() != null));
                return out;
            }
        })));
        assertEquals("echo:first", Echo.echo(ref, "first"));  // the first reply sends them, later ones not
        // "true" means the contexts were stored once the first reply had gone out.
        assertEquals("true", Echo.last(ref));
    }

    @Test
    public void largeArgumentAndReplyTravelInFragments() {
        StringBuilder sb = new StringBuilder();
        // 100000 characters, the alphabet repeated, far more than one 256-byte fragment, so both
        // the request and the reply are split into many fragments.
        for (int i = 0; i < 100000; i++)
            sb.append((char) ('a' + i % 26));
        assertEquals("echo:" + sb, Echo.echo(echo, sb.toString()));
        // A short call after the long one checks that the connection still works once the
        // fragmented exchange is over.
        assertEquals("echo:small", Echo.echo(echo, "small"));
    }

    @Test
    public void servantLocatorForwardsTheCall() throws Exception {
        POA root = POAHelper.narrow(server.resolve_initial_references("RootPOA"));
        // NON_RETAIN together with USE_SERVANT_MANAGER sends every request on this POA to the
        // ServantLocator's preinvoke.
        POA fwd = root.create_POA("fwd", root.the_POAManager(), new org.omg.CORBA.Policy[] {
            root.create_servant_retention_policy(ServantRetentionPolicyValue.NON_RETAIN),
            root.create_request_processing_policy(RequestProcessingPolicyValue.USE_SERVANT_MANAGER)});
        org.omg.CORBA.Object target = Echo.serve(server);
        class Forwarder extends LocalObject implements ServantLocator {
            public Servant preinvoke(byte[] oid, POA poa, String op, CookieHolder c) throws ForwardRequest {
                // Each request is answered with a forward to target; Echo.call catches the
                // RemarshalException and marshals the request again for target.
                throw new ForwardRequest(target);
            }

            public void postinvoke(byte[] oid, POA poa, String op, Object c, Servant servant) {
            }
        }
        fwd.set_servant_manager(new Forwarder());
        // Creates a reference with object id "x" without activating anything; only the locator
        // ever sees its requests.
        String ref = server.object_to_string(fwd.create_reference_with_id("x".getBytes(), Echo.ID));
        assertEquals("echo:moved", Echo.echo(client.string_to_object(ref), "moved"));
        // a client that sends a LocateRequest first (GIOPLocateRequestContext on the server), then the forwarded call
        ORB locating = Echo.initOrb("com.ibm.CORBA.enableLocateRequest", "true");
        // The extra ORB is destroyed even when the assertion fails, so no listener or threads
        // outlive the test.
        try {
            assertEquals("echo:located", Echo.echo(locating.string_to_object(ref), "located"));
        } finally {
            locating.destroy();
        }
    }

    @Test
    public void callAfterTheServerShutsDownFails() throws Exception {
        // A separate ORB, so that shutting it down leaves the shared server running for the other
        // tests.
        ORB gone = Echo.initOrb("com.ibm.CORBA.ListenerPort", "0");
        org.omg.CORBA.Object ref = client.string_to_object(gone.object_to_string(Echo.serve(gone)));
        // The first call opens a connection, which the shutdown then closes.
        assertEquals("echo:up", Echo.echo(ref, "up"));
        gone.shutdown(true);
        try {
            Echo.echo(ref, "down");  // on the connection the server closed, or refused
            fail();
        } catch (COMM_FAILURE | TRANSIENT e) {
        }
        try {
            // By now no server listens, so the call has to open a new connection, is refused, and
            // fails with TRANSIENT COMPLETED_NO because nothing was delivered.
            Echo.echo(ref, "down");
            fail();
        } catch (TRANSIENT e) {
            assertEquals(CompletionStatus.COMPLETED_NO, e.completed);
        }
        gone.destroy();
    }

    @Test
    public void systemExceptionWhoseReplyHeaderSpansFragmentsFromADefaultModeServer() throws Exception {
        // the exception detail context (the server's stack) makes the reply header longer than the
        // default fragment size of the server
        try {
            // peerEcho lives in the default-mode peer; BAD_PARAM with minor 7 must come through
            // even though its reply header spans several fragments.
            Echo.fail(peerEcho, 1);
            fail();
        } catch (BAD_PARAM e) {
            assertEquals(7, e.minor);
        }
        // A normal call afterwards shows the connection is still usable after the fragmented
        // exception reply.
        assertEquals("echo:after", Echo.echo(peerEcho, "after"));
    }

    @Test
    public void requestHeaderLongerThanAFragmentFromADefaultModeClient() throws Exception {
        // The peer calls this JVM's server with a 1500-character operation name. The server's Echo
        // knows no such operation and throws BAD_PARAM with minor 0, which the peer prints as
        // class name and minor.
        toPeer.println(echoIor);
        assertEquals("org.omg.CORBA.BAD_PARAM 0", fromPeer.readLine());
        // The peer's second line is the result of its follow-up echo("next") to the same server.
        assertEquals("echo:next", fromPeer.readLine());
    }

    @Test
    public void giop11RequestInFragmentsIsAnswered() throws Exception {
        // The reply text this helper returns must contain the echo of the message it sent.
        String reply = TransportTest.echoIn11Fragments(server, echoIor, "split in two");
        assertTrue(reply, reply.contains("echo:split in two"));
    }

    @Test
    public void fragmentedMessageWrittenAsynchronously() throws Exception {
        // a writer whose writes complete later, when the test says so
        List<Object> written = new ArrayList<>();
        // Holds the write callbacks that the test completes by hand, in order.
        List<TCPWriteCompletedCallback> pending = new ArrayList<>();
        // Records each message type and callback, and returns null without calling the callback,
        // so every write stays outstanding until the test completes it.
        MessageWriter writer = new MessageWriter(null, null, null, null, null) {
            public VirtualConnection write(com.ibm.CORBA.iiop.Message m, WsByteBuffer[] b, long n,
                                           TCPWriteCompletedCallback cb, boolean q, int t) {
                written.add(m.getType());
                pending.add(cb);
                return null;
            }
        };
        // In GIOP, type 0 is a Request. Marking fragment-to-follow makes the context send the body
        // as a separate Fragment, type 7.
        Message request = new Message((byte) 1, (byte) 2);
        request.setType(0);
        request.setFragmentToFollow(true);
        // An 8-byte body whose contents do not matter; only how it is split and written is
        // checked.
        com.ibm.rmi.util.buffer.ByteBuffer body = new com.ibm.rmi.util.buffer.ByteBuffer(null, 8);
        body.write(new byte[8], 0, 8);
        GIOPMessageContextBase context = new GIOPMessageContextBase(request, body);
        List<Object> told = new ArrayList<>();
        // Collects the context on completion and the exception on error, so the final assertion
        // can see both kinds of outcome.
        context.write(writer, new GIOPWriteCompletedCallback() {
            public void completeWrite(VirtualConnection vc, GIOPMessageContext c) {
                told.add(c);
            }

            public void errorWrite(VirtualConnection vc, GIOPMessageContext c, java.io.IOException e) {
                told.add(e);
            }
        }, true, 0);
        pending.get(0).complete(null, null);  // the header
        pending.get(1).complete(null, null);  // the body, in a Fragment
        // The Request header goes first and the body goes second as a Fragment: types 0 then 7.
        assertEquals("[0, 7]", written.toString());
        // After both writes have completed, told must hold the context exactly once: no error and
        // no second completion.
        assertEquals(java.util.Collections.singletonList(context), told);
    }
}
