package com.ibm.rmi.poa;

import java.util.Arrays;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.UserException;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.Servant;

/**
 * The delegate of a POA servant. Inside an invocation on the servant it answers from POACurrent;
 * outside one the servant's default POA decides.
 */
public class DelegateImpl implements org.omg.PortableServer.portable.Delegate {
    private final com.ibm.rmi.iiop.ORB orb;

    public DelegateImpl(com.ibm.rmi.iiop.ORB orb) {
        this.orb = orb;
    }

    // the invocation on self this thread is in, or null
    private static POAImpl.Invocation invocation(Servant self) {
        POAImpl.Invocation inv = POACurrent.peek();
        // Only the innermost invocation of this thread counts, and only when it is on this very
        // servant (identity); a colocated call into another servant hides the outer one.
        return (inv != null && inv.servant == self) ? inv : null;
    }

    private static POAImpl.Invocation context(Servant self) {
        POAImpl.Invocation inv = invocation(self);
        if (inv == null)
            throw new OBJ_ADAPTER("Not in an invocation on this servant", 1229126553, CompletionStatus.COMPLETED_NO);
        return inv;
    }

    public org.omg.CORBA.ORB orb(Servant self) {
        return orb;
    }

    /**
     * The reference of the current request on self; outside one, servant_to_reference on the
     * servant's default POA (which may activate it implicitly).
     */
    public org.omg.CORBA.Object this_object(Servant self) {
        POAImpl.Invocation inv = invocation(self);
        if (inv != null)
            return inv.poa.reference(self, inv.oid);
        try {
            // WrongPolicy and ServantNotActive from the default POA come back as OBJ_ADAPTER.
            return self._default_POA().servant_to_reference(self);
        } catch (UserException e) {
            throw new OBJ_ADAPTER(e.toString(), 1229126553, CompletionStatus.COMPLETED_NO);
        }
    }

    public POA poa(Servant self) {
        return context(self).poa;
    }

    public byte[] object_id(Servant self) {
        return context(self).oid;
    }

    public POA default_POA(Servant self) {
        // Always this ORB's RootPOA.
        return POAImpl.root(orb);
    }

    public boolean is_a(Servant self, String repositoryId) {
        // The generic Object id always matches; otherwise the servant's own interface list, asked
        // with no POA and no object id.
        return repositoryId.equals("IDL:omg.org/CORBA/Object:1.0")
            || Arrays.asList(self._all_interfaces(null, null)).contains(repositoryId);
    }

    /**
     * False in an invocation on self, else whether its default POA has no activation of it.
     */
    public boolean non_existent(Servant self) {
        // The default POA must be a POAImpl, or the cast throws ClassCastException.
        return invocation(self) == null && !((POAImpl) self._default_POA()).isActive(self);
    }

    public org.omg.CORBA.Object get_interface_def(Servant self) {
        throw new NO_IMPLEMENT("No interface repository", 1229126554, CompletionStatus.COMPLETED_NO);
    }
}
