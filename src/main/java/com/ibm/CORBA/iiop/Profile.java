package com.ibm.CORBA.iiop;

/**
 * An IIOP profile (TAG_INTERNET_IOP): address, object key and tagged components.
 */
public interface Profile
{
    /**
     * An IOP::TaggedComponent of a profile.
     */
    interface TaggedComponent
    {
    }

    String getHost();

    int getPort();

    /**
     * The key as an ObjectKey, so isMBI and isSINO can be asked of it.
     */
    ObjectKey getObjectKeyObject();

    void setMinor(byte minor);

    int getPartnerVersion();

    short getPartnerExtended();

    CodeSetComponentInfo getCodeSetComponentInfo();
}
