/*
 * Client-side delegate behind a CORBA object reference: it holds the reference's IOR, builds
 * requests for it, sends them and turns replies into results, exceptions or resends. A stub call
 * goes through createRequest, which locates the target or asks a workload-management plugin for
 * one, then through invoke, which runs client interceptors, reads service contexts and handles
 * location forwards, addressing-mode changes and retryable system exceptions. A resend either
 * reuses the request in place or parks it in threadCache under the current thread and throws
 * RemarshalException, so the stub's next createRequest on that thread picks up the retry IOR and
 * retry count. The fields ior, locatedIOR, needLocateRequest and isDirect are shared by all calls
 * on this delegate. setOrb must follow unmarshal, because plugin and locate setup there only
 * happen once an IOR is set.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.CORBA.iiop.ClientRequest;
import com.ibm.CORBA.iiop.ClientResponse;
import com.ibm.CORBA.iiop.DynamicStub;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.PMIPlugin;
import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.iiop.WLMPlugin;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.ClientGIOP;
import com.ibm.rmi.iiop.ClientRequestImpl;
import com.ibm.rmi.iiop.ClientResponseImpl;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.IIOPInputStream;
import com.ibm.rmi.pi.ClientRequestInfoImpl;
import com.ibm.rmi.pi.CurrentImpl;
import com.ibm.rmi.pi.InterceptorManager;
import com.ibm.rmi.util.PartnerVersionUtil;

import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Hashtable;
import java.util.Vector;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.NO_RESOURCES;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.Request;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TRANSIENT;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.UserException;
import org.omg.CORBA.WrongTransaction;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA.portable.UnknownException;
import org.omg.IOP.SendingContextRunTime;
import org.omg.IOP.UnknownExceptionInfo;
import org.omg.PortableInterceptor.ForwardRequest;

/**
 * Serves both as the portable delegate used by stubs and as the IIOP client subcontract;
 * is_equivalent only compares IORs with other instances of this class.
 */
public class ClientDelegate extends ClientSubcontract implements com.ibm.CORBA.iiop.ClientSubcontract {

	/**
	 * Returns the configured IOR, not the located or forwarded one, so equivalence and hashing
	 * stay stable across forwards.
	 */
	public IOR marshal() {
		return this.ior;
	}

	/**
	 * Resets the located IOR to the new one and clears isDirect, so the next setOrb or retry can
	 * arm a locate request again; initialIOR only changes if it was still unset.
	 */
	public void unmarshal(IOR newIOR) {
		this.ior = newIOR;
		setInitialIOR(newIOR);
		this.locatedIOR = newIOR;
		this.isDirect = false;
		if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.trace(8208L, this.traceThis,
					"unmarshal:261",
					"ior and locatedIOR=",
					newIOR == null ? null : newIOR.stringify(),
					newIOR);
		}
	}

	/**
	 * @return Returns the initialIOR.
	 */
	public IOR getInitialIOR() {
		return this.initialIOR;
	}

	/**
	 * @param initialIOR
	 *            The initialIOR to set.
	 */
	public void setInitialIOR(IOR initialIOR) {
		// Write-once guard: the first non-null value sticks, and a null argument while unset
		// leaves it unset so a later call can still fill it.
		if (this.initialIOR == null) {
			this.initialIOR = initialIOR;
		}
	}

	/**
	 * With a workload plugin active, the per-thread interceptor current may hold a redirected IOR
	 * for this delegate; that wins, and the locatedIOR field is only the fallback when it returns
	 * null.
	 */
	public final IOR locatedIOR() {
		IOR currentIOR = null;
		if (null != this.WLMClient) {
			currentIOR = this.piCurrent.getIOR(this);
			if (ORBRas.isTrcLogging) {
				ORBRas.orbTrcLogger.trace(8208L, this.traceThis,
						"locatedIOR:307", "<piCurrent.getIOR", currentIOR);
			}
		}
		if (currentIOR == null) {
			currentIOR = this.locatedIOR;
		}
		return currentIOR;
	}

	public void setOrb(com.ibm.CORBA.iiop.ORB newOrb) {
		// Assigned first because setRetries and the plugin lookup below read the ORB.
		this.orb = newOrb;

		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.entry(4100L, this.traceThis, "setOrb (ORB):336");
		// Plugin and locate setup need a target IOR; without one only the PMI hook and retry
		// settings are taken.
		if (this.ior != null) {
			if (this.WLMClient == null) {
				this.WLMClient = newOrb.getWLMPlugin();
				if (this.WLMClient != null) {
					if (ORBRas.isTrcLogging) {
						ORBRas.orbTrcLogger.trace(8208L, this.traceThis,
								"setOrb (ORB):352",
								">WLMClient.initialize");
					}

					// When the plugin refuses this IOR it is dropped, piCurrent stays unset, and
					// every later WLMClient != null branch is skipped.
					if (this.WLMClient.initialize(this, this.ior)) {
						this.piCurrent = ((InterceptorManager) newOrb
								.getInterceptorManager()).getPICurrent();
					} else {
						this.WLMClient = null;
					}
					if (ORBRas.isTrcLogging) {
						ORBRas.orbTrcLogger.trace(8208L, this.traceThis,
								"setOrb (ORB):367",
								"<WLMClient.initialize", this.piCurrent);
					}
				}

			} else {
				ORBRas.orbTrcLogger.trace(4104L, this.traceThis,
						"setOrb (ORB):381",
						"WLMClient already initialized");
			}

			// A delegate already found to be direct (located IOR equivalent to the configured one)
			// does not arm another locate request.
			if (!this.isDirect) {
				this.needLocateRequest = newOrb.getLocateRequest();
			}
		}
		this.pmiServer = newOrb.getPMIServer();
		setRetries();
		if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger
					.exit(4100L, this.traceThis,
							"setOrb (ORB):400");
		}
	}

	/**
	 * Copies the ORB's retry policy; a count of 0 disables retries in invoke and gives
	 * _createRequest a single attempt.
	 */
	private final void setRetries() {
		this.requestRetriesCount = this.orb.getRequestRetriesCount();

		this.requestRetriesDelay = this.orb.getRequestRetriesDelay();
	}

	/**
	 * Sends the request and loops until a reply can be returned. Each pass decides a new target
	 * IOR: a forwarded IOR, the same IOR after an addressing change, the original IOR for a
	 * retryable system exception, or one chosen by the workload plugin. A null target ends the
	 * loop and returns the reply, which may still carry a system exception. A non-null target
	 * either resends the same request object or sends it back to the stub through
	 * RemarshalException.
	 */
	public ClientResponse invoke(ClientRequest request) throws RemarshalException {
		Throwable pending = null;
		ClientResponse response = null;
		ClientRequestImpl requestImpl = (ClientRequestImpl) request;
		IOR targetIOR = null;
		boolean addressingChanged = false;
		if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.entry(4100L, this.traceThis, "invoke:437");
		}
		while (true) {
			// Both are cleared each pass so a previous pass's target or exception cannot end or
			// redirect this one.
			targetIOR = null;
			pending = null;
			try {
				try {
					// An exception raised earlier by a send interceptor comes out here, so it
					// takes the same path through intercept as a send failure.
					requestImpl.throwInterceptorException();

					response = request.invoke();
				} catch (Throwable caught) {

					ORBRas.orbTrcLogger.trace(4104L, this.traceThis, "invoke:454", "Caught Throwable_1",
							caught);

					pending = caught;
					// ThreadDeath must unwind the thread rather than be reported to interceptors.
					if ((caught instanceof ThreadDeath))
						throw ((ThreadDeath) caught);
				}
				// May throw ForwardRequest or a SystemException, both handled by the outer
				// catches, or another runtime exception, which leaves the method.
				intercept(request, response, pending);

				// One-way calls have no reply to inspect; with a plugin active it is still told
				// which IOR was used.
				if (request.isOneWay()) {

					if (this.WLMClient != null) {
						IOR currentIOR = this.piCurrent.getIOR(this);
						if (ORBRas.isTrcLogging) {
							ORBRas.orbTrcLogger.trace(8208L, this.traceThis,
									"invoke:470",
									">WLMClient.postInvoke", currentIOR);
						}

						this.WLMClient.postInvoke(this, currentIOR);
						setInitialIOR(currentIOR);
					}
					if (ORBRas.isTrcLogging) {
						ORBRas.orbTrcLogger
								.exit(4100L, this.traceThis,
										"invoke:481",
										"one-way");
					}
					return null;
				}

				// Runs before the reply status is examined, so codebase and partner version reach
				// the connection even on error replies.
				consumeServiceContexts(response);
				try {
					Connection connection = ((IIOPInputStream) response)
							.getConnection();
					// The connection is marked once a reply arrives that is not a forward, not an
					// addressing change, not a system exception unless that exception completed,
					// and not for a bootstrap IOR. A failure in this check is only traced and does
					// not affect the reply.
					if ((connection != null)
							&& (!connection.isPostInitialRequestContexts())
							&& (!response.isLocationForward())
							&& (!((ClientResponseImpl) response).isNeedsAddressingMode())
							&& ((!response.isSystemException())
									|| (response.getSystemException().completed == CompletionStatus.COMPLETED_YES))
							&& (!this.ior.isBootstrap())) {
						connection
								.setPostInitialRequestContexts();
					}
				} catch (Throwable caught) {
					ORBRas.orbTrcLogger.trace(4104L, this.traceThis,
							"invoke:507", "Caught Throwable_2",
							caught);

					if ((caught instanceof ThreadDeath))
						throw ((ThreadDeath) caught);
				}
				// A forward replaces the located target for later calls too: in the interceptor
				// current with a plugin, otherwise in the locatedIOR field read by createRequest.
				// A null forwarded IOR leaves targetIOR null, so the reply is returned as it is.
				if (response.isLocationForward()) {
					targetIOR = response.getForwardedIOR();
					if (ORBRas.isTrcLogging) {
						ORBRas.orbTrcLogger.trace(8208L, this.traceThis,
								"invoke:520", "isLocationForward to",
								targetIOR == null ? null : targetIOR.stringify(),
								targetIOR);
					}

					if (this.WLMClient != null) {
						if (ORBRas.isTrcLogging) {
							ORBRas.orbTrcLogger
									.trace(8208L, this.traceThis,
											"invoke:530",
											">piCurrent.setIOR");
						}
						this.piCurrent.setIOR(this, targetIOR);
					} else {
						this.locatedIOR = targetIOR;
					}
					setInitialIOR(targetIOR);

				} else if (((ClientResponseImpl) response).isNeedsAddressingMode()) {
					((IIOPInputStream) response)
							.getConnection()
							.setAddressingDisposition(
									((ClientResponseImpl) response)
											.getAddressingDisposition());
					// Stays true for every later pass, so from now on each resend goes through the
					// remarshal path below.
					addressingChanged = true;

					targetIOR = locatedIOR();
					if (ORBRas.isTrcLogging) {
						ORBRas.orbTrcLogger.trace(8208L, this.traceThis,
								"invoke:547", "isNeedsAddressingMode",
								targetIOR);
					}

					setInitialIOR(targetIOR);

				} else if (response.isSystemException()) {

					SystemException systemException = response.getSystemException();
					if (ORBRas.isTrcLogging) {
						ORBRas.orbTrcLogger.trace(8208L, this.traceThis,
								"invoke:557", "isSystemException",
								systemException.toString());
					}

					// Without a plugin, a retry needs both a count below the limit and a retryable
					// exception. With requestRetriesCount 2 the first two failures raise the count
					// to 1 and then 2, and the third failure is returned in the reply. Retries go
					// to the configured IOR, not the located one, and re-arm the locate request
					// unless the delegate is direct.
					if (this.WLMClient == null) {
						if ((request.getRetryCount() < this.requestRetriesCount) && (exceptionIsRetryable(systemException))) {

							request.incRetryCount();
							targetIOR = this.ior;

							if ((this.ior != null) && (!(this.isDirect))) {
								this.needLocateRequest = this.orb.getLocateRequest();
							}
							// NO_PERMISSION is retried at once without the configured delay.
							if ((this.requestRetriesDelay > 0) && (!((systemException instanceof NO_PERMISSION)))) {
								if (ORBRas.isTrcLogging) {
									ORBRas.orbTrcLogger.trace(8208L, this.traceThis,
											"invoke:620",
											"Sleeping: Delay(" + this.requestRetriesDelay + ")");
								}
								_CDSleep(this.requestRetriesDelay);
							}
						}

					} else {
						// With a plugin, the plugin decides where to go next; a null answer means
						// no more targets, and the reply carrying the exception is returned.
						IOR currentIOR = this.piCurrent.getIOR(this);
						setInitialIOR(currentIOR);
						if (ORBRas.isTrcLogging) {
							ORBRas.orbTrcLogger.trace(8208L, this.traceThis,
									"invoke:569",
									">WLMClient.handleRemoteException", currentIOR);
						}

						targetIOR = this.WLMClient
								.handleRemoteException(this, currentIOR, systemException);
						if (ORBRas.isTrcLogging) {
							ORBRas.orbTrcLogger.trace(8208L, this.traceThis,
									"invoke:580",
									"<WLMClient.handleRemoteException", targetIOR == null ? null : targetIOR.stringify(), targetIOR);
						}

						if (targetIOR == null) {
							if (ORBRas.isTrcLogging) {
								ORBRas.orbTrcLogger
										.exit(4100L, this.traceThis,
												"invoke:590");
							}
							return response;
						}

						if (ORBRas.isTrcLogging) {
							ORBRas.orbTrcLogger.trace(8208L, this.traceThis,
									"invoke:597", ">piCurrent.setIOR",
									targetIOR);
						}

						this.piCurrent.setIOR(this, targetIOR);
					}
				}
			} catch (ForwardRequest forwardRequest) {
				if (ORBRas.isTrcLogging) {
					ORBRas.orbTrcLogger.trace(8208L, this.traceThis,
							"invoke:634", forwardRequest.toString());
				}

				targetIOR = this.orb.objectToIOR(forwardRequest.forward);
				setInitialIOR(targetIOR);
				if (ORBRas.isTrcLogging) {
					ORBRas.orbTrcLogger.trace(8208L, this.traceThis,
							"invoke:643", "ForwardRequest to",
							targetIOR == null ? null : targetIOR.stringify(),
							targetIOR);
				}

			} catch (SystemException systemException) {
				ORBRas.orbTrcLogger.exception(4104L, this.traceThis,
						"invoke:650", systemException);
				if (this.WLMClient == null) {
					throw systemException;
				}
				IOR currentIOR = this.piCurrent.getIOR(this);
				setInitialIOR(currentIOR);
				if (ORBRas.isTrcLogging) {
					ORBRas.orbTrcLogger.trace(8208L, this.traceThis,
							"invoke:659",
							">WLMClient.handleRemoteException", currentIOR);
				}

				targetIOR = this.WLMClient
						.handleRemoteException(this, currentIOR, systemException);
				if (ORBRas.isTrcLogging) {
					ORBRas.orbTrcLogger.trace(8208L, this.traceThis,
							"invoke:670",
							"<WLMClient.handleRemoteException", targetIOR == null ? null : targetIOR.stringify(), targetIOR);
				}

				if (targetIOR == null) {
					throw systemException;
				}
				this.piCurrent.setIOR(this, targetIOR);
			}

			// No new target: the call is finished, and the plugin is told which IOR served it.
			if (targetIOR == null) {
				if (this.WLMClient != null) {
					IOR currentIOR = this.piCurrent.getIOR(this);
					setInitialIOR(currentIOR);
					if (ORBRas.isTrcLogging) {
						ORBRas.orbTrcLogger.trace(8208L, this.traceThis,
								"invoke:727", ">WLMClient.postInvoke", currentIOR);
					}

					this.WLMClient.postInvoke(this, currentIOR);
				}

				if (ORBRas.isTrcLogging) {
					ORBRas.orbTrcLogger.exit(4100L, this.traceThis,
							"invoke:736");
				}
				return response;
			}

			// The request is handed back to the stub when a locate is pending, the addressing
			// changed, marshalling is unfinished, or a fragmented request has already sent its
			// first fragment. It is parked under the current thread with its retry IOR, where
			// createRequest removes it on the stub's next attempt. In every other case the same
			// request is resent to the new target and the loop repeats.
			if ((this.needLocateRequest) || (addressingChanged)
					|| (!(requestImpl.isMarshalComplete()))
					|| ((requestImpl.isFragmentable()) && (requestImpl.isFirstFragSent()))) {
				request.setRetryIOR(targetIOR);
				this.threadCache.put(Thread.currentThread(), request);
				throw new RemarshalException();
			}
			request.reInvoke(targetIOR);
		}
	}

	/**
	 * Stub-facing entry point; outputStream must be a ClientRequest obtained from request or
	 * createRequest. It turns the reply into a stream, an ApplicationException, a system or
	 * unknown exception, or a RemarshalException.
	 */
	public InputStream invoke(org.omg.CORBA.Object target,
			OutputStream outputStream) throws ApplicationException,
			RemarshalException {
		if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.entry(4100L, this.traceThis, "invoke:773",
					target == null ? null : target.getClass(),
					outputStream == null ? null
							: outputStream.getClass());
		}
		ClientRequest request = (ClientRequest) outputStream;
		ClientResponse response = invoke(request);
		if (this.pmiServer != null) {
			// Reports the time from createRequest's marshal start stamp to the end of the
			// exchange.
			long now = System.currentTimeMillis();
			this.pmiServer.postRequestMarshalling(now
					- request.getMarshalStartTime());
		}
		if (request.isOneWay()) {
			if (ORBRas.isTrcLogging) {
				ORBRas.orbTrcLogger.exit(4100L, this.traceThis, "invoke:794",
						"one-way");
			}
			((ClientRequestImpl) outputStream).releaseBuffer();
			return null;
		}

		if (response.isSystemException()) {
			SystemException systemException = response.getSystemException();
			ORBRas.orbTrcLogger.trace(4104L, this.traceThis,
					"invoke:807", "Received SystemException ",
					systemException);

			// service context 9 carries the remote Throwable (UnknownExceptionInfo)
			ServiceContext serviceContext = response.getServiceContext(UnknownExceptionInfo.value);
			// When the server sent its Throwable, that Throwable wraps into an UnknownException
			// instead of the bare system exception; any failure while decoding it throws the
			// original system exception.
			if (serviceContext != null) {
				byte[] contextData = serviceContext.getContextData();
				Connection connection = null;
				try {
					connection = ((IIOPInputStream) response)
							.getConnection();
				} catch (Throwable caught) {
					ORBRas.orbTrcLogger.trace(4104L, this.traceThis,
							"invoke:824", "Caught Throwable ",
							caught);

					if ((caught instanceof ThreadDeath)) {
						throw ((ThreadDeath) caught);
					}
				}

				// The context bytes form an encapsulation: its endian flag is consumed first, then
				// one value is read with the reply's GIOP version.
				CDRInputStream contextStream = com.ibm.CORBA.iiop.ORB.createCDRInputStream(
						(com.ibm.CORBA.iiop.ORB) this.orb, contextData,
						contextData.length, connection);
				((com.ibm.rmi.iiop.CDRInputStream) contextStream)
						.setGIOPVersion(response.getGIOPMajor(),
								response.getGIOPMinor(), true);
				contextStream.consumeEndian();
				Throwable remoteThrowable;
				try {
					remoteThrowable = (Throwable) contextStream.read_value();
					if (remoteThrowable != null) {
						ORBRas.orbTrcLogger.trace(4104L, this.traceThis,
								"invoke:849",
								"Throwable from UnknownExceptionInfo ",
								remoteThrowable);
					}

					String message = systemException.getMessage();

					// Copies the local exception's message onto the decoded Throwable. If the
					// decoded value is null the reflective write fails inside setDetailMessage and
					// is only traced.
					if ((message != null) && (message.length() > 0)) {
						setDetailMessage(remoteThrowable, message);

					}

				} catch (ThreadDeath death) {
					ORBRas.orbTrcLogger.trace(4104L, this.traceThis,
							"invoke:866", "Caught ThreadDeath",
							death);
					throw death;

				}

				catch (Throwable caught) {

					ORBRas.orbTrcLogger.trace(4104L, this.traceThis,
							"invoke:874", "Caught Throwable ",
							caught);

					throw systemException;
				}
				throw new UnknownException(remoteThrowable);
			}

			// suidRetry tracks one resend per delegate: 0 means not tried, 1 means a remarshal was
			// attempted, 2 means no more. Only MARSHAL with minor 0 qualifies. If a partner that
			// needs old repository IDs replies so, suidRetry becomes 1 and the stub remarshals;
			// the next such reply finds 1, sets 2 and throws. This class does not reset it.
			if ((!((systemException instanceof MARSHAL)))
					|| (systemException.minor != 0)
					|| (this.suidRetry >= 2)) {
				throw systemException;
			}
			PartnerVersion version = null;
			try {
				// The reply's connection supplies the partner version; if it cannot be obtained no
				// remarshal is tried again.
				version = ((IIOPInputStream) response).getConnection();
			} catch (Exception e) {
				ORBRas.orbTrcLogger.exception(4104L, this.traceThis,
						"invoke:899", e);
				this.suidRetry = 2;
			}
			if (version != null) {
				if ((this.suidRetry == 0)
						&& (PartnerVersionUtil
								.useOldRepID(
										version.getPartnerMajor(),
										version.getPartnerMinor()))) {
					this.suidRetry = 1;
					throw new RemarshalException();
				}
				this.suidRetry = 2;
			}

			throw systemException;
		}

		if (response.isUserException()) {
			// The stub reads the user exception from the reply stream, starting at its repository
			// ID.
			throw new ApplicationException(response.peekUserExceptionId(),
					(InputStream) response);
		}
		// Reached when a forward carried no IOR, since invoke(ClientRequest) then returns the
		// forward reply unchanged; the stub remarshals.
		if (response.isLocationForward()) {
			throw new RemarshalException();
		}

		if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.exit(4100L, this.traceThis, "invoke:927");
		}
		((ClientRequestImpl) outputStream).releaseBuffer();
		return (InputStream) response;
	}

	/**
	 * Writes Throwable's private detailMessage by reflection inside a privileged block and
	 * restores the field's previous accessibility afterwards; any failure is traced and the
	 * message is left as it was.
	 */
	private void setDetailMessage(final Throwable throwable,
			final String message) {
		AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				try {
					Field detailField = Throwable.class.getDeclaredField("detailMessage");
					boolean accessible = detailField.isAccessible();
					detailField.setAccessible(true);
					detailField.set(throwable, message);
					detailField.setAccessible(accessible);
				} catch (Exception e) {
					ORBRas.orbTrcLogger.trace(4104L,
							ClientDelegate.this.traceThis, "setDetailMessage:953",
							"Caught Exception ", e);
				}
				return null;
			}
		});
	}

	/**
	 * Runs the client interceptors' receive points for one reply. The point is chosen from the
	 * pending throwable or, when there is none, from the reply's status. When an interceptor
	 * raises, the raised Throwable becomes both the pending throwable and the current one, and the
	 * loop runs receive_exception again with it. Afterwards the pending throwable, either the send
	 * failure or the last raised one, is rethrown. A user exception carried only by the reply is
	 * not rethrown here.
	 */
	private void intercept(ClientRequest request, ClientResponse response,
			Throwable throwable) throws ForwardRequest {
		InterceptorManager interceptorManager = (InterceptorManager) this.orb
				.getInterceptorManager();
		if (interceptorManager.haveClientInterceptors()) {

			ClientRequestInfoImpl requestInfo = ((ClientRequestImpl) request)
					.getClientRequestInfo();
			requestInfo.setReply(response);
			Throwable current = throwable;
			do {
				// Reply status becomes the current exception: the reply's system exception, or a
				// placeholder UserException so the receive_exception point is chosen.
				if ((current == null) && (response != null)) {
					if (response.isSystemException()) {
						current = response
								.getSystemException();
					} else if (response.isUserException()) {
						current = new UserException() {
						};
					}
				}
				try {
					// Without an exception: a forward reply and a one-way call go to
					// receive_other, and a normal reply goes to receive_reply.
					if (current == null) {
						if ((response != null)
								&& (response.isLocationForward())) {
							requestInfo
									.setLocationForward(null);
							interceptorManager
									.iterateReceiveOther(requestInfo);
							break;
						}
						if (request.isOneWay()) {
							interceptorManager
									.iterateReceiveOther(requestInfo);
							break;
						}
						interceptorManager
								.iterateReceiveReply(requestInfo);

						break;
					}
					// A ForwardRequest, from the send or from an interceptor, is recorded as the
					// forward target and reported through receive_other.
					if ((current instanceof ForwardRequest)) {
						requestInfo
								.setLocationForward(((ForwardRequest) current).forward);
						interceptorManager
								.iterateReceiveOther(requestInfo);
						break;
					}
					requestInfo.setException(current);
					interceptorManager.iterateReceiveException(requestInfo);
					break;
				} catch (Throwable raised) {
					// An interceptor's SystemException inherits the completion status of the
					// exception it replaced, or COMPLETED_YES after a user exception because the
					// server has already replied.
					if ((current != null)
							&& ((raised instanceof SystemException))) {
						if ((current instanceof SystemException)) {
							((SystemException) raised).completed = ((SystemException) current).completed;
						} else if ((current instanceof UserException)) {
							((SystemException) raised).completed = CompletionStatus.COMPLETED_YES;
						}

					}

					current = raised;
					throwable = raised;
				}
			} while (true);
		}

		// Runtime exceptions and ForwardRequest leave as they are; any other checked Throwable is
		// wrapped in UNKNOWN with COMPLETED_MAYBE.
		if (throwable != null) {
			if ((throwable instanceof RuntimeException))
				throw ((RuntimeException) throwable);
			if ((throwable instanceof ForwardRequest)) {
				throw ((ForwardRequest) throwable);
			}

			ORBRas.orbTrcLogger.trace(4104L, this.traceThis,
					"intercept:1045", throwable.toString(),
					throwable);

			throw new UNKNOWN(
					"Unexpected exception found while rethrowing pending exception after processing client-side response interceptor: " + throwable
							.getMessage(),
					1229127331, CompletionStatus.COMPLETED_MAYBE);
		}
	}

	/**
	 * Reads the reply's service contexts into connection state; only the two IDs below are
	 * handled, and all others are skipped. Each context is parsed even without a connection, but
	 * then the result is discarded.
	 */
	public final void consumeServiceContexts(ClientResponse response) {
		ServiceContext[] serviceContexts = response
				.getServiceContextList();

		Connection connection = ((IIOPInputStream) response)
				.getConnection();
		for (int i = 0; i < serviceContexts.length; i++)
			switch (serviceContexts[i].getId()) {
			// Reads the server's codebase IOR from the encapsulation and records it on the
			// connection.
			case SendingContextRunTime.value:
				// codebase IOR sent by the server
				byte[] contextData = serviceContexts[i]
						.getContextData();
				CDRInputStream contextStream = this.orb
						.newInputStream(contextData,
								contextData.length);
				contextStream.consumeEndian();
				IOR codebaseIOR = com.ibm.CORBA.iiop.ORB
						.createIOR((com.ibm.CORBA.iiop.ORB) this.orb);
				codebaseIOR.read(contextStream);
				if (connection != null) {
					connection.setCodeBaseRef(codebaseIOR);
				}
				break;
			case 1229081874:
				// partner ORB version
				contextData = serviceContexts[i].getContextData();
				contextStream = this.orb
						.newInputStream(contextData, contextData.length);
				contextStream.consumeEndian();
				// Layout: the extended flag as an unsigned short, then the packed version as an
				// unsigned long, each after the endian flag.
				short extended = contextStream.read_ushort();
				int packedVersion = contextStream.read_ulong();
				short major = PartnerVersionUtil.unpackMajor(packedVersion);
				short minor = PartnerVersionUtil.unpackMinor(packedVersion);
				if (connection != null) {
					// A packed value of 0 is recorded as the ORB11 major from PartnerVersionUtil
					// with minor 0, instead of the unpacked fields.
					if (packedVersion == 0) {
						connection.setPartnerVersion(
								PartnerVersionUtil
										.getORB11(),
								(short) 0, extended);
					} else {
						connection.setPartnerVersion(major,
								minor, extended);
					}
				}
			}
	}

	public ClientRequest createRequest(org.omg.CORBA.Object target, String operation,
			boolean responseExpected) {
		return createRequest(target, operation, responseExpected, null);
	}

	/**
	 * Builds the request a stub marshals into. A request parked by invoke for this thread is
	 * removed, so it is used only once: its retry count and retry IOR carry over. For example, a
	 * request that failed once with COMM_FAILURE COMPLETED_NO restarts at count 1, so the total
	 * stays bounded by requestRetriesCount. The retried flag tells the plugin path not to pick a
	 * fresh target.
	 */
	public ClientRequest createRequest(org.omg.CORBA.Object target, String operation,
			boolean responseExpected, Request dynamicRequest) {
		if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.entry(4100L, this.traceThis,
					"createRequest:1184",
					target == null ? null : target.getClass(),
					operation);
		}
		int retryCount = 0;
		IOR targetIOR = this.locatedIOR;
		boolean retried = false;
		ClientRequest cachedRequest = (ClientRequest) this.threadCache
				.remove(Thread.currentThread());
		if (cachedRequest != null) {
			retryCount = cachedRequest.getRetryCount();
			targetIOR = cachedRequest.getRetryIOR();
			retried = true;
		}
		ClientRequest newRequest = null;
		if (this.WLMClient != null) {
			newRequest = _createRequest_WLM(target, targetIOR, operation, responseExpected, dynamicRequest,
					retried);
		} else {
			newRequest = _createRequest(target, targetIOR, operation, responseExpected, dynamicRequest);
		}
		newRequest.setRetryCount(retryCount);
		if (this.pmiServer != null) {
			// Start stamp read by invoke(Object, OutputStream) for the PMI marshalling time.
			newRequest.setMarshalStartTime(System
					.currentTimeMillis());

		}

		if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.exit(4100L, this.traceThis,
					"createRequest:1225");
		}
		return newRequest;
	}

	/**
	 * Nothing is released here; a reply stream's buffer is not touched by either overload.
	 */
	public final void releaseReply(ClientResponse response,
			String operation, Exception exception)
			throws WrongTransaction, SystemException {
	}

	public final void releaseReply(org.omg.CORBA.Object target,
			InputStream inputStream) {
	}

	/**
	 * The same delegate is equivalent at once; DynamicStub wrappers are unwrapped first; a
	 * delegate of another kind is never equivalent; otherwise the two configured IORs are
	 * compared.
	 */
	public final boolean is_equivalent(org.omg.CORBA.Object self,
			org.omg.CORBA.Object other) {
		if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.entry(4100L, this.traceThis,
					"is_equivalent:1279",
					self == null ? null : self.getClass(),
					other == null ? null : other.getClass());
		}
		if (other == null) {
			if (ORBRas.isTrcLogging) {
				ORBRas.orbTrcLogger.exit(4100L, this.traceThis,
						"is_equivalent:1288",
						"false");
			}
			return false;
		}
		ObjectImpl stub;
		if ((other instanceof DynamicStub)) {
			stub = ((DynamicStub) other).getStub();
		} else {
			stub = (ObjectImpl) other;
		}
		ClientSubcontract subcontract = (ClientSubcontract) stub._get_delegate();
		if (subcontract == this) {
			if (ORBRas.isTrcLogging) {
				ORBRas.orbTrcLogger.exit(4100L, this.traceThis,
						"is_equivalent:1304",
						"true");
			}
			return true;
		}
		if (!(subcontract instanceof ClientDelegate)) {
			if (ORBRas.isTrcLogging) {
				ORBRas.orbTrcLogger.exit(4100L, this.traceThis,
						"is_equivalent:1312",
						"false");
			}
			return false;
		}
		boolean equivalent = this.ior.isEquivalent(subcontract.marshal());

		if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.exit(4100L, this.traceThis,
					"is_equivalent:1321",
					String.valueOf(equivalent));
		}
		return equivalent;
	}

	/**
	 * Result lies in 0..maximum, and a negative maximum is treated as 0. Example: string hash -17
	 * with maximum 9 gives 17 % 10 = 7.
	 */
	public final int hash(org.omg.CORBA.Object target, int maximum) {
		int hashCode = this.ior.stringify().hashCode();
		if (maximum < 0) {
			maximum = 0;
		}
		if (hashCode < 0) {
			hashCode = -hashCode;
		}
		return hashCode % (maximum + 1);
	}

	/**
	 * References are not counted, so duplicate returns the same object and release does nothing.
	 */
	public final org.omg.CORBA.Object duplicate(org.omg.CORBA.Object target) {
		return target;
	}

	public final void release(org.omg.CORBA.Object target) {
	}

	/**
	 * Dynamic invocation requests are built from the ORB and the given arguments; the dynamic
	 * request does its own sending.
	 */
	public final Request create_request(org.omg.CORBA.Object target, Context context, String operation, NVList arguments, NamedValue result) {
		return new RequestImpl(this.orb, target, context, operation,
				arguments, result, null, null);
	}

	public Request request(org.omg.CORBA.Object target, String operation) {
		if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.entry(4100L, this.traceThis, "request:1412",
					target == null ? null : target.getClass(),
					operation);
		}
		if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.exit(4100L, this.traceThis, "request:1418");
		}
		return new RequestImpl(this.orb, target, null,
				operation, null, null, null, null);
	}

	public final org.omg.CORBA.ORB orb(org.omg.CORBA.Object target) {
		return this.orb;
	}

	public final Request create_request(org.omg.CORBA.Object target,
			Context context, String operation, NVList arguments,
			NamedValue result, ExceptionList exceptions,
			ContextList contexts) {
		return new RequestImpl(this.orb, target, context,
				operation, arguments,
				result,
				exceptions,
				contexts);
	}

	/**
	 * Asks the server for its interface definition; a remarshal repeats the whole call, and
	 * createRequest then reuses the parked request's target and count.
	 */
	public org.omg.CORBA.Object get_interface_def(org.omg.CORBA.Object target) {
		if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.entry(4100L, this.traceThis,
					"get_interface_def:1476",
					target == null ? null : target.getClass());
		}
		ClientRequest request = createRequest(target, "_interface",
				false);
		try {
			ClientResponse response = invoke(request);
			if (response.isSystemException()) {
				throw response.getSystemException();
			}

			if (ORBRas.isTrcLogging) {
				ORBRas.orbTrcLogger.exit(4100L, this.traceThis,
						"get_interface_def:1492");
			}
			return response.read_Object();
		} catch (RemarshalException remarshalException) {
			if (ORBRas.isTrcLogging) {
				ORBRas.orbTrcLogger.trace(8208L, this.traceThis,
						"get_interface_def:1500",
						remarshalException.toString());
			}
			return get_interface_def(target);
		}
	}

	/**
	 * Local check only: the IOR's type ID first, then each repository ID the stub lists.
	 */
	protected final boolean is_a_byRepid(org.omg.CORBA.Object target, String repositoryId) {
		String[] ids = ((ObjectImpl) target)._ids();
		if (repositoryId.equals(this.ior.getTypeId())) {
			return true;
		}
		for (int i = 0; i < ids.length; i++) {
			if (repositoryId.equals(ids[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Local IDs are checked first, so the server is only asked for IDs the stub does not know.
	 */
	public boolean is_a(org.omg.CORBA.Object target, String repositoryId) {
		if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.entry(4100L, this.traceThis, "is_a:1539",
					repositoryId,
					target == null ? null : target.getClass());
		}
		if (is_a_byRepid(target, repositoryId)) {
			if (ORBRas.isTrcLogging) {
				ORBRas.orbTrcLogger.exit(4100L, this.traceThis, "is_a:1549",
						"true");
			}
			return true;
		}
		boolean result = is_a_byServer(target, repositoryId);
		if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.exit(4100L, this.traceThis, "is_a:1557",
					String.valueOf(result));
		}
		return result;
	}

	/**
	 * isACache maps repository IDs to indexes and is shared by all delegates; isATrues and
	 * isAFalses hold this delegate's answers as indexes into it. A cached answer skips the remote
	 * call; an ID cached only for other delegates reuses its index. After a remarshal the full
	 * is_a check runs again.
	 */
	protected final boolean is_a_byServer(org.omg.CORBA.Object target, String repositoryId) {
		int cacheIndex = this.isACache.indexOf(repositoryId);
		if (cacheIndex > -1) {
			for (int j = 0; j < this.numTrues; j++) {
				if (cacheIndex == this.isATrues[j]) {
					if (ORBRas.isTrcLogging) {
						ORBRas.orbTrcLogger.trace(4112L,
								this.traceThis, "is_a_byServer:1579",
								"cached true");
					}
					return true;
				}
			}

			for (int j = 0; j < this.numFalses; j++)
				if (cacheIndex == this.isAFalses[j]) {
					if (ORBRas.isTrcLogging) {
						ORBRas.orbTrcLogger.trace(4112L,
								this.traceThis, "is_a_byServer:1589",
								"cached false");
					}
					return false;
				}

		}

		ClientRequest request = createRequest(target, "_is_a", false);
		request.write_string(repositoryId);
		try {
			ClientResponse response = invoke(request);
			if (response.isSystemException()) {
				throw response.getSystemException();
			}
			boolean result = response.read_boolean();

			// Only answers that came back in a reply are cached; exceptions are not.
			addDestStringToCache(repositoryId, result, cacheIndex);
			return result;
		} catch (RemarshalException remarshalException) {
			if (ORBRas.isTrcLogging) {
				ORBRas.orbTrcLogger.trace(8208L, this.traceThis,
						"is_a_byServer:1617",
						remarshalException.toString());
			}
		}
		return is_a(target, repositoryId);
	}

	/**
	 * A new ID is appended under the vector's lock and its index is read inside the same lock, so
	 * it matches the appended entry. Full arrays grow to n*3/2+1: 10 becomes 16, then 25.
	 */
	private void addDestStringToCache(String repositoryId, boolean result,
			int cacheIndex) {
		if (cacheIndex == -1) {
			synchronized (this.isACache) {
				this.isACache.addElement(repositoryId);
				cacheIndex = this.isACache.size() - 1;
			}
		}
		if (result) {
			if (this.numTrues == this.isATrues.length) {
				int[] grown = new int[this.numTrues * 3 / 2 + 1];

				System.arraycopy(this.isATrues, 0, grown, 0, this.isATrues.length);

				this.isATrues = grown;
			}
			this.isATrues[(this.numTrues++)] = cacheIndex;
		} else {
			if (this.numFalses == this.isAFalses.length) {
				int[] grown = new int[this.numFalses * 3 / 2 + 1];

				System.arraycopy(this.isAFalses, 0, grown, 0, this.isAFalses.length);

				this.isAFalses = grown;
			}
			this.isAFalses[(this.numFalses++)] = cacheIndex;
		}
	}

	/**
	 * OBJECT_NOT_EXIST and OBJ_ADAPTER count as a non-existent target, whether they come back in
	 * the reply or are thrown; any other system exception propagates, and a remarshal repeats the
	 * query.
	 */
	public boolean non_existent(org.omg.CORBA.Object target) {
		if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.entry(4100L, this.traceThis,
					"non_existent:1673",
					target == null ? null : target.getClass());
		}
		try {
			ClientRequest request = createRequest(target,
					"_non_existent", false);

			ClientResponse response = invoke(request);
			if (response.isSystemException()) {
				SystemException systemException = response
						.getSystemException();
				if ((systemException instanceof OBJECT_NOT_EXIST)) {
					if (ORBRas.isTrcLogging) {
						ORBRas.orbTrcLogger.trace(8208L,
								this.traceThis, "non_existent:1689",
								systemException.toString());
					}
					return true;
				}
				if ((systemException instanceof OBJ_ADAPTER)) {
					if (ORBRas.isTrcLogging) {
						ORBRas.orbTrcLogger.trace(8208L,
								this.traceThis, "non_existent:1699",
								systemException.toString());
					}
					return true;
				}
				ORBRas.orbTrcLogger.exception(4104L,
						this.traceThis, "non_existent:1707",
						systemException);
				throw systemException;
			}

			boolean nonExistent = response.read_boolean();

			if (ORBRas.isTrcLogging) {
				ORBRas.orbTrcLogger.exit(4100L, this.traceThis,
						"non_existent:1717",
						String.valueOf(nonExistent));
			}
			return nonExistent;
		} catch (RemarshalException remarshalException) {
			if (ORBRas.isTrcLogging) {
				ORBRas.orbTrcLogger.trace(8208L, this.traceThis,
						"non_existent:1726",
						remarshalException.toString());
			}
			boolean nonExistent = non_existent(target);
			if (ORBRas.isTrcLogging) {
				ORBRas.orbTrcLogger.exit(4100L, this.traceThis,
						"non_existent:1733",
						String.valueOf(nonExistent));
			}
			return nonExistent;

		} catch (SystemException systemException) {
			if ((systemException instanceof OBJECT_NOT_EXIST)) {
				if (ORBRas.isTrcLogging) {
					ORBRas.orbTrcLogger
							.trace(8208L, this.traceThis,
									"non_existent:1744",
									systemException
											.toString());
				}
				return true;
			}
			if ((systemException instanceof OBJ_ADAPTER)) {
				if (ORBRas.isTrcLogging) {
					ORBRas.orbTrcLogger.trace(8208L,
							this.traceThis, "non_existent:1754",
							systemException.toString());
				}
				return true;
			}
			ORBRas.orbTrcLogger.exception(4104L, this.traceThis,
					"non_existent:1762", systemException);
			throw systemException;
		}
	}

	public OutputStream request(org.omg.CORBA.Object target, String operation,
			boolean responseExpected) {
		if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.entry(4100L, this.traceThis, "request:1801",
					operation,
					target == null ? null : target.getClass());
		}

		if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.exit(4100L, this.traceThis, "request:1808");
		}
		return (OutputStream) createRequest(target, operation, !responseExpected);
	}

	/**
	 * Always false, so stubs use the remote request path.
	 */
	public boolean is_local(org.omg.CORBA.Object target) {
		if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.entry(4100L, this.traceThis,
					"is_local:1833",
					target == null ? null : target.getClass());
		}

		if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.exit(4100L, this.traceThis,
					"is_local:1840", "false");
		}
		return false;
	}

	public boolean isClientCallback() {
		return false;
	}

	/**
	 * Codebase taken from the configured IOR, or null when there is none.
	 */
	public final String get_codebase(org.omg.CORBA.Object target) {
		if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.entry(4100L, this.traceThis,
					"get_codebase:1870",
					target == null ? null : target.getClass());
		}
		String codebase = null;
		if (this.ior != null) {
			codebase = this.ior.getCodebase();
		}
		if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.exit(4100L, this.traceThis,
					"get_codebase:1883", codebase);
		}
		return codebase;
	}

	/**
	 * The stringified IOR; traceThis is used for trace output instead, because it is fixed when
	 * the object is built and does not depend on the IOR.
	 */
	public final String toString() {
		if (this.ior != null) {
			return this.ior.stringify();
		}

		return null;
	}

	/**
	 * Synchronized and rechecking the flag inside, so concurrent threads run one locate. The
	 * located IOR becomes the shared target, and isDirect records whether it matches the
	 * configured IOR. Without a pending locate the caller's IOR is returned unchanged.
	 */
	private final synchronized IOR locate(ClientGIOP clientGIOP, IOR targetIOR) {
		if (this.needLocateRequest) {
			this.isDirect = false;

			this.locatedIOR = clientGIOP.locate(this.ior, this);
			this.isDirect = this.ior
					.isEquivalent(this.locatedIOR);

			this.needLocateRequest = false;
			targetIOR = this.locatedIOR;
		}
		return targetIOR;
	}

	/**
	 * Makes up to requestRetriesCount+1 attempts to create the request. Only retryable exceptions
	 * are retried: with a count of 2, failures at i=0 and i=1 retry and the one at i=2 is thrown.
	 * Each retry re-arms the locate request unless the delegate is direct or the ORB does not ask
	 * for one.
	 */
	private final ClientRequest _createRequest(org.omg.CORBA.Object target,
			IOR targetIOR, String operation, boolean responseExpected, Request dynamicRequest) {
		ClientGIOP clientGIOP = this.orb.getClientGIOP();
		int i = 0;

		while (i <= this.requestRetriesCount) {
			try {
				if (this.needLocateRequest) {
					targetIOR = locate(clientGIOP, targetIOR);
				}

				return clientGIOP.createRequest(targetIOR,
						operation,
						responseExpected,
						target,
						this,
						dynamicRequest);
			} catch (RuntimeException e) {
				if ((i >= this.requestRetriesCount)
						|| (!(exceptionIsRetryable(e)))) {
					if (ORBRas.isTrcLogging) {
						ORBRas.orbTrcLogger.exception(4104L, this.traceThis,
								"_createRequest:1963", e);
					}
					throw e;
				}
				if (ORBRas.isTrcLogging) {
					ORBRas.orbTrcLogger.trace(8208L, this.traceThis,
							"_createRequest:1942",
							e.toString());
				}
				this.needLocateRequest = ((!this.isDirect)
						&& (this.orb.getLocateRequest()));

				if ((this.requestRetriesDelay > 0)
						&& (!((e instanceof NO_PERMISSION)))) {
					if (ORBRas.isTrcLogging) {
						ORBRas.orbTrcLogger.trace(8208L, this.traceThis,
								"_createRequest:1951",
								"Sleeping: Delay(" + this.requestRetriesDelay + ")");
					}
					_CDSleep(this.requestRetriesDelay);
				}

				i++;
			}

		}

		// Reached only when the loop runs zero times, which happens when requestRetriesCount is
		// negative.
		INTERNAL internal = new INTERNAL("Reached unreachable code: requestRetriesCount=" + this.requestRetriesCount);
		ORBRas.orbTrcLogger.exception(4104L, this.traceThis,
				"_createRequest:1976", internal);
		throw internal;
	}

	/**
	 * Picks the target through the plugin, then creates the request, asking the plugin for another
	 * target after each creation failure. On a fresh call the plugin's next target is derived from
	 * the interceptor current's IOR, or from locatedIOR when that is unset, and stored back in the
	 * current. On a retried call the current's IOR is used as it is. A null choice falls back to
	 * the caller's IOR.
	 */
	private final ClientRequest _createRequest_WLM(org.omg.CORBA.Object target, IOR targetIOR, String operation,
			boolean responseExpected, Request dynamicRequest, boolean retried) {
		boolean retry = true;
		ClientRequest clientRequest = null;
		ClientGIOP clientGIOP = this.orb.getClientGIOP();

		IOR nextIOR = this.piCurrent.getIOR(this);
		setInitialIOR(nextIOR);

		if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.trace(8208L, this.traceThis,
					"_createRequest_WLM:1998",
					"<piCurrent.getIOR nextIOR", nextIOR);
		}

		if (!(retried)) {
			if (nextIOR != null) {
				if (ORBRas.isTrcLogging) {
					ORBRas.orbTrcLogger.trace(8208L,
							this.traceThis, "_createRequest_WLM:2008",
							">WLMClient.getNextTarget nextIOR");
				}
				nextIOR = this.WLMClient
						.getNextTarget(this, nextIOR);
			} else {
				if (ORBRas.isTrcLogging) {
					ORBRas.orbTrcLogger.trace(8208L,
							this.traceThis, "_createRequest_WLM:2018",
							">WLMClient.getNextTarget locatedIOR",
							this.locatedIOR);
				}
				setInitialIOR(this.locatedIOR);
				nextIOR = this.WLMClient
						.getNextTarget(this, this.locatedIOR);
			}
			if (ORBRas.isTrcLogging) {
				ORBRas.orbTrcLogger.trace(8208L, this.traceThis,
						"_createRequest_WLM:2029", ">piCurrent.setIOR nextIOR", nextIOR == null ? null : nextIOR.stringify(), nextIOR);
			}

			this.piCurrent.setIOR(this, nextIOR);
		}

		if (nextIOR == null) {
			nextIOR = targetIOR;
			if (ORBRas.isTrcLogging) {
				ORBRas.orbTrcLogger.trace(8208L, this.traceThis,
						"_createRequest_WLM:2042",
						"nextIOR from targetIOR", nextIOR == null ? null : nextIOR.stringify(), nextIOR);
			}
		}
		while (retry) {
			retry = false;
			try {
				clientRequest = clientGIOP.createRequest(nextIOR, operation,
						responseExpected, target,
						this, dynamicRequest);
			} catch (SystemException systemException) {

				IOR failedIOR = nextIOR;

				if (ORBRas.isTrcLogging) {
					ORBRas.orbTrcLogger.trace(8208L, this.traceThis,
							"_createRequest_WLM:2058",
							">WLMClient.handleRemoteException nextIOR",
							failedIOR, systemException.toString());
				}

				nextIOR = this.WLMClient
						.handleRemoteException(this, nextIOR, systemException);

				if (ORBRas.isTrcLogging) {
					ORBRas.orbTrcLogger.trace(8208L, this.traceThis,
							"_createRequest_WLM:2068",
							"<WLMClient.handleRemoteException nextIOR", nextIOR == null ? null : nextIOR.stringify(), nextIOR);
				}

				// The plugin has no further target, so the creation failure propagates.
				if (null == nextIOR) {
					throw systemException;
				}
				if (ORBRas.isTrcLogging) {
					ORBRas.orbTrcLogger.trace(8208L, this.traceThis,
							"_createRequest_WLM:2080",
							">piCurrent.setIOR nextIOR");
				}

				this.piCurrent.setIOR(this, nextIOR);
				retry = true;
			}
		}

		return clientRequest;
	}

	/**
	 * An interrupt ends the delay early and restores the thread's interrupt flag for the caller.
	 */
	private void _CDSleep(int delay) {
		try {
			Thread.sleep(delay);
		} catch (InterruptedException interruptedException) {

			if (ORBRas.isTrcLogging) {
				ORBRas.orbTrcLogger.trace(8208L, this.traceThis,
						"_CDSleep:2105", "Interrupted Sleep",
						interruptedException.toString());
			}
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Retryable only for a SystemException that did not complete (COMPLETED_NO) and is a
	 * COMM_FAILURE, TRANSIENT, NO_RESOURCES or NO_PERMISSION; every other exception, including a
	 * non-CORBA runtime exception, is not retried.
	 */
	private static boolean exceptionIsRetryable(RuntimeException exception) {
		if ((!(exception instanceof SystemException))
				|| (((SystemException) exception).completed != CompletionStatus.COMPLETED_NO)
				|| (((!(exception instanceof COMM_FAILURE))) && (((!(exception instanceof TRANSIENT)))
						&& (((!(exception instanceof NO_RESOURCES)))
								&& (!(exception instanceof NO_PERMISSION)))))) {

			return false;
		}
		return true;
	}

	protected ORB orb;
	protected IOR ior;
	/**
	 * First IOR seen for this delegate, kept by the write-once setInitialIOR.
	 */
	protected IOR initialIOR;
	/**
	 * Target used by createRequest when no plugin is active; replaced by locate and by forwards.
	 */
	protected IOR locatedIOR;
	/**
	 * Remarshal state for MARSHAL replies: 0, 1 or 2 as set in invoke.
	 */
	private int suidRetry;
	/**
	 * Non-null only after a successful plugin initialize in setOrb; it selects the plugin branches
	 * throughout.
	 */
	private WLMPlugin WLMClient = null;
	private CurrentImpl piCurrent;
	/**
	 * Set from the ORB's locate setting and cleared by locate.
	 */
	private boolean needLocateRequest = false;
	private boolean isDirect = false;

	/**
	 * Static, so repository ID indexes are shared across delegates while the answer arrays below
	 * are per delegate.
	 */
	private static Vector isACache = new Vector();
	private int[] isATrues = new int[10];
	private int numTrues = 0;
	private int[] isAFalses = new int[10];
	private int numFalses = 0;

	private PMIPlugin pmiServer;

	/**
	 * Keyed by thread; invoke stores a request here before throwing RemarshalException and
	 * createRequest removes it.
	 */
	private Hashtable threadCache = new Hashtable(1);
	private int requestRetriesCount = 0;
	private int requestRetriesDelay = 0;

	/**
	 * Fixed identity string for trace output, taken from Object's toString instead of this class's
	 * override.
	 */
	private final String traceThis = super.toString();
}
