/*
 * Tests INSUtil's static helpers. Stringified names must split on unescaped slashes and dots and
 * print back unchanged, and malformed names must throw InvalidName. Percent escaping must
 * round-trip and reject bad escapes, and corbaname URLs must escape only the key and the name.
 */
package com.ibm.CORBA.iiop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming.NamingContextPackage.InvalidName;

public class INSUtilTest {

    @Test
    public void stringifiedNamesRoundTripWithEscapes() throws Exception {
        // Escaped dots and slashes stay inside a component, so "c\.d.e" gives id "c.d" and kind
        // "e", and ".k" gives an empty id with kind "k".
        NameComponent[] name = INSUtil.stringToName("a.b/c\\.d.e/.k/x\\/y");
        assertEquals(4, name.length);
        assertEquals("a", name[0].id);
        assertEquals("b", name[0].kind);
        assertEquals("c.d", name[1].id);
        assertEquals("e", name[1].kind);
        assertEquals("", name[2].id);
        assertEquals("k", name[2].kind);
        assertEquals("x/y", name[3].id);
        assertEquals("a.b/c\\.d.e/.k/x\\/y", INSUtil.nameToString(name));
    }

    @Test
    public void badNamesAreRejected() {
        // Each of these must fail: an empty kind, two unescaped dots in one component, an empty
        // first component, and a trailing lone backslash.
        for (String bad : new String[] {"a./b", "a.b.c", "/a", "a\\"}) {
            try {
                INSUtil.stringToName(bad);
                fail(bad);
            } catch (InvalidName expected) {
            }
        }
    }

    @Test
    public void rfc2396EscapingRoundTrips() {
        assertEquals("key%20name%09%25", INSUtil.encode2936("key name\t%"));
        assertEquals("key name\t%", INSUtil.decode2936("key%20name%09%25"));
        // A truncated escape, non-hex digits and a raw space must each throw BAD_PARAM.
        for (String bad : new String[] {"%4", "%zz", "a b"}) {
            try {
                INSUtil.decode2936(bad);
                fail(bad);
            } catch (BAD_PARAM expected) {
            }
        }
    }

    @Test
    public void corbanameEncodesOnlyKeyAndName() throws Exception {
        assertEquals("corbaname:host:2809/key%20name#a%20b/c.d",
                     INSUtil.encodeCorbaname("host:2809/key name", "a b/c.d"));
        // A null name adds no '#' part.
        assertEquals("corbaname::h", INSUtil.encodeCorbaname(":h", null));
    }
}
