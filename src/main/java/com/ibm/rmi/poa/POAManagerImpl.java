package com.ibm.rmi.poa;

import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.pi.InterceptorManager;

import java.io.NotSerializableException;
import java.io.ObjectStreamException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.TRANSIENT;
import org.omg.PortableServer.CurrentPackage.NoContext;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAManager;
import org.omg.PortableServer.POAManagerPackage.AdapterInactive;
import org.omg.PortableServer.POAManagerPackage.State;

/**
 * Local POA manager that tracks its lifecycle state and the number of invocations in progress, and
 * keeps a static registry of all managers so that ORB shutdown can deactivate them.
 */
public class POAManagerImpl extends org.omg.CORBA.LocalObject
                implements POAManager
{
    private org.omg.CORBA_2_3.ORB orb; 


    /**
     * Starts in HOLDING, so enter() blocks requests until activate() is called.
     */
    private POAManagerImplState state = POAManagerImplState.HOLDING;
    private Set poas = Collections.synchronizedSet(new HashSet());
    /**
     * Raised by enter() and lowered by exit(). Threads waiting in hold_requests, discard_requests
     * or deactivate are woken when it reaches zero.
     */
    private int nInvocations = 0;  // number of outstanding invocations
    private int nThreads = 0;      // number of threads blocked by hold_requests,
                                   // discard_requests or deactivate with wait_for_completion
    // true under the lock while the POA manager is being deactivated
    private boolean beingDestroyed = false;


    /**
     * Ids are handed out in construction order starting at 0. The id is the value passed to
     * interceptors on every state change.
     */
    private static int nextId = 0;
    
    private int id  = -1;
    // A Set containing all POAManagers
    private static Set poaManagers = Collections.synchronizedSet(new HashSet());
    
    /**
     * The manager stays in the static registry until internalDeactivate removes it.
     */
    public POAManagerImpl(org.omg.CORBA_2_3.ORB orb){
        this.orb = orb;
        synchronized (POAManagerImpl.class) { id = nextId++; }
        poaManagers.add(this);
    }
    
    protected org.omg.CORBA_2_3.ORB getORB() {return orb;}
    
     public int getID(){
        return id;
    }
        
    public static void shutdown(org.omg.CORBA_2_3.ORB orb, boolean wait_for_completion){
          // Works on a snapshot because deactivate removes managers from the registry while this
          // loop runs.
          Object[] poaManagerArray = poaManagers.toArray();
          for(int i=0;i<poaManagerArray.length;i++){
            POAManagerImpl manager = (POAManagerImpl)poaManagerArray[i];
            // only shutdown if there is a match
            if(manager.getORB() == orb){
                try{
                    manager.deactivate(true, wait_for_completion);
                } catch(AdapterInactive ae){
                    // Managers already deactivated throw AdapterInactive. That is only traced and
                    // does not stop the loop.
                    if( ORBRas.isTrcLogging )
                        ORBRas.orbTrcLogger.trace(4112L, manager,
                                                  "shutdown:116",
                                                  ae.toString());
                }
            }
        }
    }
    
        
  synchronized void addPOA(POA poa) {
    // Once the manager is INACTIVE or NON_EXISTENT, new POAs are not recorded and are therefore
    // never etherealized.
    if (state != POAManagerImplState.INACTIVE && state != POAManagerImplState.NON_EXISTENT) {
      poas.add(poa);
    }
  }

  synchronized void removePOA(POA poa) {
    poas.remove(poa);
    // Only removing the last POA switches this manager to DISCARDING; POAs that remain keep its
    // state. When the manager is already inactive, the exception is ignored.
    if (poas.isEmpty()) try {
      discard_requests(false);
    } catch (AdapterInactive e) {
      // ignore
    }
  }


    /**
     * @see org.omg.PortableServer.POAManagerOperations#activate()
     */
  public synchronized void activate() throws AdapterInactive {
    if (state == POAManagerImplState.INACTIVE || state == POAManagerImplState.NON_EXISTENT) {
      throw new AdapterInactive();
    }
    setState(POAManagerImplState.ACTIVE);
    notifyAll();
  }

    /**
     * @see org.omg.PortableServer.POAManagerOperations#get_state()
     */
  public synchronized org.omg.PortableServer.POAManagerPackage.State get_state() {
      // Value 4 is NON_EXISTENT, as in enter(). The standard State enumeration has no such value,
      // so it is reported as INACTIVE.
      int i = state.value();
      // don't expose the internal state NON_EXISTENT to the user
      if (i == 4)
          i = org.omg.PortableServer.POAManagerPackage.State._INACTIVE;
      return org.omg.PortableServer.POAManagerPackage.State.from_int(i);
  }

  public synchronized void hold_requests(boolean waitForCompletion)
      throws AdapterInactive {
    if (state == POAManagerImplState.INACTIVE || state == POAManagerImplState.NON_EXISTENT) {
      throw new AdapterInactive();
    }
    // This check runs before the state changes, so a rejected call leaves the state unchanged.
    // Waiting here from inside a dispatched invocation would wait on that same invocation, which
    // keeps nInvocations above zero.
    if (waitForCompletion && isInInvocationContext()) {
      throw new org.omg.CORBA.BAD_INV_ORDER("wait_for_completion is TRUE and the current thread is in an invocation context dispatched from some POA belonging to the same ORB as this POA", 1330446339, CompletionStatus.COMPLETED_NO);
    }
    setState(POAManagerImplState.HOLDING);
    // Wakes threads blocked in enter() and waiters from earlier calls, so they re-check the new
    // state.
    notifyAll();
    if (waitForCompletion) {
      // wait until # of invocations goes down to 0
      // or state is set to a different state
      nThreads++;
      // The wait also ends when another call changes the state, not only when invocations drain.
      while (state == POAManagerImplState.HOLDING && nInvocations > 0) {
        try {
          wait();
        } catch (InterruptedException e) {
          // check the loop condition again
        }
      }
      nThreads--;
    }
  }

  public synchronized void discard_requests(boolean waitForCompletion)
      throws AdapterInactive {
    if (state == POAManagerImplState.INACTIVE || state == POAManagerImplState.NON_EXISTENT) {
      throw new AdapterInactive();
    }
    if (waitForCompletion && isInInvocationContext()) {
      throw new org.omg.CORBA.BAD_INV_ORDER("wait_for_completion is TRUE and the current thread is in an invocation context dispatched from some POA belonging to the same ORB as this POA", 1330446339, CompletionStatus.COMPLETED_NO);
    }
    setState(POAManagerImplState.DISCARDING);
    notifyAll();
    if (waitForCompletion) {
      // wait until # of invocations goes down to 0
      // or state is set to a different state
      nThreads++;
      while (state == POAManagerImplState.DISCARDING && nInvocations > 0) {
        try {
          wait();
        } catch (InterruptedException e) {
          // check the loop condition again
        }
      }
      nThreads--;
    }
  }
    
  /**
   * Purpose of <code>deactivate</code> operation:
   * <ul>
   * <li> transition the state of the <code>POAManager</code> to
   * <code> INACTIVE </code> to cause incoming invocations to be rejected
   * <li> remove all POAs associated with the <code>POAManager</code>
   * <li> call <code>etherealize</code> for all activated servants associated
   *     with the <code>POAManager</code> (if <code>etherealize_objects</code> is TRUE)
   * </ul>
   * @param etherealizeObjects if TRUE, will cause the objects associated
   *        with the POA managed by this POA manager to be etherealized
   * @param waitForCompletion
   *        this parameter controls whether the operation should return
   *        before or after the etherealize operation has completed
   *
   * @exception AdapterInactive thrown if the POA Manager has been deactivated
   *
   * @exception BAD_INV_ORDER
   *              if <code>waitForCompletion</code> is TRUE and the current
   *              thread is in an invocation context dispatched from a POA
   *              belonging to the same ORB as this POA.
   */
  public synchronized void deactivate(boolean etherealizeObjects, boolean waitForCompletion)
      throws AdapterInactive {
    // While another thread is deactivating, the state is already INACTIVE. That caller falls
    // through to wait instead of getting AdapterInactive.
    if (((state == POAManagerImplState.NON_EXISTENT) || (state == POAManagerImplState.INACTIVE)) && !beingDestroyed) {
      throw new AdapterInactive();
    }
    if (waitForCompletion && isInInvocationContext()) {
      throw new org.omg.CORBA.BAD_INV_ORDER("wait_for_completion is TRUE and the current thread is in an invocation context dispatched from some POA belonging to the same ORB as this POA", 1330446339, CompletionStatus.COMPLETED_NO);
    }

    if (beingDestroyed) {
      // another thread already deactivating!
      // just wait until done to see the (eventual) NON_EXISTENT state
      if (waitForCompletion) {
        while (beingDestroyed) {
          try {
            // if we get interrupted (whoever is doing it)
            // then check the loop condition again
            wait();
          } catch (java.lang.InterruptedException e) {
          }
        }
      }
      return;
    } else {
      // Set before any wait() releases the monitor, so concurrent deactivate calls take the branch
      // above.
      beingDestroyed = true;
    }

    setState(POAManagerImplState.INACTIVE);
    notifyAll();

    if (waitForCompletion) {
      // wait until # of invocations goes down to 0
      nThreads++;
      // Unlike the hold and discard waits, this one does not check the state. Nothing can leave
      // INACTIVE, because the other transitions throw AdapterInactive.
      while (nInvocations > 0) {
        try {
          // if we get interrupted (whoever is doing it)
          // then check the loop condition again
          wait();
        } catch (java.lang.InterruptedException e) {
        }
      }
      nThreads--;
    }
    if (etherealizeObjects) {
      // step 1: etherealize
      if (waitForCompletion) {
        // Runs while still holding this monitor, because deactivate is synchronized.
        etherealizePOAs();
        // step 2: destroy POAs & self
        internalDeactivate();
      } else { // separate deactivating thread
        // The thread etherealizes without this monitor and takes it only in internalDeactivate.
        // Until then the state stays INACTIVE with beingDestroyed true.
        Thread deactivatingThread = new Thread() {
            public void run() {
              etherealizePOAs();
              internalDeactivate();
            }
          };
        deactivatingThread.start();
      }
    } else { // don't etherealize
      internalDeactivate();
    }
  }

  // bless this POA manager as NON_EXISTENT
  // delete the managed POAs
  private synchronized void internalDeactivate() {
    // Clearing beingDestroyed before notifyAll releases threads waiting in the beingDestroyed loop
    // of deactivate. Those threads then see NON_EXISTENT.
    poaManagers.remove(this);
    poas.clear();
    beingDestroyed = false;
    setState(POAManagerImplState.NON_EXISTENT);
    notifyAll();
  }

  // etherealize objects incarnated in each POA
  private void etherealizePOAs() {
    // Iterating a synchronizedSet needs a manual lock on the set itself.
    synchronized (poas) {
      Iterator iter = poas.iterator();
      while (iter.hasNext()) {
        ((POAImpl)iter.next()).etherealizeAll();
      }
    }
  }


  /**
   * True when any POA on the current thread's POA stack descends from this ORB's root POA. Without
   * the initial references, or with no invocation context, the answer is false.
   */
  protected boolean isInInvocationContext() {
    POACurrent current = null;
    POA rootpoa = null;
    POA[] stack = null;

    try {
      current = (POACurrent)orb.resolve_initial_references("POACurrent");
      rootpoa = (POA)orb.resolve_initial_references("RootPOA");
    } catch (InvalidName i) {
      if (ORBRas.isTrcLogging) {
        ORBRas.orbTrcLogger.trace(4112L, this,
                                  "isInInvocationContext:390",
                                  i.toString());
      }
      return false;
    }

    try {
      stack = current.get_POA_stack();
    } catch (NoContext e) {
      return false;
    }

    for (int i=0; i < stack.length; i++) {
      POA p = stack[i];
      while (p.the_parent()!=null) {
        p = p.the_parent();
      }
      if (p == rootpoa) {
        return true;
      }
    }
    return false;
  }

  

  synchronized void enter() 
  {
    // After a HOLDING wait, the loop re-evaluates whatever state was set. DISCARDING rejects with
    // TRANSIENT, while INACTIVE and NON_EXISTENT reject with OBJ_ADAPTER. Only ACTIVE lets the
    // request in.
    while (state != POAManagerImplState.ACTIVE) {
      switch (state.value()) {
      case State._HOLDING:
        while (state == POAManagerImplState.HOLDING) {
          try {
            // if we get interrupted (whoever is doing it)
            // then check the loop condition again
            wait();
          } catch (java.lang.InterruptedException e) {
          }
        }
        continue;
      case State._INACTIVE:
        throw new OBJ_ADAPTER("This POA is in INACTIVE state",
                              1229126557, CompletionStatus.COMPLETED_NO);
      case State._DISCARDING:
          throw new TRANSIENT(1330446337,
                              CompletionStatus.COMPLETED_NO);
      case 4: // NON_EXISTENT
        throw new OBJ_ADAPTER("This POA is in NON_EXISTENT state",
                              1229126583,
                              CompletionStatus.COMPLETED_NO);
      }
    }
    nInvocations++; // all ok to enter
  }

  /**
   * Must be paired with a successful enter(). Waiters are notified only when some exist and the
   * count has reached zero.
   */
  synchronized void exit() 
  {
    nInvocations--;
    if (nThreads > 0 && nInvocations == 0) {
      notifyAll();
    }
  }
    
      
    private void setState(POAManagerImplState newState)
    {
        state = newState;
        com.ibm.CORBA.iiop.ORB o = (com.ibm.CORBA.iiop.ORB)orb;
        // When the ORB reports state 4, the state still changes but interceptors are not told.
        if(o.getState() != com.ibm.rmi.corba.ORB.INACTIVE)
            ((InterceptorManager)o.getInterceptorManager()).iterateAdapterManagerStateChanged(id,(short)state.value());
    }

    private static final String[] _type_ids = { 
        "IDL:omg.org/PortableServer/POAManager:1.0"        
    };

    /**
     * A copy, so callers cannot alter the shared array.
     */
    public String[] _ids() { return _type_ids.clone(); }

    /**
     * Not a serializable object.
     * @exception ObjectStreamException Always thrown.
     */
    public Object writeReplace() throws ObjectStreamException {
        // Always throws; this local object cannot be serialized.
        throw new NotSerializableException(getClass().getName());
    }

    /*
     * Serialized state:
     * INTENTIONALLY EMPTY
     */
    private static final long serialVersionUID = 0L;
}
