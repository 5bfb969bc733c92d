package com.ibm.rmi;

import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.CORBA.iiop.CDROutputStream;

import org.omg.PortableInterceptor.Interceptor;

/**
 * Abstract base of the ORB; implementations supply transport, CDR stream, code set and plugin
 * services.
 */
abstract public class ORB extends org.omg.CORBA_2_3.ORB {

    /**
     * Set during field initialization, so the overriding initializeInteropObject() runs before the
     * subclass's own fields and constructor body are initialized and must not depend on them.
     */
    public final com.ibm.rmi.util.Interop interop = initializeInteropObject();

    protected abstract com.ibm.rmi.util.Interop initializeInteropObject();

    protected abstract ClientGIOP getClientGIOP();
    protected abstract com.ibm.rmi.iiop.TransportManager getTransportManager();
    public abstract com.ibm.CORBA.iiop.SubcontractRegistry getSubcontractRegistry();

    protected abstract com.ibm.rmi.iiop.TransportService getTransportService();

    protected abstract com.ibm.rmi.iiop.TransportInterface getTransport();

    protected abstract void setTransportMode();

    public abstract boolean registerServerSubcontract(
        String serverClassName, int scType, int scId);

    // CDR
    protected abstract CDRInputStream newInputStream();
    /**
     * size gives how many bytes of data form the message; littleEndian gives their byte order and
     * charCodeSet and wcharCodeSet the code sets they were written in (0: the ORB's).
     */
    protected abstract CDRInputStream newInputStream(byte[] data, int size);
    protected abstract CDRInputStream newInputStream(byte[] data, int size, boolean littleEndian);
    protected abstract CDRInputStream newInputStream(byte[] data, int size, boolean littleEndian, int charCodeSet, int wcharCodeSet);
    protected abstract CDRInputStream newInputStream(byte[] data, int size, int charCodeSet, int wcharCodeSet);

    protected abstract CDROutputStream newOutputStream();
    protected abstract CDROutputStream newOutputStream(int bufferSize, int fragmentSize);

    protected abstract int getTransientServerId();

    // ORB properties
    protected abstract int getORBInitialPort();
    protected abstract String getORBInitialHost();
    protected abstract String getORBServerHost();
    protected abstract int getCharEncoding();
    protected abstract int getWCharEncoding();
    protected abstract int getWCharDefault();

    // CODESET
    protected abstract com.ibm.CORBA.iiop.CodeSetComponentInfo getCodeSetComponentInfo();
    protected abstract com.ibm.CORBA.iiop.ServiceContext getPartnerServiceCtx();

    protected abstract org.omg.CORBA.portable.ObjectImpl getCodeBaseServant(com.ibm.CORBA.iiop.PartnerVersion version);

    protected abstract int getFragmentSize();

    public abstract com.ibm.rmi.iiop.BufferPool getBufferPool();
    public abstract com.ibm.CORBA.iiop.Plugin getPlugin( String pluginName);
    public abstract com.ibm.CORBA.iiop.Plugin[] getPlugins( String connectionTag );
    public abstract com.ibm.CORBA.iiop.Plugin[] getPlugins();

    public abstract Interceptor[] getInterceptors();

    // This bufferPool is not to be used the chunk buffers used in explicit chunking. 
    // This bufferPool should only be used for requesting large chunks of memory
    // greater than the buffer sizes of other bufferPools. (i.e. com.ibm.CORBA.fragmentSize)
    public abstract com.ibm.rmi.iiop.BufferPool getLargeDataBufferPool();

    /**
     * The default wraps the given id bytes in a new object key; subclasses may override this.
     */
    public com.ibm.CORBA.iiop.ObjectKey createObjectKey(byte[] id){

        return new com.ibm.CORBA.iiop.ObjectKey(id);
    }
    
    public abstract boolean useChannelFramework();
}
