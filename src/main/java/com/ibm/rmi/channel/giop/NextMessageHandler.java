package com.ibm.rmi.channel.giop;

/**
 * Interface that allows a handler of the read part of the ORBLink to be called if required to
 * behave differently.
 */
interface NextMessageHandler {

    /**
     * These are the values handleNextMessageLater returns.
     */
    public static final int SUCCEEDED = -1;

    public static final int FAILED = 0;

    /**
     * Will be called if the handler is required to read a message later, once it has been
     * initialized.
     * 
     * @return int, the accept value
     */
    public abstract int handleNextMessageLater();

}
