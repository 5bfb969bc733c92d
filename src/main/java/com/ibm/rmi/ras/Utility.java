package com.ibm.rmi.ras;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The ORB's message catalogue: the text for a message key, from the ORBMessages resource.
 */
public class Utility {

    private static ResourceBundle messages;

    private Utility() {
    }

    /** Returns the text for the key, or the key itself when the catalogue has none. */
    public static synchronized String getMessage(String key) {
        try {
            // A missing bundle throws here and is caught, so every key comes back as itself.
            // Loading is tried again on the next call.
            if (messages == null)
                messages = ResourceBundle.getBundle("com.ibm.rmi.ras.ORBMessages");
            return messages.getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }
}
