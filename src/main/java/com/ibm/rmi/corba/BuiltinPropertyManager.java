package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.DefaultPropertyManager;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.util.SourcedProperties;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The property manager for the built-in ORB. It lists the property names to read and traces their
 * values.
 */
public class BuiltinPropertyManager extends DefaultPropertyManager {

    BuiltinPropertyManager(ORB orb) {
        // Reading runs inside doPrivileged, so access to properties and files is checked against
        // this class's protection domain rather than its callers'.
        setInitialProperties((Properties)
            AccessController.doPrivileged(
                new PrivilegedAction() {
                    public Object run() {
                        return orb.readProperties(BuiltinPropertyManager.this, getPropertyNames(),
                                    getAppletURLPropertyNames());
                    }
                }
            )
        );
    }

    /**
     * Default PropertyNames for Java IDL
     */
    private static final String[] JavaIDLPropertyNames =
    {
        "com.ibm.CORBA.BootstrapHost",
        "com.ibm.CORBA.BootstrapPort",
        "com.ibm.CORBA.InitialReferencesURL",
        "com.ibm.CORBA.ListenerPort",
        "com.ibm.CORBA.LocalHost",
        "org.omg.CORBA.ORBInitialHost",
        "org.omg.CORBA.ORBInitialPort",
        "org.omg.CORBA.ORBInitialServices",
        "com.sun.CORBA.ORBServerPort",
        "com.sun.CORBA.ORBServerHost",
        "com.ibm.CORBA.TransportMode",
        "com.ibm.CORBA.AcceptTimeout",
        "com.ibm.CORBA.ConnectTimeout",
        "com.ibm.CORBA.Debug",
        "com.ibm.CORBA.Debug.Output",
        "com.ibm.CORBA.CommTrace",
        "com.ibm.CORBA.CommTraceSplit",
        "com.ibm.CORBA.HidePropertyValues",
        "com.ibm.CORBA.RasManager",
        "com.ibm.CORBA.ORBCharEncoding",
        "com.ibm.CORBA.ORBWCharDefault",
        "com.ibm.CORBA.BufferSize",
        "com.ibm.CORBA.SendingContextRunTimeSupported",
        "com.ibm.CORBA.FragmentSize",
        "com.ibm.CORBA.LargeDataBufferSize",
        "com.ibm.CORBA.requestRetriesCount",
        "com.ibm.CORBA.requestRetriesDelay",
        "com.ibm.CORBA.RequestTimeout",
        "com.ibm.CORBA.LocateRequestTimeout",
        "com.ibm.CORBA.FragmentTimeout",
        "com.ibm.CORBA.GIOPAddressingDisposition",
        "com.ibm.CORBA.enableClientCallbacks",
        "com.ibm.CORBA.enableLocateRequest",
        "com.ibm.CORBA.MaxBufferPoolSize",
        "com.ibm.CORBA.MaxGIOPMinor",
        "com.ibm.CORBA.MaxLargeDataBufferPoolSize",
        "com.ibm.CORBA.ConnectionMultiplicity",
        "com.ibm.CORBA.MaxOpenConnections",
        "com.ibm.CORBA.MinOpenConnections",
        "com.ibm.CORBA.NoLocalInterceptors",
        "com.ibm.CORBA.ShortExceptionDetails",
        "com.ibm.CORBA.ServerSocketQueueDepth",
        "com.ibm.CORBA.DynamicStubs",
        "com.ibm.CORBA.SendConnectionContexts",
        "com.ibm.CORBA.SINOClient",
        "com.ibm.CORBA.ThreadPool.MinimumSize",
        "com.ibm.CORBA.ThreadPool.MaximumSize",
        "com.ibm.CORBA.ThreadPool.InactivityTimeout",
        "com.ibm.CORBA.ThreadPool.IsGrowable",
        "com.ibm.CORBA.AllowUserInterrupt",
        "com.ibm.CORBA.AlwaysUseOMG4796",
        "com.ibm.CORBA.DisableOMG3681",
        "com.ibm.CORBA.UseOMG4591",
        "com.ibm.CORBA.sendCodeSetContext",
        "org.omg.CORBA.ORBId",
        "org.omg.CORBA.ORBListenEndpoints",
        "org.omg.CORBA.ORBNoProprietaryActivation",
        "org.omg.CORBA.ORBServerId",
        "com.ibm.CORBA.ServerId",
    };

    /**
     * Property names, only for applets.
     */
    private static final String JavaIDLURLPropertyNames[] = 
    {
        "com.ibm.CORBA.InitialReferencesURL"
    };

    /**
     * The static array itself is returned.
     */
    public String[] getPropertyNames() {
        return JavaIDLPropertyNames;
    }

    public String[] getAppletURLPropertyNames() {
        return JavaIDLURLPropertyNames;
    }

    /**
     * Get the shared properties object. Use with caution:
     * copy any properties that you need to change.
     */
    Properties getProperties() {
        return props;
    }

    //==========================================================
    // The following section traces and filters properties on a
    // SourcedProperties instance. Each property names the
    // source it was set in as well.
    //==========================================================

    /**
     * List of property names (Strings) whose values should be
     * hidden in traces.
     */
    private List hiddenProperties = new ArrayList();

    /**
     * The specified property name will be filtered in RAS
     * property traces.
     */
    final void addHiddenProperty (String propName) {
        hiddenProperties.add(propName);
    }

    /**
     * Trace property for which only the new (default) value is known.
     */
    final void traceProperty (String propName, String newValue, String detail) {
        traceProperty(propName, null, newValue, null, detail, "default value");
    }

    /**
     * Trace property for which only the new value and source is known.
     */
    final void traceProperty (String propName, String newValue, String sourceName,
                              String detail)
    {
        traceProperty(propName, null, newValue, sourceName, detail, null);
    }

    /**
     * Trace property for which old value, new value and source are known.
     */
    final void traceProperty (String propName, String oldValue, String newValue,
                              String sourceName, String detail)
    {
        traceProperty(propName, oldValue, newValue, sourceName, detail, null);
    }

    /**
     * Trace property for which old value, new value and source are known.
     */
    final void traceProperty (String propName, String oldValue, String newValue,
                              String sourceName, String detail, String message)
    {
        if (ORBRas.isTrcLogging)
            doTraceProperty(propName, oldValue, newValue, sourceName, detail, message, false);
    }

    /**
     * Trace a property error; always written.
     */
    final void tracePropertyError (String propName, String oldValue, String newValue,
                              String sourceName, String detail, String message)
    {
        // Errors bypass the isTrcLogging check, so they are always written.
        doTraceProperty(propName, oldValue, newValue, sourceName, detail, message, true);
    }

    private void doTraceProperty (String propName, String oldValue, String newValue,
                                  String sourceName, String detail, String message,
                                  boolean error)
    {
        // These assertions run only when assertions are enabled.
        assert propName != null;
        assert newValue != null;

        // If the property to be traced is in the list of properties whose values
        // should be hidden, then obscure this value in the string to be traced.
        // Traced property values can be hidden by calling addHiddenProperty(String)
        // with the property's name passed to that method. If the new value and the
        // old value are the same, then record this fact in the same line of the trace.

        if (hiddenProperties != null && hiddenProperties.contains(propName)) {
            // Equality is tested on the unmasked values, so a hidden property's trace still shows
            // whether its value changed, but never the value itself.
            if (oldValue == null) {
                newValue = "******";
            } else if (newValue.equals(oldValue)) {
                newValue = "****** (values are equal)";
                oldValue = "******";
            } else {
                newValue = "****** (values differ)";
                oldValue = "******";
            }
        }

        // Now write the trace record.

        Trc.propVal(error, propName, oldValue, newValue, message, sourceName, "ORB", "Property");
    }

    /**
     * Iterate through all the properties in the SourcedProperties object,
     * tracing each name, value and source.
     */
    void traceProperties (SourcedProperties props) {
        // The result has the form "{a=1 - Source: x,\nb=2 - Source: y}", and an empty set gives
        // "{}".
        final StringBuffer sbuf = new StringBuffer();

        // Add SourcedProperties object to the buffer.

        final Iterator i = props.entrySet().iterator();

        sbuf.append("{");

        final int lastPropIdx = props.size() - 1;
        // The loop counts to size() instead of using hasNext(), so that the separator is left off
        // the last entry.
        for (int cnt = 0; cnt <= lastPropIdx; cnt++) {
            final Map.Entry e = (Map.Entry) i.next();
            final String name = (String) e.getKey();

            // Hide value of any properties that appear in the filter list.

            if (hiddenProperties != null && hiddenProperties.contains(name)) {
                // Twelve asterisks are used here, while single-property traces use six.
                sbuf.append (name + "=" + "************");
            } else {
                sbuf.append (name + "=" + e.getValue());
            }

            sbuf.append (" - Source: " + props.getSource(name));

            // Write separator unless this entry is the last.

            if (cnt < lastPropIdx)
                sbuf.append(",\n");
        }

        sbuf.append("}");

        // Write the SourcedProperties object to the ORB tracer.

        ORBRas.orbTrcLogger.trace(4100L, this, "traceProperties:387", sbuf.toString());
    }

    /**
     * If the supplied properties are a SourcedProperties object,
     * we can set a value and its source. If they're plain Properties,
     * set the value without recording the source.
     */
    static void setSourcedProperty (Properties extraProps, String name, String value,
                                    String source)
    {
        // A source is recorded only for SourcedProperties, and plain Properties lose it.
        if (extraProps instanceof SourcedProperties) {
            ((SourcedProperties)extraProps).setProperty (name, value, source);
        } else {
            extraProps.setProperty(name, value);
        }
    }

    /**
     * If the supplied properties are a SourcedProperties object,
     * fetch the source name of the last property set. If the properties
     * are plain Properties, return a message saying so.
     */
    static String getLatestSource (Properties props) {
        if (props instanceof SourcedProperties)
            return ((SourcedProperties)props).getLatestSource();
        else
            return ("[unknown]");
    }

    //==========================================================
    // We have several ORB properties that require bounded and
    // possibly-multiple-of integer values.
    //==========================================================

    /**
     * Container for methods that do the real work of "parsing"
     */
    final IntParser intParser = new IntParser();
    class IntParser {
        private final BuiltinPropertyManager bpm = BuiltinPropertyManager.this;

        /**
         * does 1st divide into 2nd?
         */
        public boolean divides(int divisor, int aNumber) {
            // divides(4, 12) is true because 12 rounds down to 12, and divides(4, 10) is false
            // because it gives 8. A divisor of 0 throws ArithmeticException.
            return (aNumber == largestMultipleAtMost(aNumber, divisor));
        }

        /**
         * Round down
         */
        public int largestMultipleAtMost(int max, int multiple) {
            // Integer division truncates toward zero. For example, max 10 with multiple 4 gives 8,
            // and max -5 with multiple 4 gives -4.
            return multiple*(max/multiple);
        }

        /**
         * Round up
         */
        public int smallestMultipleAtLeast(int min, int multiple) {
            // For example, min 10 with multiple 4 gives 4*(13/4) = 12, and a min that is already a
            // multiple is unchanged.
            return multiple*((min+multiple-1)/multiple);
        }

        /**
         * Lightest-weight parser
         */
        public int valueOf(SourcedProperties props, String propName,
            int defaultValue, String detail) {
            // The range is 0 to Integer.MAX_VALUE and isError is false, so a negative value is
            // raised to 0 instead of replaced by the default.
            return boundedMultipleValueOf(
                props, propName, 0, Integer.MAX_VALUE, defaultValue, 1, detail, false);
        }

        /**
         * Lightest-weight parser
         */
        public int valueOf(SourcedProperties props, String propName,
            int defaultValue, String unit, String detail) {
            return boundedMultipleValueOf(
                props, propName, 0, Integer.MAX_VALUE, defaultValue, 1, unit, detail, false);
        }

        /**
         * Lighter-weight parser
         */
        public int multipleValueOf(SourcedProperties props, String propName,
            int defaultValue, int multiple, String detail, boolean isError) {
            // isError chooses what happens to a negative value: it is replaced by the default, or
            // raised to 0.
            return boundedMultipleValueOf(
                props, propName, 0, Integer.MAX_VALUE, defaultValue, multiple, detail, isError);
        }

        /**
         * Lighter-weight parser
         */
        public int multipleValueOf(SourcedProperties props, String propName,
            int defaultValue, int multiple, String unit, String detail, boolean isError) {
            return boundedMultipleValueOf(
                props, propName, 0, Integer.MAX_VALUE, defaultValue, multiple, unit, detail, isError);
        }

        /**
         * Light-weight parser
         */
        public int boundedValueOf(SourcedProperties props, String propName,
            int min, int max, int defaultValue, String detail, boolean isError) {
            return boundedMultipleValueOf(
                props, propName, min, max, defaultValue, 1, detail, isError);
        }

        /**
         * Light-weight parser
         */
        public int boundedValueOf(SourcedProperties props, String propName,
            int min, int max, int defaultValue, String unit, String detail, boolean isError) {
            return boundedMultipleValueOf(
                props, propName, min, max, defaultValue, 1, unit, detail, isError);
        }

        /**
         * Light-weight parser
         */
        public int boundedMultipleValueOf(SourcedProperties props,
            String propName, int hardMin, int hardMax, int defaultValue, 
            int multiple, String detail, boolean isError) {
            return boundedMultipleValueOf(props,
                propName, hardMin, hardMax, defaultValue, multiple, "", detail, isError);
        }

        /**
         * Parses an int property, bounded by min and max and rounded
         * down to a multiple.
         */
        public int boundedMultipleValueOf(SourcedProperties props,
            String propName, int hardMin, int hardMax, int defaultValue, 
            int multiple, String unit, String detail, boolean isError) {

            // pre-configured min and max values
            int minVal = smallestMultipleAtLeast(hardMin, multiple);
            // The bounds themselves are moved onto multiples. For example, hardMin 10, hardMax 100
            // and multiple 8 give minVal 16 and maxVal 96, and a default of 50 becomes 48.
            int maxVal = largestMultipleAtMost(hardMax, multiple);

            // bounded default value
            int boundedDefault = Math.min(maxVal,
                Math.max(minVal, largestMultipleAtMost(defaultValue, multiple)));

            // what we're going to return
            int finalValue = boundedDefault;

            // was a value specified?
            String valueText = props.getProperty(propName);
            // The source is fetched even when no value is set.
            String sourceName = props.getSource(propName);

            // A missing or empty value returns the bounded default and traces it as a default.
            if ((valueText == null) || (valueText.length() <= 0)) {
                bpm.traceProperty(propName, Integer.toString(finalValue), detail);
                return finalValue;
            }

            try {
                int value = Integer.parseInt(valueText);
                // Rounding happens before the bound checks. With multiple 8 and minVal 16, the
                // value 20 becomes 16, but 12 becomes 8 and is treated as below the minimum.
                finalValue = largestMultipleAtMost(value, multiple);

                // prepare to trace
                String message = null;

                // trace anything below min:
                if (finalValue < minVal) {
                    // isError decides between falling back to the default and clamping to the
                    // nearest bound.
                    finalValue = isError ? boundedDefault : minVal; // error goes to default
                    message = isError ? "less than minimum - set to default value"
                                      : "increased to min permitted value";
                }

                // trace anything above max:
                else if (finalValue > maxVal) {
                    finalValue = isError ? boundedDefault : maxVal; // error goes to default
                    message = isError ? "exceeded maximum - set to default value"
                                      : "reduced to max permitted value";
                }

                // reality check on roundoff:
                else if (value != finalValue) {
                    // This message is reached only for values within bounds that changed on
                    // rounding.
                    message = "rounded down to multiple of " + multiple;
                }

                // The unit appears only in the trace text and never in the returned number.
                String traceValue = Integer.toString(finalValue) + unit;
                bpm.traceProperty(propName, valueText, traceValue, sourceName, detail, message);

            } catch (NumberFormatException e) {
                // Non-numeric text, text with spaces, or numbers beyond int range land here. The
                // error is always traced, and finalValue still holds the bounded default.
                tracePropertyError(propName, valueText, Integer.toString(boundedDefault),
                    sourceName, "parseIntProperty:693", "this property requires an int value");
            }
            return finalValue;
        }
    }
}
