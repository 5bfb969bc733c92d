/*
 * Declares, with no implementation, the reading side of a CDR stream. It extends the CORBA 2.3
 * portable InputStream and adds the MarshalInputStream and PartnerVersion contracts. Besides
 * readers for primitives, strings, object references, values, abstract interfaces and anys, it
 * declares array readers in two forms: one fills a caller's array, the other takes an
 * org.omg.CORBA sequence holder. It also declares stream positioning and per-connection settings:
 * GIOP and partner versions, char and wide-char code sets, and a codebase reference given as an
 * IOR. Concrete subclasses supply all behaviour.
 */
package com.ibm.CORBA.iiop;

import java.io.IOException;
import java.io.Serializable;

import org.omg.CORBA.Any;
import org.omg.CORBA.AnySeqHolder;
import org.omg.CORBA.BooleanSeqHolder;
import org.omg.CORBA.CharSeqHolder;
import org.omg.CORBA.DoubleSeqHolder;
import org.omg.CORBA.FloatSeqHolder;
import org.omg.CORBA.LongLongSeqHolder;
import org.omg.CORBA.LongSeqHolder;
import org.omg.CORBA.OctetSeqHolder;
import org.omg.CORBA.Principal;
import org.omg.CORBA.ShortSeqHolder;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.ULongLongSeqHolder;
import org.omg.CORBA.ULongSeqHolder;
import org.omg.CORBA.UShortSeqHolder;
import org.omg.CORBA.WCharSeqHolder;
import org.omg.CORBA.portable.BoxedValueHelper;

abstract public class CDRInputStream
  extends    org.omg.CORBA_2_3.portable.InputStream
  implements MarshalInputStream
           , PartnerVersion
{

  abstract public void consumeEndian();

  abstract public double read_longdouble();

  abstract public boolean read_boolean();
  abstract public char read_char();
  abstract public char read_wchar();
  abstract public byte read_octet();
  abstract public short read_short();
  /**
   * Java has no unsigned integer types, so the ushort, ulong and ulonglong readers return the
   * signed type of the same width. A caller that needs the unsigned value must widen it. For
   * example, a ushort returned as (short)-1 reads as 65535 after masking with 0xFFFF.
   */
  abstract public short read_ushort();
  abstract public int read_long();
  abstract public int read_ulong();
  abstract public long read_longlong();
  abstract public long read_ulonglong();
  abstract public float read_float();
  abstract public double read_double();

  abstract public String read_string();
  abstract public String read_wstring();

  /**
   * In this and every other array reader, offset and length pick the slice of the caller's array
   * to fill. An offset plus length beyond the array size would exceed Java array bounds.
   */
  abstract public void read_octet_array(byte[] value, int offset, int length);

  abstract public Principal read_Principal();

  abstract public TypeCode read_TypeCode();
  abstract public Any read_any();
  /**
   * Unlike read_any, readAnyOpt is declared to return a plain Object rather than an Any.
   */
  abstract public Object readAnyOpt();

  abstract public org.omg.CORBA.Object read_Object();
  abstract public org.omg.CORBA.Object read_Object(Class target);

  abstract public Object read_abstract_interface();
  abstract public Object read_abstract_interface(Class target);

  abstract public Serializable read_value();
  abstract public Serializable read_value(Class target);
  abstract public Serializable read_value(BoxedValueHelper factory);
  abstract public Serializable read_value(Serializable base);
  /**
   * The overloads differ only in how the value's type is named: by Class, by BoxedValueHelper, by
   * an existing Serializable, or by a repository id string.
   */
  abstract public Serializable read_value(String repositoryId);

  abstract public	org.omg.CORBA.ORB orb();

  abstract public void read_boolean_array(boolean[] value, int offset,
					   int length);

  abstract public void read_char_array(char[] value, int offset,
					int length);

  abstract public void read_wchar_array(char[] value, int offset,
					 int length);

  abstract public void read_short_array(short[] value, int offset,
					 int length);

  abstract public void read_ushort_array(short[] value, int offset,
					  int length);

  abstract public void read_long_array(int[] value, int offset,
					int length);

  abstract public void read_ulong_array(int[] value, int offset,
					 int length);

  abstract public void read_longlong_array(long[] value, int offset,
					    int length);

  abstract public void read_ulonglong_array(long[] value, int offset,
					     int length);

  abstract public void read_float_array(float[] value, int offset,
					 int length);

  abstract public void read_double_array(double[] value, int offset,
					  int length);


  abstract public void read_any_array(Any[] value, int offset, int length);

  abstract public void rewind();
  abstract public boolean isAtEnd();

  public abstract int available() throws IOException;


  /**
   * mark returns an int and reset takes an int position. A caller can therefore save a point with
   * mark and later pass that value to reset, for example to read ahead and then go back.
   */
  abstract public int mark();

  abstract public void reset(int position);

  abstract public Object read_Abstract();

  abstract public Serializable read_Value();

  /* array holder read methods */

  abstract public void read_any_array(AnySeqHolder holder, int offset,
				       int length);


  abstract public void read_boolean_array(BooleanSeqHolder holder, int offset,
				       int length);

  abstract public void read_char_array(CharSeqHolder holder, int offset,
				       int length);

  abstract public void read_wchar_array(WCharSeqHolder holder, int offset,
				       int length);

  abstract public void read_octet_array(OctetSeqHolder holder, int offset,
				       int length);

  abstract public void read_short_array(ShortSeqHolder holder, int offset,
				       int length);

  abstract public void read_ushort_array(UShortSeqHolder holder, int offset,
				       int length);

  abstract public void read_long_array(LongSeqHolder holder, int offset,
				       int length);

  abstract public void read_ulong_array(ULongSeqHolder holder, int offset,
				       int length);

  abstract public void read_ulonglong_array(ULongLongSeqHolder holder, int offset,
				       int length);

  abstract public void read_longlong_array(LongLongSeqHolder holder, int offset,
				       int length);

  abstract public void read_float_array(FloatSeqHolder holder, int offset,
				       int length);

  abstract public void read_double_array(DoubleSeqHolder holder, int offset,
				       int length);

  public abstract SystemException readSystemException();

  public abstract String[] _truncatable_ids();

  public abstract void printBuffer();

  public abstract String peekUserExceptionId();

  /**
   * The GIOP version is passed as two bytes and the partner version as three shorts. The getters
   * below return those same types.
   */
  public abstract void setGIOPVersions(byte giopMajor, byte giopMinor,
				       short partnerMajor, short partnerMinor,
				       short partnerExtended);

  public abstract short getPartnerMajor();
  public abstract short getPartnerMinor();
  public abstract short getPartnerExtended();
  public abstract byte  getGIOPMajor();
  public abstract byte  getGIOPMinor();

  /**
   * The character and wide-character code sets are set together as int identifiers. Each has its
   * own getter.
   */
  public abstract void setCodeSets(int codeSet, int wCodeSet);

  public abstract int getCharCodeSet();
  public abstract int getWCharCodeSet();

  /**
   * The codebase reference is supplied as an IOR from this package rather than as a string.
   */
  public abstract void setCodeBaseRef(IOR ior);
}
