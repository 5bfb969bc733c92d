package com.ibm.CORBA.iiop;

import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.util.Utility;

import java.util.ArrayList;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.DATA_CONVERSION;
import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming.NamingContextExt;
import org.omg.CosNaming.NamingContextExtHelper;
import org.omg.CosNaming.NamingContextExtPackage.InvalidAddress;
import org.omg.CosNaming.NamingContextHelper;
import org.omg.CosNaming.NamingContextPackage.CannotProceed;
import org.omg.CosNaming.NamingContextPackage.InvalidName;
import org.omg.CosNaming.NamingContextPackage.NotFound;

/**
 * Interoperable Name Service utility class.
 *
 * Logic to manage the use of CORBA INS names from within a <code>corbaloc</code> or <code>corbaname</code> prefixed
 * <code>java.lang.String</code>, including RFC 2396 escaping of key strings.
**/
public final class INSUtil
{
  /**
   * corbaname: prefix keyword
  **/
  public static final String corbanamePrefix = "corbaname:";
  public static final String corbalocPrefix = "corbaloc:";
  public static final int defaultPort = 2809;
  private static final String className = "INSUtil";
  private static final String ncFieldSeparator = ".";
  private static final String ncArraySeparator = "/";
  /**
   * Characters that need a preceding backslash inside a name component's id or kind, because '/'
   * separates components and '.' separates id from kind.
   */
  private static final String charsToEscape = "\\/.";
  /**
   * Characters that pass through encode2936 and decode2936 unescaped. '%' is not listed, so
   * encode2936 always escapes it to "%25", and decode2936 can read any '%' as the start of an
   * escape.
   */
  private static final String RFC2396 = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789;/:?@&=+$,-_.!~*'()";

  /**
   * Fully qualified class name used in trace entries
   */
  private static final String thisClassName = "com.ibm.CORBA.iiop.INSUtil";

  /**
   * Holds only static helpers and is never instantiated.
   */
  private INSUtil()
  {
  }

  /**
   * Return a <code>java.lang.String</code> after decoding characters according to RFC 2396
   * section 2.2 as reserved, unreserved, or escaped characters.
   *
   * @param aString - the RFC 2396 URI <code>java.lang.String</code> to be decoded.
   *
   * @return String - the decoded URI, or null if aString is null.
   *
   * @throws BAD_PARAM - indicating errant URI logic or syntax.
  **/
  public static String decode2936(String aString)
  {
    if (aString == null)
      return null;
    final StringBuffer result = new StringBuffer(aString);
    for (int ithCharacter = 0; ithCharacter < result.length(); ithCharacter = ithCharacter + 1 ) {
        final char c = result.charAt(ithCharacter);
        if (c == '%') {
          // Two hex digits must follow the '%'. For example, "%4" (length 2) is rejected while
          // "%41" (length 3) is accepted.
          if (ithCharacter + 2 >= result.length()) // ensure two more characters present to decode
            throw new BAD_PARAM("incomplete key_string escape sequence", 1330446346, CompletionStatus.COMPLETED_NO);
          int intValue = 0;
          try {
            // Two hex digits make one value from 0 to 255. For example, "%41" gives 4*16+1 = 65,
            // which is 'A'.
            intValue = Utility.hexOf(result.charAt(ithCharacter + 1)) * 16 + Utility.hexOf(result.charAt(ithCharacter + 2));
          } catch (DATA_CONVERSION badHex) {
            if (ORBRas.isTrcLogging)
              ORBRas.orbTrcLogger.trace(8208L, className, "decode2936:128", badHex.toString());
            throw new BAD_PARAM("Bad hex digit", 1330446346, CompletionStatus.COMPLETED_NO);
          }
          // The decoded character replaces the '%' and its two digits. The loop then moves past
          // it, so the result is never decoded again or checked against RFC2396. For example,
          // "%2541" becomes "%41", not "A".
          result.setCharAt(ithCharacter, (char) intValue);
          result.delete(ithCharacter + 1, ithCharacter + 3);
        } else if (RFC2396.indexOf(c) == -1)
            throw new BAD_PARAM("invalid key_string character '" + c + "'", 1330446346, CompletionStatus.COMPLETED_NO);
      }
    return result.toString();
  }

  /**
   * Return a <code>java.lang.String</code> after encoding characters according to RFC 2396
   * section 2.2 to reserved, unreserved, or escaped characters.
   *
   * @param aString - the <code>java.lang.String</code> to be encoded according to RFC 2396
   *
   * @return String - the encoded RFC 2396 URI, or null if aString is null.
   *
   * @throws BAD_PARAM - indicating errant logic or syntax.
  **/
  public static String encode2936(String aString)
  {
    if (aString == null)
      return null;
    final StringBuffer result = new StringBuffer(aString);
    for (int ithCharacter = 0; ithCharacter < result.length(); ithCharacter = ithCharacter + 1) {
      final char c = result.charAt(ithCharacter);
      if (RFC2396.indexOf(c) != -1) {
        // pass character.
        continue;
      }
      // Escape character.
      result.setCharAt(ithCharacter, '%');
      // toHexString returns lowercase digits with no leading zero. A tab (0x09) gives "9" and is
      // padded to "%09", a space (0x20) gives "%20", and anything above 0xFF gives three or more
      // digits.
      final char[] chars = Integer.toHexString(c).toCharArray();
      if (chars.length == 2) {
        result.insert(ithCharacter + 1, chars);
      } else if (chars.length == 1) {
        result.insert(ithCharacter + 1, '0');
        result.insert(ithCharacter + 2, chars[0]);
      } else {
        // Characters above 0xFF cannot be escaped with two hex digits.
        throw new BAD_PARAM("invalid character '" + c + "' in \"" + aString + "\"", 1330446346, CompletionStatus.COMPLETED_NO);
      }
      // Step over the two inserted digits so the next pass starts at the following original
      // character.
      ithCharacter = ithCharacter + 2;
    }
    return result.toString();
  }

  /**
   * Return a <code>java.lang.String</code> generated by removing the backslash character
   * ('\') that precedes an escaped field separator ('.'), array separator ('/') or
   * backslash within aString.
   *
   * @param aString - <code>java.lang.String</code> name component
   *
   * @return String - the unescaped <code>java.lang.String</code>.
   *
   * @throws InvalidName - indicating an illegal escape sequence.
  **/
  private static String unescapedStringOf(String aString) throws InvalidName
  {
    if (aString == null || aString.length() == 0 || aString.indexOf('\\') == -1)
      return aString;
    final StringBuffer result = new StringBuffer(aString);
    for (int ithCharacter = 0; ithCharacter < result.length(); ithCharacter = ithCharacter + 1) {
      char c = result.charAt(ithCharacter);
      if (c == '\\') {
        // A lone trailing backslash has nothing to escape and is rejected.
        if (ithCharacter + 1 == result.length())
          throw new InvalidName(aString); // "\" ends string
        // A backslash in front of any other character is kept as a literal backslash. After the
        // delete, the loop increment skips the escaped character, so "\\\\" becomes "\\" and
        // "a\\.b" becomes "a.b".
        if (charsToEscape.indexOf(result.charAt(ithCharacter + 1)) != -1) {
          // delete first character
          result.deleteCharAt(ithCharacter);
        }
      }
    }
    return result.toString();
  }

   /**
   * Return a <code>java.lang.String</code> generated by replacing the embedded Name component
   * field separator ('.') for id or kind field delimiter preceded by a backslash character
   * ('\') and the reserved field  separator character ('/') preceded by a backslash character,
   * allowing id and kind fields or aString to include the delimiter characters.
   *
   * @param aString - <code>java.lang.String</code> name component.
   *
   * @return String - the encoded <code>java.lang.String</code>.
  **/
  private static String escapedStringOf(String aString)
  {
    if (aString == null || aString.length() == 0 ||
        (aString.indexOf('/') == -1 && aString.indexOf('\\') == -1 && aString.indexOf('.') == -1))
      return aString;
    final StringBuffer result = new StringBuffer(aString);
    for (int ithCharacter = 0; ithCharacter < result.length(); ithCharacter = ithCharacter + 1) {
      final char c = result.charAt(ithCharacter);
      if (charsToEscape.indexOf(c) != -1) { // '/', '\', '.'
        // After the insert, the original character sits one place further on. Skipping it prevents
        // it from being matched and escaped again on every pass, which would never end.
        result.insert(ithCharacter, '\\');
        ithCharacter = ithCharacter + 1;
      }
    }
    return result.toString();
  }

  /**
   * Return an <code>int</code> value for the first occurance of character
   * <code>aCharacter</code> within <code>aString</code> that was not immediately
   * preceded by a backslash (\) escape, or -1.
   *
   * @param aString the <code>java.lang.String</code> to search.
   * @param aCharacter the character to search for.
   *
   * @return int the character position or -1.
   *
  **/
  private static int firstOccurrence(String aString, char aCharacter)
  {
    int ithCharacter = aString.indexOf(aCharacter);
    boolean isFound = false;
    while (ithCharacter != -1 && !isFound) {
      // [a-z].[a-z] or [a-z]\/[a-z] or [a-z]\\./[a-z] ... [a-z]\...\.[a-z] etc.
      // An odd number of preceding backslashes means the character is escaped.
      isFound = true; // character found in aString
      // Count the backslashes directly before the match. An even count, including zero, leaves it
      // unescaped, so in "a\\\\.b" the '.' is a real separator, while in "a\\.b" it is not.
      for (int ii = ithCharacter -1; ii >= 0 && aString.charAt(ii) == '\\'; ii--) {
        isFound = isFound ? false : true;
      }
      if (!isFound)
        ithCharacter = aString.indexOf(aCharacter, ithCharacter + 1);
    }
    return ithCharacter;
  }

  /**
   * Return a <code>java.lang.String</code> representation of the array
   * of <code>NameComponents</code> <code>aName</code>.
   *
   * @param aName - the NameComponent[] name to be converted
   *
   * @return String - the formatted name, or null for an empty array
   *
  **/
  public static String nameToString(NameComponent[] aName)
  {
    // A null array throws NullPointerException. Components are joined with '/', each as written by
    // nameComponentToString.
    if (aName.length == 0)
      return null;
    String result = nameComponentToString(aName[0]);
    for (int ithNameComponent = 1; ithNameComponent < aName.length; ithNameComponent = ithNameComponent + 1) {
      result = result + ncArraySeparator + nameComponentToString(aName[ithNameComponent]);
    }
    return result;
  }

  /**
   * Return a <code>java.lang.String</code> representation of the NameComponent
   * <code>aNameComponent</code>.
   *
   * @param aNameComponent - the NameComponent to be converted
   *
   * @return String - the formatted NameComponent
   *
  **/
  private static String nameComponentToString(NameComponent aNameComponent)
  {
    final boolean idInUse = aNameComponent.id == null || aNameComponent.id.length() <= 0 ? false : true;
    final boolean kindInUse = aNameComponent.kind == null || aNameComponent.kind.length() <= 0 ? false : true;
    // With both fields empty the result is ".", which stringToNameComponent reads back as an empty
    // id and an empty kind. A kind with no id is written as ".kind".
    if (!idInUse && !kindInUse)
      return ncFieldSeparator;
    if (!kindInUse)
      return escapedStringOf(aNameComponent.id);
    if (!idInUse)
      return ncFieldSeparator + escapedStringOf(aNameComponent.kind);
    return escapedStringOf(aNameComponent.id) + ncFieldSeparator + escapedStringOf(aNameComponent.kind);
  }

  /**
   * Return a <code>NameComponent[]</code> object returned by parsing
   * <code>java.lang.String aString</code> assuming the <code>NameComponent[]</code>
   * fields are separated by the standard INS string separator, '/'; and id and kind
   * fields of the <code>NameComponent</code> are separated by the standard INS field
   * separator, '.'.
   *
   * @param aString - the <code>java.lang.String</code> to be parsed.
   *
   * @return NameComponent[] - the converted name
   *
   * @throws InvalidName - caused by illegal <code>aString</code> syntax or logic.
   *
  **/
  public static NameComponent[] stringToName(String aString) throws InvalidName
  {
    final ArrayList names = new ArrayList();
    // An empty string gives an empty array, and a null string throws NullPointerException. A
    // single trailing '/' leaves an empty remainder and ends the loop. A leading '/' or "//"
    // produces an empty component, which stringToNameComponent rejects.
    while (aString.length() > 0) {
      // field contains an id and kind or id.kind.
      final int ithFieldEnd = firstOccurrence(aString, ncArraySeparator.charAt(0)); // no backslash field value "\/field"
      if (ithFieldEnd == -1) {
        names.add(stringToNameComponent(aString));
        aString = "";
      } else {
        names.add(stringToNameComponent(aString.substring(0, ithFieldEnd)));
        aString = aString.substring(ithFieldEnd + ncArraySeparator.length());
      };
    }
    return (NameComponent[]) names.toArray(new NameComponent[names.size()]);
  }

  /**
   * Return a <code>NameComponent</code> object returned by parsing
   * <code>java.lang.String aString</code> assuming the <code>NameComponent</code>
   * id and kind fields are separated by the standard INS field separator, '.'.
   *
   * @param aString - the <code>java.lang.String</code> to be parsed.
   *
   * @return NameComponent - the converted name component
   *
   * @throws InvalidName - caused by illegal <code>aString</code> syntax or logic.
   *
  **/
  private static NameComponent stringToNameComponent(String aString) throws InvalidName
  {
    if (aString == null || aString.length() == 0)
      throw new InvalidName("null or empty NameComponent");
    final int ithIdEnd = firstOccurrence(aString, ncFieldSeparator.charAt(0));
    // An id followed by a trailing '.' is rejected. A string that is only "." has its '.' at index
    // 0, so it passes and becomes an empty id and kind.
    if (ithIdEnd > 0 && ithIdEnd + 1 == aString.length())
      throw new InvalidName(aString + ": missing kind");
    final String id, kind;
    if (ithIdEnd == -1) {
      id = new String(aString);
      kind = new String("");
    } else {
      id = aString.substring(0, ithIdEnd);
      kind = aString.substring(ithIdEnd + ncFieldSeparator.length());
      // Only one unescaped '.' is allowed per component.
      if (firstOccurrence(kind, ncFieldSeparator.charAt(0)) != -1)
        throw new InvalidName(aString + ": cannot parse kind");
    }
    // Backslashes are removed only after splitting, so an escaped '.' or '/' stays inside id or
    // kind.
    return new NameComponent(unescapedStringOf(id), unescapedStringOf(kind));
  }

  /**
   * Return a <code>java.lang.String</code> object containing the RFC 2396 escaped <code>corbaname</code>
   * prefixed representation of the address and key string <code>addressAndKey</code>
   * and the string name <code>objRef</code>, appended after a '#'.
   *
   * @param addressAndKey - the address and optional key string to be encoded
   * @param objRef - the string name, may be null or empty
   *
   * @return String - the encoded <code>java.lang.String</code>.
   *
   * @throws InvalidAddress - indicating an illegal address or key string.
   * @throws InvalidName - indicating an illegal string name.
   *
  **/
  public static String encodeCorbaname(String addressAndKey, String objRef) throws InvalidName, InvalidAddress
  {
    if (addressAndKey == null || addressAndKey.length() == 0)
      throw new InvalidAddress("null or empty");
    String result = new String(corbanamePrefix);
    int ithSlash = addressAndKey.indexOf('/');
    // A leading '/' means there is no address before the key string.
    if (ithSlash == 0)
      throw new InvalidAddress(addressAndKey);
    // Only the key string after the first '/' is RFC 2396 encoded, and the address is copied as
    // given. For example, "host:2809/key name" becomes "corbaname:host:2809/key%20name".
    if (ithSlash == -1 || ithSlash + 1 == addressAndKey.length()) {
      result = result + addressAndKey;
    } else {
     // Assume a key_string is specified.
     try {
        result = result + addressAndKey.substring(0, ithSlash + 1) + encode2936(addressAndKey.substring(ithSlash + 1));
      } catch (BAD_PARAM ex) {
        ORBRas.orbTrcLogger.exception(4104L, className, "encodeCorbaname:422", ex);
        throw new InvalidAddress(addressAndKey);
      }
    }
    if (objRef != null && objRef.length() != 0) {
      try {
        // The string name follows '#' and is also encoded. An encoding failure is reported as
        // InvalidName.
        result = result + '#' + encode2936(objRef);
      } catch (BAD_PARAM ex) {
        ORBRas.orbTrcLogger.exception(4104L, className, "encodeCorbaname:437", ex);
        throw new InvalidName(objRef);
      }
    }
    return result;
  }

  /**
   * Utility to call resolve_str on <code>NamingContextExt objRef</code>.
   *
   * @param stringName - the string name to resolve
   * @param objRef - the naming context to resolve against
   *
   * @return <code>Object</code> - the result of resolve_str, or objRef if the name is null or empty.
   *
   * @throws BAD_PARAM - caused by errant request.
   *
  **/
  public static final org.omg.CORBA.Object resolveStr(String stringName, org.omg.CORBA.Object objRef)
  {
    // The object is checked even when the name is empty, so a non-NameService reference is always
    // rejected.
    if (!objRef._is_a(NamingContextHelper.id()))
      throw new BAD_PARAM("located object is not a NameService", 1330446345, CompletionStatus.COMPLETED_NO);
    // With a null or empty name, the checked reference is returned unchanged.
    if (stringName != null && stringName.length() != 0) {
      final NamingContextExt rootNamingContextExt;
      try {
        rootNamingContextExt = NamingContextExtHelper.narrow(objRef);
      } catch (java.lang.Exception ex) {
        final BAD_PARAM badObjRef = new BAD_PARAM("located object does not support INS", 1330446345, CompletionStatus.COMPLETED_NO);
        badObjRef.initCause(ex);
        throw badObjRef;
      }
      try {
        // Every checked exception from resolve_str is turned into BAD_PARAM, with the original
        // exception kept as its cause.
        objRef = rootNamingContextExt.resolve_str(stringName);
      } catch (CannotProceed ex) {
        ORBRas.orbTrcLogger.exception(4104L, thisClassName, "resolveStr:495", ex);
        final BAD_PARAM badObjRef = new BAD_PARAM(stringName + ": " + ex.toString(), 1330446346, CompletionStatus.COMPLETED_NO);
        badObjRef.initCause(ex);
        throw badObjRef;
      } catch (InvalidName ex) {
        ORBRas.orbTrcLogger.exception(4104L, thisClassName, "resolveStr:504", ex);
        final BAD_PARAM badObjRef = new BAD_PARAM(stringName + ": " + ex.toString(), 1330446346, CompletionStatus.COMPLETED_NO);
        badObjRef.initCause(ex);
        throw badObjRef;
      } catch (NotFound ex) {
        ORBRas.orbTrcLogger.exception(4104L, thisClassName, "resolveStr:513", ex);
        final BAD_PARAM badObjRef = new BAD_PARAM(stringName + ": " + ex.toString(), 1330446346, CompletionStatus.COMPLETED_NO);
        badObjRef.initCause(ex);
        throw badObjRef;
      }
    } // else use the same objRef.
    return objRef;
  }
}
