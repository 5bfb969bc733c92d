/*
 * Exercises portable object adapters on one server ORB against a separate client ORB: references a
 * POA makes are stringified and parsed by the client so calls cross the wire, except in the
 * colocated tests where the server ORB calls itself. The RootPOA is narrowed and activated once in
 * start, and child POAs are created under it with fixed names; they stay registered after their
 * test ends, so each name can be used only once per run. The tests cover lifespan and id policies
 * and the errors they raise, a persistent reference that a restarted server answers through an
 * adapter activator, manager holding, discarding and deactivation, servant locators and
 * activators, POACurrent in local calls, and a proxied servant for an object connected without a
 * POA.
 */
package orbtest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.ORB;
import org.omg.CORBA.Policy;
import org.omg.CORBA.TRANSIENT;
import org.omg.CORBA.UserException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.CORBA.portable.ServantObject;
import org.omg.PortableServer.AdapterActivator;
import org.omg.PortableServer.Current;
import org.omg.PortableServer.CurrentPackage.NoContext;
import org.omg.PortableServer.IdAssignmentPolicyValue;
import org.omg.PortableServer.ImplicitActivationPolicyValue;
import org.omg.PortableServer.LifespanPolicyValue;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;
import org.omg.PortableServer.POAPackage.AdapterAlreadyExists;
import org.omg.PortableServer.POAPackage.AdapterNonExistent;
import org.omg.PortableServer.POAPackage.InvalidPolicy;
import org.omg.PortableServer.POAPackage.ObjectAlreadyActive;
import org.omg.PortableServer.RequestProcessingPolicyValue;
import org.omg.PortableServer.Servant;
import org.omg.PortableServer.ServantActivator;
import org.omg.PortableServer.ServantLocator;
import org.omg.PortableServer.ServantLocatorPackage.CookieHolder;
import org.omg.PortableServer.ServantRetentionPolicyValue;

/**
 * Serving through the RootPOA and child POAs: policies, POAManager states, adapter activators,
 * servant managers; and colocated calls on the serving ORB.
 */
public class PoaTest {

    /**
     * Shared by all tests; root is already active, so children that reuse its manager serve at
     * once.
     */
    static ORB server, client;
    static POA root;

    @BeforeClass
    public static void start() throws Exception {
        server = Echo.initOrb("com.ibm.CORBA.ListenerPort", "0");
        client = Echo.initOrb();
        root = POAHelper.narrow(server.resolve_initial_references("RootPOA"));
        root.the_POAManager().activate();
    }

    @AfterClass
    public static void stop() {
        client.destroy();
        server.destroy();
    }

    /** The server's reference as the client ORB sees it. */
    static org.omg.CORBA.Object remote(org.omg.CORBA.Object ref) {
        // Stringifying on the server and parsing on the client makes calls go through the
        // transport rather than being served in place.
        return client.string_to_object(server.object_to_string(ref));
    }

    static POA child(String name, POA manager, Policy... policies) throws Exception {
        // A null manager gives the new POA a manager of its own, which starts holding; passing a
        // POA reuses that POA's manager, so the child is exactly as active as it is.
        return root.create_POA(name, manager == null ? null : manager.the_POAManager(), policies);
    }

    @Test
    public void rootAndPersistentUserIdChildServeRemoteCalls() throws Exception {
        Echo e = new Echo();
        // The RootPOA's standard policies let servant_to_reference activate the servant implicitly
        // under a system-made id, so servant_to_id and reference_to_id must return the same bytes.
        org.omg.CORBA.Object r = root.servant_to_reference(e);
        assertEquals("echo:root", Echo.echo(remote(r), "root"));
        assertSame(e, root.reference_to_servant(r));
        assertArrayEquals(root.servant_to_id(e), root.reference_to_id(r));

        POA pers = child("pers", root, root.create_lifespan_policy(LifespanPolicyValue.PERSISTENT),
                         root.create_id_assignment_policy(IdAssignmentPolicyValue.USER_ID));
        assertSame(pers, root.find_POA("pers", false));
        pers.activate_object_with_id("k1".getBytes(), new Echo());
        org.omg.CORBA.Object c = remote(pers.id_to_reference("k1".getBytes()));
        assertArrayEquals(new int[] {5, 6}, Echo.add(c, 2, 3));
        assertEquals(true, c._is_a(Echo.ID));
        assertEquals(false, c._is_a("IDL:orbtest/Other:1.0"));
        assertEquals(false, c._non_existent());

        // the errors the POA's rules give
        try {
            // Activating the same id twice in one POA is rejected, even with a different servant.
            pers.activate_object_with_id("k1".getBytes(), new Echo());
            fail();
        } catch (ObjectAlreadyActive expected) {
        }
        try {
            // The name pers already exists under root, so the policies are never in question here.
            child("pers", null);
            fail();
        } catch (AdapterAlreadyExists expected) {
        }
        try {
            // USER_ID conflicts with IMPLICIT_ACTIVATION, because implicit activation needs ids
            // the POA makes itself; index 1 marks the second policy of the array as the one
            // rejected.
            child("bad", null, root.create_id_assignment_policy(IdAssignmentPolicyValue.USER_ID),
                  root.create_implicit_activation_policy(ImplicitActivationPolicyValue.IMPLICIT_ACTIVATION));
            fail();
        } catch (InvalidPolicy expected) {
            assertEquals(1, expected.index);
        }
    }

    /** Makes the persistent POA "pers" with the object "k" when it is first asked for. */
    static class MakePers extends LocalObject implements AdapterActivator {
        /**
         * Called by the ORB when a request or find_POA names a child of parent that does not
         * exist; true makes the lookup try again and find the new POA, false makes the adapter
         * count as nonexistent. The POA is made with the parent's manager, so it is active at
         * once, and any UserException while creating or activating turns into false.
         */
        public boolean unknown_adapter(POA parent, String name) {
            try {
                POA p = parent.create_POA(name, parent.the_POAManager(), new Policy[] {
                    parent.create_lifespan_policy(LifespanPolicyValue.PERSISTENT),
                    parent.create_id_assignment_policy(IdAssignmentPolicyValue.USER_ID)});
                p.activate_object_with_id("k".getBytes(), new Echo());
                return true;
            } catch (UserException e) {
                return false;
            }
        }
    }

    @Test
    public void persistentReferenceOutlivesItsServer() throws Exception {
        String port;
        // Binding to port 0 finds a free port, and closing the socket again leaves it for the two
        // servers to listen on in turn.
        try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
            port = String.valueOf(free.getLocalPort());
        }
        org.omg.CORBA.Object ref = null;
        for (String tag : new String[] {"first", "second"}) {
            // Both runs use the same port and ServerId 4711, so the persistent reference from the
            // first server still names a valid address and server for the second.
            ORB orb = Echo.initOrb("com.ibm.CORBA.ListenerPort", port, "com.ibm.CORBA.ServerId", "4711");
            POA r = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
            r.the_POAManager().activate();
            // Each new ORB needs its own activator, since the second ORB has no pers POA until one
            // is made on demand.
            r.the_activator(new MakePers());
            // the first server makes the POA through find_POA, the second when the call comes in
            if (ref == null)
                ref = client.string_to_object(orb.object_to_string(
                    r.find_POA("pers", true).id_to_reference("k".getBytes())));
            // On the second pass the reference from the first server is reused; the client
            // reconnects on the same port and MakePers recreates pers and k when the call arrives.
            assertEquals("echo:" + tag, Echo.echo(ref, tag));
            // Destroying the ORB frees the port before the next pass binds it.
            orb.destroy();
        }
    }

    @Test
    public void managerStatesHoldDiscardAndDeactivate() throws Exception {
        POA held = child("held", null, root.create_id_assignment_policy(IdAssignmentPolicyValue.USER_ID));
        held.activate_object_with_id("h".getBytes(), new Echo());
        org.omg.CORBA.Object h = remote(held.id_to_reference("h".getBytes()));
        // a new manager starts holding: the call waits until it is activated
        CompletableFuture<String> call = CompletableFuture.supplyAsync(() -> Echo.echo(h, "held"));
        try {
            // No answer within 500 ms is taken as the request being queued by the holding manager.
            call.get(500, TimeUnit.MILLISECONDS);
            fail("a holding manager let the call through");
        } catch (TimeoutException expected) {
        }
        held.the_POAManager().activate();
        // Activation releases the queued request, which then completes within five seconds.
        assertEquals("echo:held", call.get(5, TimeUnit.SECONDS));

        // The false argument leaves requests already running alone; new requests are refused with
        // TRANSIENT while the manager discards.
        held.the_POAManager().discard_requests(false);
        try {
            Echo.echo(h, "discarded");
            fail();
        } catch (TRANSIENT expected) {
        }
        // Back to active first, so the next failure comes from the deactivated object and not from
        // discarding.
        held.the_POAManager().activate();
        held.deactivate_object("h".getBytes());
        try {
            Echo.echo(h, "gone");
            fail();
        } catch (OBJECT_NOT_EXIST expected) {
        }
        // a POA sharing the manager keeps serving when the POA that made the manager is destroyed
        POA mate = child("mate", held);
        org.omg.CORBA.Object m = remote(mate.id_to_reference(mate.activate_object(new Echo())));
        // Destroys held with etherealize and wait set; mate depends only on the shared manager,
        // not on the POA that created it.
        held.destroy(false, true);
        assertEquals("echo:mate", Echo.echo(m, "mate"));
    }

    /**
     * Joining LocalObject with a servant manager interface lets each test pass one anonymous
     * subclass to set_servant_manager.
     */
    static abstract class Locator extends LocalObject implements ServantLocator { }

    static abstract class Activator extends LocalObject implements ServantActivator { }

    @Test
    public void servantManagersAnswerIdsTheyWereNeverGiven() throws Exception {
        // A Vector, because the servant manager callbacks run on ORB threads while the test reads
        // and clears the list.
        List<String> log = new java.util.Vector<>();
        // NON_RETAIN with USE_SERVANT_MANAGER calls for a ServantLocator: each request gets a
        // servant from preinvoke and no id is kept in an active object map.
        POA loc = child("loc", root, root.create_id_assignment_policy(IdAssignmentPolicyValue.USER_ID),
                        root.create_servant_retention_policy(ServantRetentionPolicyValue.NON_RETAIN),
                        root.create_request_processing_policy(RequestProcessingPolicyValue.USE_SERVANT_MANAGER));
        loc.set_servant_manager(new Locator() {
            public Servant preinvoke(byte[] oid, POA adapter, String op, CookieHolder cookie) {
                // The cookie set here is handed back to postinvoke for the same request; for the
                // id never it becomes cookie-never, which the log entry then shows.
                cookie.value = "cookie-" + new String(oid);
                return new Echo();
            }

            public void postinvoke(byte[] oid, POA adapter, String op, Object cookie, Servant s) {
                log.add(op + " " + cookie);
            }
        });
        // create_reference_with_id activates nothing, so only the locator can answer a call on
        // this id.
        org.omg.CORBA.Object l = remote(loc.create_reference_with_id("never".getBytes(), Echo.ID));
        assertEquals("echo:x", Echo.echo(l, "x"));
        for (int i = 0; i < 50 && log.isEmpty(); i++)
            Thread.sleep(20); // postinvoke runs once the reply is sent
        assertEquals("[echo cookie-never]", log.toString());

        // Retention is left at its default, RETAIN, so the activator is asked only when the id has
        // no servant in the active object map.
        POA act = child("act", root, root.create_id_assignment_policy(IdAssignmentPolicyValue.USER_ID),
                        root.create_request_processing_policy(RequestProcessingPolicyValue.USE_SERVANT_MANAGER));
        log.clear();
        act.set_servant_manager(new Activator() {
            public Servant incarnate(byte[] oid, POA adapter) {
                log.add("incarnate " + new String(oid));
                return new Echo();
            }

            public void etherealize(byte[] oid, POA adapter, Servant s, boolean cleanup, boolean remaining) {
                log.add("etherealize " + new String(oid) + (cleanup ? " in cleanup" : ""));
            }
        });
        org.omg.CORBA.Object a = remote(act.create_reference_with_id("lazy".getBytes(), Echo.ID));
        Echo.echo(a, "1");
        // The second call finds the servant the first call incarnated, so the log still holds one
        // entry.
        Echo.echo(a, "2");
        assertEquals("[incarnate lazy]", log.toString());
        // Deactivating a retained object passes its servant to etherealize with cleanup false; the
        // next call on the id incarnates it again.
        act.deactivate_object("lazy".getBytes());
        assertEquals("[incarnate lazy, etherealize lazy]", log.toString());
        Echo.echo(a, "3");
        assertEquals("[incarnate lazy, etherealize lazy, incarnate lazy]", log.toString());

        // Destroying with etherealize and wait both true etherealizes the still-active object with
        // cleanup true before returning, so the log can be checked straight after.
        act.destroy(true, true);
        assertEquals("[incarnate lazy, etherealize lazy, incarnate lazy, etherealize lazy in cleanup]", log.toString());
        try {
            Echo.echo(a, "after destroy");
            fail();
        } catch (OBJECT_NOT_EXIST expected) {
        }
        try {
            root.find_POA("act", false);
            fail();
        } catch (AdapterNonExistent expected) {
        }
    }

    /** A stub's local call, as a generated stub makes it: the servant itself between pre- and postinvoke. */
    static String localCall(org.omg.CORBA.Object ref) throws Exception {
        ObjectImpl o = (ObjectImpl) ref;
        // _servant_preinvoke hands back the servant for a colocated call and, as the tests below
        // expect, throws TRANSIENT or OBJECT_NOT_EXIST when the POA refuses it; its result must
        // reach _servant_postinvoke, which the finally ensures even if the body throws.
        ServantObject so = o._servant_preinvoke("echo", Echo.class);
        try {
            // POACurrent has a context only between pre- and postinvoke, so it is read inside the
            // try; the result joins the POA name with whether the current id maps to the servant
            // the stub got, e.g. "RootPOA true".
            Current current = (Current) server.resolve_initial_references("POACurrent");
            POA poa = current.get_POA();
            return poa.the_name() + " " + (poa.id_to_servant(current.get_object_id()) == so.servant);
        } finally {
            o._servant_postinvoke(so);
        }
    }

    @Test
    public void colocatedCallsOnTheServingOrb() throws Exception {
        org.omg.CORBA.Object ref = root.servant_to_reference(new Echo());
        // the POA's own reference is served in place; one parsed from its string goes through the ORB's connections
        org.omg.CORBA.Object parsed = server.string_to_object(server.object_to_string(ref));
        // Only the POA's own reference is checked as local; the loop then makes the same calls on
        // both paths and expects the same answers and exceptions.
        assertTrue(((ObjectImpl) ref)._is_local());
        for (org.omg.CORBA.Object o : new org.omg.CORBA.Object[] {ref, parsed}) {
            assertEquals("echo:a", Echo.echo(o, "a"));
            assertTrue(o._is_a(Echo.ID));
            assertFalse(o._non_existent());
            try {
                Echo.fail(o, 0);
                fail();
            } catch (Echo.Oops x) {
                assertEquals("how=0", x.why);
            }
            try {
                Echo.fail(o, 1);
                fail();
            } catch (BAD_PARAM x) {
                assertEquals(7, x.minor);
            }
        }
        assertEquals("RootPOA true", localCall(ref));
        try {
            ((Current) server.resolve_initial_references("POACurrent")).get_POA();
            fail("POACurrent outside a call");
        } catch (NoContext expected) {
        }

        // the POA's rules hold for local calls too
        POA local = child("local", null);
        ref = local.id_to_reference(local.activate_object(new Echo()));
        local.the_POAManager().discard_requests(false);
        try {
            localCall(ref);
            fail();
        } catch (TRANSIENT expected) {
        }
        local.the_POAManager().activate();
        assertEquals("local true", localCall(ref));
        local.deactivate_object(local.reference_to_id(ref));
        try {
            localCall(ref);
            fail();
        } catch (OBJECT_NOT_EXIST expected) {
        }
        // Once the object is deactivated the reference reports itself nonexistent instead of
        // throwing.
        assertTrue(ref._non_existent());
    }

    /** An object connected to the ORB without a POA; a stub that asks for another type gets a proxy of it. */
    public static class Connected extends ObjectImpl implements InvokeHandler, Callable<String> {
        /**
         * The repository id makes the object claim Echo's type although no POA stands behind it.
         */
        public String[] _ids() { return new String[] {Echo.ID}; }

        /**
         * Any request dispatched through _invoke is refused with BAD_PARAM; the test below takes
         * only the local path.
         */
        public OutputStream _invoke(String op, InputStream in, ResponseHandler rh) { throw new BAD_PARAM(); }

        public String call() { return "called"; }
    }

    @Test
    public void proxiedLocalCallOutlivesDisconnect() throws Exception {
        Connected c = new Connected();
        server.connect(c);
        // Runnable is a type Connected lacks; the servant is asked for while the object is still
        // connected.
        ServantObject so = c._servant_preinvoke("call", Runnable.class);
        server.disconnect(c);
        // The servant obtained before disconnect still answers call, through the Callable
        // interface Connected does implement.
        assertEquals("called", ((Callable<?>) so.servant).call());
        c._servant_postinvoke(so);
    }
}
