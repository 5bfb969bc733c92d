package com.ibm.CORBA.ras;

import com.ibm.CORBA.iiop.OrbMsgLogger;
import com.ibm.CORBA.iiop.OrbTrcLogger;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;

/**
 * This class mediates between the ORB code and the Trace facility in use. It
 * contains a number of primitives for writing information to the trace and
 * first-failure data-capture (FFDC) (as warnings or as errors). When any of
 * these methods are called, they ultimately end up calling their counterparts
 * in the <code>OrbTrcLogger</code> which encapsulates the actual logging
 * "engine" employed. It is possible to change the engine in use through
 * <code>Trc.logger(OrbTrcLogger)</code>.
 * <p>
 * Note: this class maintains no state of its own, apart from some
 * <code>static final</code> data employed by this class when writing to the
 * trace.
 * </p>
 */
public class Trc {

  /**
   * The "level" for entry/exit tracing.
   *
   */
  private static final long BEGIN    = 0x1004L;

  /**
   * The "level" for entry/exit tracing (same constant as {@link #BEGIN}).
   *
   */
  private static final long COMPLETE = 0x1004L;

  /**
   * The "level" for failure traces.
   *
   */
  private static final long FAIL = 0x2004L;

  /**
   * The "level" for interim tracing.
   *
   */
  private static final long INFO = 0x1010L;

  /**
   * The "level" for warnings.
   *
   */
  private static final long WARN = 0x2010L;

  /* For FFDC methods (same as {@link #WARN}). */
  private static final long FFDC = 0x2010L;

  /**
   * The "level" for all exceptions when
   * <code>Trc.info(Exception,...)</code> is called explicitly.
   *
   */
  private static final long INFO_EXC = 0x1008L;
  
  /* The "level" for all exceptions when <code>Trc.warn(Exception,...)</code> is called explicitly. */
  private static final long WARN_EXC = 0x2008L;
  
  /* For FFDC methods (same as WARN_EXC). */
  private static final long FFDC_EXC = 0x2008L;

  /** Constant used to indicate the calculation has been skipped */
  private static final String UNCOMPUTED = "<not calculated>";

  /** <code>Trc</code> can't be constructed - purely static class */
  private Trc() {
    // The constructor is private, so this can only be reached through reflection, and it throws
    // even then, so no instance of Trc ever exists.
    throw new Error("Illegal construction of Trc object.");
  }

  /**
   * Returns <code>true</code> if tracing is enabled.
   */
  public static final boolean enabled() {
    // The flag is read on every call rather than cached, so a change to ORBRas.isTrcLogging takes
    // effect on the very next trace call.
    return ORBRas.isTrcLogging;
  }

  public static final OrbTrcLogger logger() {
    return ORBRas.orbTrcLogger;
  }

  public static final OrbMsgLogger msgLogger() {
    return ORBRas.orbMsgLogger;
  }

  /**
   * Swapping the engine affects every later call in this class, since all of them fetch the engine
   * through logger() each time.
   */
  public static final void logger(OrbTrcLogger l) {
    ORBRas.orbTrcLogger = l;
  }

  public static final void msgLogger(OrbMsgLogger l) {
    ORBRas.orbMsgLogger = l;
  }

  public static final void inApplet(boolean isIt) {
    ORBRas.isRunningInApplet = isIt;
  }

  // return an integer (e.g. a GIOPVersion), in hex
  public static String hex(int i) {
    // Negative values show as 8-digit two's complement, for example -1 gives "ffffffff". When
    // tracing is off the conversion is skipped and the UNCOMPUTED marker is returned instead.
    if (Trc.enabled()) {
      return Integer.toHexString(i);
    } else {
      return UNCOMPUTED;
    }
  }

  // Display a WsByteBufferArray
  public static String array(WsByteBuffer[] array) {
    if (Trc.enabled()) {
      if (array == null) {
        return "null";
      }
      // This early return is needed. With no entries the buffer would hold only "{", and
      // setCharAt(length - 2) below would use index -1 and throw.
      if (array.length == 0) {
        return "{}";
      }

      StringBuffer text = new StringBuffer("{");
      for (int i = 0; i < array.length; i++) {
        final WsByteBuffer b = array[i];

        if (b == null) {
          text.append("null, ");
        } else {
          // Each entry is the identity hash followed by position and limit with no separator, for
          // example "4711p=0l=64, ". The identity hash avoids calling the buffer's own hashCode.
          text.append(System.identityHashCode(b)).append("p=").append(
                      b.position()).append("l=").append(b.limit()).append(", ");
        }
      }
      // overwrite the final COMMA and SPACE
      text.setCharAt(text.length() - 2, '}');
      // The '}' now sits where the last comma was, and cutting one character drops the trailing
      // space. For example "{4711p=0l=64, null, " becomes "{4711p=0l=64, null}".
      text.setLength(text.length() - 1);

      return text.toString();

    } else {
      return UNCOMPUTED;
    }
  } // array(WsByteBuffer[])

  /** Hex digits. */
  private static final char[] HEX = "0123456789ABCDEF".toCharArray();

  /** (Helper method converts a byte's high part to a hex digit). */
  private static final char hi(byte b) {
    // Shifting a byte sign-extends it, so the mask is required. For (byte)0xA5, b >> 4 is
    // 0xFFFFFFFA, and masking leaves 0xA, which gives 'A'.
    return HEX[(b >> 4) & 0x000F];
  }

  /** (Helper method converts a byte's low part to a hex digit). */
  private static final char lo(byte b) {
    return HEX[(b & 0x000F)];
  }

  /** Zeroes. */
  private static final String[] ZEROES = {null, "0000000", "000000", "00000",
      "0000", "000", "00", "0", ""
  };

  // Dump a byte array, allowing for the fact that it's really in pieces.
  // Like other Trc methods, returns UNCOMPUTED if trace is not enabled.

  public static String hex(WsByteBuffer[] array) {
    if (Trc.enabled()) {

      if (array == null) {
        return "null";
      }

      StringBuffer text = new StringBuffer();

      // offset is the index of the current byte.
      int offset = 0;

      // Process individual buffers.
      for (int b = 0; b < array.length; b++) {

        // The offset is not reset per buffer, so the dump reads as one continuous byte sequence
        // and the 16-byte lines run on across buffer boundaries.
        WsByteBuffer buffer = array[b];
        // Bytes 0 to limit-1 are dumped by absolute index, whatever the buffer's position is.
        int limit = (buffer == null) ? 0 : buffer.limit();

        // Process the bytes in the current buffer.
        for (int i = 0; i < limit; i++) {

          // For sets of 16 bytes, start a new line (and add offset).
          if ((offset % 16) == 0) {
            // Each line starts with a newline, a tab and an 8-digit offset. Bytes are printed as
            // pairs of uppercase hex digits, grouped in fours. For example, byte 16 starts a new
            // line "\n\t00000010: ".
            text.append("\n\t");
            // ZEROES is indexed by the length of the hex string so that the result is always 8
            // digits. For 0x1a0, "1a0" has length 3, and ZEROES[3] = "00000" gives "000001a0".
            // Index 0 is never used, since toHexString never returns an empty string.
            String hex = Integer.toHexString(offset);

            // pad the offset to eight hex digits
            text.append(ZEROES[hex.length()]).append(hex).append(": ");
          }

          // Otherwise, for groups of 4 bytes within a line, add a space.
          else if ((offset % 4) == 0) {
            text.append(" ");
          }

          // Get the next byte, convert to hex, and append to text.
          byte value = buffer.get(i);
          text.append(hi(value)).append(lo(value));

          // Increment the offset.
          offset++;
        }
      }

      // The result starts with a newline whenever any byte was written. An empty array, or buffers
      // with limit 0, give an empty string.
      return String.valueOf(text);
    } else {
      return UNCOMPUTED;
    }
  } // hex(WsByteBuffer[])

  // ---- Primitives for different trace-ables ----

  /** Fundamental <code>Trc</code> primitive for entry when enabled. */
  public static void begin(String className, String methodName) {
    if (enabled())
      logger().entry(BEGIN, className, methodName);
  }

  /** fundamental <code>Trc</code> primitive for single-arg-entry when
   * enabled. */
  public static void begin1(Object arg, String className, String methodName) {
    if (enabled())
      logger().entry(BEGIN, className, methodName, arg);
  }

  public static void begin1(String arg, Object arg2, String className,
                            String methodName) {
    if (enabled())
      logger().entry(BEGIN, className, methodName, arg + arg2);
  }
  public static void begin1(String arg, boolean arg2, String className,
                            String methodName) {
    if (enabled())
      logger().entry(BEGIN, className, methodName, arg + arg2);
  }
  public static void begin1(String arg, int arg2, String className,
                            String methodName) {
    if (enabled())
      logger().entry(BEGIN, className, methodName, arg + arg2);
  }

  /** Fundamental <code>Trc</code> primitive for double-arg-entry when
   * enabled. The result of the call to the trace engine is
   * String,String,Object,Object.
   */
  public static void begin2(String arg, int arg0, String className,
                            String methodName) {
    // The int is turned into a String so that the engine receives two Object arguments.
    if (enabled())
      logger().entry(BEGIN, className, methodName, arg, String.valueOf(arg0));
  }

  /** Fundamental <code>Trc</code> primitive for double-arg-entry when
   * enabled. The result of the call to the trace engine is
   * String,String,Object,Object.
   */
  public static void begin2(Object arg, Object arg0, String className,
                            String methodName) {
    if (enabled())
      logger().entry(BEGIN, className, methodName, arg, arg0);
  }

  /** Fundamental <code>Trc</code> primitive for double-arg-entry when
   * enabled. The result of the call to the trace engine is
   * String,String,Object,Object.
   */
  public static void begin2(String arg1, Object arg2, String arg3, Object arg4, String className, String methodName) {
    if (enabled()) {
      // The four values are joined into two strings, so the engine sees two entry arguments:
      // arg1+arg2 and arg3+arg4.
      logger().entry(BEGIN, className, methodName, arg1 + arg2, arg3 + arg4);
    }
  }

  /** fundamental <code>Trc</code> primitive for multi-arg-entry when enabled. */
  public static void beginN(Object[] args, String className, String methodName) {
    if (enabled())
      logger().entry(BEGIN, className, methodName, args);
  }

  /**
   * Logs a trace entry message, then logs the given prefix text together with
   * the given array of <code>Object</code>s at level INFO.
   */
  public static void beginN(String prefix, Object[] msg, String className,
                            String methodName) {
    // Two records are written, an entry record and then an INFO trace record. Each one checks the
    // flag on its own.
    if (enabled())
      logger().entry(BEGIN, className, methodName);

    if (enabled())
      logger().trace(INFO, className, methodName, prefix, msg);
  }

  /**
   * Logs a trace entry message with the given Object, then logs the given
   * prefix text together with the given array of <code>Object</code>s at
   * level INFO.
   */
  public static void beginN(Object arg0, String prefix, Object[] msg, String className, String methodName) {
    if (enabled()) {
      logger().entry(BEGIN, className, methodName, arg0);
    }

    if (enabled()) {
      logger().trace(INFO, className, methodName, prefix, msg);
    }
  }

  // common ending for methods
  public static void complete(String className, String methodName) {
    if (enabled())
      logger().exit(COMPLETE, className, methodName);
  }

  // primitive for exiting a call with return info in String.
  public static void complete(String info, String className, String methodName) {
    if (enabled())
      logger().exit(COMPLETE, className, methodName, info);
  }

  // primitive for exiting a call with return info in an Object.
  public static void complete(Object arg0, String className, String methodName) {
    if (enabled())
      logger().exit(COMPLETE, className, methodName, arg0);
  }

  // general form for primitive for completing calls
  public static void complete(String prefix, Object arg0, String className,
                              String methodName) {
    if (enabled())
      logger().exit(COMPLETE, className, methodName, prefix + arg0);
  }
  public static void complete(String prefix, boolean arg0, String className,
                              String methodName) {
    if (enabled())
      logger().exit(COMPLETE, className, methodName, prefix + arg0);
  }
  public static void complete(String prefix, int arg0, String className,
                              String methodName) {
    if (enabled())
      logger().exit(COMPLETE, className, methodName, prefix + arg0);
  }
  public static void complete(String prefix, long arg0, String className,
                              String methodName) {
    if (enabled())
      logger().exit(COMPLETE, className, methodName, prefix + arg0);
  }
  public static void complete(String pre, int arg0, String post, String className, String methodName) {
    if (enabled())
      logger().exit(COMPLETE, className, methodName, pre + arg0 + post);
  }
  public static void complete(String prefix, Object arg0, Object arg1, String className, String methodName) {
    if (enabled())
      logger().exit(COMPLETE, className, methodName, prefix + arg0 + arg1);
  }
  public static void complete(String prefix, int arg0, String post, int arg1, String className, String methodName) {
    if (enabled())
      logger().exit(COMPLETE, className, methodName, prefix + arg0 + post + arg1);
  }
  public static void complete(Object pre, int arg0, Object post, Object post1, String className, String methodName) {
    // The leading "" forces string concatenation from the start. Without it, Object + int would
    // not compile. The info and warn methods below that begin with "" rely on the same rule.
    if (enabled())
      logger().exit(COMPLETE, className, methodName, "" + pre + arg0 + post + post1);
  }

  // primitives for failing out of a call with return info, or even plain info
  // but these are rare so at least WARNING level
  // if an exception is passed in, the standard "info(Exception)" method should
  // be used.
  public static void fail(String className, String methodName) {
    // Failures are recorded as method exits, at the FAIL level rather than the COMPLETE level.
    if (enabled())
      logger().exit(FAIL, className, methodName);
  }

  public static void fail(String info, String className, String methodName) {
    if (enabled())
      logger().exit(FAIL, className, methodName, info);
  }

  public static void fail(String pre, String post, String info, String className, String methodName) {
    if (enabled())
      logger().exit(FAIL, className, methodName, pre + post + info);
  }

  // Assist method failing by printing an ID and an object
  public static void fail(String preID, int digit, Object post, String className, String methodName) {
    if (enabled())
      logger().exit(FAIL, className, methodName, preID + digit + post);
  }

  // these methods can be called frequently, so only INFO level

  // trace the method position with no further info
  public static void info(String className, String methodName) {
    if (enabled())
      logger().trace(INFO, className, methodName, "");
  }

  // add full info to method index
  public static void info(String pre, String className, String methodName) {
    if (enabled())
      logger().trace(INFO, className, methodName, pre);
  }

  public static void info(String pre, Object post, String className, String methodName) {
    if (enabled())
      logger().trace(INFO, className, methodName, pre + post);
  }

  public static void info(int arg0, String post, String className, String methodName) {
    if (enabled())
      logger().trace(INFO, className, methodName, arg0 + post);
  }

  public static void info(String pre, Object post, String post1, Object post2, String className, String methodName) {
    if (enabled())
      logger().trace(INFO, className, methodName, pre + post + post1 + post2);
  }

  public static void info(String pre, int arg0, String post, int arg1, String className, String methodName) {
    if (enabled())
      logger().trace(INFO, className, methodName, pre + arg0 + post + arg1);
  }

  public static void info(String pre, boolean arg0, String className, String methodName) {
    if (enabled())
      logger().trace(INFO, className, methodName, pre + arg0);
  }

  public static void info(String arg0, int arg1, String className, String methodName) {
    if (enabled())
      logger().trace(INFO, className, methodName, arg0 + arg1);
  }

  public static void info(String pre, int arg0, String post, boolean arg1, String className, String methodName) {
    if (enabled())
      logger().trace(INFO, className, methodName, pre + arg0 + post + arg1);
  }

  public static void info(String pre, int arg0, String post, Object post2, String className, String methodName) {
    if (enabled())
      logger().trace(INFO, className, methodName, pre + arg0 + post + post2);
  }

  public static void info(Object o0, Object o1, Object o2, Object o3, Object o4, Object o5,
                          String className, String methodName) {
    if (enabled())
      logger().trace(INFO, className, methodName, "" + o0 + o1 + o2 + o3 + o4 + o5);
  }

  public static void info(Object o0, Object o1, Object o2, int i0, Object o3, Object o4,
                          String className, String methodName) {
    if (enabled())
      logger().trace(INFO, className, methodName, "" + o0 + o1 + o2 + i0 + o3 + o4);
  }

  public static void info(Object o0, int i0, Object o1, int i1, Object o2, int i2, String className, String methodName) {
    if (enabled())
      logger().trace(INFO, className, methodName, "" + o0 + i0 + o1 + i1 + o2 + i2);
  }

  public static void info(Object o0, boolean b0, Object o1, Object o2, Object o3, int i0, String className, String methodName) {
    if (enabled())
      logger().trace(INFO, className, methodName, "" + o0 + b0 + o1 + o2 + o3 + i0);
  }

  public static void info(Object o0, int i0, Object o1, int i1, Object o2, Object o3, String className, String methodName) {
    if (enabled())
      logger().trace(INFO, className, methodName, "" + o0 + i0 + o1 + i1 + o2 + o3);
  }

  public static void info(Object o0, Object o1, Object o2, int i0, Object o3, Object o4, Object o5, int i1, String className, String methodName) {
    if (enabled())
      logger().trace(INFO, className, methodName, "" + o0 + o1 + o2 + i0 + o3 + o4 + o5 + i1);
  }

  public static void info(Object o0, Object o1, Object o2, int i0, String className, String methodName) {
    if (enabled())
      logger().trace(INFO, className, methodName, "" + o0 + o1 + o2 + i0);
  }

  public static void info(Object o0, Object o1, Object o2, int i0, Object o3, String className, String methodName) {
    if (enabled())
      logger().trace(INFO, className, methodName, "" + o0 + o1 + o2 + i0 + o3);
  }

  public static void info(Object o0, Object o1, Object o2, Object o3, Object o4, int i0, Object o5, Object o6, Object o7, int i1, String className, String methodName) {
    if (enabled())
      logger().trace(INFO, className, methodName, "" + o0 + o1 + o2 + o3 + o4 + i0 + o5 + o6 + o7 + i1);
  }

  public static void info(Object o0, Object o1, Object o2, Object o3, Object o4, int i0, Object o5, Object o6, Object o7, int i1, Object o8, Object o9, String className, String methodName) {
    if (enabled())
      logger().trace(INFO, className, methodName, "" + o0 + o1 + o2 + o3 + o4 + i0 + o5 + o6 + o7 + i1 + o8 + o9);
  }

  /**
   * An exception passed here is logged at INFO_EXC, which is lower than the WARN_EXC level used by
   * warn(Exception,...).
   */
  public static void info(Exception ex, String className, String methodName) {
    if (enabled())
      logger().exception(INFO_EXC, className, methodName, ex);
  }

  public static void info(Object o0, int i0, Object o1, int i1, Object o2, int i2, Object o3, Object o4, String className, String methodName) {
    if (enabled())
      logger().trace(INFO, className, methodName, "" + o0 + i0 + o1 + i1 + o2 + i2 + o3 + o4);
  }

  public static void info(Object o0, Object o1, Object o2, Object o3, Object o4, Object o5, Object o6, Object o7, String className, String methodName) {
    if (enabled())
      logger().trace(INFO, className, methodName, "" + o0 + o1 + o2 + o3 + o4 + o5 + o6 + o7);
  }

  /**
   * Traces the two specified byte values in binary, the name of the given
   * class and a further value, each with descriptive text.
   */
  public static void hexInfo(String textA, byte valueA, String textB,
                             byte valueB, String textC, Class objClass, String textD, String strValue, String className, String methodName) {
    if (enabled()) {
      // toBinaryString sign-extends a byte. A negative value prints 32 digits, for example
      // (byte)0x80 gives "11111111111111111111111110000000b", while 5 gives "101b".
      String valueA_Bin = Integer.toBinaryString(valueA) + "b";
      String valueB_Bin = Integer.toBinaryString(valueB) + "b";
      // objClass is dereferenced here, so it must not be null when tracing is enabled.
      String objClassName = objClass.getName();

      String text = textA + "=" + valueA_Bin + ", " + textB + "=" + valueB_Bin
                    + ", " + textC + "=" + objClassName + ", " + textD + "=" + strValue;
      logger().trace(INFO, className, methodName, text);
    }
  }

  /**
   * For displaying the values of the requested and active ORB properties,
   * and any further information if available.
   *
   * @param error Is the active value unacceptable (e.g. out of range)?
   * @param value What is this information relating to?
   * @param reqValue The requested value of the ORB property for value
   * @param actValue The active value in use by the ORB
   * @param additInfo Any additional info (may be null)
   * @param source Where the value came from (may be null)
   * @param className Calling class
   * @param methodName Calling method
   *
   */
  public static void propVal(boolean error, String value, String reqValue,
                             String actValue, String additInfo, String source, String className, String methodName) {
    // The message is built even when tracing is off, because an error must still be logged in that
    // case.
    String preamble = "";
    if (error) {
      preamble = "ERROR: ";
    }
    // A null requested value drops the "Requested value" part entirely. A null active value prints
    // as 'null'.
    String req = reqValue == null ? ""
                 : "Requested value='" + reqValue + "', ";
    String act = "Active value='" + actValue + "'";
    String addI = additInfo == null ? "" : " (" + additInfo + ")";
    String src = source == null ? "" : ", Source: " + source;
    String message = preamble + value + ": " + req + act + addI + src;
    // An error is logged even when tracing is disabled, but it still uses the INFO level, not
    // WARN.
    if (enabled() || error) {
      logger().trace(INFO, className, methodName, message);
    }
  }

  public static void warn(String info, String className, String methodName) {
    if (enabled())
      logger().trace(WARN, className, methodName, info);
  }

  public static void warn(String info, Object obj, String className, String methodName) {
    if (enabled())
      logger().trace(WARN, className, methodName, info + obj);
  }

  public static void warn(Object o0, Object o1, Object o2, Object o3, String className, String methodName) {
    if (enabled())
      logger().trace(WARN, className, methodName, "" + o0 + o1 + o2 + o3);
  }

  public static void warn(Object o0, Object o1, Object o2, Object o3, Object o4, String className, String methodName) {
    if (enabled())
      logger().trace(WARN, className, methodName, "" + o0 + o1 + o2 + o3 + o4);
  }

  public static void warn(Object o0, Object o1, Object o2, int i0, Object o3, Object o4, Object o5, int i1, String className, String methodName) {
    if (enabled())
      logger().trace(WARN, className, methodName, "" + o0 + o1 + o2 + i0 + o3 + o4 + o5 + i1);
  }

  // warnings ultimately add this extra exception info to the logs
  public static void warn(Exception ex, String className, String methodName) {
    if (enabled())
      logger().exception(WARN_EXC, className, methodName, ex);
  }

  /**
   * Primitive for FFDC-ing unexpected occurrences such as abnormal control
   * flow, with an informative message containing the method's position and
   * some optional <code>String</code> text. This is logged whether or not
   * tracing is enabled.
   */
  public static void ffdc(String info, String className, String methodName) {
    // There is no enabled() check here, so this is always logged, and a trace engine must be
    // installed.
    logger().trace(FFDC, className, methodName, info);
  }

  /**
   * FFDC primitive for exceptions, with an informative message containing
   * the exception and the method's position. This is logged whether or not
   * tracing is enabled.
   */
  public static void ffdc(Exception ex, String className, String methodName) {
    // This is always logged, like ffdc(String,...), and uses the same level as
    // warn(Exception,...).
    logger().exception(FFDC_EXC, className, methodName, ex);
  }

}
