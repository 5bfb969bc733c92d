/*
 * Implements the KeyFactory service for RSA keys on a PKCS#11 token. Importing works by turning a
 * key specification into an array of attribute codes and a parallel array of values. The code
 * passes both arrays to session.createObject and wraps the resulting token object in this
 * package's RSAPublicKey or RSAPrivateKey. Exporting works the other way: engineGetKeySpec reads
 * the values back out of a key, and it refuses private keys flagged sensitive. engineTranslateKey
 * chains the two. Every import uses the one session and configuration taken from the provider, and
 * a null configuration selects built-in default templates.
 */
package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.misc.Debug;
import com.ibm.pkcs11.PKCS11Exception;
import com.ibm.pkcs11.PKCS11Object;
import com.ibm.pkcs11.PKCS11Session;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public final
class RSAPKCS11KeyFactory extends KeyFactorySpi {

	/**
	 * Session taken from the provider at construction and shared by every object this factory
	 * creates or wraps.
	 */
	private PKCS11Session session = null;
	/**
	 * Import configuration from the provider; when it is null, each generate method falls back to
	 * its fixed default attribute template instead of appending configured attributes.
	 */
	private Config config = null;
	
	private static Debug debug1 = Debug.getInstance("pkcs11impl");
	private static Debug debug2 = Debug.getInstance("rsapkcs11keyfactory");
	/**
	 * The package-wide trace channel is preferred and the class-specific one is the fallback; when
	 * both lookups give null, every trace call below is skipped by its null check.
	 */
	private static Debug debug = ((debug1 == null) ? debug2 : debug1);
	private static String className = "com.ibm.crypto.pkcs11impl.provider.RSAPKCS11KeyFactory";
	
	/**
	 * The provider must be this package's own provider class, since both fields are read through a
	 * cast to it; any other Provider type fails with ClassCastException.
	 */
	public RSAPKCS11KeyFactory(Provider provider) {
		if (debug != null) debug.entry(16384L, className, "RSAPKCS11KeyFactory");

		session = (((IBMPKCS11Impl)provider).getSession());
		config = (((IBMPKCS11Impl)provider).getConfig());
		
		if (debug != null) debug.exit(16384L, className, "RSAPKCS11KeyFactory");
	}

	/**
	 * Looks the provider up by its registered name, so this constructor only works after that
	 * provider has been added to Security.
	 */
	public RSAPKCS11KeyFactory() {
		this(Security.getProvider("IBMPKCS11Impl"));
	}

	/**
	 * Accepts three spec kinds: RSAPublicKeySpec creates a new token object, X509EncodedKeySpec is
	 * handed whole to an RSAPublicKey constructor, and PKCS11KeySpec wraps an object that already
	 * exists; any other spec throws InvalidKeySpecException.
	 */
	protected PublicKey engineGeneratePublic(KeySpec keySpec)
	throws InvalidKeySpecException {

		if (debug != null) debug.entry(16384L, className, "engineGeneratePublic", keySpec);

		try {
			if (keySpec instanceof RSAPublicKeySpec) {
				
				RSAPublicKeySpec rsaPublicKeySpec = (RSAPublicKeySpec) keySpec;
				
				String keyLabel = null;
				Boolean keyToken = Boolean.FALSE;
				Boolean keyVerify = Boolean.TRUE;
				Boolean keyEncrypt = Boolean.TRUE;
				Boolean keyWrap = Boolean.TRUE;
				Integer keySize;
				// A fresh identifier is made on every call, and the same array goes into the
				// template as CKA_ID and into the returned key object, so the two agree.
				byte [] keyID = genID();
				
				String keyName = null; 
				BigInteger keyModulus = rsaPublicKeySpec.getModulus();
				BigInteger keyExponent = rsaPublicKeySpec.getPublicExponent();

				// Key size is the modulus bit length, for example 2048 for a 2048-bit modulus; it
				// is only recorded on the Java key object and is not placed in the creation
				// template.
				keySize = new Integer(rsaPublicKeySpec.getModulus().bitLength());
				
				int[] attrib;
				Object[] attribValue;
				
				// With a configuration, the template holds only class, type, ID and key material,
				// plus whatever attributes the configuration lists for importing RSA public keys;
				// the flag locals above are not put in it.
				if (config != null) {
					HashMap map = config.getAttributes("IMPORT", PKCS11Object.PUBLIC_KEY, PKCS11Object.RSA);
					Set set = map.keySet();
					// Five fixed slots plus one per configured attribute; for example three
					// configured attributes give k = 8, filling indices 5, 6 and 7.
					int k = 5 + set.size();
					attrib = new int[k];
					attribValue = new Object[k];
					
					attrib[0] = 0;   // CKA_CLASS
					attrib[1] = 256; // CKA_KEY_TYPE
					attrib[2] = 258; // CKA_ID
					attrib[3] = 288; // CKA_MODULUS
					attrib[4] = 290; // CKA_PUBLIC_EXPONENT
					
					attribValue[0] = PKCS11Object.PUBLIC_KEY;
					attribValue[1] = PKCS11Object.RSA;
					attribValue[2] = keyID;
					attribValue[3] = keyModulus;
					attribValue[4] = keyExponent;
					
					Iterator iter = set.iterator(); 
					// l starts at 1, so 4 + l places the first configured attribute at index 5,
					// right after the fixed slots, and the last one at k - 1.
					int l = 1;
					while (iter.hasNext()) {
						// Configuration keys must be Integer attribute codes, or this cast throws
						// ClassCastException; they are appended in the map's iteration order.
						Integer key = (Integer)iter.next();
						attrib[4+l] = key.intValue();
						attribValue[4+l] = map.get(key);
						l++;
					}
				} else {
					// The default template creates a session object (token flag false) that may
					// verify, encrypt and wrap, and both arrays must stay index-aligned when an
					// entry is added or removed.
					attrib = new int[] { 0,   // CKA_CLASS
	     			     		     256, // CKA_KEY_TYPE
	     				  	     	 258, // CKA_ID
					     			 1,   // CKA_TOKEN
					     			 266, // CKA_VERIFY
					     			 260, // CKA_ENCRYPT
					     			 262, // CKA_WRAP
					     			 288, // CKA_MODULUS
					     			 290  // CKA_PUBLIC_EXPONENT
					     			 };

					attribValue = new Object[] { PKCS11Object.PUBLIC_KEY,
								 PKCS11Object.RSA,
								 keyID, 
								 keyToken, 
								 keyVerify,
								 keyEncrypt,
								 keyWrap,
								 keyModulus, 
								 keyExponent};
				}


				// The token object exists from this point on; a failure inside the following
				// constructor leaves it created in the session.
				PKCS11Object pkcs11Object = session.createObject(attrib,attribValue);

				if (debug != null) debug.exit(16384L, className, "engineGeneratePublic_1");

				// public key is created now
				return new RSAPublicKey(session, pkcs11Object, keyID, keyLabel, keyName, keyToken, keyVerify, keyEncrypt, keyWrap, keyModulus, keySize, keyExponent);

			} else if (keySpec instanceof X509EncodedKeySpec) {

				if (debug != null) debug.exit(16384L, className, "engineGeneratePublic_2");

				// Decoding of the encoded key and creation of any token object are left to that
				// RSAPublicKey constructor, which gets the session and configuration for the
				// purpose.
				return new RSAPublicKey(((X509EncodedKeySpec)keySpec).getEncoded(), session, config);

			} else if (keySpec instanceof PKCS11KeySpec) {

				if (debug != null) debug.exit(16384L, className, "engineGeneratePublic_3");

				// No new object is created here; the existing token object is wrapped, and each
				// field is read through getAttrValue, so any attribute that cannot be read arrives
				// as null.
				PKCS11Object o = ((PKCS11KeySpec)keySpec).getObject();

				return new RSAPublicKey(session, 	o,
							(byte []) getAttrValue(o, 258),     // CKA_ID
							(byte []) getAttrValue(o, 257),     // CKA_SUBJECT
							(String) getAttrValue(o, 3),        // CKA_LABEL
							(Boolean) getAttrValue(o, 1),       // CKA_TOKEN
							(Boolean) getAttrValue(o, 266),     // CKA_VERIFY
							(Boolean) getAttrValue(o, 260),     // CKA_ENCRYPT
							(Boolean) getAttrValue(o, 262),     // CKA_WRAP
							(BigInteger) getAttrValue(o, 288),  // CKA_MODULUS
							(Integer) getAttrValue(o, 289),     // CKA_MODULUS_BITS
							(BigInteger) getAttrValue(o, 290)); // CKA_PUBLIC_EXPONENT
				
			} else {
				if (debug != null) {
					debug.text(16384L, className, "engineGeneratePublic", "Inappropriate key specification");
					debug.exit(16384L, className, "engineGeneratePublic");
				}
				// Any other spec type, including private key specs, is rejected here.
				throw new InvalidKeySpecException("Inappropriate key specification");
			}
		} catch (InvalidKeyException ike) {
			if (debug != null) {
				debug.exception(16384L, className, "engineGeneratePublic", ike);
				debug.exit(16384L, className, "engineGeneratePublic");
			}
			// The method may only throw InvalidKeySpecException, so an InvalidKeyException from
			// building the key is rethrown as one with the original message kept.
			throw new InvalidKeySpecException("Inappropriate key specification: " + ike.getMessage());
		}
	}

	/**
	 * Mirrors engineGeneratePublic for private keys: the CRT spec is tested before the plain spec,
	 * and both create a new token object, while PKCS11KeySpec wraps an existing object.
	 */
	protected PrivateKey engineGeneratePrivate(KeySpec keySpec)
	throws InvalidKeySpecException {
		int[] attrNames;
		Object[] attrValues;

		if (debug != null) debug.entry(16384L, className, "engineGeneratePrivate", keySpec);

		try {

			String keyLabel = null;
			Boolean keyToken = Boolean.FALSE;
			Boolean keySensitive = Boolean.FALSE;

			Boolean keySign = Boolean.TRUE;
			Boolean keyDecrypt = Boolean.TRUE;
			Boolean keyUnwrap = Boolean.TRUE;
			// No branch sets this, so the key objects built from RSA specs always receive null for
			// extractability.
			Boolean keyExtractable = null;

			String keyName = null;

			byte [] keyID = null;
			BigInteger keyModulus = null;
			BigInteger keyPublicExponent = null;
			BigInteger keyPrivateExponent = null;

			// the getPrime and getExponent methods are not part 
			// of RSAPrivateKeySpec, so use null as the
			// default for these values.

			BigInteger keyPrime1 = null;
			BigInteger keyPrime2 = null;

			BigInteger keyExponent1 = null;
			BigInteger keyExponent2 = null;

			BigInteger keyCoefficient = null;

			PKCS11Object pkcs11Object = null;

			// RSAPrivateKeySpec has methods getModulus() & getPrivateExponent()
			// RSAPrivateCrtKeySpec has all getMethods()

			// order of the if statements is important, since 
			// RSAPrivateCrtKeySpec extends RSAPrivateKeySpec
			if (keySpec instanceof RSAPrivateCrtKeySpec) {
				RSAPrivateCrtKeySpec rsaPrivateCrtKeySpec = (RSAPrivateCrtKeySpec) keySpec;

				// Each call gets a new identifier, shared by the template and the returned key
				// object.
				keyID = genID();
				keyModulus = rsaPrivateCrtKeySpec.getModulus();
				keyPublicExponent = rsaPrivateCrtKeySpec.getPublicExponent();
				keyPrivateExponent = rsaPrivateCrtKeySpec.getPrivateExponent();

				keyPrime1 = rsaPrivateCrtKeySpec.getPrimeP();
				keyPrime2 = rsaPrivateCrtKeySpec.getPrimeQ();
				keyExponent1 = rsaPrivateCrtKeySpec.getPrimeExponentP();
				keyExponent2 = rsaPrivateCrtKeySpec.getPrimeExponentQ();
				keyCoefficient = rsaPrivateCrtKeySpec.getCrtCoefficient();

				// Only the modulus, the public exponent and the flags are traced; every private
				// component is logged as a placeholder.
				if (debug != null) {
					debug.text(16384L, className, "engineGeneratePrivate", "Modulus: " + keyModulus);
					debug.text(16384L, className, "engineGeneratePrivate", "publicExponent: " + keyPublicExponent);
					debug.text(16384L, className, "engineGeneratePrivate", "privateExponent: <not shown>");
					debug.text(16384L, className, "engineGeneratePrivate", "prime1: <not shown>");
					debug.text(16384L, className, "engineGeneratePrivate", "prime2: <not shown>");
					debug.text(16384L, className, "engineGeneratePrivate", "exponent1: <not shown>");
					debug.text(16384L, className, "engineGeneratePrivate", "exponent2: <not shown>");
					debug.text(16384L, className, "engineGeneratePrivate", "coefficient: <not shown>");
					debug.text(16384L, className, "engineGeneratePrivate", "ID: " + keyID);
					debug.text(16384L, className, "engineGeneratePrivate", "isToken: " + keyToken);
					debug.text(16384L, className, "engineGeneratePrivate", "isSensitive: " + keySensitive);
					debug.text(16384L, className, "engineGeneratePrivate", "isSign: " + keySign);
					debug.text(16384L, className, "engineGeneratePrivate", "isDecrypt: " + keyDecrypt);
					debug.text(16384L, className, "engineGeneratePrivate", "isUnwrap: " + keyUnwrap);

				}
				
				// Eleven fixed slots for class, type, ID and all eight CRT values come first; with
				// two configured attributes k = 13, and these are written at indices 11 and 12.
				if (config != null) {
					HashMap map = config.getAttributes("IMPORT", PKCS11Object.PRIVATE_KEY, PKCS11Object.RSA);
					Set set = map.keySet();
					int k = 11 + set.size();
					attrNames = new int[k];
					attrValues = new Object[k];
					
					attrNames[0] = 0;    // CKA_CLASS
					attrNames[1] = 256;  // CKA_KEY_TYPE
					attrNames[2] = 258;  // CKA_ID
					attrNames[3] = 288;  // CKA_MODULUS
					attrNames[4] = 290;  // CKA_PUBLIC_EXPONENT
					attrNames[5] = 291;  // CKA_PRIVATE_EXPONENT
					attrNames[6] = 292;  // CKA_PRIME_1
					attrNames[7] = 293;  // CKA_PRIME_2
					attrNames[8] = 294;  // CKA_EXPONENT_1
					attrNames[9] = 295;  // CKA_EXPONENT_2
					attrNames[10] = 296; // CKA_COEFFICIENT
			
					attrValues[0] = PKCS11Object.PRIVATE_KEY;
					attrValues[1] = PKCS11Object.RSA;
					attrValues[2] = keyID;
					attrValues[3] = keyModulus;
					attrValues[4] = keyPublicExponent;
					attrValues[5] = keyPrivateExponent;
					attrValues[6] = keyPrime1;
					attrValues[7] = keyPrime2;
					attrValues[8] = keyExponent1;
					attrValues[9] = keyExponent2;
					attrValues[10] = keyCoefficient;
				
					Iterator iter = set.iterator(); 
					int l = 1;
					// Same append pattern as the public key import, with the offset moved to 10 so
					// that the first configured entry lands at index 11.
					while (iter.hasNext()) {
						Integer key = (Integer)iter.next();
						attrNames[10+l] = key.intValue();
						attrValues[10+l] = map.get(key);
						l++;
					}
		
				} else {

					// The default template makes a private session object that is not sensitive,
					// so its values can be read back later; it may sign, decrypt and unwrap.
					attrNames = new int[] { 0,   // CKA_CLASS
							256, // CKA_KEY_TYPE
							258, // CKA_ID
							1,   // CKA_TOKEN
							2,   // CKA_PRIVATE
							259, // CKA_SENSITIVE
							264, // CKA_SIGN
							261, // CKA_DECRYPT
							263, // CKA_UNWRAP
							288, // CKA_MODULUS
							290, // CKA_PUBLIC_EXPONENT
							291, // CKA_PRIVATE_EXPONENT
							292, // CKA_PRIME_1
							293, // CKA_PRIME_2
							294, // CKA_EXPONENT_1
							295, // CKA_EXPONENT_2
							296  // CKA_COEFFICIENT
							};

					attrValues = new Object[] { PKCS11Object.PRIVATE_KEY,
							PKCS11Object.RSA,
							keyID,
							keyToken,
							Boolean.TRUE,
							keySensitive,
							keySign,
							keyDecrypt,
							keyUnwrap,
							keyModulus,
							keyPublicExponent,
							keyPrivateExponent,
							keyPrime1,
							keyPrime2,
							keyExponent1,
							keyExponent2,
							keyCoefficient };
				}

				// The returned object receives every value placed in the template, so
				// engineGetKeySpec can later rebuild a full RSAPrivateCrtKeySpec from it.
				pkcs11Object = session.createObject(attrNames, attrValues);

				if (debug != null) debug.exit(16384L, className, "engineGeneratePrivate_1");

				// private key is created now
				return new RSAPrivateKey(session,
						pkcs11Object,
						keyID,
						keyLabel,
						keyName,
						keyToken,
						keySensitive,
						keySign,
						keyDecrypt,
						keyUnwrap,
						keyExtractable,
						keyModulus,
						keyPublicExponent,
						keyPrivateExponent,
						keyPrime1,
						keyPrime2,
						keyExponent1,
						keyExponent2,
						keyCoefficient);

			} else if (keySpec instanceof RSAPrivateKeySpec) {

				// A plain spec carries only the modulus and private exponent, so the public
				// exponent and all CRT fields keep their null defaults and are passed on as null.
				RSAPrivateKeySpec rsaPrivateKeySpec = (RSAPrivateKeySpec) keySpec;

				keyID = genID();
				keyModulus = rsaPrivateKeySpec.getModulus();
				keyPrivateExponent = rsaPrivateKeySpec.getPrivateExponent();


				if (debug != null) {
					debug.text(16384L, className, "engineGeneratePrivate", "Modulus not CRT: " + keyModulus.intValue());
					debug.text(16384L, className, "engineGeneratePrivate", "privateExponent length not CRT: " + keyPrivateExponent.bitLength());
					debug.text(16384L, className, "engineGeneratePrivate", "privateExponent not CRT: <not shown>");
				}

				// Five fixed slots here (class, type, ID, modulus, private exponent); for example
				// one configured attribute gives k = 6, written at index 5.
				if (config != null) {
					HashMap map = config.getAttributes("IMPORT", PKCS11Object.PRIVATE_KEY, PKCS11Object.RSA);
					Set set = map.keySet();
					int k = 5 + set.size();
					attrNames = new int[k];
					attrValues = new Object[k];
					
					attrNames[0] = 0;   // CKA_CLASS
					attrNames[1] = 256; // CKA_KEY_TYPE
					attrNames[2] = 258; // CKA_ID
					attrNames[3] = 288; // CKA_MODULUS
					attrNames[4] = 291; // CKA_PRIVATE_EXPONENT
			
					attrValues[0] = PKCS11Object.PRIVATE_KEY;
					attrValues[1] = PKCS11Object.RSA;
					attrValues[2] = keyID;
					attrValues[3] = keyModulus;
					attrValues[4] = keyPrivateExponent;
				
					Iterator iter = set.iterator(); 
					int l = 1;
					while (iter.hasNext()) {
						Integer key = (Integer)iter.next();
						attrNames[4+l] = key.intValue();
						attrValues[4+l] = map.get(key);
						l++;
					}
				} else {				
	
					// Same flags as the CRT default template, but the key material is only the
					// modulus and private exponent.
					attrNames = new int[] { 0,   // CKA_CLASS
							256, // CKA_KEY_TYPE
							258, // CKA_ID
							1,   // CKA_TOKEN
							2,   // CKA_PRIVATE
							259, // CKA_SENSITIVE
							264, // CKA_SIGN
							261, // CKA_DECRYPT
							263, // CKA_UNWRAP
							288, // CKA_MODULUS
							291  // CKA_PRIVATE_EXPONENT
							};
	
					attrValues = new Object[] { PKCS11Object.PRIVATE_KEY,
							PKCS11Object.RSA,
							keyID,
							keyToken,
							Boolean.TRUE,
							keySensitive,
							keySign,
							keyDecrypt,
							keyUnwrap,
							keyModulus,
							keyPrivateExponent };
				}


				// Only the modulus and private exponent are given to the token here, matching what
				// the spec supplies.
				pkcs11Object = session.createObject(attrNames, attrValues);

				if (debug != null) debug.exit(16384L, className, "engineGeneratePrivate_2");

				// private key is created now
				return new RSAPrivateKey(session,
						pkcs11Object,
						keyID,
						keyLabel,
						keyName,
						keyToken,
						keySensitive,
						keySign,
						keyDecrypt,
						keyUnwrap,
						keyExtractable,
						keyModulus,
						keyPublicExponent,
						keyPrivateExponent,
						keyPrime1,
						keyPrime2,
						keyExponent1,
						keyExponent2,
						keyCoefficient);

			} else if (keySpec instanceof PKCS11KeySpec) {

				if (debug != null) debug.exit(16384L, className, "engineGeneratePrivate_3");

				// Wraps the existing token object without creating one; every attribute it lacks
				// or fails to return arrives as null through getAttrValue.
				PKCS11Object o = ((PKCS11KeySpec)keySpec).getObject();
				return new RSAPrivateKey(session, 	o,
							(byte []) getAttrValue(o, 258),     // CKA_ID
							(byte []) getAttrValue(o, 257),     // CKA_SUBJECT
							(String) getAttrValue(o, 3),        // CKA_LABEL
							(Boolean) getAttrValue(o, 1),       // CKA_TOKEN
							(Boolean) getAttrValue(o, 259),     // CKA_SENSITIVE
							(Boolean) getAttrValue(o, 264),     // CKA_SIGN
							(Boolean) getAttrValue(o, 261),     // CKA_DECRYPT
							(Boolean) getAttrValue(o, 263),     // CKA_UNWRAP
							(Boolean) getAttrValue(o, 354),     // CKA_EXTRACTABLE
							(BigInteger) getAttrValue(o, 288),  // CKA_MODULUS
							(BigInteger) getAttrValue(o, 290),  // CKA_PUBLIC_EXPONENT
							(BigInteger) getAttrValue(o, 291),  // CKA_PRIVATE_EXPONENT
							(BigInteger) getAttrValue(o, 292),  // CKA_PRIME_1
							(BigInteger) getAttrValue(o, 293),  // CKA_PRIME_2
							(BigInteger) getAttrValue(o, 294),  // CKA_EXPONENT_1
							(BigInteger) getAttrValue(o, 295),  // CKA_EXPONENT_2
							(BigInteger) getAttrValue(o, 296)); // CKA_COEFFICIENT
				
			} else {
				if (debug != null) debug.text(16384L, className, "engineGeneratePrivate", "Inappropriate key specification");
				if (debug != null) debug.exit(16384L, className, "engineGeneratePrivate");
				// Public key specs and unknown spec types are rejected here.
				throw new InvalidKeySpecException("Inappropriate key specification");
			}

		} catch (InvalidKeyException ike) {
			if (debug != null) {
				debug.exception(16384L, className, "engineGeneratePrivate", ike);
				debug.exit(16384L, className, "engineGeneratePrivate");
			}
			// Same narrowing as the public path: an InvalidKeyException becomes an
			// InvalidKeySpecException with its message kept.
			throw new InvalidKeySpecException("Inappropriate key specification: " + ike.getMessage());
		}
	}

	// Returns a specification (key material) of the given key object 
	// in the requested format.
	protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpecClass)
	throws InvalidKeySpecException {

		// The key's own type is checked first and then the requested class; a request matches when
		// the requested class is the named spec class or a subclass of it, so a subclass of
		// RSAPublicKeySpec still gets a plain RSAPublicKeySpec instance back.
		if (debug != null) debug.entry(16384L, className, "engineGetKeySpec", key, keySpecClass);

		try {

			// This package's key types are tested before the standard interfaces, so token-backed
			// keys take their own branches, including the sensitivity check for private keys.
			if (key instanceof PKCS11RSAPublicKey) {
			
				// Looking the classes up by name is what makes ClassNotFoundException possible,
				// which the catch at the end turns into InvalidKeySpecException.
				Class rsaPublicKeySpecClass = Class.forName("java.security.spec.RSAPublicKeySpec");
				Class x509EncodedKeySpecClass = Class.forName("java.security.spec.X509EncodedKeySpec");
				
				if (rsaPublicKeySpecClass.isAssignableFrom(keySpecClass)) {
	
						RSAPublicKey rsaPublicKey = (RSAPublicKey) key;				
						if (debug != null) debug.exit(16384L, className, "engineGetKeySpec");
						return (T) new RSAPublicKeySpec(rsaPublicKey.getModulus(), rsaPublicKey.getPublicExponent());
						
				} else if (x509EncodedKeySpecClass.isAssignableFrom(keySpecClass)) {
						
						if (debug != null) debug.exit(16384L, className, "engineGetKeySpec_1");
						// The X.509 form is whatever the key's getEncoded returns; a null encoding
						// would be passed straight to the spec constructor.
						return (T) new X509EncodedKeySpec(key.getEncoded());
						
				} else {
						if (debug != null) {
							debug.text(16384L, className, "engineGetKeySpec_2", "Inappropriate key specification");
							debug.exit(16384L, className, "engineGetKeySpec_2");
						}
						throw new InvalidKeySpecException("Inappropriate key specification");
				}

			} else if (key instanceof java.security.interfaces.RSAPublicKey) {
				
				// Any other provider's RSA public key is converted through the standard interface
				// getters.
				Class rsaPublicKeySpecClass = Class.forName("java.security.spec.RSAPublicKeySpec");
				Class x509EncodedKeySpecClass = Class.forName("java.security.spec.X509EncodedKeySpec");
			
				if (rsaPublicKeySpecClass.isAssignableFrom(keySpecClass)) {
	
						java.security.interfaces.RSAPublicKey rsaPublicKey = (java.security.interfaces.RSAPublicKey) key;
						if (debug != null) debug.exit(16384L, className, "engineGetKeySpec_3");
						return (T) new RSAPublicKeySpec(rsaPublicKey.getModulus(), rsaPublicKey.getPublicExponent());

				} else if (x509EncodedKeySpecClass.isAssignableFrom(keySpecClass)) {
						
						if (debug != null) debug.exit(16384L, className, "engineGetKeySpec_4");
						return (T) new X509EncodedKeySpec(key.getEncoded());

				} else {
						if (debug != null) {
							debug.text(16384L, className, "engineGetKeySpec_5", "Inappropriate key specification");
							debug.exit(16384L, className, "engineGetKeySpec_5");
						}
						throw new InvalidKeySpecException("Inappropriate key specification");
				}


			} else if (key instanceof PKCS11RSAPrivateKey) {

				Class rsaPrivateCrtKeySpecClass = Class.forName("java.security.spec.RSAPrivateCrtKeySpec");
				Class rsaPrivateKeySpecClass = Class.forName("java.security.spec.RSAPrivateKeySpec");
				
				// The CRT class is tested first: a request for RSAPrivateCrtKeySpec matches here,
				// while a request for RSAPrivateKeySpec fails this test, because the subclass is
				// not assignable from its parent, and falls through to the plain branch.
				if (rsaPrivateCrtKeySpecClass.isAssignableFrom(keySpecClass)) {
					
					RSAPrivateKey rsaPrivateKey = (RSAPrivateKey) key;
				
					// A sensitive key never has its values exported; PKCS11Exception is thrown
					// without being declared, so it must be unchecked, and it reaches the caller
					// unwrapped rather than as InvalidKeySpecException.
					if (rsaPrivateKey.getSensitive()) {
						if (debug != null) {
							debug.text(16384L, className, "engineGetKeySpec_6", "Private key value is not exportable");
							debug.exit(16384L, className, "engineGetKeySpec_6");
						}
						throw new PKCS11Exception("Private key value is not exportable");
					} else {
						if (debug != null) debug.exit(16384L, className, "engineGetKeySpec_7");
						return (T) new RSAPrivateCrtKeySpec(rsaPrivateKey.getModulus(), rsaPrivateKey.getPublicExponent(),
	                                                		rsaPrivateKey.getPrivateExponent(), rsaPrivateKey.getPrime1(), rsaPrivateKey.getPrime2(),
	                                                		rsaPrivateKey.getExponent1(), rsaPrivateKey.getExponent2(), rsaPrivateKey.getCoefficient());
					}

				} else if (rsaPrivateKeySpecClass.isAssignableFrom(keySpecClass)) {

					RSAPrivateKey rsaPrivateKey = (RSAPrivateKey) key;

					if (rsaPrivateKey.getSensitive()) {
						if (debug != null) {
							debug.text(16384L, className, "engineGetKeySpec_8", "Private key value is not exportable");
							debug.exit(16384L, className, "engineGetKeySpec_8");
						}
						throw new PKCS11Exception("Private key value is not exportable");
					} else {
						if (debug != null) debug.exit(16384L, className, "engineGetKeySpec_9");
						return (T) new RSAPrivateKeySpec(rsaPrivateKey.getModulus(), rsaPrivateKey.getPrivateExponent());
					}

				} else {
					// Any other requested spec for a token private key ends here, without a trace
					// message.
					throw new InvalidKeySpecException("Inappropriate key specification");
				}

			} else if (key instanceof RSAPrivateCrtKey) {
				// A CRT key from another provider is only converted to RSAPrivateCrtKeySpec; a
				// request for plain RSAPrivateKeySpec is not assignable to that class and is
				// rejected.
				Class rsaPrivateCrtKeySpecClass = Class.forName("java.security.spec.RSAPrivateCrtKeySpec");

				if (rsaPrivateCrtKeySpecClass.isAssignableFrom(keySpecClass)) {

					RSAPrivateCrtKey rsaPrivateKey = (RSAPrivateCrtKey) key;

					if (debug != null) debug.exit(16384L, className, "engineGetKeySpec_10");

					return (T) new RSAPrivateCrtKeySpec(rsaPrivateKey.getModulus(), rsaPrivateKey.getPublicExponent(),
								rsaPrivateKey.getPrivateExponent(), rsaPrivateKey.getPrimeP(), rsaPrivateKey.getPrimeQ(),
								rsaPrivateKey.getPrimeExponentP(), rsaPrivateKey.getPrimeExponentQ(), rsaPrivateKey.getCrtCoefficient());
				} else {
					if (debug != null) {
						debug.text(16384L, className, "engineGetKeySpec_11", "Inappropriate key specification");
						debug.exit(16384L, className, "engineGetKeySpec_11");
					}
					throw new InvalidKeySpecException("Inappropriate key specification");
				}
			} else if (key instanceof java.security.interfaces.RSAPrivateKey) {
	
				// This branch serves non-CRT RSA private keys from other providers and supports
				// only the plain spec.
				Class rsaPrivateKeySpecClass = Class.forName("java.security.spec.RSAPrivateKeySpec");
				
				if (rsaPrivateKeySpecClass.isAssignableFrom(keySpecClass)) {
					java.security.interfaces.RSAPrivateKey rsaPrivateKey = (java.security.interfaces.RSAPrivateKey) key;
					if (debug != null) debug.exit(16384L, className, "engineGetKeySpec_12");
					return (T) new RSAPrivateKeySpec(rsaPrivateKey.getModulus(), rsaPrivateKey.getPrivateExponent());
				} else {
					if (debug != null) {
						debug.text(16384L, className, "engineGetKeySpec_13", "Inappropriate key specification");
						debug.exit(16384L, className, "engineGetKeySpec_13");
					}
					throw new InvalidKeySpecException("Inappropriate key specification");
				}
		
			} else {
				if (debug != null) {
					debug.text(16384L, className, "engineGetKeySpec_14", "Inappropriate key type");
					debug.exit(16384L, className, "engineGetKeySpec_14");
				}
				throw new InvalidKeySpecException("Inappropriate key type");
			}

		} catch (ClassNotFoundException cnfe) {
			if (debug != null) {
				debug.exception(16384L, className, "engineGetKeySpec", cnfe);
				debug.exit(16384L, className, "engineGetKeySpec");
			}
			// Reached only if a standard spec class cannot be loaded by name.
			throw new InvalidKeySpecException("Unsupported key specification: " + cnfe.getMessage());
		}
	}


	/**
	 * Keys that are already this package's RSAPublicKey or RSAPrivateKey are returned as they are;
	 * any other RSA key is exported to a spec with engineGetKeySpec and imported again, which
	 * creates a new token object.
	 */
	protected Key engineTranslateKey(Key key)
	throws InvalidKeyException {

		if (debug != null) debug.entry(16384L, className, "engineTranslateKey", key);

		try {
			if (key instanceof java.security.interfaces.RSAPublicKey) {
				// RSAPublicKey and RSAPrivateKey are written unqualified and are not imported, so
				// they resolve to this package's classes, unlike the fully qualified interfaces in
				// the outer tests.
				if (key instanceof RSAPublicKey) {
					return key;
				} else {
					// need to translate the key create a KeySpec out of it
					// and create a new RSAPublicKey
					RSAPublicKeySpec s = engineGetKeySpec(key, RSAPublicKeySpec.class);
					if (debug != null) debug.exit(16384L, className, "engineTranslateKey", "RSAPublicKey");
					// This creates a new session object through the public import path, with a
					// fresh ID.
					return engineGeneratePublic(s);
				}
			} else if (key instanceof RSAPrivateCrtKey) {
				// The CRT interface is tested before the plain private key interface, so a foreign
				// CRT key keeps its CRT values; testing it second would import it with only the
				// modulus and private exponent.
				if (key instanceof RSAPrivateKey) {
					return key;
				} else {
					// need to translate the key create a KeySpec out of it
					// and create a new RSAPrivateKey
					RSAPrivateCrtKeySpec s = engineGetKeySpec(key, RSAPrivateCrtKeySpec.class);
					if (debug != null) debug.exit(16384L, className, "engineTranslateKey", "RSAPrivateCrtKey");
					return engineGeneratePrivate(s);
				}
			} else if (key instanceof java.security.interfaces.RSAPrivateKey) {
				if (key instanceof RSAPrivateKey) {
					return key;
				} else {
					// need to translate the key create a KeySpec out of it
					// and create a new RSAPrivateKey
					RSAPrivateKeySpec s = engineGetKeySpec(key, RSAPrivateKeySpec.class);
					if (debug != null) debug.exit(16384L, className, "engineTranslateKey", "RSAPrivateKey");
					return engineGeneratePrivate(s);
				}
			} else {
				if (debug != null) {
					debug.text(16384L, className, "engineTranslateKey", "Wrong algorithm type");
					debug.exit(16384L, className, "engineTranslateKey");
				}
				// Anything that is not an RSA key, public or private, is rejected.
				throw new InvalidKeyException("Wrong algorithm type");
			}
		} catch (InvalidKeySpecException ikse) {
			if (debug != null) {
				debug.exception(16384L, className, "engineTranslateKey", ikse);
				debug.exit(16384L, className, "engineTranslateKey");
			}
			// Only InvalidKeySpecException is converted here; an unchecked PKCS11Exception from
			// the export step is not caught and propagates as-is.
			throw new InvalidKeyException("Cannot translate key: " + ikse.getMessage());
		}
	}


	/**
	 * Builds a 33-byte CKA_ID: a fixed 9-byte prefix followed by up to 24 decimal digits taken
	 * from 24 random bytes. Digits that do not fill the 24 slots leave the trailing bytes at zero.
	 */
	private byte[] genID() {
		byte[] id = new byte[33];
		SecureRandom random = null;

		byte[] target = null;
		byte[] b = new byte[24];

		try {
			random = SecureRandom.getInstance("IBMSecureRandom", "IBMPKCS11Impl");
			random.nextBytes(b);
		} catch (Exception e) {}

		// Signum 1 makes the value non-negative, so its decimal string has no minus sign; 24 bytes
		// give up to 192 bits, which is up to 58 decimal digits.
		BigInteger big = new BigInteger(1, b);

		try {
			// Decimal digits are single bytes in ISO-8859-1, so the byte count equals the string
			// length used below.
			target = big.toString().getBytes("8859_1");
		} catch (UnsupportedEncodingException uee) {
			throw new InternalError("Can not convert string");
		}

		int len = big.toString().length();
			
		// Typically the string is far longer than 24, so only its leading 24 digits are kept; a
		// short value such as 12345 fills id[9..13] and leaves id[14..32] at zero.
		if (len > 24) {
			len = 24;
		}

		// Digits start at offset 9, right after the prefix, and 9 + 24 = 33 is the full array
		// length, so the copy cannot overrun.
		System.arraycopy(target, 0, id, 9, len);

		// Constant prefix bytes shared by every generated ID.
		id[0] = 73;
		id[1] = 66;
		id[2] = 77;
		id[3] = 80;
		id[4] = 75;
		id[5] = 67;
		id[6] = 83;
		id[7] = 49;
		id[8] = 49;
	
		return id;
	}


	/**
	 * Reads one attribute and returns null when the read throws, logging only the message; callers
	 * cast the result, so an attribute that cannot be read becomes a null argument instead of an
	 * error.
	 */
	private Object getAttrValue(PKCS11Object o, int attr) {
		Object ret = null;

		if (debug != null) debug.entry(16384L, className, "getValue", o, new Integer(attr));

		try {
			ret = o.getAttributeValue(attr);
		} catch(Exception e) {
			if (debug != null) debug.text(16384L, className, "getValue", e.getMessage());
		}
		
		if (debug != null) debug.exit(16384L, className, "getValue");
		
		return ret;
	}
}
