package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServerDelegate;
import com.ibm.CORBA.iiop.ServerRequest;
import com.ibm.CORBA.iiop.ServerResponse;
import com.ibm.CORBA.iiop.ServerSubcontract;
import com.ibm.CORBA.ras.Trc;

import com.ibm.rmi.corba.INSRegistry;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.portable.OutputStream;

/**
 * Answers the bootstrap protocol on the bootstrap (SINO) object key: "list" gives the names of the
 * initial services, "get" the object of a name (nil when unknown). The services are the entries
 * of the given properties (name to stringified reference), then the initial references the ORB
 * published (objects registered as initial references locally, which INSRegistry answers).
 * It is made during ORB initialization, before any transport exists, and registers itself with
 * the subcontract registry.
 */
public class BootstrapServer extends ServerDelegate {

    private static final String CLASS = BootstrapServer.class.getName();

    private final Properties services;

    public BootstrapServer(ORB orb, Properties props) {
        setOrb((com.ibm.CORBA.iiop.ORB) orb);
        services = props == null ? new Properties() : props;
        ((com.ibm.rmi.SubcontractRegistry) orb.getSubcontractRegistry()).registerBootstrapServer(this);
    }

    /**
     * A bootstrap server that also listens on the given port.
     */
    public BootstrapServer(ORB orb, int port, Properties props) {
        this(orb, props);
        orb.createListener(port);
    }

    public ServerResponse dispatch(ServerRequest request) {
        ServerRequestImpl req = (ServerRequestImpl) request;
        String operation = req.getOperationName();
        Trc.begin1(operation, CLASS, "dispatch:57");
        OutputStream out;
        if (operation.equals("get")) {
            org.omg.CORBA.Object obj = resolve(req.read_string());
            out = req.createReply();
            out.write_Object(obj);
        } else if (operation.equals("list")) {
            Set names = new LinkedHashSet(services.keySet());
            INSRegistry published = ((com.ibm.rmi.SubcontractRegistry) orb.getSubcontractRegistry()).getINSRegistry();
            if (published != null)
                names.addAll(Arrays.asList(published.getServiceNames()));
            out = req.createReply();
            out.write_long(names.size());
            for (Iterator i = names.iterator(); i.hasNext(); )
                out.write_string((String) i.next());
        } else {
            throw new BAD_OPERATION("Bootstrap operation " + operation, 1229124141, CompletionStatus.COMPLETED_NO);
        }
        Trc.complete(CLASS, "dispatch:74");
        return (ServerResponse) out;
    }

    /**
     * The object of a name: an entry of the properties, else the initial reference the ORB
     * published under that name (answered by the subcontract of its INS key), else null.
     */
    private org.omg.CORBA.Object resolve(String id) {
        String ior = services.getProperty(id);
        if (ior != null)
            return orb.string_to_object(ior);
        ObjectKey key = orb.createObjectKey(id.getBytes(StandardCharsets.ISO_8859_1));
        ServerSubcontract published = orb.getSubcontractRegistry().getServerSubcontract(key);
        IOR forward = published == null || published == this ? null : published.locate(key);
        Trc.info("initial reference ", id, " = ", forward, CLASS, "resolve:92");
        return forward == null ? null : orb.IORToObject(forward);
    }

    /**
     * The bootstrap object is always here.
     */
    public IOR locate(ObjectKey key) {
        return null;
    }
}
