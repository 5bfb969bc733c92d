/*
 * Drives a server ORB, set up once for the whole class, through its TCP transport. It covers
 * connection sharing, locate requests, location forwarding, fragmentation, request time-outs, a
 * forged system-exception reply and a hand-written GIOP 1.1 fragmented request. start swaps the
 * trace logger for a proxy that turns each CommTrace message dump into an entry in messages, and
 * tests assert on that list or on CountingTransport.accepted. clear resets the Slow delay and the
 * list before every test, so each test sees only its own traffic. stop destroys the server and
 * puts the saved logger back.
 */
package orbtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NO_RESPONSE;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitializer;
import org.omg.PortableServer.ForwardRequest;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;
import org.omg.PortableServer.RequestProcessingPolicyValue;
import org.omg.PortableServer.Servant;
import org.omg.PortableServer.ServantLocatorPackage.CookieHolder;
import org.omg.PortableServer.ServantRetentionPolicyValue;

import com.ibm.CORBA.iiop.OrbTrcLogger;
import com.ibm.CORBA.ras.Trc;
import com.ibm.CORBA.transport.TransportConnection;
import com.ibm.rmi.transport.TCPTransport;

/**
 * Locate requests, location forward, fragments, request timeout and connection reuse over the
 * pluggable TCP transport (job 10). The server ORB publishes a Slow echo as "Echo" for corbaloc,
 * counts the connections it accepts through its transport plugin and, with CommTrace, names each
 * GIOP message it receives and sends.
 */
public class TransportTest {

    /** The server's transport: the TCP transport, counting the connections it accepts. */
    public static class CountingTransport extends TCPTransport {
        /**
         * Never reset, so tests read it first and assert on the difference.
         */
        static final AtomicInteger accepted = new AtomicInteger();

        public TransportConnection createTransportConnection(Socket socket, Thread listener) {
            accepted.incrementAndGet();
            return super.createTransportConnection(socket, listener);
        }
    }

    /** An Echo that takes delay ms to answer. */
    static class Slow extends Echo {
        /**
         * Volatile because tests set it on their own thread while servant calls read it on ORB
         * threads; clear sets it back to 0.
         */
        static volatile int delay;

        public OutputStream _invoke(String op, InputStream in, ResponseHandler rh) {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            return super._invoke(op, in, rh);
        }
    }

    /** Run by the server ORB: publishes a Slow echo as initial reference (and INS key) "Echo". */
    public static class Publisher extends LocalObject implements ORBInitializer {
        public void pre_init(ORBInitInfo info) {
        }

        public void post_init(ORBInitInfo info) {
            try {
                POA root = POAHelper.narrow(info.resolve_initial_references("RootPOA"));
                // post_init declares no checked exceptions, so the POA's checked exceptions are
                // wrapped in RuntimeException.
                info.register_initial_reference("Echo", root.servant_to_reference(new Slow()));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    static ORB server;
    static POA root;
    static String ior, at;
    static OrbTrcLogger saved;
    /** The server's comm trace: "IN type" or "OUT type" of each message (no type: header not decoded). */
    static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

    @BeforeClass
    public static void start() throws Exception {
        server = Echo.initOrb("com.ibm.CORBA.ListenerPort", "0", "com.ibm.CORBA.CommTrace", "true",
            "com.ibm.CORBA.ORBPluginClass." + CountingTransport.class.getName(), "",
            "org.omg.PortableInterceptor.ORBInitializerClass." + Publisher.class.getName(), "");
        // installed once an ORB has set up the JVM's loggers
        saved = Trc.logger();
        // Intercepts only trace calls whose third argument is "dump" and passes every other call
        // to the saved logger. From the dump text it keeps the direction and whatever lies between
        // "type=" and the next comma; a dump without "type=" gives a bare direction.
        Trc.logger((OrbTrcLogger) Proxy.newProxyInstance(OrbTrcLogger.class.getClassLoader(),
            new Class<?>[] {OrbTrcLogger.class}, (p, m, a) -> {
                if (!m.getName().equals("trace") || !"dump".equals(a[2]))
                    return m.invoke(saved, a);
                String dump = (String) a[3];
                int type = dump.indexOf("type=");
                messages.add((dump.startsWith("IN") ? "IN " : "OUT ")
                             + (type < 0 ? "" : dump.substring(type + 5, dump.indexOf(',', type))));
                return null;
            }));
        root = POAHelper.narrow(server.resolve_initial_references("RootPOA"));
        root.the_POAManager().activate();
        ior = server.object_to_string(server.resolve_initial_references("Echo"));
        // ListenerPort 0 leaves the port open, so the real one is read from the IOR profile; at is
        // host:port for corbaloc URLs.
        at = "127.0.0.1:" + new com.ibm.rmi.IOR((com.ibm.rmi.ORB) server, ior).getProfile().getPort();
    }

    @AfterClass
    public static void stop() {
        server.destroy();
        Trc.logger(saved);
    }

    /** A lost reply or a forward followed for ever fails the test instead of hanging it. */
    @Rule
    public Timeout timeout = Timeout.seconds(60);

    @Before
    public void clear() {
        Slow.delay = 0;
        messages.clear();
    }

    /** The types of the messages the server received. */
    static String received() {
        // Iterating a synchronizedList requires holding its lock, since ORB threads may still add
        // entries while the stream runs.
        synchronized (messages) {
            return messages.stream().filter(m -> m.startsWith("IN ")).map(m -> m.substring(3))
                           .collect(Collectors.toList()).toString();
        }
    }

    @Test
    public void callsShareOneConnection() throws Exception {
        // Read before the client exists, so the difference counts only the connections this client
        // causes.
        int before = CountingTransport.accepted.get();
        ORB client = Echo.initOrb();
        ExecutorService pool = Executors.newFixedThreadPool(8);
        try {
            org.omg.CORBA.Object echo = client.string_to_object(ior);
            for (int i = 0; i < 3; i++)
                assertEquals("echo:" + i, Echo.echo(echo, "" + i));
            // A second object on the same server must reuse the connection too; the final count
            // covers it.
            org.omg.CORBA.Object another = client.string_to_object(server.object_to_string(Echo.serve(server)));
            assertEquals("echo:another", Echo.echo(another, "another"));
            // concurrent calls: each thread gets its own reply, and the calls overlap
            Slow.delay = 500;
            List<Future<String>> replies = new ArrayList<>();
            long start = System.currentTimeMillis();
            for (int i = 0; i < 8; i++) {
                String s = "c" + i;
                replies.add(pool.submit(() -> Echo.echo(echo, s)));
            }
            for (int i = 0; i < 8; i++)
                assertEquals("echo:c" + i, replies.get(i).get());
            // Eight calls of 500 ms would take 4000 ms one after another. Finishing under 2000 ms
            // shows they overlapped, and one accepted connection shows they shared it.
            assertTrue(System.currentTimeMillis() - start < 4 * 500);
            assertEquals(1, CountingTransport.accepted.get() - before);
        } finally {
            pool.shutdown();
            client.destroy();
        }
    }

    @Test
    public void locateRequestsAnswerHereForwardAndUnknown() throws Exception {
        // Activating and then deactivating yields a reference to an object that no longer exists,
        // for the unknown case.
        byte[] oid = root.activate_object(new Echo());
        String goneIor = server.object_to_string(root.id_to_reference(oid));
        root.deactivate_object(oid);
        // GIOP 1.2 and 1.1 locate requests and replies
        for (String minor : new String[] {"2", "1"}) {
            // The expected traces show a LocateRequest going ahead of each Request under
            // enableLocateRequest. MaxGIOPMinor runs the loop once with locate messages of GIOP
            // 1.2 and once with 1.1.
            ORB client = Echo.initOrb("com.ibm.CORBA.enableLocateRequest", "true", "com.ibm.CORBA.MaxGIOPMinor", minor);
            try {
                messages.clear();
                assertEquals("echo:here", Echo.echo(client.string_to_object(ior), "here"));
                assertEquals("[LocateRequest, Request]", received());
                // the INS key is answered by an OBJECT_FORWARD: the request goes to the published object
                messages.clear();
                assertEquals("echo:fwd", Echo.echo(client.string_to_object("corbaloc::" + at + "/Echo"), "fwd"));
                assertEquals("[LocateRequest, Request]", received());
                messages.clear();
                try {
                    Echo.echo(client.string_to_object(goneIor), "gone");
                    fail();
                } catch (OBJECT_NOT_EXIST e) {
                    // Only a LocateRequest reaches the server: its reply reports the object
                    // unknown, and the client throws without sending the Request.
                    assertEquals("[LocateRequest]", received());
                }
            } finally {
                client.destroy();
            }
        }
    }

    @Test
    public void locationForwardIsFollowedAndKept() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        POA fwd = root.create_POA("fwd", root.the_POAManager(), new org.omg.CORBA.Policy[] {
            root.create_servant_retention_policy(ServantRetentionPolicyValue.NON_RETAIN),
            root.create_request_processing_policy(RequestProcessingPolicyValue.USE_SERVANT_MANAGER)});
        // The locator answers every request with a forward to the published echo and counts how
        // often it is asked.
        fwd.set_servant_manager(new PoaTest.Locator() {
            public Servant preinvoke(byte[] oid, POA adapter, String op, CookieHolder cookie) throws ForwardRequest {
                asked.incrementAndGet();
                throw new ForwardRequest(server.string_to_object(ior));
            }

            public void postinvoke(byte[] oid, POA adapter, String op, Object cookie, Servant s) {
            }
        });
        ORB client = Echo.initOrb();
        try {
            org.omg.CORBA.Object o = client.string_to_object(server.object_to_string(fwd.create_reference(Echo.ID)));
            assertEquals("echo:1", Echo.echo(o, "1"));
            // the client keeps the forwarded reference
            assertEquals("echo:2", Echo.echo(o, "2"));
            assertEquals(1, asked.get());
            // The first request to the fwd POA is forwarded, is sent again to the echo, and the
            // second call goes there directly, so asked stays at 1.
            assertEquals("[Request, Request, Request]", received());
        } finally {
            client.destroy();
            fwd.destroy(false, true);
        }
    }

    @Test
    public void largeValuesTravelInFragmentsBothWays() throws Exception {
        // FragmentSize 64 on both ends splits the 3000-character argument and its reply in both
        // directions. This server also runs CommTrace, so its messages land in the same list.
        ORB fragServer = Echo.initOrb("com.ibm.CORBA.ListenerPort", "0", "com.ibm.CORBA.FragmentSize", "64",
                                      "com.ibm.CORBA.CommTrace", "true");
        ORB client = Echo.initOrb("com.ibm.CORBA.FragmentSize", "64");
        ExecutorService pool = Executors.newFixedThreadPool(4);
        try {
            String big = String.join("", Collections.nCopies(300, "0123456789"));
            String ref = fragServer.object_to_string(Echo.serve(fragServer));
            assertEquals("echo:" + big, Echo.echo(client.string_to_object(ref), big));
            assertTrue(messages.toString(), messages.contains("IN Fragment") && messages.contains("OUT Fragment"));
            // the fragments of concurrent calls interleave on the connection
            org.omg.CORBA.Object o = client.string_to_object(ref);
            List<Future<String>> replies = new ArrayList<>();
            for (int i = 0; i < 4; i++) {
                // Prefixing the index gives each call a distinct reply, so fragments of different
                // calls mixed up on the connection would show as a wrong string.
                String s = i + big;
                replies.add(pool.submit(() -> Echo.echo(o, s)));
            }
            for (int i = 0; i < 4; i++)
                assertEquals("echo:" + i + big, replies.get(i).get());
        } finally {
            pool.shutdown();
            client.destroy();
            fragServer.destroy();
        }
    }

    @Test
    public void requestTimeoutEndsACallToASlowServant() throws Exception {
        ORB client = Echo.initOrb("com.ibm.CORBA.RequestTimeout", "1");
        try {
            org.omg.CORBA.Object echo = client.string_to_object(ior);
            // A 2000 ms delay outlasts the client's time-out, so the call ends with NO_RESPONSE
            // marked COMPLETED_MAYBE.
            Slow.delay = 2000;
            try {
                Echo.echo(echo, "late");
                fail();
            } catch (NO_RESPONSE e) {
                assertEquals(CompletionStatus.COMPLETED_MAYBE, e.completed);
            }
            // the connection serves the next calls, and the late reply, when it comes, answers none
            Slow.delay = 0;
            assertEquals("echo:next", Echo.echo(echo, "next"));
            // The late reply leaves the servant about 2000 ms after "late" arrived. The time-out
            // plus this 1200 ms sleep puts the next call past that point, so "after" must not be
            // answered by the stray reply.
            Thread.sleep(1200);
            assertEquals("echo:after", Echo.echo(echo, "after"));
        } finally {
            client.destroy();
        }
    }

    /** Set when the class below is initialised. */
    static volatile boolean trapInitialised;

    /** Not a system exception, though a reply names it as one. */
    public static class Trap {
        static {
            trapInitialised = true;
        }
    }

    @Test
    public void systemExceptionReplyNamingAnotherClassLoadsNothingOfIt() throws Exception {
        ORB client = Echo.initOrb();
        try (ServerSocket peer = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            Thread replier = new Thread(() -> {
                try (Socket s = peer.accept()) {
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    byte[] request = new byte[12];
                    in.readFully(request);
                    // Bit 0 of the flags byte gives the sender's byte order; the body size is the
                    // int at offset 8 of the 12-byte header.
                    java.nio.ByteOrder order = (request[6] & 1) != 0 ? java.nio.ByteOrder.LITTLE_ENDIAN : java.nio.ByteOrder.BIG_ENDIAN;
                    byte[] body = new byte[ByteBuffer.wrap(request).order(order).getInt(8)];
                    in.readFully(body);
                    // a GIOP 1.2 Reply to the request: SYSTEM_EXCEPTION, no service contexts
                    String repId = "RMI:" + Trap.class.getName() + ":0";
                    ByteBuffer m = ByteBuffer.allocate(256);
                    // The header is big endian with flags 0, version 1.2 and type 1 (Reply), and
                    // its size is a placeholder. The request id is copied from the first 4 bytes
                    // of the request body, where a GIOP 1.2 request header starts.
                    m.put("GIOP".getBytes()).put(new byte[] {1, 2, 0, 1}).putInt(0)
                     .putInt(ByteBuffer.wrap(body).order(order).getInt(0)).putInt(2).putInt(0);
                    // A CDR string: length including the terminating zero, the bytes, then the
                    // zero. Padding to 4 aligns the two ints that follow.
                    m.putInt(repId.length() + 1).put(repId.getBytes()).put((byte) 0);
                    while (m.position() % 4 != 0)
                        m.put((byte) 0);
                    // Minor code and completion status follow, then the size at offset 8 is set to
                    // everything after the 12-byte header.
                    m.putInt(1).putInt(1).putInt(8, m.position() - 12);
                    s.getOutputStream().write(m.array(), 0, m.position());
                    in.read();  // until the client goes
                } catch (java.io.IOException e) {
                }
            });
            replier.setDaemon(true);
            replier.start();
            try {
                // "1.2@" makes the client speak GIOP 1.2, which puts the request id where the
                // replier reads it.
                Echo.echo(client.string_to_object("corbaloc::1.2@127.0.0.1:" + peer.getLocalPort() + "/Trap"), "x");
                fail();
            } catch (INTERNAL e) {
                // The client must turn the reply into INTERNAL without initialising the class the
                // reply names.
                assertFalse(trapInitialised);
            }
        } finally {
            client.destroy();
        }
    }

    @Test
    public void commTraceOfAStreamWithoutConnection() {
        // A bare 12-byte GIOP 1.2 header of type 6 (MessageError) with no body, read by a stream
        // that has no connection; the trace must still record it as received.
        byte[] messageError = {'G', 'I', 'O', 'P', 1, 2, 0, 6, 0, 0, 0, 0};
        new com.ibm.rmi.iiop.IIOPInputStream((com.ibm.rmi.iiop.ORB) server, messageError, 12, false);
        assertTrue(messages.toString(), messages.contains("IN MessageError"));
    }

    @Test
    public void giop11RequestInFragmentsIsAnswered() throws Exception {
        String reply = echoIn11Fragments(server, ior, "split in two");
        assertTrue(reply, reply.contains("echo:split in two"));
    }

    /**
     * Calls echo on the object of ior as another ORB may: a GIOP 1.1 Request flagged as followed by
     * fragments, whose argument ends in a Fragment, written by hand to the object's port. Returns the
     * message the server answers with (a Reply), as ISO-8859-1 text.
     */
    static String echoIn11Fragments(ORB orb, String ior, String arg) throws Exception {
        com.ibm.rmi.Profile profile = (com.ibm.rmi.Profile) new com.ibm.rmi.IOR((com.ibm.rmi.ORB) orb, ior).getProfile();
        byte[] key = profile.getObjectKey();
        ByteBuffer m = ByteBuffer.allocate(1024);
        // header (size set below), no service contexts, request id 9, response expected, object key
        m.put("GIOP".getBytes()).put(new byte[] {1, 1, 2, 0}).putInt(0).putInt(0).putInt(9).putInt(0x01000000);
        m.putInt(key.length).put(key);
        // Operation name, an empty requesting principal and the argument follow, each aligned to 4
        // before its length.
        for (String s : new String[] {"echo", null, arg}) {
            while (m.position() % 4 != 0)
                m.put((byte) 0);
            if (s == null) {
                m.putInt(0);  // no principal
            } else {
                m.putInt(s.length() + 1).put(s.getBytes()).put((byte) 0);
            }
        }
        // The first message stops halfway into the argument. For "split in two" (12 characters),
        // split lies 6 bytes before end, and the first message's size counts only the bytes after
        // its header up to split.
        int split = m.position() - arg.length() / 2, end = m.position();
        m.putInt(8, split - 12);
        ByteBuffer fragment = ByteBuffer.allocate(12 + end - split);
        // The Fragment (type 7) has flags 0, which ends the message; in GIOP 1.1 the remaining
        // bytes follow its 12-byte header directly.
        fragment.put("GIOP".getBytes()).put(new byte[] {1, 1, 0, 7}).putInt(end - split).put(m.array(), split, end - split);
        try (Socket socket = new Socket(profile.getHost(), profile.getPort())) {
            socket.setSoTimeout(20000);
            java.io.OutputStream out = socket.getOutputStream();
            out.write(m.array(), 0, split);
            out.write(fragment.array());
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] header = new byte[12];
            in.readFully(header);
            // Reads the header first, then exactly the body length it announces.
            byte[] reply = new byte[12 + ByteBuffer.wrap(header, 8, 4).getInt()];
            System.arraycopy(header, 0, reply, 0, 12);
            in.readFully(reply, 12, reply.length - 12);
            assertEquals("Reply", 1, reply[7]);
            return new String(reply, StandardCharsets.ISO_8859_1);
        }
    }
}
