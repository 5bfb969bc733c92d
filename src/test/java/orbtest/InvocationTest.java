/*
 * Starts a server ORB on an ephemeral port and a separate client ORB that reaches the served Echo
 * only through its stringified reference, so every call here crosses the TCP transport. The shared
 * static references are built once in start and released in stop, client first. The tests cover
 * two-way calls, a oneway call polled for its effect, pseudo-operations answered by the server,
 * and how user, system and plain Java exceptions come back.
 */
package orbtest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.UnknownException;

/** Static invocation over the pluggable TCP transport, between two ORBs. */
public class InvocationTest {

    static ORB server, client;
    static org.omg.CORBA.Object echo;
    static String ior;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the listener take any free port, and the IOR written next carries the port
        // that was actually bound, so the client needs no fixed address.
        server = Echo.initOrb("com.ibm.CORBA.ListenerPort", "0");
        ior = server.object_to_string(Echo.serve(server));
        client = Echo.initOrb();
        echo = client.string_to_object(ior);
    }

    @AfterClass
    public static void stop() {
        client.destroy();
        server.destroy();
    }

    @Test
    public void twoWayCallsCarryInAndOutValues() {
        assertEquals("echo:hello", Echo.echo(echo, "hello"));
        // add returns two values; both asserted pairs, {7, 12} for 3 and 4 here and {5, 6} for 2
        // and 3 elsewhere, are the sum and the product of the inputs.
        assertArrayEquals(new int[] {7, 12}, Echo.add(echo, 3, 4));
    }

    @Test
    public void onewayReachesTheServant() throws Exception {
        Echo.note(echo, "noted");
        // A oneway call can return before the servant runs, so the loop polls up to 50 times at 20
        // ms (about one second) and stops as soon as the note is seen.
        for (int i = 0; i < 50 && !Echo.last(echo).equals("noted"); i++)
            Thread.sleep(20);
        assertEquals("noted", Echo.last(echo));
    }

    @Test
    public void pseudoOperationsAskTheServer() {
        assertTrue(echo._is_a(Echo.ID));
        assertFalse(echo._is_a("IDL:orbtest/Other:1.0"));
        assertFalse(echo._non_existent());
        // A second proxy parsed from the same string is a distinct client object, so equivalence
        // and equal hashes must come from comparing references, not from object identity.
        org.omg.CORBA.Object again = client.string_to_object(ior);
        assertTrue(echo._is_equivalent(again));
        assertEquals(echo._hash(1000), again._hash(1000));
    }

    @Test
    public void exceptionsCrossTheWire() {
        try {
            Echo.fail(echo, 0);
            fail();
        } catch (Echo.Oops e) {
            assertEquals("how=0", e.why);
        }
        try {
            // With how=1 the servant raises a system exception; its minor code 7 and COMPLETED_YES
            // must survive the reply, and an Oops here would mean the wrong kind was decoded.
            Echo.fail(echo, 1);
            fail();
        } catch (Echo.Oops e) {
            fail();
        } catch (BAD_PARAM e) {
            assertEquals(7, e.minor);
            assertEquals(CompletionStatus.COMPLETED_YES, e.completed);
        }
        try {
            Echo.fail(echo, 2);
            fail();
        } catch (Echo.Oops e) {
            fail();
        } catch (UnknownException e) {
            // a servant's Java exception comes back in the UnknownExceptionInfo context
            assertTrue(e.originalEx.toString(), e.originalEx instanceof IllegalStateException);
        }
        // A plain call after all three failures shows the connection still carries requests.
        assertEquals("echo:after", Echo.echo(echo, "after"));
    }
}
