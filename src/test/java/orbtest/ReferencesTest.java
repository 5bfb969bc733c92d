package orbtest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.ORB;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming.NamingContextExtOperations;
import org.omg.CosNaming.NamingContextExtPOATie;
import org.omg.CosNaming.NamingContextPackage.NotFound;
import org.omg.CosNaming.NamingContextPackage.NotFoundReason;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitializer;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;

/**
 * Stringified references and object URLs (job 6), initial references (job 7): a server ORB
 * publishes an Echo as initial reference "Echo" and a name service holding it as "dir/echo" as
 * "NameService"; a client ORB finds them.
 */
public class ReferencesTest {

    static ORB server, client;
    static org.omg.CORBA.Object echo;
    /**
     * Set in start from the port the server actually bound, which is known only after init because
     * the listener asks for port 0.
     */
    static String at;

    /** Run by the server ORB: serves and publishes the Echo and the name service. */
    public static class Publisher extends LocalObject implements ORBInitializer {
        public void pre_init(ORBInitInfo info) {
        }

        public void post_init(ORBInitInfo info) {
            try {
                POA root = POAHelper.narrow(info.resolve_initial_references("RootPOA"));
                root.the_POAManager().activate();
                // The static echo is written here, during the server ORB's init, and read by start
                // and the tests afterwards.
                echo = root.servant_to_reference(new Echo());
                // a naming context knowing one name, as the corbaname resolution asks it
                Object ns = Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {NamingContextExtOperations.class}, (p, m, a) -> {
                        if (!m.getName().equals("resolve_str"))
                            throw new NO_IMPLEMENT(m.getName());
                        if (!a[0].equals("dir/echo"))
                            throw new NotFound(NotFoundReason.missing_node, new NameComponent[0]);
                        return echo;
                    });
                info.register_initial_reference("Echo", echo);
                // The tie wraps the proxy as a POA servant so the context can be called remotely.
                info.register_initial_reference("NameService",
                    root.servant_to_reference(new NamingContextExtPOATie((NamingContextExtOperations) ns)));
            } catch (Exception e) {
                // post_init declares no checked exceptions, so any failure is rethrown unchecked.
                throw new RuntimeException(e);
            }
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        // Naming the initializer class as a property key with an empty value makes the ORB run
        // Publisher during init.
        server = Echo.initOrb("com.ibm.CORBA.ListenerPort", "0",
            "org.omg.PortableInterceptor.ORBInitializerClass." + Publisher.class.getName(), "");
        String ior = server.object_to_string(echo);
        // The server's bound port is read from the profile of the Echo's IOR.
        at = "127.0.0.1:" + new com.ibm.rmi.IOR((com.ibm.rmi.ORB) server, ior).getProfile().getPort();
        // Echo2 is an explicit initial reference, NameService points at the server's context, and
        // the default init ref lets other ids such as Echo resolve at the server's address; the
        // initial host and port are where list_initial_services asks.
        client = Echo.initOrbArgs(new String[] {"-ORBInitRef", "Echo2=corbaloc::" + at + "/Echo",
            "-ORBInitRef", "NameService=corbaloc::" + at + "/NameService",
            "-ORBDefaultInitRef", "corbaloc::" + at,
            "-ORBInitialHost", "127.0.0.1", "-ORBInitialPort", at.split(":")[1]});
    }

    @AfterClass
    public static void stop() {
        client.destroy();
        server.destroy();
    }

    @Test
    public void stringifiedReferencesComeBackUnchanged() {
        String ior = server.object_to_string(echo);
        assertTrue(ior.startsWith("IOR:"));
        org.omg.CORBA.Object o = client.string_to_object(ior);
        assertEquals("echo:ior", Echo.echo(o, "ior"));
        assertEquals(ior, client.object_to_string(o));
        // A null reference stringifies to a form that parses back to null.
        assertNull(client.string_to_object(client.object_to_string(null)));
    }

    @Test
    public void profileBodyFollowsChangesToTheProfile() {
        com.ibm.rmi.Profile p = (com.ibm.rmi.Profile) new com.ibm.rmi.IOR((com.ibm.rmi.ORB) client,
            server.object_to_string(echo)).getProfile();
        // getEncapsulation reflects the current fields: a changed port changes the bytes, and
        // restoring the port gives back the original bytes exactly.
        byte[] body = p.getEncapsulation();
        p.setPort(p.getPort() + 1);
        assertFalse(Arrays.equals(body, p.getEncapsulation()));
        p.setPort(p.getPort() - 1);
        assertArrayEquals(body, p.getEncapsulation());
    }

    @Test
    public void corbalocFindsPublishedObjects() {
        assertEquals("echo:a", Echo.echo(client.string_to_object("corbaloc:iiop:1.0@" + at + "/Echo"), "a"));
        // the first address has no server; the key is escaped
        assertEquals("echo:b", Echo.echo(client.string_to_object("corbaloc::127.0.0.1:1,iiop:1.2@" + at + "/%45cho"), "b"));
        // rir: resolves Echo2 through the client's own initial references.
        assertEquals("echo:c", Echo.echo(client.string_to_object("corbaloc:rir:/Echo2"), "c"));
        try {
            // a key nobody published (GIOP 1.0, the default of an address without version)
            Echo.echo(client.string_to_object("corbaloc::" + at + "/Nobody"), "d");
            fail();
        } catch (OBJ_ADAPTER e) {
        }
    }

    @Test
    public void corbanameResolvesInTheNameService() {
        assertEquals("echo:a", Echo.echo(client.string_to_object("corbaname::" + at + "#dir/echo"), "a"));
        // rir: takes the NameService from the client's initial references; %2F is unescaped to a
        // slash before the name is resolved, so the context still receives dir/echo.
        assertEquals("echo:b", Echo.echo(client.string_to_object("corbaname:rir:#dir%2Fecho"), "b"));
        try {
            client.string_to_object("corbaname::" + at + "#dir/other");
            fail();
        } catch (BAD_PARAM e) {
            // The NotFound raised by the context reaches the client as the cause of BAD_PARAM.
            assertTrue(e.getCause() instanceof NotFound);
        }
    }

    @Test
    public void urlsAreFollowedTwoLevelsDeep() throws Exception {
        String url = "corbaloc::" + at + "/Echo";
        // Each pass writes the previous URL into a new file and turns url into that file's URL, so
        // level 1 is one file deep and level 3 three files deep; only the first line is meant to
        // be read. Levels 1 and 2 resolve.
        for (int level = 1; level <= 3; level++) {
            File f = File.createTempFile("ref", ".txt");
            f.deleteOnExit();
            Files.write(f.toPath(), (url + "\nnot read\n").getBytes());
            url = f.toURI().toURL().toString();
            if (level < 3)
                assertEquals("echo:" + level, Echo.echo(client.string_to_object(url), "" + level));
        }
        // Three files of indirection is one level too many and must fail with BAD_PARAM.
        try {
            client.string_to_object(url);
            fail();
        } catch (BAD_PARAM e) {
        }
    }

    @Test
    public void initialReferencesLocalAndConfigured() throws Exception {
        assertTrue(client.resolve_initial_references("RootPOA") instanceof POA);
        assertEquals("echo:initRef", Echo.echo(client.resolve_initial_references("Echo2"), "initRef"));
        // The client has no explicit init ref for Echo, so it comes from the default init ref at
        // the server's address.
        assertEquals("echo:default", Echo.echo(client.resolve_initial_references("Echo"), "default"));
        // the local and configured ids, and the server's list asked at the initial host and port
        List<String> ids = Arrays.asList(client.list_initial_services());
        // containsAll rather than equality, since the ORB may list further ids of its own.
        assertTrue(ids.toString(), ids.containsAll(Arrays.asList("RootPOA", "CodecFactory", "Echo2", "NameService", "Echo")));
    }

    @Test
    public void initialReferencesFromAServicesFile() throws Exception {
        File f = File.createTempFile("services", ".properties");
        f.deleteOnExit();
        Files.write(f.toPath(), ("Served=" + server.object_to_string(echo) + "\n").getBytes());
        // The file holds id=stringified reference lines, and its URL is given as the
        // InitialReferencesURL property.
        ORB fromFile = Echo.initOrb("com.ibm.CORBA.InitialReferencesURL", f.toURI().toURL().toString());
        try {
            assertTrue(Arrays.asList(fromFile.list_initial_services()).contains("Served"));
            assertEquals("echo:file", Echo.echo(fromFile.resolve_initial_references("Served"), "file"));
        } finally {
            fromFile.destroy();
        }
    }

    @Test
    public void bootstrapListOfAServerThatIsItsOwnBootstrapServer() throws Exception {
        int port;
        try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // The ORB listens on the same free port it is told to bootstrap from, so
        // list_initial_services asks the ORB itself.
        ORB self = Echo.initOrbArgs(new String[] {"-ORBInitialHost", "127.0.0.1", "-ORBInitialPort", "" + port},
                                    "com.ibm.CORBA.ListenerPort", "" + port);
        try {
            assertTrue(Arrays.asList(self.list_initial_services()).contains("RootPOA"));
        } finally {
            self.destroy();
        }
    }

    @Test
    public void bootstrapGetFromAnotherOrb() throws Exception {
        Method get = com.ibm.rmi.corba.ORB.class.getDeclaredMethod("resolve_initial_references_remote",
                                                                     String.class, String[].class);
        get.setAccessible(true);
        String[] servers = {"iiop://" + at};
        assertEquals("echo:get", Echo.echo((org.omg.CORBA.Object) get.invoke(client, "Echo", servers), "get"));
        try {
            // An id the server does not hold comes back as InvalidName, which reflection wraps in
            // InvocationTargetException.
            get.invoke(client, "Nobody", servers);
            fail();
        } catch (java.lang.reflect.InvocationTargetException e) {
            assertTrue(e.getCause() instanceof InvalidName);
        }
    }

    @Test
    public void userKeysWithEqualBytesFindEachOther() {
        java.util.Set<Object> keys = new java.util.HashSet<>();
        // The two keys are built from equal but distinct arrays, so the HashSet lookup succeeds
        // only if UserKeyImpl hashes and compares by the bytes' content.
        keys.add(new com.ibm.rmi.corba.UserKeyImpl("k".getBytes()));
        assertTrue(keys.contains(new com.ibm.rmi.corba.UserKeyImpl("k".getBytes())));
    }
}
