/*
 * Creates codecs for CDR encapsulation, versions 1.0 through 1.2, each tied to the ORB given at
 * construction.
 */
package com.ibm.rmi.pi;

import com.ibm.rmi.ORB;

import org.omg.IOP.Codec;
import org.omg.IOP.CodecFactory;
import org.omg.IOP.ENCODING_CDR_ENCAPS;
import org.omg.IOP.Encoding;
import org.omg.IOP.CodecFactoryPackage.UnknownEncoding;

/**
 * CodecFactory registered as "CodecFactory": hands out CDR encapsulation codecs for GIOP 1.0 to 1.2.
 */
public class CodecFactoryImpl extends com.ibm.rmi.corba.LocalObjectImpl implements CodecFactory
{
    private final ORB orb;

    public CodecFactoryImpl(ORB orb)
    {
        this.orb = orb;
    }

    public Codec create_codec(Encoding enc) throws UnknownEncoding
    {
        // Any other format or version, such as 1.3 or 2.0, gets UnknownEncoding.
        if (enc.format != ENCODING_CDR_ENCAPS.value || enc.major_version != 1
            || enc.minor_version < 0 || enc.minor_version > 2)
            throw new UnknownEncoding();
        return new CodecImpl(orb, enc.major_version, enc.minor_version);
    }
}
