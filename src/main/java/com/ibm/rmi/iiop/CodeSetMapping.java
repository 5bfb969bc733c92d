package com.ibm.rmi.iiop;

import java.nio.charset.Charset;

/**
 * Maps the OSF code set registry ids used in code set negotiation to Java charset names.
 */
public final class CodeSetMapping
{
    /**
     * Parallel to NAMES: IDS[i] is the code set id of NAMES[i], so both arrays must keep the same
     * length and order.
     */
    private static final int[] IDS = {
        0x00010001, 0x00010002, 0x00010003, 0x00010004, 0x00010005, 0x00010006, 0x00010007,
        0x00010008, 0x00010009, 0x0001000f, 0x00010020, 0x00010109, 0x00010100, 0x05010001,
        0x00030010, 0x05000010, 0x10020025, 0x100204e4
    };

    /**
     * "UTF-16" appears twice, so mapFromJavaEncoding("UTF-16") returns the first of its two ids,
     * 0x00010109.
     */
    private static final String[] NAMES = {
        "ISO-8859-1", "ISO-8859-2", "ISO-8859-3", "ISO-8859-4", "ISO-8859-5", "ISO-8859-6", "ISO-8859-7",
        "ISO-8859-8", "ISO-8859-9", "ISO-8859-15", "US-ASCII", "UTF-16", "UTF-16", "UTF-8",
        "EUC-JP", "Shift_JIS", "IBM037", "windows-1252"
    };

    private CodeSetMapping()
    {
    }

    /**
     * The code set id of a Java encoding name (any alias Java knows), or 0 if it has none.
     */
    public static int mapFromJavaEncoding(String encoding)
    {
        String name;
        try {
            // Turns any alias into the canonical name; for example "utf8" becomes "UTF-8". Unknown
            // or illegal names land in the catch and give 0.
            name = Charset.forName(encoding).name();
        } catch (Exception e) {
            return 0;
        }
        // A linear search; the table has 18 entries.
        for (int i = 0; i < IDS.length; i++)
            if (NAMES[i].equals(name))
                return IDS[i];
        return 0;
    }

    /**
     * The Java charset name of a code set id, or null if it is unknown.
     */
    public static String mapToJavaEncoding(int codeSet)
    {
        for (int i = 0; i < IDS.length; i++)
            if (IDS[i] == codeSet)
                return NAMES[i];
        return null;
    }
}
