package com.ibm.rmi.corba;

/**
 * A flag used as a monitor: set by a finishing deferred request, waited on by get_next_response.
 * Callers hold its monitor.
 */
class SynchVariable
{
    private boolean value = false;

    void set()
    {
        // Stays set until reset; setting it twice counts once.
        value = true;
    }

    void reset()
    {
        value = false;
    }

    boolean value()
    {
        return value;
    }
}
