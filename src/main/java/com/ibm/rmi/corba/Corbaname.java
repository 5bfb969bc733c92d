package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.INSUtil;

/**
 * A corbaname URL: a corbaloc naming a naming context (key NameService by default), then
 * "#" and the RFC 2396 escaped string name to resolve in it.
 */
public class Corbaname extends Corbaloc
{
    private final String name;

    public Corbaname(String url)
    {
        // Everything from '#' on is cut off before the corbaloc parsing, so it never reaches the
        // key.
        super(url.indexOf('#') < 0 ? url : url.substring(0, url.indexOf('#')));
        int hash = url.indexOf('#');
        name = (hash < 0) ? null : INSUtil.decode2936(url.substring(hash + 1));
        // Unlike Corbaloc, the default applies to address lists too, not only to rir.
        if (keyString.length() == 0)
            keyString = "NameService";
    }

    public org.omg.CORBA.Object resolve(ORB orb)
    {
        // name is null when the URL has no '#'.
        return INSUtil.resolveStr(name, super.resolve(orb));
    }
}
