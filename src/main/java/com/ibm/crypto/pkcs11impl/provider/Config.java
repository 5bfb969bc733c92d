/*
 * Reads a PKCS#11 provider configuration file into a map of settings, and turns a token's
 * mechanism numbers into the list of services the provider registers. The constructor calls parse,
 * which reads the file line by line and hands each keyword to a process method. The mechanism and
 * attributes blocks can span several lines, so those methods read on from the same reader and
 * return the updated line count. Results live in two instance maps: configMap holds single
 * settings and the mechanism list, and attributesMap holds key-attribute defaults keyed by a bit
 * mask. Getters, getAttributes and getSupportedServices read those maps, while the static helpers
 * reread the file directly.
 */
package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.misc.Debug;
import com.ibm.pkcs11.PKCS11Mechanism;
import com.ibm.pkcs11.PKCS11Object;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.security.ProviderException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Only the constructor's parse path writes the two instance maps, so after construction an
 * instance changes no state through its public methods.
 */
class Config {
    /**
     * Keywords are matched case-insensitively against the start of each trimmed line. Most of them
     * are also configMap keys, because processSimpleItem stores a value under the lower-cased text
     * to the left of '='.
     */
    private static final String NAME = "name";
    private static final String DESCRIPTION = "description";
    private static final String LIBRARY = "library";
    private static final String SLOT = "slot";
    /**
     * Never stored under its own name. parse reaches it through the slot prefix test, because
     * slotlistindex begins with slot, and processSlot rewrites the line into a slot line.
     */
    private static final String SLOT_LIST_INDEX = "slotlistindex";
    /**
     * Not a keyword of the file. It is the single configMap key that holds either the enabled or
     * the disabled list, which is how processMechanism detects a second list.
     */
    private static final String MECHANISMS = "mechanisms";
    private static final String ENABLED_MECHANISMS = "enabledmechanisms";
    private static final String DISABLED_MECHANISMS = "disabledmechanisms";
    private static final String ATTRIBUTES = "attributes";
    /**
     * A value, not a keyword: the line attributes = compatibility loads the six built-in attribute
     * sets.
     */
    private static final String COMPATIBILITY = "compatibility";
    private static final String TOKENLABEL = "tokenlabel";  
    private static final String PUBLICKEYIMPORTONLY = "publickeyimportonly";
        
    /**
     * Maps a lower-case keyword to its Item. The constructor seeds some keys with null values, so
     * a null value and an absent key both mean "not configured".
     */
    private HashMap<String, Item> configMap;
    /**
     * Being a LinkedHashMap, it keeps masks in first-insertion order. That order decides which
     * value wins in getAttributes when two matching masks set the same attribute.
     */
    private Map<Integer, AttributesItem> attributesMap; // will hold the
                                                        // generate/import to
                                                        // attributes maps

    // these maps are used to convert the config file Strings into the int
    // bit flags used for matching attributes
    private final static HashMap<String, Integer> operations = new HashMap<String, Integer>();
    /**
     * Bit layout shared by the three maps: 0x01 and 0x02 hold the operation, 0x04 to 0x10 the key
     * class, and 0x20 upward the algorithm. OR-ing one value from each map therefore gives a mask
     * whose fields never overlap, and each '*' sets every bit of its own field.
     */
    private final static HashMap<String, Integer> keyclass = new HashMap<String, Integer>();
    /**
     * The '*' value 0xFFFFFFE0 sets every bit from 0x20 up, including the sign bit, so as a mask
     * it accepts every algorithm listed here.
     */
    private final static HashMap<String, Integer> keyalgorithm = new HashMap<String, Integer>();
    static {
        // operations
        operations.put("GENERATE", new Integer(0x01));
        operations.put("IMPORT", new Integer(0x02));
        // '*' equals GENERATE | IMPORT. As a mask it accepts either operation, but as a query in
        // getAttributes it matches only masks that contain both bits.
        operations.put("*", new Integer(0x03));
        // key class
        keyclass.put("CKO_PUBLIC_KEY", new Integer(0x04));
        // Each class and algorithm is listed both with and without its CKO_ or CKK_ prefix, so the
        // file may use either spelling. Lookups are exact, so callers upper-case the text first.
        keyclass.put("PUBLIC_KEY", new Integer(0x04));
        keyclass.put("CKO_PRIVATE_KEY", new Integer(0x08));
        keyclass.put("PRIVATE_KEY", new Integer(0x08));
        keyclass.put("CKO_SECRET_KEY", new Integer(0x10));
        keyclass.put("SECRET_KEY", new Integer(0x10));
        keyclass.put("*", new Integer(0x1C)); // 4 | 8 | 16
        // key types/algorithms
        keyalgorithm.put("CKK_RSA", new Integer(0x20));
        keyalgorithm.put("RSA", new Integer(0x20));
        keyalgorithm.put("CKK_DSA", new Integer(0x40));
        keyalgorithm.put("DSA", new Integer(0x40));
        keyalgorithm.put("CKK_DH", new Integer(0x80));
        keyalgorithm.put("DH", new Integer(0x80));
        keyalgorithm.put("CKK_AES", new Integer(0x100));
        keyalgorithm.put("AES", new Integer(0x100));
        keyalgorithm.put("CKK_DES", new Integer(0x200));
        keyalgorithm.put("DES", new Integer(0x200));
        keyalgorithm.put("CKK_DES3", new Integer(0x400));
        keyalgorithm.put("DES3", new Integer(0x400));
        keyalgorithm.put("CKK_RC4", new Integer(0x800));
        keyalgorithm.put("RC4", new Integer(0x800));
        keyalgorithm.put("CKK_BLOWFISH", new Integer(0x1000));
        keyalgorithm.put("BLOWFISH", new Integer(0x1000));
        keyalgorithm.put("CKK_GENERIC_SECRET", new Integer(0x2000));
        keyalgorithm.put("GENERIC_SECRET", new Integer(0x2000));
        keyalgorithm.put("*", new Integer(0xFFFFFFE0));
    }

    // default attributes applied when "attributes = compatibility" is
    // configured
    private static final Integer des_secret_key = new Integer(0x03 | 0x10 | 0x200);
    /**
     * The built-in sets are created once per class and shared by every instance; compatibility
     * puts these same objects into attributesMap. The DES mask is 0x03 | 0x10 | 0x200 = 0x213:
     * either operation, secret key, DES.
     */
    private static final AttributesItem des_secret_class = new AttributesItem(
            des_secret_key);
    static {
        des_secret_class.addItem(0x001, false); // CKA_TOKEN
        des_secret_class.addItem(0x103, false); // CKA_SENSITIVE
        des_secret_class.addItem(0x104, true); // CKA_ENCRYPT
        des_secret_class.addItem(0x105, true); // CKA_DECRYPT
        des_secret_class.addItem(0x106, false); // CKA_WRAP
        des_secret_class.addItem(0x107, false); // CKA_UNWRAP
    }

    /**
     * Mask 0x03 | 0x10 | 0x400 = 0x413: either operation, secret key, DES3.
     */
    private static final Integer des3_secret_key = new Integer(0x03 | 0x10 | 0x400);
    private static final AttributesItem des3_secret_class = new AttributesItem(
            des3_secret_key);
    static {
        des3_secret_class.addItem(0x001, false); // CKA_TOKEN
        des3_secret_class.addItem(0x103, false); // CKA_SENSITIVE
        des3_secret_class.addItem(0x104, true); // CKA_ENCRYPT
        des3_secret_class.addItem(0x105, true); // CKA_DECRYPT
        des3_secret_class.addItem(0x106, false); // CKA_WRAP
        des3_secret_class.addItem(0x107, false); // CKA_UNWRAP
    }

    /**
     * Mask 0x03 | 0x08 | 0x40 = 0x4B: either operation, private key, DSA.
     */
    private static final Integer dsa_private_key = new Integer(0x03 | 0x08 | 0x40);
    private static final AttributesItem dsa_private_class = new AttributesItem(
                    dsa_private_key);
    static {
        dsa_private_class.addItem(0x002, true); // CKA_PRIVATE
        dsa_private_class.addItem(0x001, false); // CKA_TOKEN
        dsa_private_class.addItem(0x103, false); // CKA_SENSITIVE
        dsa_private_class.addItem(0x108, true); // CKA_SIGN
    }

    /**
     * Mask 0x03 | 0x04 | 0x40 = 0x47: either operation, public key, DSA.
     */
    private static final Integer dsa_public_key = new Integer(0x03 | 0x04 | 0x40);
    private static final AttributesItem dsa_public_class = new AttributesItem(
                    dsa_public_key);
    static {
        dsa_public_class.addItem(0x002, false); // CKA_PRIVATE
        dsa_public_class.addItem(0x001, false); // CKA_TOKEN
        dsa_public_class.addItem(0x10A, true); // CKA_VERIFY
    }

    /**
     * Mask 0x03 | 0x08 | 0x20 = 0x2B: either operation, private key, RSA.
     */
    private static final Integer rsa_private_key = new Integer(0x03 | 0x08 | 0x20);
    private static final AttributesItem rsa_private_class = 
        new AttributesItem(rsa_private_key);
    static {
        rsa_private_class.addItem(0x002, true); // CKA_PRIVATE
        rsa_private_class.addItem(0x001, false); // CKA_TOKEN
        rsa_private_class.addItem(0x103, false); // CKA_SENSITIVE
        rsa_private_class.addItem(0x105, true); // CKA_DECRYPT
        rsa_private_class.addItem(0x107, true); // CKA_UNWRAP
        rsa_private_class.addItem(0x108, true); // CKA_SIGN
    }

    /**
     * Mask 0x03 | 0x04 | 0x20 = 0x27: either operation, public key, RSA.
     */
    private static final Integer rsa_public_key = new Integer(0x03 | 0x04 | 0x20);
    private static final AttributesItem rsa_public_class = new AttributesItem(
                    rsa_public_key);
    static {
        rsa_public_class.addItem(0x002, false); // CKA_PRIVATE
        rsa_public_class.addItem(0x001, false); // CKA_TOKEN
        rsa_public_class.addItem(0x10A, true); // CKA_VERIFY
        rsa_public_class.addItem(0x104, true); // CKA_ENCRYPT
        rsa_public_class.addItem(0x106, true); // CKA_WRAP
    }

    /**
     * Every use is guarded by a null check, so nothing is logged when getInstance returns null.
     * The error messages are printed to System.out only while debug is non-null.
     */
    private static Debug debug = Debug.getInstance("config");
    /**
     * Class name passed to the debug entry and text calls.
     */
    private static String className = "com.ibm.crypto.pkcs11impl.provider.Config";

    /**
     * Fallback description, returned by both getDescription methods when no description line is
     * configured or no file is given.
     */
    private static String info = "IBMPKCS11Impl Provider implements the following:\n"
            + "Signature algorithms               : SHA1withDSA, SHA1withRSA, MD5withRSA, MD2withRSA \n"
            + "Cipher algorithms                  : AES, DES, TripleDES, RSA,\n"
            + "Key (pair) generator               : AES, DSA, RSA, DES, TripleDES\n"
            + "Message digest                     : MD2, MD5, SHA-1\n"
            + "Algorithm parameter generator      : DSA\n"
            + "Algorithm parameter                : AES, DSA, DES, TripleDES\n"
            + "Key factory                        : DSA, RSA\n"
            + "Secret key factory                 : AES, DES, TripleDES\n"
            + "Certificate                        : X.509\n"
            + "Secure random                      : PKCS11DeviceRNG (IBMSecureRandom)\n"
            + "Key store                          : PKCS11IMPLKS\n";

    /**
     * Constructor which creates a configuration object relating to a given
     * config file.
     * 
     */
    Config(String configfile) {

        if (debug != null)
            System.out.println("new Config instance");
        // Both maps must exist before parse runs, because every process method writes into them.
        configMap = new HashMap<String, Item>();
        attributesMap = new LinkedHashMap<Integer, AttributesItem>();
        // Seeding these keys with null lets the getters and the slot and mechanism checks test
        // get() == null for "not configured". Keys that are not seeded, such as tokenlabel, also
        // return null from get, so they behave the same way.
        configMap.put(NAME, null);
        configMap.put(LIBRARY, null);
        configMap.put(DESCRIPTION, null);
        configMap.put(SLOT, null);
        configMap.put(MECHANISMS, null);
        // With a null path nothing is parsed and the name and library check is skipped. The
        // getters then return null, 0, false or the info text, and getAttributes returns an empty
        // map.
        if (configfile != null)
            parse(configfile);
    }

    /**
     * Reads the file once. The mechanism and attributes blocks consume extra lines through the
     * same reader and return the advanced count, so later error messages still name the right
     * line. Any ConfigParsingException or IOException becomes a RuntimeException carrying only the
     * message. Other runtime exceptions from the process methods pass through unchanged.
     */
    private void parse(String configFileName) {
        if (debug != null)
            debug.entry(16384L, className, "parse", configFileName);

        // try-with-resources closes the reader on every exit, including the exceptions thrown
        // inside the loop.
        try (BufferedReader reader = new BufferedReader(new FileReader(configFileName))) {
            String line;
            int linenum = 0; // counts number of lines read
            while ((line = reader.readLine()) != null) {
                // Trimming first lets indented keywords and comments be recognised, and makes a
                // line of only spaces count as empty.
                line = line.trim();
                // The counter advances before the skip test, so comment and blank lines still
                // count toward the line numbers in messages.
                linenum++;

                // check line content and update the configuration element
                // accordingly
                if (line.startsWith("#") || (line.length() <= 0))
                    continue;
                // The prefix tests run in this order and the first hit wins. A keyword only has to
                // start the line, so a line such as namex = y also reaches the name branch, and
                // processSimpleItem stores it under namex.
                if (line.toLowerCase().startsWith(LIBRARY.toLowerCase()))
                    processSimpleItem(line);
                else if (line.toLowerCase().startsWith(NAME.toLowerCase()))
                    processSimpleItem(line);
                else if (line.toLowerCase().startsWith(DESCRIPTION.toLowerCase()))
                    processSimpleItem(line);
                else if (line.toLowerCase().startsWith(SLOT.toLowerCase()) )
                    processSlot(line);
                else if (line.toLowerCase().startsWith(
                            PUBLICKEYIMPORTONLY.toLowerCase()))
                    processPublicKeyImportOnly(line);
                else if (line.toLowerCase().startsWith(TOKENLABEL.toLowerCase()))
                    processTokenLabel(line);
                else if (line.toLowerCase()
                        .startsWith(ENABLED_MECHANISMS.toLowerCase()))
                    linenum = processMechanism(ENABLED_MECHANISMS, line, reader,
                            linenum);
                else if (line.toLowerCase().startsWith(
                        DISABLED_MECHANISMS.toLowerCase()))
                    linenum = processMechanism(DISABLED_MECHANISMS, line, reader,
                            linenum);
                else if (line.toLowerCase().startsWith(ATTRIBUTES.toLowerCase()))
                    linenum = processAttributes(line, reader, linenum);
                else
                    // unknown element in config file => error
                    {
                        // Any line that matches no keyword is fatal; there is no way to ignore
                        // unknown settings.
                        String errorMessage = "Unexpected attribute found, please check your config file at line "
                                + linenum + ": \"" + line.trim() + "\"";
                        if (debug != null)
                            System.out.println(errorMessage);

                        throw new ConfigParsingException(errorMessage);
                    }
            }
            reader.close();

            // the provider name and library are required
            if (configMap.get(NAME) == null || configMap.get(LIBRARY) == null) {
                // Checked only once the whole file is read. Because the keys are seeded with null,
                // a missing line and a key that was never set look the same here.
                String errorMessage = "You must specify a provider name and library in your config file.";
                if (debug != null)
                    System.out.println(errorMessage);
                throw new ConfigParsingException(errorMessage);
            }
        } catch (IOException e) {
            if (debug != null)
                System.out.println(e.getMessage());
            // Only the message survives; the original exception is not attached as the cause.
            throw new RuntimeException(e.getMessage());
        } catch (ConfigParsingException e) {
            if (debug != null)
                System.out.println(e.getMessage());
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Handles two forms. If the first line has no '(', the value after '=' must be compatibility,
     * which loads the six built-in sets. Otherwise lines are joined until one ends with '}', and
     * the text is checked as attributes(op, class, algorithm) = { CKA_x = v ... }. One
     * AttributesItem keyed by the combined mask is stored, replacing any earlier block with the
     * same mask. Returns the line number after the block.
     */
    private int processAttributes(String firstLine, BufferedReader reader,
            int lineNumber) throws IOException, ConfigParsingException {
        // check if compatiblity
        if (firstLine.indexOf('(') == -1) {
            // Only the text between the first and second '=' is used. A line with no '=' fails on
            // the array index with ArrayIndexOutOfBoundsException, which parse does not convert.
            String value = firstLine.split("=")[1].trim();

            if (value.equalsIgnoreCase(COMPATIBILITY)) {
                // The put order fixes the iteration order in the LinkedHashMap. A mask that is
                // already present keeps its original position, but its value becomes the built-in
                // set.
                attributesMap.put(des_secret_key, des_secret_class);
                attributesMap.put(des3_secret_key, des3_secret_class);
                attributesMap.put(dsa_private_key, dsa_private_class);
                attributesMap.put(dsa_public_key, dsa_public_class);
                attributesMap.put(rsa_private_key, rsa_private_class);
                attributesMap.put(rsa_public_key, rsa_public_class);
            } else {
                String errorMessage = "Unexpected attributes value found at line "
                        + lineNumber
                        + ": \""
                        + value
                        + "\".  Please see the PKCS#11 Specification for "
                        + "valid format.";
                if (debug != null)
                    System.out.println(errorMessage);

                throw new ConfigParsingException(errorMessage);
            }
        } else {
            String line = firstLine;

            // append all lines into one line for easer parsing
            StringBuffer attrStrBuffer = new StringBuffer(firstLine);
            // A space after each appended line keeps tokens from adjacent lines apart when the
            // block is tokenized.
            attrStrBuffer.append(' ');
            // The first line is tested too, so a block written on one line that ends with '}'
            // reads nothing more.
            while (!line.endsWith("}")) {
                line = reader.readLine();
                // End of file inside a block is an immediate error that shows the text gathered so
                // far.
                if (line == null)
                    throw new ConfigParsingException("Invalid attribute "
                            + attrStrBuffer);
                line = line.trim();

                // check that it is not a comment
                ++lineNumber;
                // A skipped line still reaches the loop test, so a comment line ending with '}'
                // closes the block without being appended.
                if (line.startsWith("#") || (line.length() <= 0))
                    continue;

                attrStrBuffer.append(line);
                attrStrBuffer.append(' ');
            }
            // verify missing ( )
            if ((attrStrBuffer.indexOf("(") < 0)
                    || (attrStrBuffer.indexOf(")") < 0)) {
                throw new ConfigParsingException("Missing \"(\" or \")\" in: "
                        + attrStrBuffer);
            }
            // verify missing =
            if (!((attrStrBuffer.indexOf("=") > attrStrBuffer.indexOf(")")) && (attrStrBuffer
                    .indexOf("=") < attrStrBuffer.indexOf("{")))) {
                // Reached when the first '=' does not lie between the first ')' and the first '{'.
                // With no '{' at all, indexOf returns -1, so a missing brace is reported here as a
                // missing '='.
                throw new ConfigParsingException("Missing \"=\" in: "
                        + attrStrBuffer);
            }
            // read the attributes config file format
            String tags = attrStrBuffer.substring(
                    attrStrBuffer.indexOf("(") + 1, attrStrBuffer.indexOf(")"));
            String attributeText = attrStrBuffer.substring(
                    attrStrBuffer.indexOf("{") + 1, attrStrBuffer.indexOf("}"))
                    .trim();
            // Example: attributes(generate, CKO_SECRET_KEY, CKK_AES) gives the tags text
            // "generate, CKO_SECRET_KEY, CKK_AES", which splits into three items.
            String[] ops = tags.split(","); // formated tags are
                                            // comma-separated
            if (ops.length != 3) {
                // Exactly three comma-separated tags are required, and an empty tag still counts.
                // So (generate,,AES) passes this test and then fails in getIntRepresentation on
                // the empty class.
                String errorMessage = "Attributes have incorrect format, please check your config file: "
                        + attrStrBuffer;
                if (debug != null)
                    System.out.println(errorMessage);

                throw new ConfigParsingException(errorMessage);
            }
            // Upper-casing makes the tags case-insensitive against the upper-case map keys. In the
            // example the three items combine to 0x01 | 0x10 | 0x100 = 0x111.
            String operation = ops[0].trim().toUpperCase();
            String key_class = ops[1].trim().toUpperCase();
            String key_algorithm = ops[2].trim().toUpperCase();

            // for each set of attributes create a new AttributesItem based on
            // generation tags
            AttributesItem tmpItem = new AttributesItem(
                    getIntRepresentation(operation, key_class, key_algorithm));

            // split the attributes into key/value tokens on whitespace and '='
            StringTokenizer st = new StringTokenizer(attributeText,
                    " \t\n\r\f=");

            // now check that we have the right number of tokens (should be even
            // given key/value pairs)
            if (st.countTokens() % 2 != 0)
                throw new ConfigParsingException("Wrong attributes format "
                        + attrStrBuffer);

            // add each key/value pair to the item
            while (st.hasMoreTokens()) {
                // Because '=' is also a delimiter, CKA_TOKEN=false, CKA_TOKEN = false and
                // CKA_TOKEN false all yield the same two tokens. The even-count check only proves
                // that the tokens come in pairs.
                String key = st.nextToken();

                // The prefix test ignores case, but the field lookup below uses the text as
                // written. A lower-case cka_token therefore passes here and is then looked up as
                // the field named token.
                if (!key.toUpperCase().startsWith("CKA_")) {
                    String errorMessage = "Unexpected attribute name found: "
                            + key
                            + ". Names must be CKA_xxx constants from the PKCS#11 specification.";
                    if (debug != null)
                        System.out.println(errorMessage);
                    throw new ConfigParsingException(errorMessage);
                }

                // read the value belonging to this key
                String valueString = st.nextToken();
                Object value = null;

                try {
                    // see if a true or false value
                    if (valueString.equalsIgnoreCase("true")
                            || valueString.equalsIgnoreCase("false")) {
                        // new Boolean(String) is true only for "true" in any case, which matches
                        // the test above.
                        value = new Boolean(valueString);
                    } else if (valueString.equalsIgnoreCase("null")) {
                        // The word null stores a null value under the attribute code.
                        value = null;
                    } else // value is a decimal or hex number as String, use
                           // decode to turn to Integer object
                    {
                        // Integer.decode accepts decimal, 0x, 0X or # for hex, and a leading 0 for
                        // octal. So 010 yields 8 and 0x10 yields 16, and a value outside the int
                        // range also ends in the NumberFormatException branch.
                        value = Integer.decode(valueString);
                    }
                } catch (NumberFormatException ex) {
                    String errorMessage = "Unexpected format found : " + key
                            + " = " + valueString + ".\n"
                            + "Please comment out any "
                            + "empty attribute options and specify "
                            + "values as either boolean, integer "
                            + "in either decimal or "
                            + "hexadecimal form, or as the word null.";
                    if (debug != null)
                        System.out.println(errorMessage);

                    throw new ConfigParsingException(errorMessage);
                }

                // remove the CKA_ prefix, the rest names a PKCS11Object field
                key = key.substring(4);

                try {
                    // getField finds only public fields, and get(null) reads the field as a static
                    // one. The cast needs an int or Integer value. Any other failure here, such as
                    // a non-static field, is rethrown as a ConfigParsingException carrying its
                    // message.
                    Field attributeField = PKCS11Object.class.getField(key);
                    tmpItem.addItem((Integer) attributeField.get(null), value);
                } catch (NoSuchFieldException e) {
                    String errorMessage = "Unexpected attribute name found: "
                            + key
                            + ". Names must be CKA_xxx constants from the PKCS#11 specification.";
                    if (debug != null)
                        System.out.println(errorMessage);

                    throw new ConfigParsingException(errorMessage);
                } catch (Exception e) {
                    throw new ConfigParsingException(e.getMessage());
                }
            }

            // add the AttributesItem to the attributesMap
            attributesMap.put((Integer) tmpItem.getName(), tmpItem);
        }

        return lineNumber;
    }

    // private helper to turn a generation tuple into its corresponding int
    // representation
    private Integer getIntRepresentation(String operation, String key_class,
            String key_algorithm) throws ConfigParsingException {
        // Each tag is looked up exactly as given. Example: GENERATE, CKO_PRIVATE_KEY, RSA gives
        // 0x01 | 0x08 | 0x20 = 0x29. The tags *, *, * give 0x03 | 0x1C | 0xFFFFFFE0 = 0xFFFFFFFF,
        // a mask that every query matches.
        Integer op = operations.get(operation);
        if (op == null) {
            String errorMessage =
                "Valid values for operation are generate, import or * to match keys created using either a generate or a create operation.";
            if (debug != null)
                System.out.println(errorMessage);
            throw new ConfigParsingException(errorMessage);
        }

        Integer k_class = keyclass.get(key_class);
        if (k_class == null) {
            String errorMessage =
                "Valid values for keytype are CKO_PUBLIC_KEY, CKO_PRIVATE_KEY, CKO_SECRET_KEY "
                + "or * to match any type of key.";
            if (debug != null)
                System.out.println(errorMessage);
            throw new ConfigParsingException(errorMessage);
        }

        Integer k_algorithm = keyalgorithm.get(key_algorithm);
        if (k_algorithm == null) {
            String errorMessage = "Unexpected key algorithm found: "
                    + key_algorithm + ". Algorithms must be CKK_xxx constants "
                    + "from the PKCS#11 specification or a * "
                    + "to match any algorithm.";
            if (debug != null)
                System.out.println(errorMessage);
            throw new ConfigParsingException(errorMessage);
        }

        // The three fields occupy separate bits, so OR never mixes them and getAttributes can test
        // each field by masking.
        return new Integer(op.intValue() | k_class.intValue()
                | k_algorithm.intValue());
    }

    /**
     * The key is the lower-cased text to the left of the first '=', and the value is the trimmed
     * text between the first and second '='. Anything after a second '=' is dropped. A line with
     * no '=', or with nothing after it, throws ArrayIndexOutOfBoundsException, because split drops
     * trailing empty strings. A later line with the same key replaces the earlier value, and
     * values keep their case.
     */
    private void processSimpleItem(String itemString) {
        String[] s = itemString.split("=");
        SimpleItem item = new SimpleItem(s[0].trim().toLowerCase(), s[1].trim());
        configMap.put((String) item.getName(), item);
    }

    private void processSlot(String itemString) throws ConfigParsingException {
        /**
         * slot, slotListIndex and token label are mutually
         * exclusive, that means that if slot is specified, then slotListIndex
         * and token label should not be

         * 1. If tokenlabel is set, don't allow to also specify either slot or
         * slotListIndex 2. If either slot or slotListIndex is set, then
         * tokenlabel cannot also be set.
         */

        if ((configMap.get(SLOT) == null) && 
            (configMap.get(TOKENLABEL) == null)) {
            // check if slotListIndex, must convert down to slot value
            if (itemString.toLowerCase().startsWith(SLOT_LIST_INDEX)) {
                // A slotlistindex line is rebuilt as slot=value, so both spellings are stored
                // under slot and read by getSlotIndex. Example: "slotListIndex = 2" becomes "slot=
                // 2", which processSimpleItem trims and stores as slot -> 2.
                StringBuffer itemStrBuf = new StringBuffer(SLOT);
                itemStrBuf.append('=');
                itemStrBuf.append(itemString.split("=")[1]);
                itemString = itemStrBuf.toString();
            }

            processSimpleItem(itemString);
        } else {
            // Raised for a second slot or slotlistindex line, and also for one that follows a
            // tokenlabel line.
            String errorMessage = 
                "slot, slotListIndex and tokenlabe are mutually exclusive, only provide one "
                + "at the same time.  Please check your config file.";
            if (debug != null)
                System.out.println(errorMessage);
            throw new ConfigParsingException(errorMessage);            
        }
    }

    private void processPublicKeyImportOnly(String line)  
    throws ConfigParsingException {
        // The value is stored lower-cased, so getPublicKeyImportOnly parses only true or false;
        // any other word is rejected here rather than read later as false. A line without '='
        // throws ArrayIndexOutOfBoundsException.
        String[] s = line.split("=");
        if (s[1].trim().equalsIgnoreCase("true") || 
            s[1].trim().equalsIgnoreCase("false")) {
            SimpleItem item = new SimpleItem(
                s[0].trim().toLowerCase(), s[1].trim().toLowerCase());
            configMap.put((String) item.getName(), item);
        } else {
            String errorMessage = "Unexpected format found : " + s[0] +
                " = " + s[1] + ".\nPlease specify " +
                "values as boolean (true, false)";
            if (debug != null)
                System.out.println(errorMessage);
            throw new ConfigParsingException(errorMessage);            
        }
    }

    private void processTokenLabel(String line) throws ConfigParsingException {
        // if either slot or slotListIndex are specified then we cannot   
        // also specify the tokenlabel.  Note, we are processing 
        // tokenlabel here, so don't need to check that slotListIndex
        // is specified.
        if (configMap.get(SLOT) == null) {
            // processSlot checks for the tokenlabel entry stored here, so a slot line after this
            // one is rejected there.
            processSimpleItem(line);            
        } else {
            String errorMessage = "You cannot provide slot or slotListIndex " +
                "at the same time with token label. Please check your config file.";
            if (debug != null)
                System.out.println(errorMessage);
            throw new ConfigParsingException(errorMessage);            
        }
    }    
        
    /**
     * Collects an enabledmechanisms or disabledmechanisms block, which may span lines until one
     * ends with '}'. Each CKM_ token becomes a mechanism number through the static fields of
     * PKCS11Mechanism. The list is stored under the MECHANISMS key with listName as its name,
     * which getMechanisms and getSupportedServices compare to tell the two kinds apart. Returns
     * the advanced line number.
     */
    private int processMechanism(String listName, String line,
            BufferedReader reader, int lineNumber) throws ConfigParsingException,
            IOException {
        // cannot specify both enabled and disabled mechanisms at the same time
        if (configMap.get(MECHANISMS) != null) {
            // Only a non-empty list sets MECHANISMS, so after an empty {} block a block of either
            // kind is still accepted.
            String errorMessage = "You cannot provide both enabled and disabled "
                    + "mechanisms at the same time.  Please check your config file.";
            if (debug != null)
                System.out.println(errorMessage);
            throw new ConfigParsingException(errorMessage);
        } else {
            StringBuffer mechStrBuffer = new StringBuffer();
            mechStrBuffer.append(line);
            mechStrBuffer.append(" ");

            // append all the lines into mechStrBuffer till we hit the end } or EOF
            while (!line.endsWith("}")) {
                // Unlike the attributes reader, end of file just leaves the loop; it is reported
                // below with a message about the braces.
                line = reader.readLine();
                if (line == null)
                    break;
                line = line.trim();
                lineNumber++;
                // As in processAttributes, the skipped line still reaches the loop test, so a
                // comment ending with '}' ends the block.
                if (line.startsWith("#") || (line.length() <= 0))
                    continue;
                mechStrBuffer.append(line);
                mechStrBuffer.append(" ");
            }

            if (line == null) {
                String errorMessage =
                    "Cannot parse the config file in its current format.Please check that mechanisms are "
                    + "declared with '{' and '}' arround the value.";
                if (debug != null)
                    System.out.println(errorMessage);
                throw new ConfigParsingException(errorMessage);
            }

            // verify missing =
            if (!(mechStrBuffer.indexOf("=") >= 0)) {
                // Only the presence of '=' is checked here, not its position relative to the
                // braces.
                throw new ConfigParsingException("Missing \"=\" in: "
                        + mechStrBuffer);
            }
            // The loop above ends only on a line ending with '}'. Without '{' the text is taken
            // from the start of the line, so the keyword itself fails the "CKM_" check below. A
            // '}' before the first '{' makes substring throw StringIndexOutOfBoundsException.
            String tags = mechStrBuffer.substring(
                    mechStrBuffer.indexOf("{") + 1, mechStrBuffer.indexOf("}"));

            // An empty or whitespace-only list stores nothing. getSupportedServices then uses
            // every token mechanism.
            if ((tags != null) && (tags.trim().length() > 0)) {
                ListItem item = new ListItem(listName);

                // The default delimiters split on whitespace only, so mechanisms must be separated
                // by spaces or line breaks. A comma stays inside the token, and the field lookup
                // for that token then fails.
                StringTokenizer strTok = new StringTokenizer(tags);

                String mech;
                String token;
                while (strTok.hasMoreTokens()) {
                    token = strTok.nextToken();
                    // This prefix test is case-sensitive, unlike the CKA_ test for attributes.
                    if (token.startsWith("CKM_")) {
                        mech = token.substring(4);
                        try {
                            Field mechanismField = PKCS11Mechanism.class
                                    .getField(mech);
                            // get(null) reads a static field, and the cast to Integer needs an int
                            // or Integer field.
                            item.addItem((Integer) mechanismField.get(null));
                        } catch (NoSuchFieldException e) {
                            String errorMessage =
                                "Unexpected mechanism found: " + mech + ". " +
                                "Mechanisms must be CKM_xxx and " +
                                "be supported by both the IBMPKCS11Impl " +
                                "provider and PKCS#11 token.";
                            if (debug != null)
                                System.out.println(errorMessage);
                            throw new ConfigParsingException(errorMessage);
                        } catch (Exception e) {
                            // Failures other than a missing field are only logged. The token is
                            // skipped and parsing continues.
                            if (debug != null)
                                debug.text(16384L, className,
                                        "processMechanism", e.getMessage());
                        }
                    } else {
                        String errorMessage =
                            "Unexpected mechanism found: " + token + ". " +
                            "Mechanisms must be CKM_xxx and " +
                            "be supported by both the IBMPKCS11Impl " +
                            "provider and PKCS#11 token.";
                        if (debug != null)
                            System.out.println(errorMessage);
                        throw new ConfigParsingException(errorMessage);
                    }
                }

                // Stored only after every token has passed, so an error leaves MECHANISMS unset.
                configMap.put(MECHANISMS, item);
            }
        }

        return lineNumber;
    }

    // Returns the name associated with a config file.
    //
    public static String getProviderNameSuffix(String configfile)
            throws ProviderException {

        // Reads only as far as the first line whose trimmed, lower-cased text starts with name,
        // and returns '-' plus the text after its first '='. If no such line exists, line is null
        // after the loop, so the result is the string -null. A name line without '=' throws
        // ArrayIndexOutOfBoundsException.
        String line;
        try (BufferedReader reader = new BufferedReader(new FileReader(configfile))) {
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.toLowerCase().startsWith("name")) {
                    line = line.split("=")[1].trim();
                    break;
                }
            }
        } catch (IOException e) {
            String errorMessage = "Error reading config file: " + configfile
                    + " while trying to retrieve name.";
            if (debug != null)
                System.out.println(errorMessage);
            // I/O failures become a ProviderException that carries no cause.
            throw new ProviderException(errorMessage);
        }
        line = "-" + line;
        return line;
    }

    // Returns the description associated with a config file.
    //
    public static String getDescription(String configfile)
            throws ProviderException {

        // Returns the value after the first '=' on the first description line. The info text is
        // returned when the file has no such line or no file is given. The other settings are not
        // checked.
        String line = null;
        // if config file specified, extract the description
        if (configfile != null) {
            try (BufferedReader reader = new BufferedReader(new FileReader(
                        configfile))) {
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.toLowerCase().startsWith("description")) {
                        return line.split("=")[1].trim();
                    }
                }
                // Reached only when the loop reached end of file without returning.
                line = Config.info;
            } catch (IOException e) {
                String errorMessage = "Error reading config file: " + configfile
                        + " while trying to retrieve description.";
                if (debug != null)
                    System.out.println(errorMessage);
                throw new ProviderException(errorMessage);
            }
        } else {
            line = Config.info;
        }

        return line;
    }

    // ----------------------------------------------------------------------//
    // Below are the instance methods that this Configuration class provides. //
    // Each method returns the corresponding information in the config file. //
    // ----------------------------------------------------------------------//

    public String getLibraryName() {
        // Null when no library line was read or no file was given; parse itself rejects a named
        // file that lacks one.
        String library = null;
        Item item = configMap.get(LIBRARY);
        if (item != null)
            library = (String) item.getValue();
        return library;
    }

    public String getProviderNameSuffix() {
        // Returns null rather than -null when no name is set, unlike the static variant. Example:
        // name = Token1 yields -Token1.
        String name = null;
        Item item = configMap.get(NAME);
        if (item != null)
            name = "-" + item.getValue();
        return name;
    }

    public String getDescription() {
        // Defaults to info; a configured description replaces it entirely.
        String description = Config.info;
        Item item = configMap.get(DESCRIPTION);
        if (item != null)
            description = (String) item.getValue();
        return description;
    }

    public int getSlotIndex() {
        // Returns 0 both for slot 0 and when no slot or slotlistindex line exists. A non-numeric
        // value throws NumberFormatException here, not during parsing. Example: slotlistindex = 3
        // was stored as slot -> 3, so this returns 3.
        int slotID = 0;
        Item item = configMap.get(SLOT);
        if (item != null)
            slotID = new Integer((String) item.getValue()).intValue();
        return slotID;
    }

    public String getTokenLabel() {
        // Null unless a tokenlabel line was read. When a label is set, no slot is set, because
        // processSlot and processTokenLabel each refuse a line once the other setting exists.
        String tokenLabel = null;
        Item item = configMap.get(TOKENLABEL);
        if (item != null)
            tokenLabel = (String) item.getValue();
        return tokenLabel;
    }
    
    public boolean getPublicKeyImportOnly() {
        // False when absent. A stored value is true or false, since processPublicKeyImportOnly
        // rejects anything else.
        boolean importOnly = false;
        Item item = configMap.get(PUBLICKEYIMPORTONLY);
        if (item != null)
            importOnly = new Boolean((String) item.getValue()).booleanValue();
        return importOnly;
    }
    
    public ArrayList<Integer> getEnabledMechanisms() {
        // Null unless an enabledmechanisms list is the configured one.
        return getMechanisms(true);
    }

    public ArrayList<Integer> getDisabledMechanisms() {
        return getMechanisms(false);
    }
    
    private ArrayList<Integer> getMechanisms(boolean enabled) {
        // Only one list can be stored. The flag decides whether that list is returned or null, by
        // comparing the item's name with the two keywords that parse passes in.
        ArrayList mechs = null;
        Item item = configMap.get(MECHANISMS);
        if (item != null) {
            if ((item.getName().equals(ENABLED_MECHANISMS) && enabled) ||
                (item.getName().equals(DISABLED_MECHANISMS) && !enabled))
                mechs = (ArrayList) item.getValue();
            }
        return mechs;
    }

    // for a given operation, key class and algorithm return the
    // appropriate attributes
    // specified in the configuration file
    public HashMap<Integer, Object> getAttributes(String operation,
            Integer key_class, Integer keyAlgorithm) {
        // Builds the union of every configured attribute set whose mask covers the query. A null
        // operation, class or algorithm becomes '*'. The class and algorithm numbers are turned
        // into names by PKCS11Object and then looked up in the parser's maps, so any name missing
        // from those maps throws RuntimeException.
        HashMap<Integer, Object> attributes = new HashMap<Integer, Object>();

        HashMap<Integer, Object> wildcard_attributes = new HashMap<Integer, Object>();
        // Example: with all three arguments null, the query is 0x03 | 0x1C | 0xFFFFFFE0 =
        // 0xFFFFFFFF, which only a (*, *, *) mask covers.
        if (operation == null)
            operation = "*";
        operation = operation.toUpperCase();
        String key_class_string = (key_class == null) ? "*" : PKCS11Object
                .classToString(key_class);
        String key_algorithm_string = (keyAlgorithm == null) ? "*"
                : PKCS11Object.keyToString(keyAlgorithm);

        // Following operation will return null if any parameters are not
        // known.
        Integer op = operations.get(operation);
        Integer k_class = keyclass.get(key_class_string);
        Integer k_algorithm = keyalgorithm.get(key_algorithm_string);
        if ((op == null) || (k_class == null) || (k_algorithm == null)) {
            throw new RuntimeException("Invalid arguments: " + operation + ","
                    + key_class_string + "," + key_algorithm_string);
        }

        // should now have the int values for all the operation,
        // key class and algorithm
        int intRepresentation = op.intValue() | k_class.intValue()
                | k_algorithm.intValue();

        // for all generation tags in config file, check to see which apply
        for (Map.Entry<Integer, AttributesItem> entry : attributesMap.entrySet()) {
            // A mask matches when every bit of the query is also set in the mask. For GENERATE,
            // secret key, DES the query 0x211 & 0x213 = 0x211, so the built-in DES set applies.
            // For AES, 0x111 & 0x213 = 0x011, so it does not. A (GENERATE, *, *) mask of
            // 0xFFFFFFFD matches both.
            int mask = entry.getKey();
            if (intRepresentation == (intRepresentation & mask)) {
                // add these mask specific attributes to the big list
                HashMap<Integer, Object> tmpMap = 
                    (HashMap<Integer, Object>)entry.getValue().getValue();
                // Sets are merged in attributesMap order, so when two matching masks set the same
                // attribute, the one inserted later wins.
                for (Map.Entry<Integer, Object> e : tmpMap.entrySet()) {
                    attributes.put(e.getKey(), e.getValue());
                }
            }
        }

        // A new map is built on each call; it is empty when no mask matches.
        return attributes;
    }

    // supported services
    public SupportedServices[] getSupportedServices(int[] mechanisms) {
        // Filters the token's mechanisms through the configured list, then maps the survivors to
        // services. An enabled list keeps its own order and drops entries the token lacks. A
        // disabled list leaves the token's order minus the listed entries. With no list, every
        // token mechanism is used. A null array throws NullPointerException in convertToArrayList.
        ArrayList<Integer> mechs = convertToArrayList(mechanisms);
        ArrayList<Integer> services = null;

        // if no mechanism list is configured, all given mechanisms are used
        ListItem item = (ListItem) configMap.get(MECHANISMS);
        if (item != null) {
            // Working on a copy means the removals below never touch the stored configuration
            // list.
            ArrayList<Integer> list = new ArrayList<Integer>((ArrayList<Integer>) item.getValue());
            if (item.getName().equals(ENABLED_MECHANISMS)) {

                Iterator<Integer> iter = list.iterator();
                while (iter.hasNext()) {
                    Object element = iter.next();
                    // contains relies on Integer.equals, so values are compared, not references.
                    if (!mechs.contains(element)) {
                        iter.remove();
                    }
                }

                services = list;
            } else {

                Iterator<Integer> iter = mechs.iterator();
                while (iter.hasNext()) {
                    Object element = iter.next();
                    if (list.contains(element)) {
                        iter.remove();
                    }
                }
                // mechs is a fresh list from convertToArrayList, so removing from it affects only
                // this call.
                services = mechs;
            }
        } else {
            services = mechs;
        }

        // The array order follows HashSet iteration, not the mechanism order computed above.
        return getSupportedServicesList(services).toArray(
                new SupportedServices[0]);
    }

    // helper to convertToSupportedServicesList based on the given list
    // of mechanisms
    private HashSet<SupportedServices> getSupportedServicesList(ArrayList<Integer> mechanisms) {
        // One pass over the mechanisms adds services for each known number and records flags;
        // numbers with no case are ignored. Composite signatures are added from the flags after
        // the pass, so they do not depend on mechanism order. Three services that need no
        // mechanism are always added, tagged -1.
        HashSet<SupportedServices> services = 
            new HashSet<SupportedServices>();

        // set when the token provides the combined signature mechanism
        boolean rsa_sha1 = false;
        boolean rsa_md2 = false;
        boolean rsa_md5 = false;
        boolean dsa_sha1 = false;

        // set when the raw signature and digest mechanisms are available, used
        // to assemble signatures from separate digest and signing mechanisms
        boolean rsa_ssl = false;
        // dsa_ssl is paired only with single_sha1; no MD2 or MD5 composite is built for DSA.
        boolean dsa_ssl = false;
        boolean single_sha1 = false;
        boolean single_MD2 = false;
        boolean single_MD5 = false;

        Iterator<Integer> iter = mechanisms.iterator();
        while (iter.hasNext()) {
            Integer mechanism = iter.next();
            if (debug != null)
                debug.text(16384L, className, "Init", "Mechanism: "
                        + mechanism.toString());
            // Case labels are the mechanism numbers, and each case tags its services with that
            // same number.
            switch (mechanism.intValue()) {
            case 0x0: { // CKM_RSA_PKCS_KEY_PAIR_GEN
                // One mechanism can register several service types; RSA key pair generation here
                // also provides the RSA KeyFactory.
                String ALGORITHM = "RSA";
                String[] ALIASES = { "OID.1.2.5.8.1.1", "1.2.5.8.1.1" };
                String CLASS_NAME = "com.ibm.crypto.pkcs11impl.provider.RSAPKCS11KeyPairGenerator";
                services.add(new SupportedServices("KeyPairGenerator", ALGORITHM, CLASS_NAME, ALIASES, 
                                                   mechanism.intValue()));

                ALIASES = new String[] { "OID.1.2.5.8.1.1", "1.2.5.8.1.1",
                        "OID.1.2.840.113549.1.1.1", "1.2.840.113549.1.1.1" };
                CLASS_NAME = "com.ibm.crypto.pkcs11impl.provider.RSAPKCS11KeyFactory";
                services.add(new SupportedServices("KeyFactory", ALGORITHM, CLASS_NAME, ALIASES, 
                                                   mechanism.intValue()));
            }

                break;
            case 0x1: { // CKM_RSA_PKCS
                String ALGORITHM = "RSAforSSL";
                String CLASS_NAME = "com.ibm.crypto.pkcs11impl.provider.PKCS11SSLHashingwithRSA";
                services.add(new SupportedServices("Signature", ALGORITHM,
                        CLASS_NAME, null, mechanism.intValue()));
                // Raw RSA signing is recorded so that a digest mechanism alone can later yield
                // MD2, MD5 or SHA1 with RSA.
                rsa_ssl = true;
            }

                break;
            case 0x3: { // CKM_RSA_X_509
                String ALGORITHM = "RSA";
                String[] ALIASES = { "RSAforSSL", "RSA/SSL/PKCS1Padding" };
                String CLASS_NAME = "com.ibm.crypto.pkcs11impl.provider.RSACipher";
                services.add(new SupportedServices("Cipher", ALGORITHM,
                        CLASS_NAME, ALIASES, mechanism.intValue()));
            }

                break;
            case 0x4: { // CKM_MD2_RSA_PKCS
                String ALGORITHM = "MD2withRSA";
                String[] ALIASES = {"PKCS11MD2withRSA","MD2/RSA",
                                    "OID.1.2.840.113549.1.1.2","1.2.840.113549.1.1.2",
                                    "OID.1.3.14.3.2.24", "1.3.14.3.2.24"};
                String CLASS_NAME = "com.ibm.crypto.pkcs11impl.provider.GeneralSignature";
                services.add(new SupportedServices("Signature", ALGORITHM,
                        CLASS_NAME, ALIASES, mechanism.intValue()));
                rsa_md2 = true; // this is used later to ensure we don't add
                                // this algorithm again
            }

                break;
            case 0x5: { // CKM_MD5_RSA_PKCS
                String ALGORITHM = "MD5withRSA";
                String[] ALIASES = {"PKCS11MD5withRSA","MD5/RSA",
                                    "OID.1.2.840.113549.1.1.4","1.2.840.113549.1.1.4",
                                    "OID.1.3.14.3.2.25", "1.3.14.3.2.25"};
                String CLASS_NAME = "com.ibm.crypto.pkcs11impl.provider.GeneralSignature";
                services.add(new SupportedServices("Signature", ALGORITHM,
                        CLASS_NAME, ALIASES, mechanism.intValue()));
                rsa_md5 = true;
            }

                break;
            case 0x6: { // CKM_SHA1_RSA_PKCS
                String ALGORITHM = "SHA1withRSA";
                String[] ALIASES = new String[] { "PKCS11SHA1withRSA",
                        "SHA-1withRSA", "SHA-1/RSA", "SHA1/RSA", "SHA/RSA",
                        "SHAwithRSA", "RSA", "OID.1.3.14.3.2.26","1.3.14.3.2.26",
                        "OID.1.2.840.113549.1.1.5","1.2.840.113549.1.1.5" };
                String CLASS_NAME = "com.ibm.crypto.pkcs11impl.provider.GeneralSignature";
                services.add(new SupportedServices("Signature", ALGORITHM,
                        CLASS_NAME, ALIASES, mechanism.intValue()));
                rsa_sha1 = true; // this is used later to determine whether the
                                 // default SHAwithRSA algo should be added
            }

                break;
            case 0x10: { // CKM_DSA_KEY_PAIR_GEN
                // add the KeyPairGenerator("DSA")
                String ALGORITHM = "DSA";
                String[] ALIASES = { "OID.1.2.840.10040.4.1",
                        "1.2.840.10040.4.1", "OID.1.3.14.3.2.12",
                        "1.3.14.3.2.12" };
                String CLASS_NAME = "com.ibm.crypto.pkcs11impl.provider.DSAPKCS11KeyPairGenerator";
                services.add(new SupportedServices("KeyPairGenerator",
                        ALGORITHM, CLASS_NAME, ALIASES, mechanism.intValue()));

                // add AlgorithmParameterGenerator("DSA")
                ALIASES = null;
                CLASS_NAME = "com.ibm.crypto.pkcs11impl.provider.DSAParameterGenerator";
                services.add(new SupportedServices("AlgorithmParameterGenerator",
                                                   ALGORITHM, CLASS_NAME,
                                                   ALIASES, mechanism.intValue()));

                // add AlgoirhtmParameters("DSA")
                ALIASES = new String[] { "1.3.14.3.2.12", "1.2.840.10040.4.1" };
                CLASS_NAME = "com.ibm.crypto.pkcs11impl.provider.DSAParameters";
                services.add(new SupportedServices("AlgorithmParameters",
                        ALGORITHM, CLASS_NAME, ALIASES, mechanism.intValue()));

                // add KeyFactory("DSA")
                ALIASES = new String[] { "OID.1.3.14.3.2.12", "1.3.14.3.2.12",
                        "OID.1.2.840.10040.4.1", "1.2.840.10040.4.1" };
                CLASS_NAME = "com.ibm.crypto.pkcs11impl.provider.DSAPKCS11KeyFactory";
                services.add(new SupportedServices("KeyFactory", ALGORITHM,
                        CLASS_NAME, ALIASES, mechanism.intValue()));
            }

                break;
            case 0x11: { // CKM_DSA
                String ALGORITHM = "DSAforSSL";
                String CLASS_NAME = "com.ibm.crypto.pkcs11impl.provider.PKCS11SSLHashingwithDSA";
                services.add(new SupportedServices("Signature", ALGORITHM,
                        CLASS_NAME, null, mechanism.intValue()));
                dsa_ssl = true; // used later to determine whether to enable
                                // signature
            }

                break;
            case 0x12: { // CKM_DSA_SHA1
                String ALGORITHM = "SHA1withDSA";
                String[] ALIASES = { "PKCS11SHA1withDSA", "SHA-1withDSA",
                        "SHA-1/DSA", "SHA1/DSA", "SHA/DSA", "SHAwithDSA",
                        "DSAwithSHA1", "DSA", "DSS", "OID.1.3.14.3.2.13",
                        "1.3.14.3.2.13", "OID.1.2.840.10040.4.3",
                        "1.2.840.10040.4.3", "OID.1.3.14.3.2.27", "1.3.14.3.2.27" };
                String CLASS_NAME = "com.ibm.crypto.pkcs11impl.provider.GeneralSignature";
                services.add(new SupportedServices("Signature", ALGORITHM,
                        CLASS_NAME, ALIASES, mechanism.intValue()));
                dsa_sha1 = true;
            }

                break;
            case 0x20: { // CKM_DH_PKCS_KEY_PAIR_GEN
                String ALGORITHM = "DH";
                String[] ALIASES = null;
                // add the key pair generator
                String CLASS_NAME = "com.ibm.crypto.pkcs11impl.provider.DHPKCS11KeyPairGenerator";
                services.add(new SupportedServices("KeyPairGenerator",
                        ALGORITHM, CLASS_NAME, ALIASES, mechanism.intValue()));
            }
            // falls through to also register the DH parameter services
            case 0x2001: { // CKM_DH_PKCS_PARAMETER_GEN
                // Reached either directly for parameter generation or by fall-through from DH key
                // pair generation, so 0x20 alone registers three DH services. The scoped braces
                // let both cases declare the same local names.
                String ALGORITHM = "DH";
                String[] ALIASES = null;
                String CLASS_NAME = "com.ibm.crypto.pkcs11impl.provider.DHPKCS11ParameterGenerator";
                services.add(new SupportedServices("AlgorithmParameterGenerator",
                                                   ALGORITHM, CLASS_NAME,
                                                   ALIASES, mechanism.intValue()));

                // and the AlgorithmParameter
                CLASS_NAME = "com.ibm.crypto.pkcs11impl.provider.DHPKCS11Parameters";
                services.add(new SupportedServices("AlgorithmParameters",
                        ALGORITHM, CLASS_NAME, ALIASES, mechanism.intValue()));
            }

                break;
            case 0x21: { // CKM_DH_PKCS_DERIVE
                String ALGORITHM = "DH";
                String[] ALIASES = { "OID.1.2.840.113549.1.3.1",
                        "1.2.840.113549.1.3.1" };
                String CLASS_NAME = "com.ibm.crypto.pkcs11impl.provider.DHPKCS11KeyAgreement";
                services.add(new SupportedServices("KeyAgreement", ALGORITHM,
                                                   CLASS_NAME, ALIASES, mechanism.intValue()));

                ALIASES = null; // not provided
                CLASS_NAME = "com.ibm.crypto.pkcs11impl.provider.DHPKCS11KeyFactory";
                services.add(new SupportedServices("KeyFactory", ALGORITHM,
                        CLASS_NAME, ALIASES, mechanism.intValue()));
            }

                break;
            case 0x40: { // CKM_SHA256_RSA_PKCS
                String ALGORITHM = "SHA256withRSA";
                // The SHA-2 signatures have no composite fallback after the loop, so they appear
                // only when the token reports the combined mechanism.
                String[] ALIASES = {"SHA256withRSA", "SHA2withRSA",
                                    "SHA-256withRSA", "SHA-256/RSA", "SHA256/RSA", 
                                    "OID.1.2.840.113549.1.1.11", "1.2.840.113549.1.1.11"};
                String CLASS_NAME = "com.ibm.crypto.pkcs11impl.provider.GeneralSignature";
                services.add(new SupportedServices("Signature", 
                                                    ALGORITHM,
                                                    CLASS_NAME, 
                                                    ALIASES, 
                                                    mechanism.intValue()));
            }

                break;
            case 0x41: { // CKM_SHA384_RSA_PKCS
                String ALGORITHM = "SHA384withRSA";
                String[] ALIASES = {"SHA384withRSA", "SHA3withRSA",
                                    "SHA-384withRSA", "SHA-384/RSA", "SHA384/RSA", 
                                    "OID.1.2.840.113549.1.1.12", "1.2.840.113549.1.1.12"};
                String CLASS_NAME = "com.ibm.crypto.pkcs11impl.provider.GeneralSignature";
                services.add(new SupportedServices("Signature", 
                                                    ALGORITHM,
                                                    CLASS_NAME, 
                                                    ALIASES, 
                                                    mechanism.intValue()));
            }

                break;
            case 0x42: { // CKM_SHA512_RSA_PKCS
                String ALGORITHM = "SHA512withRSA";
                String[] ALIASES = {"SHA5withRSA", "SHA512withRSA",
                                    "SHA-512withRSA", "SHA-512/RSA", "SHA512/RSA", 
                                    "OID.1.2.840.113549.1.1.13", "1.2.840.113549.1.1.13"};
                String CLASS_NAME = "com.ibm.crypto.pkcs11impl.provider.GeneralSignature";
                services.add(new SupportedServices("Signature", 
                                                    ALGORITHM,
                                                    CLASS_NAME, 
                                                    ALIASES, 
                                                    mechanism.intValue()));
            }

                break;
            case 0x110: { // CKM_RC4_KEY_GEN
                String ALGORITHM = "RC4";
                String[] ALIASES = { "ARCFOUR" };
                String CLASS_NAME = "com.ibm.crypto.pkcs11impl.provider.GeneralPKCS11KeyGenerator";
                services.add(new SupportedServices("KeyGenerator", ALGORITHM,
                        CLASS_NAME, ALIASES, mechanism.intValue()));

                // does not include AlgorithmParameters
                CLASS_NAME = "com.ibm.crypto.pkcs11impl.provider.GeneralPKCS11KeyFactory";
                services.add(new SupportedServices("SecretKeyFactory", ALGORITHM,
                        CLASS_NAME, ALIASES, mechanism.intValue()));
            }

                break;
            case 0x111: { // CKM_RC4
                String ALGORITHM = "RC4";
                String[] ALIASES = { "ARCFOUR" };
                String CLASS_NAME = "com.ibm.crypto.pkcs11impl.provider.GeneralPKCS11Cipher";
                services.add(new SupportedServices("Cipher", ALGORITHM,
                        CLASS_NAME, ALIASES, mechanism.intValue()));
            }

                break;
            case 0x120: { // CKM_DES_KEY_GEN
                String ALGORITHM = "DES";
                String[] ALIASES = null;
                String CLASS_NAME = "com.ibm.crypto.pkcs11impl.provider.GeneralPKCS11KeyGenerator";
                services.add(new SupportedServices("KeyGenerator", ALGORITHM,
                        CLASS_NAME, ALIASES, mechanism.intValue()));

                CLASS_NAME = "com.ibm.crypto.pkcs11impl.provider.GeneralPKCS11Parameters";
                services.add(new SupportedServices("AlgorithmParameters",
                        ALGORITHM, CLASS_NAME, ALIASES, mechanism.intValue()));

                CLASS_NAME = "com.ibm.crypto.pkcs11impl.provider.GeneralPKCS11KeyFactory";
                services.add(new SupportedServices("SecretKeyFactory", ALGORITHM,
                        CLASS_NAME, ALIASES, mechanism.intValue()));
            }

                break;
            // The three DES cipher modes share one case, so each mode present adds a Cipher DES
            // entry tagged with its own mechanism number.
            case 0x121: // CKM_DES_ECB
            case 0x122: // CKM_DES_CBC
            case 0x125: { // CKM_DES_CBC_PAD
                String ALGORITHM = "DES";
                String[] ALIASES = null;
                String CLASS_NAME = "com.ibm.crypto.pkcs11impl.provider.GeneralPKCS11Cipher";
                services.add(new SupportedServices("Cipher", ALGORITHM,
                        CLASS_NAME, ALIASES, mechanism.intValue()));
            }

                break;
            case 0x131: { // CKM_DES3_KEY_GEN
                String ALGORITHM = "DESede";
                String[] ALIASES = { "TripleDES", "3DES" };
                String CLASS_NAME = "com.ibm.crypto.pkcs11impl.provider.GeneralPKCS11KeyGenerator";
                services.add(new SupportedServices("KeyGenerator", ALGORITHM,
                        CLASS_NAME, ALIASES, mechanism.intValue()));

                CLASS_NAME = "com.ibm.crypto.pkcs11impl.provider.GeneralPKCS11Parameters";
                services.add(new SupportedServices("AlgorithmParameters",
                        ALGORITHM, CLASS_NAME, ALIASES, mechanism.intValue()));

                CLASS_NAME = "com.ibm.crypto.pkcs11impl.provider.GeneralPKCS11KeyFactory";
                services.add(new SupportedServices("SecretKeyFactory",
                        ALGORITHM, CLASS_NAME, ALIASES, mechanism.intValue()));
            }

                break;
            case 0x132: // CKM_DES3_ECB
            case 0x133: // CKM_DES3_CBC
            // The same shared-case rule applies to the three DESede modes.
            case 0x136: { // CKM_DES3_CBC_PAD
                String ALGORITHM = "DESede";
                String[] ALIASES = { "TripleDES", "3DES" };
                String CLASS_NAME = "com.ibm.crypto.pkcs11impl.provider.GeneralPKCS11Cipher";
                services.add(new SupportedServices("Cipher", ALGORITHM,
                        CLASS_NAME, ALIASES, mechanism.intValue()));
            }

                break;
            case 0x200: { // CKM_MD2
                String ALGORITHM = "MD2";
                String[] ALIASES = null;
                String CLASS_NAME = "com.ibm.crypto.pkcs11impl.provider.GeneralHashing";
                services.add(new SupportedServices("MessageDigest", ALGORITHM,
                        CLASS_NAME, ALIASES, mechanism.intValue()));
                single_MD2 = true;
            }

                break;
            case 0x210: { // CKM_MD5
                String ALGORITHM = "MD5";
                String[] ALIASES = null;
                String CLASS_NAME = "com.ibm.crypto.pkcs11impl.provider.GeneralHashing";
                services.add(new SupportedServices("MessageDigest", ALGORITHM,
                        CLASS_NAME, ALIASES, mechanism.intValue()));
                single_MD5 = true;
            }

                break;
            case 0x211: { // CKM_MD5_HMAC
                String ALGORITHM = "HmacMD5";
                String[] ALIASES = null;
                String CLASS_NAME = "com.ibm.crypto.pkcs11impl.provider.GeneralPKCS11Hmac";
                services.add(new SupportedServices("Mac", ALGORITHM,
                        CLASS_NAME, ALIASES, mechanism.intValue()));
            }

                break;
            case 0x220: { // CKM_SHA_1
                String ALGORITHM = "SHA";
                String[] ALIASES = { "SHA-1", "SHA1" };
                String CLASS_NAME = "com.ibm.crypto.pkcs11impl.provider.GeneralHashing";
                services.add(new SupportedServices("MessageDigest", ALGORITHM,
                        CLASS_NAME, ALIASES, mechanism.intValue()));
                // single_sha1 feeds both the SHA1withRSA and the SHA1withDSA composites.
                single_sha1 = true;
            }

                break;
            case 0x221: { // CKM_SHA_1_HMAC
                String ALGORITHM = "HmacSHA1";
                String[] ALIASES = { "HmacSHA-1" };
                String CLASS_NAME = "com.ibm.crypto.pkcs11impl.provider.GeneralPKCS11Hmac";
                services.add(new SupportedServices("Mac", ALGORITHM,
                        CLASS_NAME, ALIASES, mechanism.intValue()));
            }

                break;
            case 0x250: { // CKM_SHA256
                String ALGORITHM = "SHA-256";
                String[] ALIASES = { "SHA-2", "SHA-256", "SHA256" };
                String CLASS_NAME = "com.ibm.crypto.pkcs11impl.provider.GeneralHashing";
                services.add(new SupportedServices("MessageDigest", 
                                                    ALGORITHM,
                                                    CLASS_NAME, 
                                                    ALIASES, 
                                                    mechanism.intValue()));
            }

                break;
            case 0x251: { // CKM_SHA256_HMAC
                String ALGORITHM = "HmacSHA256";
                String[] ALIASES = null;
                String CLASS_NAME = "com.ibm.crypto.pkcs11impl.provider.GeneralPKCS11Hmac";
                services.add(new SupportedServices("Mac", ALGORITHM,
                        CLASS_NAME, ALIASES, mechanism.intValue()));
            }

                break;
            case 0x260: { // CKM_SHA384
                String ALGORITHM = "SHA-384";
                String[] ALIASES = { "SHA-3", "SHA-384", "SHA384" };
                String CLASS_NAME = "com.ibm.crypto.pkcs11impl.provider.GeneralHashing";
                services.add(new SupportedServices("MessageDigest", 
                                                    ALGORITHM,
                                                    CLASS_NAME, 
                                                    ALIASES, 
                                                    mechanism.intValue()));
            }

                break;
            case 0x261: { // CKM_SHA384_HMAC
                String ALGORITHM = "HmacSHA384";
                String[] ALIASES = null;
                String CLASS_NAME = "com.ibm.crypto.pkcs11impl.provider.GeneralPKCS11Hmac";
                services.add(new SupportedServices("Mac", ALGORITHM,
                        CLASS_NAME, ALIASES, mechanism.intValue()));
            }

                break;
            case 0x270: { // CKM_SHA512
                String ALGORITHM = "SHA-512";
                String[] ALIASES = { "SHA-5", "SHA-512", "SHA512" };
                String CLASS_NAME = "com.ibm.crypto.pkcs11impl.provider.GeneralHashing";
                services.add(new SupportedServices("MessageDigest", 
                                                    ALGORITHM,
                                                    CLASS_NAME, 
                                                    ALIASES, 
                                                    mechanism.intValue()));
            }

                break;
            case 0x271: { // CKM_SHA512_HMAC
                String ALGORITHM = "HmacSHA512";
                String[] ALIASES = null;
                String CLASS_NAME = "com.ibm.crypto.pkcs11impl.provider.GeneralPKCS11Hmac";
                services.add(new SupportedServices("Mac", ALGORITHM,
                        CLASS_NAME, ALIASES, mechanism.intValue()));
            }

                break;
            case 0x350: { // CKM_GENERIC_SECRET_KEY_GEN
                String ALGORITHM = "Generic";
                String[] ALIASES = null;
                String CLASS_NAME = "com.ibm.crypto.pkcs11impl.provider.GeneralPKCS11KeyGenerator";
                services.add(new SupportedServices("KeyGenerator", ALGORITHM,
                        CLASS_NAME, ALIASES, mechanism.intValue()));

                CLASS_NAME = "com.ibm.crypto.pkcs11impl.provider.GeneralPKCS11KeyFactory";
                services.add(new SupportedServices("SecretKeyFactory",
                        ALGORITHM, CLASS_NAME, ALIASES, mechanism.intValue()));
            }

                break;
            case 0x1080: { // CKM_AES_KEY_GEN
                String ALGORITHM = "AES";
                String[] ALIASES = null;
                String CLASS_NAME = "com.ibm.crypto.pkcs11impl.provider.GeneralPKCS11KeyGenerator";
                services.add(new SupportedServices("KeyGenerator", ALGORITHM,
                                                   CLASS_NAME, ALIASES, mechanism.intValue()));

                ALIASES = null;
                CLASS_NAME = "com.ibm.crypto.pkcs11impl.provider.GeneralPKCS11Parameters";
                services.add(new SupportedServices("AlgorithmParameters",
                        ALGORITHM, CLASS_NAME, ALIASES, mechanism.intValue()));

                CLASS_NAME = "com.ibm.crypto.pkcs11impl.provider.GeneralPKCS11KeyFactory";
                services.add(new SupportedServices("SecretKeyFactory",
                        ALGORITHM, CLASS_NAME, ALIASES, mechanism.intValue()));
            }

                break;
            case 0x1081: // CKM_AES_ECB
            case 0x1082: // CKM_AES_CBC
            case 0x1085: { // CKM_AES_CBC_PAD
                String ALGORITHM = "AES";
                String[] ALIASES = null;
                String CLASS_NAME = "com.ibm.crypto.pkcs11impl.provider.GeneralPKCS11Cipher";
                services.add(new SupportedServices("Cipher", ALGORITHM,
                        CLASS_NAME, ALIASES, mechanism.intValue()));
            }

                break;
            case 0x1090: { // CKM_BLOWFISH_KEY_GEN
                String ALGORITHM = "Blowfish";
                String[] ALIASES = null;
                String CLASS_NAME = "com.ibm.crypto.pkcs11impl.provider.GeneralPKCS11KeyGenerator";
                services.add(new SupportedServices("KeyGenerator", ALGORITHM,
                        CLASS_NAME, ALIASES, mechanism.intValue()));

                ALIASES = null;
                CLASS_NAME = "com.ibm.crypto.pkcs11impl.provider.GeneralPKCS11Parameters";
                services.add(new SupportedServices("AlgorithmParameters",
                        ALGORITHM, CLASS_NAME, ALIASES, mechanism.intValue()));

                CLASS_NAME = "com.ibm.crypto.pkcs11impl.provider.GeneralPKCS11KeyFactory";
                services.add(new SupportedServices("SecretKeyFactory",
                        ALGORITHM, CLASS_NAME, ALIASES, mechanism.intValue()));
            }

                break;
            case 0x1091: { // CKM_BLOWFISH_CBC
                String ALGORITHM = "Blowfish";
                String[] ALIASES = null;
                String CLASS_NAME = "com.ibm.crypto.pkcs11impl.provider.GeneralPKCS11Cipher";
                services.add(new SupportedServices("Cipher", ALGORITHM,
                        CLASS_NAME, ALIASES, mechanism.intValue()));
            }
                break;

            // Unknown numbers add nothing and set no flag.
            default:
                break;
            }
        }

        // add the signatures that combine a separate digest with the raw
        // signature mechanism when the token lacks the combined mechanism

        if (!rsa_md2) {
            // Example: a token reporting 0x1 and 0x200 but not 0x4 gets MD2withRSA from
            // GeneralSignatureSingleRSA, tagged 0x4. When 0x4 is present, the combined version
            // from the loop is kept and this is skipped.
            if ((rsa_ssl) && (single_MD2)) {
                String ALGORITHM = "MD2withRSA";
                String[] ALIASES = {"PKCS11MD2withRSA","MD2/RSA",
                                    "OID.1.2.840.113549.1.1.2","1.2.840.113549.1.1.2",
                                    "OID.1.3.14.3.2.24", "1.3.14.3.2.24"};
                String CLASS_NAME = "com.ibm.crypto.pkcs11impl.provider.GeneralSignatureSingleRSA";
                services.add(new SupportedServices("Signature", ALGORITHM,
                        CLASS_NAME, ALIASES, 0x4));
            }
        }

        // now redo the same for MD5
        if (!rsa_md5) {
            // The same rule applies with 0x1, 0x210 and 0x5.
            if ((rsa_ssl) && (single_MD5)) {
                String ALGORITHM = "MD5withRSA";
                String[] ALIASES = {"PKCS11MD5withRSA","MD5/RSA",
                                    "OID.1.2.840.113549.1.1.4","1.2.840.113549.1.1.4",
                                    "OID.1.3.14.3.2.25", "1.3.14.3.2.25"};
                String CLASS_NAME = "com.ibm.crypto.pkcs11impl.provider.GeneralSignatureSingleRSA";
                services.add(new SupportedServices("Signature", ALGORITHM,
                        CLASS_NAME, ALIASES, 0x5));
            }
        }
        
        // check for SHA1 RSA
        if (!rsa_sha1) {
            // The same rule applies with 0x1, 0x220 and 0x6.
            if ((rsa_ssl) && (single_sha1)) {
                String ALGORITHM = "SHA1withRSA";
                String[] ALIASES = new String[] { "PKCS11SHA1withRSA",
                        "SHA-1withRSA", "SHA-1/RSA", "SHA1/RSA", "SHA/RSA",
                        "SHAwithRSA", "RSA", "OID.1.3.14.3.2.26","1.3.14.3.2.26", 
                        "OID.1.2.840.113549.1.1.5", "1.2.840.113549.1.1.5"};
                String CLASS_NAME = "com.ibm.crypto.pkcs11impl.provider.GeneralSignatureSingleRSA";
                services.add(new SupportedServices("Signature", ALGORITHM,
                        CLASS_NAME, ALIASES, 0x6));
            }
        }
        
        // now check for SHA1withDSA
        if (!dsa_sha1) {
            // Needs raw DSA 0x11 and SHA-1 0x220 without 0x12. The entry is tagged 0x11, the raw
            // mechanism, rather than a combined number as in the RSA composites.
            if ((dsa_ssl) && (single_sha1)) {

                String ALGORITHM = "SHA1withDSA";
                String[] ALIASES = { "PKCS11SHA1withDSA", "SHA-1withDSA",
                        "SHA-1/DSA", "SHA1/DSA", "SHA/DSA", "SHAwithDSA",
                        "DSAwithSHA1", "DSA", "DSS", "OID.1.3.14.3.2.13", 
                        "1.3.14.3.2.13", "OID.1.2.840.10040.4.3", "1.2.840.10040.4.3", 
                        "OID.1.3.14.3.2.27", "1.3.14.3.2.27" };
                String CLASS_NAME = "com.ibm.crypto.pkcs11impl.provider.PKCS11SHA1withDSASingle";
                services.add(new SupportedServices("Signature", ALGORITHM,
                        CLASS_NAME, ALIASES, 0x11));
            }
        }

        // random algorithm, keys, etc..
        String ALGORITHM = "IBMSecureRandom";
        // These three are added whatever the mechanism list holds, even when it is empty, and
        // carry -1 because they map to no single mechanism.
        String[] ALIASES = { "PKCS11DeviceRNG" };
        String CLASS_NAME = "com.ibm.crypto.pkcs11impl.provider.SecureRandom";
        services.add(new SupportedServices("SecureRandom", ALGORITHM,
                CLASS_NAME, ALIASES, -1));

        // now register the certificate factory
        ALGORITHM = "X509";
        ALIASES = new String[] { "X.509" };
        CLASS_NAME = "com.ibm.crypto.pkcs11impl.provider.X509Factory";
        services.add(new SupportedServices("CertificateFactory", ALGORITHM,
                CLASS_NAME, ALIASES, -1));

        // key store
        ALGORITHM = "PKCS11IMPLKS";
        ALIASES = null;
        CLASS_NAME = "com.ibm.crypto.pkcs11impl.provider.PKCS11KeyStore";
        services.add(new SupportedServices("KeyStore", ALGORITHM,
                CLASS_NAME, ALIASES, -1));

        // Returned as a set, so callers get no defined order.
        return services;
    }

    private ArrayList<Integer> convertToArrayList(int[] mechs) {
        // Boxes each int in order; an empty array gives an empty list.
        int len = mechs.length;
        ArrayList<Integer> altList = 
            new ArrayList<Integer>(len);

        for (int i = 0; i < len; i++) {
            altList.add(new Integer(mechs[i]));
        }
        return altList;
    }

    public static void main(String[] args) {
        // Manual check of the static and instance paths for the file named in args[0]. Any
        // failure, including a missing argument, is printed and not rethrown.
        try {
            // some stuff to test the static methods
            String name = getProviderNameSuffix(args[0]);
            String description = getDescription(args[0]);
            System.out.println("Testing the static methods");
            System.out.println(name + " " + description);

            System.out.println("****************************");

            // test the object methods
            System.out.println("Testing the object methods");
            // Builds a full instance, so the file must meet every parse rule that the static
            // readers skip.
            Config configration = new Config(args[0]);
            System.out.println("library = " + configration.getLibraryName());
            System.out.println("name = " + configration.getProviderNameSuffix());
            System.out.println("description = " + configration.getDescription());
            System.out.println("tokenlabel = " + configration.getTokenLabel());
            System.out.println("slot = " + configration.getSlotIndex());

            // loop to look at all disabeled mechanisms
            ArrayList disabledMechs = configration.getDisabledMechanisms();
            if (disabledMechs != null) {
                System.out.print("disabledMechanisms = ");
                for (int dsabl = 0; dsabl < disabledMechs.size(); dsabl++) {
                    int mech = ((Integer) disabledMechs.get(dsabl)).intValue();
                    String mechString = PKCS11Mechanism.typeToString(mech);
                    System.out.print(mechString + ", ");
                }
                System.out.println("");
            }

            // look at all enabled mechanisms
            ArrayList enabledMechs = configration.getEnabledMechanisms();
            if (enabledMechs != null) {
                System.out.print("enabledMechanisms = ");
                for (int enabl = 0; enabl < enabledMechs.size(); enabl++) {
                    int mech = ((Integer) enabledMechs.get(enabl)).intValue();
                    String mechString = PKCS11Mechanism.typeToString(mech);
                    System.out.print(mechString + ", ");
                }
                System.out.println("");
            }

            // get generatation tags
            HashMap attributes = configration.getAttributes("GENERATE",
                    PKCS11Object.SECRET_KEY, PKCS11Object.AES);
            System.out.print("Attributes = ");
            for (Iterator it = attributes.entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                int type = ((Integer) e.getKey()).intValue();
                String type_string = PKCS11Object.typeToString(type);
                Object value = e.getValue();
                System.out.print(type_string + " = " + value + ", ");
            }
            System.out.println();
            System.out.println();

            System.out.println("Testing SupportedServices:");
            // These numbers exercise the RSA, DESede and MD5 cases. 0x1 is absent, so no composite
            // signature is built and the output shows those services plus the three fixed ones,
            // after any configured list has filtered them.
            int[] tmp = { 0, 3, 5, 0x133, 0x132, 0x131, 0x210 };
            SupportedServices[] services = configration.getSupportedServices(tmp);
            for (int i = 0; i < services.length; i++) {
                System.out.println("Service[" + i + "]:");
                System.out.println("Type:" + services[i].getType());
                System.out.println("Algorithm:" + services[i].getAlgorithm());
                System.out.println("ClassName:" + services[i].getClassName());
                System.out.println("Alaises:" + services[i].getAlaises());
                System.out.println();
            }

            System.out.println("\n. . . done");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
