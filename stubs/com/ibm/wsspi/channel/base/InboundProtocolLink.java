// A small working replacement for the channel framework the ORB runs on in ChannelFramework mode.
package com.ibm.wsspi.channel.base;

/**
 * The link of a protocol channel on an inbound connection; the TCP link makes it ready once
 * the connection has been discriminated.
 */
public abstract class InboundProtocolLink extends ConnectionLinkBase
{
}
