/*
 * Manages the ORB's portable interceptors, from registration during ORB start-up to running them
 * at each client, server and IOR interception point. runPreInit loads the initializer classes and
 * calls pre_init. During that call, initializers register interceptors through the add methods
 * into InterceptorList builders. runPostInit then calls post_init. initComplete freezes the
 * builders into arrays, which are null when empty, drops the builders and sizes PICurrent with the
 * slot count, so registration and slot allocation must come first. Per-request info objects carry
 * the current state and the last index reached, so reply points run backwards over only the
 * interceptors whose earlier point completed.
 */
package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.ExtendedClientRequestInfo;
import com.ibm.CORBA.iiop.ExtendedServerRequestInfo;
import com.ibm.CORBA.iiop.PMIPlugin;
import com.ibm.CORBA.iiop.Request;
import com.ibm.CORBA.iiop.RequestMessage;
import com.ibm.CORBA.iiop.ServerResponse;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.Profile;
import com.ibm.rmi.corba.ClientDelegate;
import com.ibm.rmi.corba.ORB;
import com.ibm.rmi.iiop.ServerRequestImpl;
import com.ibm.rmi.poa.POAImpl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.rmi.CORBA.Util;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.UserException;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.ForwardRequest;
import org.omg.PortableInterceptor.IORInterceptor;
import org.omg.PortableInterceptor.IORInterceptor_3_0;
import org.omg.PortableInterceptor.Interceptor;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName;
import org.omg.PortableInterceptor.ORBInitializer;
import org.omg.PortableInterceptor.ObjectReferenceTemplate;
import org.omg.PortableInterceptor.ServerRequestInterceptor;

/**
 * Interceptor manager.
 */
public class InterceptorManager implements
		com.ibm.CORBA.iiop.InterceptorManager {
	/**
	 * Only stores the ORB; the builder lists and the PMI plugin are set up later by runPreInit.
	 */
	public InterceptorManager(ORB orb) {
		this.orb = orb;
	}

	/**
	 * Initialize the PMI part - get PMI plugin.
	 */
	public void pmiInit() {
		// Without an ORB pmiServer stays null, and every loop below takes its untimed branch.
		if (orb != null) {
			pmiServer = orb.getPMIServer();
		}
	}

	// Constants defining different states.
	public static final int STATE_NOTHING = 0;
	/**
	 * The two initializer phases, set on the shared ORBInitInfo before each pre_init and post_init
	 * call.
	 */
	public static final int STATE_PRE_INIT = 1;
	public static final int STATE_POST_INIT = 2;

	/**
	 * Client interception points, matched by the switches in iterateClientInterceptors and
	 * invokeInterceptor.
	 */
	public static final int STATE_SEND_REQUEST = 3;
	/**
	 * Neither switch has a case for this value, so a request info in this state reaches their
	 * INTERNAL default.
	 */
	public static final int STATE_SEND_POLL = 4; // Not supported.
	public static final int STATE_RECEIVE_REPLY = 5;
	public static final int STATE_RECEIVE_EXCEPTION = 6;
	public static final int STATE_RECEIVE_OTHER = 7;

	/**
	 * Server interception points; sendReply treats an info still in STATE_RECEIVE_CONTEXT as one
	 * whose receive_request point was never reached.
	 */
	public static final int STATE_RECEIVE_CONTEXT = 8;
	public static final int STATE_RECEIVE_REQUEST = 9;
	public static final int STATE_SEND_REPLY = 10;
	public static final int STATE_SEND_EXCEPTION = 11;
	public static final int STATE_SEND_OTHER = 12;

	/**
	 * IOR states set on the IORInfoImpl; the COMPLETE value is set only when every
	 * components_established call returned normally.
	 */
	public static final int STATE_ESTABLISH_COMPONENTS = 13;
	public static final int STATE_COMPONENTS_ESTABLISHED = 14;
	public static final int STATE_COMPONENTS_ESTABLISHED_COMPLETE = 15;

	/**
	 * Call all imported interceptor initializers.
	 */

	public List runPreInit(List initializers) {
		// Returns, in input order, the initializers whose pre_init returned normally; runPostInit
		// expects exactly this list.
		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.entry(4100L, this,
					"runPreInit:149");

		// Must run before any initializer, because InterceptorList.add reports each registration
		// to the PMI plugin if one is present.
		pmiInit(); // Get PMI plugin.

		// Create interceptor lists.

		addClients = new InterceptorList(!orb.noLocalInterceptors());
		// Local lists exist only when the ORB allows local interceptors; otherwise the local
		// arrays stay null and local requests run no interceptors.
		addServers = new InterceptorList(!orb.noLocalInterceptors());
		// IOR interceptors never keep a local list, so the local flag is ignored for them.
		addIOR = new InterceptorList(false);

		// Run the imported initializers
		List initList = new ArrayList();
		// Each element is cast to a class name; a non-String element makes the cast throw, which
		// the Exception branch logs before moving on to the next name.
		for (int i = 0; i < initializers.size(); ++i) {
			String initClassName = (String) initializers.get(i);
			try {
				if (ORBRas.isTrcLogging)
					ORBRas.orbTrcLogger.trace(4112L,
							this, "runPreInit:168", "Run initializer: "
									+ initClassName);

				// Loaded with no codebase and no loader hint; a missing class is traced only when
				// trace logging is on.
				Class initClazz = Util.loadClass(initClassName, null, null);
				// Requires an accessible no-argument constructor; a class that is not an
				// ORBInitializer fails the cast and is logged and skipped.
				ORBInitializer init = (ORBInitializer) initClazz.newInstance();
				init.pre_init(getORBInitInfo(STATE_PRE_INIT));
				// Added only after pre_init returns, so a failing initializer never gets
				// post_init.
				initList.add(init);
			} catch (ClassNotFoundException e) {
				if (ORBRas.isTrcLogging)
					ORBRas.orbTrcLogger.trace(
							4104L, this,
							"runPreInit:178", e.toString());
			} catch (Exception e) {
				// Any other failure is logged whether or not trace logging is on, and the loop
				// continues with the next initializer.
				ORBRas.orbTrcLogger.exception(4104L, this,
						"runPreInit:185", e);
			}
		}

		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.exit(4100L, this,
					"runPreInit:192");
		return initList;
	}

	/**
	 * Run post_init for all interceptor initializers.
	 */

	public void runPostInit(List list) {
		// Runs post_init in list order; a failure in one initializer is logged and does not stop
		// the rest.
		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.entry(4100L, this,
					"runPostInit:201");

		// Run imported initializers
		for (int i = 0; i < list.size(); ++i) {
			ORBInitializer init = (ORBInitializer) list.get(i);
			try {
				if (ORBRas.isTrcLogging)
					ORBRas.orbTrcLogger.trace(4112L,
							this, "runPostInit:209", "Run initializer: "
									+ init.getClass().getName());

				// The same ORBInitInfo object that pre_init saw, switched to the post-init state.
				init.post_init(getORBInitInfo(STATE_POST_INIT));
			} catch (Exception e) {
				ORBRas.orbTrcLogger.exception(4104L, this,
						"runPostInit:218", e);
			}
		}

		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.exit(4100L, this,
					"runPostInit:225");
	}

	/**
	 * One shared ORBInitInfoImpl serves both phases; only its state changes between calls.
	 */
	private ORBInitInfoImpl orbInitInfo = null;

	/**
	 * Lazily create the shared ORBInitInfo and set its state.
	 */
	private ORBInitInfo getORBInitInfo(int state) {
		// Created on first use so that both phases receive the same object.
		if (orbInitInfo == null)
			orbInitInfo = new ORBInitInfoImpl(orb, this);
		orbInitInfo.setState(state);
		return orbInitInfo;
	}

	// Interceptor lists
	private InterceptorList addClients = null;
	/**
	 * Registration builders; they are non-null only between runPreInit and initComplete.
	 */
	private InterceptorList addServers = null;
	private InterceptorList addIOR = null;

	// Interceptor arrays
	private ClientRequestInterceptor[] clientInterceptors = null; // active client
																	// iterators
	private ClientRequestInterceptor[] clientLocalItors = null;
	/**
	 * Null when nothing was registered, which the have methods and the iterate loops both test
	 * for.
	 */
	private ServerRequestInterceptor[] serverInterceptors = null; // active server
																	// iterators
	private ServerRequestInterceptor[] serverLocalItors = null;
	/**
	 * IOR interceptors, built from a list that never has a local variant.
	 */
	private IORInterceptor[] iorInterceptors = null; // active IOR interceptors

	private ORB orb = null;
	/**
	 * Null when no PMI plugin is available; when set, each interceptor call is timed in
	 * milliseconds and reported.
	 */
	private PMIPlugin pmiServer;

	/**
	 * Register client interceptor.
	 */
	public void addClientInterceptor(ClientRequestInterceptor interceptor,
			boolean insAtStart, boolean local) throws DuplicateName {
		// Valid only between runPreInit and initComplete, since the builder is null outside that
		// window. Throws DuplicateName for a repeated non-empty name.
		addClients.add(interceptor, insAtStart, local);
	}

	/**
	 * Register server interceptor.
	 */
	public void addServerInterceptor(ServerRequestInterceptor servint,
			boolean insAtStart, boolean local) throws DuplicateName {
		// Same window and duplicate rule as client registration, but checked against the server
		// builder's own set of names.
		addServers.add(servint, insAtStart, local);
	}

	/**
	 * Register IOR interceptor.
	 */
	public void addIORInterceptor(IORInterceptor iorint, boolean insAtStart)
			throws DuplicateName {
		// The local flag is forced to false because the IOR builder has no local list.
		addIOR.add(iorint, insAtStart, false);
	}

	/**
	 * Create interceptor arrays.
	 */
	public void initComplete(CurrentImpl current) {
		// Build real interceptor arrays.
		// Client
		clientInterceptors = addClients.getClientInterceptors(false);
		// The local array holds only interceptors registered with the local flag, in the same
		// relative order as the main array.
		clientLocalItors = addClients.getClientInterceptors(true);

		// Server
		serverInterceptors = addServers.getServerInterceptors(false);
		serverLocalItors = addServers.getServerInterceptors(true);

		// IOR
		iorInterceptors = addIOR.getIORInterceptors();

		// Erase tmp registration lists.
		addClients = null;
		// The builders are dropped, so any later add call finds a null list.
		addServers = null;
		addIOR = null;

		// Initialize Current - and set number of slots.
		piCurrent = current;
		// maxSlotId equals the number of ids getNextSlotId has handed out so far, so all slots
		// must be allocated before this call.
		piCurrent.setSlotCount(maxSlotId);
	}

	/**
	 * Are there any client interceptors?
	 */
	public boolean haveClientInterceptors() {
		// Null means none, because the builders return null rather than an empty array.
		return clientInterceptors != null;
	}

	/**
	 * Are there any server interceptors?
	 */
	public boolean haveServerInterceptors() {
		return serverInterceptors != null;
	}

	/**
	 * Are there any IOR interceptors?
	 */
	public boolean haveIORInterceptors() {
		return iorInterceptors != null;
	}

	/**
	 * Are there any client interceptors that can be run for local requests?
	 */
	public boolean haveLocalClientInterceptors() {
		return clientLocalItors != null;
	}

	/**
	 * Are there any server interceptors that can be run for local requests?
	 */
	public boolean haveLocalServerInterceptors() {
		return serverLocalItors != null;
	}

	/**
	 * Run client interceptor call for appropriate state.
	 * 
	 * @return ForwardRequest trowable if occured, or null.
	 */

	private ForwardRequest iterateClientInterceptors(ClientRequestInfoImpl info) {
		// Returns a ForwardRequest instead of throwing it, so each caller decides whether to
		// rethrow. Records in info where iteration stopped, for the later reply points.
		ClientRequestInterceptor itors[] = null;
		int start = 0;
		int end = 0;
		int increment = 0;

		// Pick the correct set of interceptors.
		itors = info.notLocal() ? clientInterceptors : clientLocalItors;
		// Remote requests use the full array and local requests the local subset; with no array,
		// lastIndex is left untouched.
		if (itors == null)
			return null;

		// send_request runs forwards; reply points run backwards from lastIndex. Example with
		// three interceptors: if all three send_request calls pass, lastIndex becomes 2 and
		// receive_reply runs 2, 1, 0. If index 1 raises, lastIndex becomes 0 and only interceptor
		// 0 sees a receive point.
		switch (info.state) {
		case STATE_SEND_REQUEST:
			start = 0;
			end = itors.length;
			increment = 1;
			break;

		case STATE_RECEIVE_REPLY:
		case STATE_RECEIVE_EXCEPTION:
		case STATE_RECEIVE_OTHER:
			start = info.getLastIndex();
			end = -1;
			increment = -1;
			break;

		default:
			throw new INTERNAL("Unexpected state for ClientRequestInfo: "
					+ info.state);
		}

		// Run interceptors
		int i = start;
		try {
			// A new PICurrent scope is pushed for the loop and popped in finally, on every exit
			// path.
			piCurrent.push();
			for (i = start; i != end; i += increment) {
				if (ORBRas.isTrcLogging)
					ORBRas.orbTrcLogger.trace(4112L,
							this, "iterateClientInterceptors:400",
							"Run interceptor: " + itors[i]);

				// With a PMI plugin, each call is timed, and the time is reported only when the
				// call returns normally.
				if (pmiServer == null) {
					invokeInterceptor(itors[i], info);
				} else {
					long startTime = System.currentTimeMillis();
					invokeInterceptor(itors[i], info);
					long elapsedTime = System.currentTimeMillis() - startTime;
					pmiServer.postInterceptorRun(itors[i], elapsedTime);
				}
			}
		} catch (ForwardRequest c) {
			if (ORBRas.isTrcLogging || info.state == STATE_RECEIVE_REPLY)
				ORBRas.orbTrcLogger.exception(4104L, this,
						"iterateClientInterceptors:417", c);
			// info.state at this point is one of the four client points.
			return c;
		}
		catch (ThreadDeath e) {
			// ThreadDeath is rethrown before the general Error branch so that it is not traced.
			throw e;
		} catch (RuntimeException e) {
			ORBRas.orbTrcLogger.exception(4104L, this,
					"iterateClientInterceptors:425", e);
			throw e;
		} catch (Error e) {
			ORBRas.orbTrcLogger.trace(4104L, this,
					"iterateClientInterceptors:430", e.toString(), e);
			throw e;
		} finally {
			piCurrent.pop();
			// i is the index that threw, or end. So i - 1 skips the interceptor that raised and,
			// after a full backward pass, yields -2.
			info.setLastIndex(i - 1);
		}
		return null;
	}

	/**
	 * Run the server interceptor call for appropriate state.
	 * 
	 * @return ForwardRequest throwable if occured, or null.
	 */

	private ForwardRequest iterateServerInterceptors(ServerRequestInfoImpl info) {
		ServerRequestInterceptor itors[] = null;
		int start = 0;
		int end = 0;
		int increment = 0;
		boolean pushCurrent = false;
		boolean recordIndex = false;

		//
		// Extract the information based upon the state
		//
		itors = info.notLocal() ? serverInterceptors : serverLocalItors;
		// A null array means nothing runs, and the recorded index is not updated.
		if (itors == null)
			return null;

		// receive_request_service_contexts runs forwards, pushes a scope and records the index.
		// receive_request runs forwards over 0..lastIndex without recording. Send points run
		// backwards and record. Example with four interceptors: if index 2 raises at the contexts
		// point, lastIndex becomes 1, so only 0 and 1 reach receive_request and the send points.
		switch (info.state) {
		case STATE_RECEIVE_CONTEXT:
			start = 0;
			end = itors.length;
			increment = 1;
			pushCurrent = true; // Want to push the current, if there is
			recordIndex = true;
			break;

		case STATE_RECEIVE_REQUEST:
			start = 0;
			end = info.getLastIndex() + 1;
			increment = 1;
			pushCurrent = false; // Dont need to push, since it was done
			recordIndex = false;
			break;

		case STATE_SEND_REPLY:
		case STATE_SEND_EXCEPTION:
		case STATE_SEND_OTHER:
			start = info.getLastIndex();
			end = -1;
			increment = -1;
			pushCurrent = false; // Dont want to change anything, since new
									// one is on stack
			recordIndex = true;
			break;

		default:
			throw new INTERNAL("Unexpected state for ServerRequestInfo: "
					+ info.state);
		}

		//
		// Iterate over the interceptors within the scope that is
		// established.
		//
		int i = start;
		try {
			// Only the contexts point pushes a scope, and the finally block pops it, so that scope
			// lasts only for this loop.
			if (pushCurrent == true)
				piCurrent.push();

			for (i = start; i != end; i += increment) {
				if (ORBRas.isTrcLogging)
					ORBRas.orbTrcLogger.trace(4112L,
							this, "iterateServerInterceptors:500",
							"Run interceptor: " + itors[i]);

				if (pmiServer == null) {
					invokeInterceptor(itors[i], info);
				} else {
					long startTime = System.currentTimeMillis();
					invokeInterceptor(itors[i], info);
					long elapsedTime = System.currentTimeMillis() - startTime;
					pmiServer.postInterceptorRun(itors[i], elapsedTime);
				}
			}
		} catch (ForwardRequest c) {
			if (ORBRas.isTrcLogging || info.state == STATE_SEND_REPLY)
				ORBRas.orbTrcLogger.exception(4104L, this,
						"iterateServerInterceptors:517", c);

			// The caller decides whether to rethrow the forward.
			return c;
		}
		catch (ThreadDeath e) {
			// Kept apart from the Error branch so that ThreadDeath is not traced.
			throw e;
		} catch (RuntimeException e) {
			ORBRas.orbTrcLogger.exception(4104L, this,
					"iterateServerInterceptors:525", e);
			throw e;
		} catch (Error e) {
			ORBRas.orbTrcLogger.trace(4104L, this,
					"iterateServerInterceptors:530", e.toString(), e);
			throw e;
		} finally {
			if (pushCurrent == true)
				piCurrent.pop();

			// receive_request leaves the index from the contexts pass in place, so the send points
			// still start from the last interceptor that passed receive_request_service_contexts.
			if (recordIndex == true)
				info.setLastIndex(i - 1);
		}
		return null;
	}

	/**
	 * Invoke a client interceptor method.
	 */
	private void invokeInterceptor(ClientRequestInterceptor interceptor,
			ClientRequestInfoImpl info) throws ForwardRequest {
		// Maps the info's state to the matching ClientRequestInterceptor operation; any other
		// state raises INTERNAL.
		switch (info.state) {
		case STATE_SEND_REQUEST:
			interceptor.send_request(info);
			return;

		case STATE_RECEIVE_REPLY:
			interceptor.receive_reply(info);
			return;

		case STATE_RECEIVE_EXCEPTION:
			interceptor.receive_exception(info);
			return;

		case STATE_RECEIVE_OTHER:
			interceptor.receive_other(info);
			return;
		}
		throw new INTERNAL("Unexpected state for ClientRequestInfo: "
				+ info.state);
	}

	/**
	 * Invoke a server interceptor method.
	 */
	private void invokeInterceptor(ServerRequestInterceptor servint,
			ServerRequestInfoImpl info) throws ForwardRequest {
		// Maps the server state to the matching ServerRequestInterceptor operation; any other
		// state raises INTERNAL.
		switch (info.state) {
		case STATE_RECEIVE_REQUEST:
			servint.receive_request(info);
			return;

		case STATE_RECEIVE_CONTEXT:
			servint.receive_request_service_contexts(info);
			return;

		case STATE_SEND_REPLY:
			servint.send_reply(info);
			return;

		case STATE_SEND_EXCEPTION:
			servint.send_exception(info);
			return;

		case STATE_SEND_OTHER:
			servint.send_other(info);
			return;
		}
		throw new INTERNAL("Unexpected state for ServerRequestInfo: "
				+ info.state);
	}

	// Advance methods that allow specialized use of interceptor arrays.

	/**
	 * Run client interceptor send_request.
	 * 
	 * @throw ForwardRequest.
	 */
	public void iterateSendRequest(ExtendedClientRequestInfo info)
			throws ForwardRequest {
		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.entry(4100L, this,
					"iterateSendRequest:619");

		// The cast requires that the info was made by createClientInfo.
		ClientRequestInfoImpl i = (ClientRequestInfoImpl) info;
		i.setState(STATE_SEND_REQUEST);
		// Stores the PICurrent depth on the info before any interceptor runs.
		i.setRecursionDepth(piCurrent.depth());

		ForwardRequest fr = iterateClientInterceptors(i);
		if (fr != null)
			throw fr;

		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.exit(4100L, this,
					"iterateSendRequest:632");
	}

	/**
	 * Run client interceptor receive_reply.
	 */
	public void iterateReceiveReply(ExtendedClientRequestInfo info) {
		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.entry(4100L, this,
					"iterateReceiveReply:641");

		ClientRequestInfoImpl i = (ClientRequestInfoImpl) info;
		i.setState(STATE_RECEIVE_REPLY);

		// The method declares no ForwardRequest, and the value the iteration returns is not
		// rethrown.
		iterateClientInterceptors(i);

		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.exit(4100L, this,
					"iterateReceiveReply:652");
	}

	/**
	 * Run client interceptor receive_exception.
	 * 
	 * @throw ForwardRequest.
	 */
	public void iterateReceiveException(ExtendedClientRequestInfo info)
			throws ForwardRequest {
		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.entry(4100L, this,
					"iterateReceiveException:661");

		ClientRequestInfoImpl i = (ClientRequestInfoImpl) info;
		i.setState(STATE_RECEIVE_EXCEPTION);

		// A ForwardRequest returned by the iteration is rethrown to the caller.
		ForwardRequest fr = iterateClientInterceptors(i);
		if (fr != null)
			throw fr;

		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.exit(4100L, this,
					"iterateReceiveException:673");
	}

	/**
	 * Run client interceptor receive_other.
	 * 
	 * @throw ForwardRequest.
	 */
	public void iterateReceiveOther(ExtendedClientRequestInfo info)
			throws ForwardRequest {
		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.entry(4100L, this,
					"iterateReceiveOther:682");

		ClientRequestInfoImpl i = (ClientRequestInfoImpl) info;
		i.setState(STATE_RECEIVE_OTHER);

		ForwardRequest fr = iterateClientInterceptors(i);
		if (fr != null)
			throw fr;

		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.exit(4100L, this,
					"iterateReceiveOther:694");
	}

	/**
	 * Run server interceptor receive_request_service_contexts.
	 * 
	 * @throw ForwardRequest.
	 */
	public void iterateReceiveContext(ExtendedServerRequestInfo info)
			throws ForwardRequest {
		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.entry(4100L, this,
					"iterateReceiveContext:708");

		ServerRequestInfoImpl i = (ServerRequestInfoImpl) info;
		// Setting this state first also lets sendReply later tell that receive_request was never
		// reached.
		i.setState(STATE_RECEIVE_CONTEXT);

		ForwardRequest fr = iterateServerInterceptors(i);
		if (fr != null)
			throw fr;

		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.exit(4100L, this,
					"iterateReceiveContext:720");
	}

	/**
	 * Run server interceptor receive_request.
	 * 
	 * @throw ForwardRequest.
	 */
	public void iterateReceiveRequest(ExtendedServerRequestInfo info)
			throws ForwardRequest {
		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.entry(4100L, this,
					"iterateReceiveRequest:729");

		ServerRequestInfoImpl i = (ServerRequestInfoImpl) info;
		// Once this state is set, sendReply treats the request as served and pops the scope that
		// receiveRequest pushed.
		i.setState(STATE_RECEIVE_REQUEST);

		ForwardRequest fr = iterateServerInterceptors(i);
		if (fr != null)
			throw fr;

		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.exit(4100L, this,
					"iterateReceiveRequest:744");
	}

	/**
	 * Run server interceptor reply.
	 * 
	 */
	public void iterateSendReply(ExtendedServerRequestInfo info) {
		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.entry(4100L, this,
					"iterateSendReply:753");

		ServerRequestInfoImpl i = (ServerRequestInfoImpl) info;
		i.setState(STATE_SEND_REPLY);

		// As with receive_reply, a returned ForwardRequest is not rethrown here.
		iterateServerInterceptors(i);

		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.exit(4100L, this,
					"iterateSendReply:764");
	}

	/**
	 * Run server interceptor exception.
	 * 
	 * @throws ForwardRequest
	 */
	public void iterateSendException(ExtendedServerRequestInfo info)
			throws ForwardRequest {
		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.entry(4100L, this,
					"iterateSendException:773");

		ServerRequestInfoImpl i = (ServerRequestInfoImpl) info;
		i.setState(STATE_SEND_EXCEPTION);

		// A ForwardRequest from send_exception is thrown to the caller, which lets sendReply move
		// on to send_other.
		ForwardRequest fr = iterateServerInterceptors(i);
		if (fr != null)
			throw fr;

		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.exit(4100L, this,
					"iterateSendException:785");
	}

	/**
	 * Run server interceptor other.
	 * 
	 * @throws ForwardRequest
	 */
	public void iterateSendOther(ExtendedServerRequestInfo info)
			throws ForwardRequest {
		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.entry(4100L, this,
					"iterateSendOther:794");

		ServerRequestInfoImpl i = (ServerRequestInfoImpl) info;
		i.setState(STATE_SEND_OTHER);

		ForwardRequest fr = iterateServerInterceptors(i);
		if (fr != null)
			throw fr;

		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.exit(4100L, this,
					"iterateSendOther:806");
	}

	/**
	 * Run establish_components for all IOR interceptors.
	 */
	public void iterateEstablishComponents(IORInfoImpl ior) {
		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.entry(4100L, this,
					"iterateEstablishComponents:814");

		// Every IOR interceptor gets establish_components in registration order; there is no local
		// variant.
		ior.setState(STATE_ESTABLISH_COMPONENTS);

		// The first Exception stops the remaining interceptors and is only logged, so the caller
		// never sees it; Errors propagate.
		try {
			if (iorInterceptors != null) {
				for (int i = 0; i < iorInterceptors.length; i++) {
					if (ORBRas.isTrcLogging)
						ORBRas.orbTrcLogger.trace(4112L,
								this, "iterateEstablishComponents:825",
								"Run interceptor: " + iorInterceptors[i]);

					if (pmiServer != null) {
						long startTime = System.currentTimeMillis();
						iorInterceptors[i].establish_components(ior);
						long endTime = System.currentTimeMillis();
						pmiServer.postInterceptorRun(iorInterceptors[i],
								endTime - startTime);
					} else {
						iorInterceptors[i].establish_components(ior);
					}
				}
			}
		} catch (Exception e) {
			ORBRas.orbTrcLogger.exception(4104L, this,
					"iterateEstablishComponents:848", e);
		}

		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.exit(4100L, this,
					"iterateEstablishComponents:855");
	}

	/**
	 * Run components_established op on appropriate interceptors.
	 */
	public void iterateComponentsEstablished(IORInfoImpl ior)
			throws OBJ_ADAPTER {
		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.entry(4100L, this,
					"iterateComponentsEstablished:864");

		// The state moves to COMPLETE only when this whole loop returns normally.
		ior.setState(STATE_COMPONENTS_ESTABLISHED);

		try {
			if (iorInterceptors != null) {
				for (int i = 0; i < iorInterceptors.length; i++) {
					// Only IORInterceptor_3_0 instances have components_established; plain IOR
					// interceptors are skipped.
					if (iorInterceptors[i] instanceof IORInterceptor_3_0) {
						IORInterceptor_3_0 iori = (IORInterceptor_3_0) iorInterceptors[i];

						if (ORBRas.isTrcLogging)
							ORBRas.orbTrcLogger.trace(
									4112L, this,
									"iterateComponentsEstablished:878",
									"Running interceptor: " + iori);

						if (pmiServer != null) {
							long startTime = System.currentTimeMillis();
							iori.components_established(ior);
							long endTime = System.currentTimeMillis();
							pmiServer.postInterceptorRun(iori, endTime
									- startTime);
						} else {
							iori.components_established(ior);
						}
					}

				}
			}
		} catch (Throwable e) {
			// ThreadDeath passes through unchanged; any other Throwable, including an Error, is
			// logged and turned into OBJ_ADAPTER with COMPLETED_NO, leaving the state at
			// STATE_COMPONENTS_ESTABLISHED.
			if (e instanceof ThreadDeath) {
				throw (ThreadDeath) e;
			}
			if (e instanceof Exception)
				ORBRas.orbTrcLogger.exception(4104L, this,
						"iterateComponentsEstablished:900", (Exception) e);
			else {
				ORBRas.orbTrcLogger.trace(4104L, this,
						"iterateComponentsEstablished:904", e.toString(), e);
			}

			throw new OBJ_ADAPTER(e.toString(),
					1330446342,
					CompletionStatus.COMPLETED_NO);
		}

		ior.setState(STATE_COMPONENTS_ESTABLISHED_COMPLETE);

		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.exit(4100L, this,
					"iterateComponentsEstablished:916");
	}

	/**
	 * Run adapter_manager_state_changed
	 */
	public void iterateAdapterManagerStateChanged(int adapterManagerId,
			short newState) {
		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.entry(4100L, this,
					"iterateAdapterManagerStateChanged:926");

		// Notifies only the IORInterceptor_3_0 instances. An Exception stops the remaining ones
		// and is logged, not thrown.
		try {
			if (iorInterceptors != null) {
				for (int i = 0; i < iorInterceptors.length; i++) {
					if (iorInterceptors[i] instanceof IORInterceptor_3_0) {
						IORInterceptor_3_0 iori = (IORInterceptor_3_0) iorInterceptors[i];

						if (ORBRas.isTrcLogging)
							ORBRas.orbTrcLogger.trace(
									4112L, this,
									"iterateAdapterManagerStateChanged:938",
									"Run interceptor: " + iori);

						if (pmiServer != null) {
							long startTime = System.currentTimeMillis();
							iori.adapter_manager_state_changed(
									adapterManagerId, newState);
							long endTime = System.currentTimeMillis();
							pmiServer.postInterceptorRun(iori, endTime
									- startTime);
						} else {
							iori.adapter_manager_state_changed(
									adapterManagerId, newState);
						}
					}
				}
			}
		} catch (Exception e) {
			ORBRas.orbTrcLogger.exception(4104L, this,
					"iterateAdapterManagerStateChanged:959", e);
		}

		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.exit(4100L, this,
					"iterateAdapterManagerStateChanged:966");
	}

	/**
	 * Run adapter_state_changed
	 */
	public void iterateAdapterStateChanged(ObjectReferenceTemplate[] oids,
			short newState) {
		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.entry(4100L, this,
					"iterateAdapterStateChanged:976");

		// Same pattern as the adapter manager notice: 3_0 interceptors only, and an Exception ends
		// the loop and is logged.
		try {
			if (iorInterceptors != null) {
				for (int i = 0; i < iorInterceptors.length; i++) {
					if (iorInterceptors[i] instanceof IORInterceptor_3_0) {
						IORInterceptor_3_0 iori = (IORInterceptor_3_0) iorInterceptors[i];

						if (ORBRas.isTrcLogging)
							ORBRas.orbTrcLogger.trace(
									4112L, this,
									"iterateAdapterStateChanged:988",
									"Run interceptor: " + iori);

						if (pmiServer != null) {
							long startTime = System.currentTimeMillis();
							iori.adapter_state_changed(oids, newState);
							long endTime = System.currentTimeMillis();
							pmiServer.postInterceptorRun(iori, endTime
									- startTime);
						} else {
							iori.adapter_state_changed(oids, newState);
						}
					}
				}
			}
		} catch (Exception e) {
			ORBRas.orbTrcLogger.exception(4104L, this,
					"iterateAdapterStateChanged:1009", e);
		}

		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.exit(4100L, this,
					"iterateAdapterStateChanged:1016");
	}

	//
	// Object creation part
	//

	/**
	 * @parameter op Can be null no parameter information.
	 */
	public ExtendedClientRequestInfo createClientInfo(Request req,
			RequestMessage gm, ClientDelegate del, org.omg.CORBA.Object target,
			org.omg.CORBA.Request op, Object connData, boolean isLocal) {
		ClientRequestInfoImpl cri = new ClientRequestInfoImpl(orb, req, gm,
				del, target, connData, isLocal);
		// Parameter information is attached only when a Request object is supplied.
		if (op != null)
			cri.setParameters(op);

		// The request's slots start from the thread's current scope, as returned by peek.
		cri.setRequestCurrent(piCurrent.peek());

		return cri;
	}

	/**
	 * Create the server request info.
	 */
	public ExtendedServerRequestInfo createServerInfo(Request r,
			RequestMessage m, Object connData, boolean isLocal) {
		ServerRequestInfoImpl sri = new ServerRequestInfoImpl(orb, r, m,
				connData, isLocal);
		// A server request starts from an empty set of slots rather than the thread's.
		sri.setRequestCurrent(piCurrent.empty());

		return sri;
	}

	/**
	 * Only builds the info; the caller drives the IOR points through the iterate methods.
	 */
	public IORInfoImpl createIORInfo(Profile profile, Object target, POAImpl oa) {
		return new IORInfoImpl(orb, profile, target, oa);
	}

	//
	// Server dispatch part: the points of a remote request that follow
	// receive_request_service_contexts (ServerRequestImpl.runInterceptors).
	//

	/**
	 * Called by the server dispatch once the servant is found, before it is invoked. A failure
	 * kept from receive_request_service_contexts is raised first.
	 * 
	 * @throws ForwardRequestWrapper when an interceptor forwards the request.
	 */
	public void receiveRequest(ServerRequestImpl request, Object servant, POAImpl poa) {
		// With no request info there is nothing to run, and no scope is pushed.
		ServerRequestInfoImpl info = request.getServerRequestInfo();
		if (info == null)
			return;
		try {
			// If this throws, the push below never happens and the state stays at the contexts
			// point, so sendReply knows not to pop.
			request.throwInterceptorException();
			info.setTarget(servant);
			info.setPOA(poa);
			// Until sendReply the thread scope is the request scope itself, so the servant sees
			// the slots the interceptors set and the send points see the servant's.
			piCurrent.push();
			// The pushed thread scope is replaced by the request's slots, so servant and
			// interceptors share one set of slot values.
			setThreadCurrent(info.getRequestCurrent());
			iterateReceiveRequest(info);
		} catch (ForwardRequest e) {
			// ForwardRequest is checked, so it is wrapped in the unchecked ForwardRequestWrapper
			// for the dispatch code.
			throw new ForwardRequestWrapper(e);
		} catch (RuntimeException e) {
			throw e;
		} catch (Error e) {
			throw e;
		} catch (Throwable e) {
			// Checked throwables other than ForwardRequest become UNKNOWN with COMPLETED_MAYBE.
			throw new UNKNOWN(e.toString(), 1229127312, CompletionStatus.COMPLETED_MAYBE);
		}
	}

	/**
	 * Called by the server on the response the dispatch made (null for a oneway), before it is
	 * sent. Runs send_reply, send_exception or send_other and returns the response to send: an
	 * exception or ForwardRequest from an interceptor replaces the reply, and the reply service
	 * contexts the interceptors added are put into it.
	 */
	public ServerResponse sendReply(ServerRequestImpl request, ServerResponse response) {
		ServerRequestInfoImpl info = request.getServerRequestInfo();
		if (info == null)
			return response;
		// True when the state has moved past the contexts point, meaning receiveRequest pushed a
		// scope that must be popped here.
		boolean served = info.state != STATE_RECEIVE_CONTEXT;
		boolean replaced = false;
		Throwable outcome = null;
		try {
			// Without receive_request a failure of receive_request_service_contexts is still due.
			if (!served)
				request.throwInterceptorException();
		} catch (Throwable e) {
			// The stored failure counts as an interceptor outcome, so the response is rebuilt
			// below.
			outcome = e;
			replaced = true;
		}
		// The response is stored before any send point runs, so interceptors can inspect it.
		info.setReply(response);
		// A system exception response supplies its exception. A user exception response gets an
		// anonymous empty UserException, so the send_exception point runs.
		if (outcome == null && response != null) {
			if (response.isSystemException())
				outcome = response.getSystemException();
			else if (response.isUserException())
				outcome = new UserException() {};
		}
		// An interceptor's exception becomes the outcome the remaining interceptors see.
		while (true) {
			// Each pass runs one send point. If an interceptor throws, the throwable becomes the
			// new outcome and the loop repeats. Each pass starts below the interceptor that threw,
			// because lastIndex was recorded at i - 1, so the passes shrink and the loop ends.
			try {
				if (outcome instanceof ForwardRequest || (outcome == null
						&& response != null && response.isLocationForward())) {
					// For a forward the response already carried, the location passed on is null.
					info.setLocationForward(outcome == null ? null
							: ((ForwardRequest) outcome).forward);
					iterateSendOther(info);
				} else if (outcome != null) {
					info.setException(outcome);
					iterateSendException(info);
				} else {
					iterateSendReply(info);
				}
				break;
			} catch (Throwable e) {
				outcome = e;
				replaced = true;
			}
		}
		// Balances the push made in receiveRequest.
		if (served)
			piCurrent.pop();
		// A forward becomes a location-forward response to the forward object's IOR; any other
		// replacement becomes a system exception response built from info.getSystemException().
		if (replaced)
			response = (outcome instanceof ForwardRequest) ? request
					.createLocationForward(orb.objectToIOR(((ForwardRequest) outcome).forward))
					: request.createSystemExceptionResponse(info.getSystemException());
		// Reply service contexts that interceptors added are copied into the final response; a
		// null response, as for a oneway, gets none.
		com.ibm.rmi.ServiceContext[] contexts = info.getReplyServiceContexts();
		for (int i = 0; response != null && contexts != null && i < contexts.length; i++)
			response.setServiceContext(contexts[i], true);
		return response;
	}

	// THREAD "CURRENT" PART:

	/**
	 * Set current to contain given entries.
	 */
	public void setThreadCurrent(Any[] entries) {
		// Overwrites the slot values of the thread's current scope with the given entries.
		piCurrent.set(entries);
	}

	// Current implementation
	private CurrentImpl piCurrent;

	// Slot implementation.
	private int maxSlotId = 0;

	/**
	 * Return the next free slot id.
	 */
	public int getNextSlotId() {
		// Post-increment, so ids start at 0; after n calls maxSlotId is n, the count initComplete
		// passes to Current.
		return maxSlotId++;
	}

	/**
	 * Get PICurrent.
	 */
	public CurrentImpl getPICurrent() {
		return piCurrent;
	}

	/**
	 * Return all interceptors.
	 */
	public Interceptor[] getInterceptors() {
		// Concatenates client, server and IOR arrays in that order. The local arrays are left out,
		// as they hold only interceptors already in the main arrays.
		int nClient = clientInterceptors == null ? 0
				: clientInterceptors.length;
		int nServer = serverInterceptors == null ? 0
				: serverInterceptors.length;
		int nIOR = iorInterceptors == null ? 0 : iorInterceptors.length;

		Interceptor[] result = new Interceptor[nClient + nServer + nIOR];

		if (nClient != 0)
			System.arraycopy(clientInterceptors, 0, result, 0, nClient);

		if (nServer != 0)
			System.arraycopy(serverInterceptors, 0, result, nClient, nServer);

		if (nIOR != 0)
			System.arraycopy(iorInterceptors, 0, result, nClient + nServer,
					nIOR);

		return result;
	}

	/**
	 * Builder used between runPreInit and initComplete, keeping registration order and the local
	 * subset.
	 */
	private class InterceptorList {
		private final ArrayList list = new ArrayList();
		private final ArrayList localList;
		/**
		 * Names seen so far, for the duplicate check; only non-empty names are compared.
		 */
		private final Set names;

		public InterceptorList(boolean returnLocalList) {
			// A null localList means this builder never keeps a local subset, whatever the add
			// flag says.
			localList = returnLocalList ? new ArrayList() : null;
			names = new HashSet();
		}

		public void add(Interceptor i, boolean atStart, boolean addAsLocal)
				throws DuplicateName {
			// A null name raises BAD_PARAM. An empty name is never a duplicate, so any number of
			// unnamed interceptors can register. Rejected interceptors are not added to either
			// list.
			String name = i.name();
			if (name == null) {
				throw new BAD_PARAM("Interceptor name is null",
						1229124118,
						CompletionStatus.COMPLETED_NO);
			} else if (!"".equals(name) && names.contains(name)) {
				throw new DuplicateName(name);
			} else {
				names.add(name);
			}

			// Add to normal list
			if (atStart)
				list.add(0, i);
			else
				list.add(i);

			// Add to local list, if necessary
			if (addAsLocal && localList != null) {
				// Applies the same start-or-end placement to the local list as to the main one.
				if (atStart)
					localList.add(0, i);
				else
					localList.add(i);
			}

			// pmiServer belongs to the enclosing manager and is set by pmiInit at the start of
			// runPreInit.
			if (pmiServer != null)
				pmiServer.onInterceptorRegister(i);
		}

		public ClientRequestInterceptor[] getClientInterceptors(
				boolean returnLocal) {
			// The local variable shadows the field. The local list is null when the builder was
			// made without one, which yields a null array.
			List list = returnLocal ? localList : this.list;
			if (list == null || list.isEmpty())
				return null;

			// toArray into the typed array; this relies on every element implementing the client
			// interface.
			ClientRequestInterceptor[] result = new ClientRequestInterceptor[list
					.size()];
			list.toArray(result);
			return result;
		}

		public ServerRequestInterceptor[] getServerInterceptors(
				boolean returnLocal) {
			List list = returnLocal ? localList : this.list;
			if (list == null || list.isEmpty())
				return null;

			ServerRequestInterceptor[] result = new ServerRequestInterceptor[list
					.size()];
			list.toArray(result);
			return result;
		}

		public IORInterceptor[] getIORInterceptors() {
			// list is final and always created, so only emptiness yields null here.
			if (list == null || list.isEmpty())
				return null;

			IORInterceptor[] result = new IORInterceptor[list.size()];
			list.toArray(result);
			return result;
		}
	}

}
