package com.ibm.CORBA.iiop;

import java.util.Properties;

/**
 * A property manager holding the values the ORB read for it. A plugin subclass names its
 * properties and is given their values, from the same sources and in the same order as the
 * ORB's own, when the plugin is initialized.
 */
public abstract class DefaultPropertyManager implements PropertyManager
{
    /**
     * Null until init has run, so getProperty and setProperty cannot be used before then.
     */
    protected Properties props;

    public abstract String[] getPropertyNames();

    /**
     * The properties holding URLs that an applet ORB makes absolute.
     */
    public abstract String[] getAppletURLPropertyNames();

    public void init(ORB orb)
    {
        // The subclass supplies the names before the ORB reads their values.
        setInitialProperties(orb.readProperties(this, getPropertyNames(), getAppletURLPropertyNames()));
    }

    protected void setInitialProperties(Properties props)
    {
        this.props = props;
    }

    public String getProperty(String name)
    {
        return props.getProperty(name);
    }

    public boolean setProperty(String name, String value)
    {
        props.setProperty(name, value);
        // Always reports a change, even when the value was already the same.
        return true;
    }
}
