package com.ibm.CORBA.iiop;

/**
 * Lets a container veto ORB operations; each check throws NO_PERMISSION to refuse.
 */
public interface J2EEContainerPlugin extends Plugin
{
    void checkShutdown();

    void checkDestroy();

    /**
     * Checked before a value factory is registered for repositoryId.
     */
    void checkRegister_value_factory(String repositoryId);

    void checkUnregister_value_factory(String repositoryId);
}
