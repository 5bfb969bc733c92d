// A small working replacement for the channel framework the ORB runs on in ChannelFramework mode.
package com.ibm.wsspi.channel.framework.exception;

/**
 * A channel or chain could not do what was asked of it.
 */
public class ChannelException extends Exception
{
    private static final long serialVersionUID = 1L;

    public ChannelException(String message)
    {
        super(message);
    }
}
