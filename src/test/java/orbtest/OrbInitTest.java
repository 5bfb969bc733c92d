/*
 * Checks how ORB initialisation merges settings from several sources and starts plugins, and that
 * the trace options write entry trace and wire dumps to a file. The first test gives each timeout
 * a different value in each source, so the surviving digit shows which source won: arguments beat
 * the Properties, those beat system properties, and those beat orb.properties under user.home.
 * JVM-wide state (user.home, system properties, the static trace loggers, the static Started.orb)
 * is changed before init and put back in finally blocks so later tests see the defaults.
 */
package orbtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.Test;
import org.omg.CORBA.ORB;

import com.ibm.CORBA.iiop.DefaultPropertyManager;
import com.ibm.CORBA.iiop.Plugin;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.ras.DefaultORBRasManager;

/**
 * ORB.init (job 1): properties from the arguments, the Properties given, the system properties
 * and user.home/orb.properties; plugins; the trace (Debug, Debug.Output) and the comm trace.
 */
public class OrbInitTest {

    /** A plugin that reads a property of its own from the ORB's sources. */
    public static class Settings extends DefaultPropertyManager {
        /**
         * Names the extra property this plugin wants from the ORB's sources; the test reads it
         * back as red, the value in orb.properties.
         */
        public String[] getPropertyNames() {
            return new String[] {"orbtest.Colour"};
        }

        public String[] getAppletURLPropertyNames() {
            return new String[0];
        }
    }

    /** A plain plugin: remembers the ORB that started it. */
    public static class Started implements Plugin {
        /**
         * Static so the test can see which ORB ran init; every ORB that lists this plugin
         * overwrites it.
         */
        static com.ibm.CORBA.iiop.ORB orb;

        public void init(com.ibm.CORBA.iiop.ORB orb) {
            Started.orb = orb;
        }
    }

    @Test
    public void settingsComeFromArgsPropertiesSystemAndFileInThatOrder() throws Exception {
        Path home = Files.createTempDirectory("home");
        // The last line lists a plugin by its key alone, with an empty value, the same form the
        // Properties use for Started below.
        Files.write(home.resolve("orb.properties"), Arrays.asList(
            "com.ibm.CORBA.AcceptTimeout=11", "com.ibm.CORBA.ConnectTimeout=21",
            "com.ibm.CORBA.LocateRequestTimeout=31", "com.ibm.CORBA.FragmentTimeout=41",
            "orbtest.Colour=red", "com.ibm.CORBA.ORBPluginClass." + Settings.class.getName() + "="));
        String userHome = System.getProperty("user.home");
        // The ORB is expected to read orb.properties from user.home, so it points at the temporary
        // directory only around the init call.
        System.setProperty("user.home", home.toString());
        String[] sys = {"com.ibm.CORBA.ConnectTimeout", "22", "com.ibm.CORBA.LocateRequestTimeout", "32",
                        "com.ibm.CORBA.FragmentTimeout", "42"};
        for (int i = 0; i < sys.length; i += 2)
            System.setProperty(sys[i], sys[i + 1]);
        ORB orb;
        try {
            // FragmentTimeout is 41 in the file, 42 in the system, 43 in the Properties and 44 as
            // an argument, so 44 must win; LocateRequestTimeout (31, 32, 33) must give 33,
            // ConnectTimeout (21, 22) 22, and AcceptTimeout only 11. "other" is a non-option
            // argument in between, and -ORBServerId is last with no value after it.
            orb = Echo.initOrbArgs(new String[] {"-ORBFragmentTimeout", "44", "other", "-ORBInitialPort", "2809",
                                                 "-ORBServerId"},
                "com.ibm.CORBA.LocateRequestTimeout", "33", "com.ibm.CORBA.FragmentTimeout", "43",
                "com.ibm.CORBA.ORBPluginClass." + Started.class.getName(), "");
        } finally {
            System.setProperty("user.home", userHome);
            for (int i = 0; i < sys.length; i += 2)
                System.clearProperty(sys[i]);
            Files.delete(home.resolve("orb.properties"));
            Files.delete(home);
        }
        try {
            com.ibm.CORBA.iiop.ORB o = (com.ibm.CORBA.iiop.ORB) orb;
            assertEquals("11", o.getProperty("com.ibm.CORBA.AcceptTimeout"));
            assertEquals("22", o.getProperty("com.ibm.CORBA.ConnectTimeout"));
            assertEquals("33", o.getProperty("com.ibm.CORBA.LocateRequestTimeout"));
            assertEquals("44", o.getProperty("com.ibm.CORBA.FragmentTimeout"));
            // an argument sets the OMG name too; one without a value sets nothing
            assertEquals("2809", o.getProperty("org.omg.CORBA.ORBInitialPort"));
            assertNull(o.getProperty("com.ibm.CORBA.ServerId"));
            // getFragmentTimeout returns the winning 44 scaled by a thousand, 44000.
            assertEquals(44000, o.getFragmentTimeout());
            // plugins named in the file and in the Properties, started with this ORB
            assertEquals("red", o.getProperty("orbtest.Colour"));
            assertSame(orb, Started.orb);
        } finally {
            orb.destroy();
        }
    }

    @Test(expected = org.omg.CORBA.INITIALIZE.class)
    public void aListedClassThatIsNoPluginStopsTheInit() {
        // java.lang.Object is named as a plugin but does not implement Plugin, so init must throw
        // INITIALIZE; destroy is reached only if init wrongly succeeds.
        Echo.initOrb("com.ibm.CORBA.ORBPluginClass.java.lang.Object", "").destroy();
    }

    @Test
    public void traceAndCommTraceGoToDebugOutput() throws Exception {
        File out = File.createTempFile("trace", ".txt");
        ORB server = null, client = null;
        try {
            server = Echo.initOrb("com.ibm.CORBA.ListenerPort", "0");
            String ior = server.object_to_string(Echo.serve(server));
            client = Echo.initOrb("com.ibm.CORBA.Debug", "trace", "com.ibm.CORBA.Debug.Output", out.getPath(),
                                  "com.ibm.CORBA.CommTrace", "true");
            assertEquals("echo:traced", Echo.echo(client.string_to_object(ior), "traced"));
        } finally {
            // the loggers are the JVM's: trace off, and new ones writing to System.err
            DefaultORBRasManager ras = new DefaultORBRasManager();
            // This reset runs before the ORBs are destroyed and also when the test fails, so
            // tracing cannot stay on for the tests that follow.
            Trc.logger(ras.createOrbTrcLogger(null, null, "ORB", "ORBRas"));
            Trc.msgLogger(ras.createOrbMsgLogger(null, null, "ORB", "ORBRas"));
            Trc.logger().setLogging(false);
            if (client != null)
                client.destroy();
            if (server != null)
                server.destroy();
        }
        // Read only after both ORBs are gone and the loggers replaced, so nothing is still writing
        // to the file.
        String trace = new String(Files.readAllBytes(out.toPath()));
        out.delete();
        // The property name and the Entry marker show the Debug level took effect; the three
        // strings after come from the comm trace.
        assertTrue(trace.contains("com.ibm.CORBA.Debug"));
        assertTrue(trace.contains("Entry"));
        // the client's request out and its reply in
        assertTrue(trace.contains("OUT GOING:"));
        assertTrue(trace.contains("IN COMING:"));
        assertTrue(trace.contains("type=Reply"));
    }
}
