package com.ibm.CORBA.iiop;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * An interoperable object reference: a type id and its tagged profiles.
 */
public interface IOR
{
    /**
     * The IIOP profile in use.
     */
    Profile getProfile();

    String getTypeId();

    String getCodebase();

    boolean isBootstrap();

    boolean isEquivalent(IOR ior);

    /**
     * The "IOR:" form of this reference.
     */
    String stringify();

    /**
     * read and write use the CDR form of an IOR: the type id followed by the tagged profiles.
     */
    void read(InputStream in);

    void write(OutputStream out);
}
