package com.ibm.CORBA.channel.orb;

/**
 * Holder of configuration constants for the ORB channels. It declares none of its own: the keys
 * the ORB channels read ("ORB", "ORBConnection", "USE_WORK_QUEUE") are declared where they are
 * used, in ORBChannelHelper.
 */
public interface ORBConfigConstants
{
}
