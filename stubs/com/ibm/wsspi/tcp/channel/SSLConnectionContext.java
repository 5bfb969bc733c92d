// A small working replacement for the channel framework the ORB runs on in ChannelFramework mode.
package com.ibm.wsspi.tcp.channel;

/**
 * The SSL state of a connection. Plain TCP connections have none.
 */
public interface SSLConnectionContext
{
}
