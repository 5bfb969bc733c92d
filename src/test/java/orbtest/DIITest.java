/*
 * Drives Echo's operations through the dynamic invocation interface against an Echo served by a
 * second ORB in the same JVM. Each Request is built by operation name, with Any arguments and
 * declared TypeCodes instead of stub code. start creates both ORBs and caches the long and string
 * TypeCodes that the requests declare. echoRequest builds a complete echo request, which the
 * deferred test uses several times.
 */
package orbtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.omg.CORBA.Any;
import org.omg.CORBA.ORB;
import org.omg.CORBA.Request;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UnknownUserException;

/** The dynamic invocation interface against an Echo served by another ORB. */
public class DIITest {

    static ORB server, client;
    static org.omg.CORBA.Object echo;
    /**
     * Taken from the client ORB, which builds and decodes every Request here.
     */
    static TypeCode tcLong, tcString;

    @BeforeClass
    public static void start() throws Exception {
        server = Echo.initOrb("com.ibm.CORBA.ListenerPort", "0");
        String ior = server.object_to_string(Echo.serve(server));
        client = Echo.initOrb();
        echo = client.string_to_object(ior);
        tcLong = client.get_primitive_tc(TCKind.tk_long);
        tcString = client.get_primitive_tc(TCKind.tk_string);
    }

    @AfterClass
    public static void stop() {
        client.destroy();
        server.destroy();
    }

    private static Request echoRequest(String s) {
        Request r = echo._request("echo");
        r.add_in_arg().insert_string(s);
        // Without a declared return type the ORB could not decode the reply's string result.
        r.set_return_type(tcString);
        return r;
    }

    @Test
    public void invokeCarriesInOutAndResult() {
        Request r = echo._request("add");
        r.add_in_arg().insert_long(3);
        r.add_in_arg().insert_long(4);
        // The out argument's type must be set before invoke so the ORB can read back the product;
        // afterwards it holds 3 * 4 = 12.
        Any product = r.add_out_arg();
        product.type(tcLong);
        r.set_return_type(tcLong);
        r.invoke();
        assertEquals(7, r.return_value().extract_long());
        assertEquals(12, product.extract_long());
    }

    @Test
    public void onewayReachesTheServant() throws Exception {
        Request r = echo._request("note");
        r.add_in_arg().insert_string("dii");
        // No reply comes back for a oneway call, so the loop polls last up to about one second
        // until the servant has run.
        r.send_oneway();
        for (int i = 0; i < 50 && !Echo.last(echo).equals("dii"); i++)
            Thread.sleep(20);
        assertEquals("dii", Echo.last(echo));
    }

    @Test
    public void deferredRequestsAnswerLater() throws Exception {
        Request r = echoRequest("later");
        r.send_deferred();
        // get_response blocks until the reply arrives, so poll_response must then report true.
        r.get_response();
        assertTrue(r.poll_response());
        assertEquals("echo:later", r.return_value().extract_string());

        Request[] several = {echoRequest("a"), echoRequest("b"), echoRequest("c")};
        client.send_multiple_requests_deferred(several);
        Set<String> got = new HashSet<>();
        for (int i = 0; i < several.length; i++)
            got.add(client.get_next_response().return_value().extract_string());
        assertEquals(new HashSet<>(java.util.Arrays.asList("echo:a", "echo:b", "echo:c")), got);
        assertFalse(client.poll_next_response());
    }

    @Test
    public void userExceptionComesBackInTheEnvironment() throws Exception {
        Request r = echo._request("fail");
        r.add_in_arg().insert_long(0);
        // Declaring Oops's TypeCode lets the ORB return the user exception in an Any. That Any is
        // read like Echo.fail reads it: first the repository id, then why.
        r.exceptions().add(client.create_exception_tc(Echo.Oops.ID, "Oops",
            new StructMember[] {new StructMember("why", tcString, null)}));
        r.invoke();
        Any oops = ((UnknownUserException) r.env().exception()).except;
        assertEquals(Echo.Oops.ID, oops.type().id());
        org.omg.CORBA.portable.InputStream in = oops.create_input_stream();
        assertEquals(Echo.Oops.ID, in.read_string());
        assertEquals("how=0", in.read_string());
    }
}
