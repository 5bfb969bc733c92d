package orbtest;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Collections;

import org.omg.CORBA.ORB;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ObjectImpl;

/**
 * An ORB in the default transport mode, in a JVM of its own, for ChannelFrameworkTest: it serves an
 * Echo and prints its reference; then, for each reference read from stdin, it calls an operation whose
 * name (1500 characters) makes the request header longer than one fragment, and then echo, and prints
 * what each call gave.
 */
public class DefaultModePeer {

    public static void main(String[] args) throws Exception {
        ORB orb = Echo.initOrb("com.ibm.CORBA.ListenerPort", "0");
        System.out.println(orb.object_to_string(Echo.serve(orb)));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // The loop runs until stdin reaches its end.
        for (String ior; (ior = in.readLine()) != null; ) {
            ObjectImpl target = (ObjectImpl) orb.string_to_object(ior);
            try {
                // 150 copies of a 10-character name give 1500 characters. The call expects a
                // response, and Echo answers such an operation with BAD_PARAM.
                target._invoke(target._request(String.join("", Collections.nCopies(150, "longopname")), true));
                System.out.println("no exception");
            } catch (SystemException e) {
                System.out.println(e.getClass().getName() + " " + e.minor);
            }
            // echo always follows, so the test reads exactly two lines for each reference it
            // sends.
            System.out.println(Echo.echo(target, "next"));
        }
        orb.destroy();
    }
}
