package com.ibm.CORBA.iiop;

/**
 * The trace engine behind Trc and ORBRas.orbTrcLogger. The object is the traced instance, or the
 * name of the traced class; the level is one of the Trc levels. Callers decide whether to trace
 * (ORBRas.isTrcLogging); the engine writes what it is given.
 */
public interface OrbTrcLogger extends OrbMsgLogger {

    /**
     * entry and exit bracket a method. Arguments and results are passed as objects for the engine
     * to render.
     */
    void entry(long level, Object obj, String methodName);
    void entry(long level, Object obj, String methodName, Object arg);
    void entry(long level, Object obj, String methodName, Object arg1, Object arg2);

    void exit(long level, Object obj, String methodName);
    void exit(long level, Object obj, String methodName, Object result);

    void trace(long level, Object obj, String methodName, Object text);
    void trace(long level, Object obj, String methodName, Object text, Object arg);
    void trace(long level, Object obj, String methodName, Object text, Object arg1, Object arg2);

    /**
     * The engine writes whatever it is given; deciding whether to trace is left to callers through
     * ORBRas.isTrcLogging.
     */
    void exception(long level, Object obj, String methodName, Throwable t);
}
