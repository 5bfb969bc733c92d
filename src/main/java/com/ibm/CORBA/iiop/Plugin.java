package com.ibm.CORBA.iiop;

/**
 * An ORB plugin. The PluginRegistry loads implementations named by
 * com.ibm.CORBA.ORBPluginClass.&lt;class&gt; through their public no-argument constructor, calls
 * init, and files them under every interface their class chain declares.
 */
public interface Plugin
{
    /**
     * Called once after construction, before the plugin is filed under its interfaces.
     */
    void init(ORB orb);
}
