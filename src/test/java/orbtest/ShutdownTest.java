/*
 * Checks how an ORB ends: two threads block in run, one call proves the server answers,
 * shutdown(true) must release both runs and stop the service, and after destroy the ORB refuses
 * even object_to_string.
 */
package orbtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TRANSIENT;

/** shutdown, run returning, destroy. */
public class ShutdownTest {

    @Test
    public void shutdownEndsRunAndTheService() throws Exception {
        ORB server = Echo.initOrb("com.ibm.CORBA.ListenerPort", "0");
        ORB client = Echo.initOrb();
        try {
            org.omg.CORBA.Object echo = client.string_to_object(server.object_to_string(Echo.serve(server)));
            Thread[] runs = {new Thread(server::run), new Thread(server::run)};
            for (Thread t : runs)
                t.start();
            assertEquals("echo:up", Echo.echo(echo, "up"));
            // Polling until both threads are WAITING makes shutdown meet two threads already
            // blocked inside run rather than racing their start.
            for (Thread t : runs)
                while (t.getState() != Thread.State.WAITING)
                    Thread.sleep(10);
            server.shutdown(true);
            // every thread in run returns
            for (Thread t : runs) {
                t.join(10000);
                assertFalse(t.isAlive());
            }
            try {
                Echo.echo(echo, "down");
                fail();
            } catch (COMM_FAILURE | TRANSIENT e) {
            }
            try {
                server.object_to_string(null);
                fail();
            } catch (BAD_INV_ORDER e) {
                // Any BAD_INV_ORDER with another minor code fails the test, not only a missing
                // exception.
                assertEquals(0x4F4D0004, e.minor);
            }
            server.destroy();
            try {
                server.object_to_string(null);
                fail();
            } catch (OBJECT_NOT_EXIST e) {
            }
        } finally {
            // Runs even when an assertion fails, so neither ORB outlives the test.
            client.destroy();
            server.destroy();
        }
    }
}
