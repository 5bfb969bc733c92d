package com.ibm.rmi.corba;

/**
 * The ORBs keep the TypeCodes made for repository ids, so that a recursive TypeCode placeholder
 * (create_recursive_tc) finds the TypeCode that encloses it.
 */
public interface TypeCodeFactory
{
    /**
     * TypeCodeImpl calls this for each constructed TypeCode with a non-empty id.
     */
    void setTypeCode(String id, TypeCodeImpl type);

    /**
     * Null when none is kept; the placeholder then throws BAD_TYPECODE.
     */
    TypeCodeImpl getTypeCode(String id);
}
