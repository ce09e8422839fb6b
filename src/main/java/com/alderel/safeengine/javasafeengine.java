/*
 * Wraps JCA/JCE and Bouncy Castle calls behind one object: keystore loading, certificate parsing
 * and field extraction, signing and verification, digests, random bytes, symmetric and RSA
 * encryption, hybrid envelopes, SM2-named operations, certificate-chain and revocation checks, and
 * streaming file encryption. Many methods catch every exception, report it through printErr and
 * return null, false or -1, so callers must test the return value rather than catch. Envelope
 * methods chain random(), a data cipher, encryptByPublicKey and getMergeBytes on the way in, and
 * split the input by RSA modulus length on the way out. verifyCert parses a PKCS7 chain, pushes
 * m_verifyTimeout into FetchCRL and hands off to verifyUserCert. verifyUserCert checks validity,
 * the supplied chain and chains listed in CertChain.properties whose signatures are checked
 * against CA.der, then revocation according to iCfg bits.
 */
package com.alderel.safeengine;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.util.encoders.Base64;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import sun.misc.BASE64Decoder;
import sun.misc.BASE64Encoder;

/**
 * One instance carries the verify timeout; getInstance hands out a shared instance, but the public
 * constructor still lets callers create independent ones.
 */
public class javasafeengine {
	/**
	 * Timeout in milliseconds that verifyCert and verifyCertSM2 pass to both FetchCRL setters just
	 * before chain checking; changed through SetVerifyTimeout.
	 */
	private int m_verifyTimeout;
	private String local_url;
	public javasafeengine()
	{
	    m_verifyTimeout = 5000; //default is 5000ms
	}

	/**
	 * Holds the instance that getInstance returns, under one fixed key; it stays empty until the
	 * first getInstance call.
	 */
	private static final Map jseMap = new Hashtable();

	/**
	 * Creates and stores an instance only when the map is empty; later calls return the stored
	 * one, so SetVerifyTimeout on it is seen by every caller that goes through getInstance.
	 */
	public static javasafeengine getInstance(){
	    if (jseMap.isEmpty()) {
		javasafeengine jse = new javasafeengine();
		jseMap.put ("javasafeengine",jse);
		return jse;
	    }
	    return (javasafeengine) jseMap.get("javasafeengine");
	}
	/**
	 * Shared error reporter: message to standard error, the stack trace when e is non-null, then
	 * an empty line on standard output. Callers carry on or return a null, false or -1 marker
	 * afterwards; nothing is rethrown.
	 */
	static void printErr(String sInfo,Exception e) {
		System.err.println( sInfo );
		if ( e != null ) e.printStackTrace();
		System.out.println();
	}
	/**
	 * Standard Base64 alphabet indexed 0..63, plus its reverse map for 7-bit characters; both are
	 * filled once by the static block below.
	 */
	private static char[] base64Chars = new char[64];
	private static byte[] base64Values = new byte[128];
	static {
		int i=0;
		for (char c='A'; c<='Z'; c++) base64Chars[i++] = c;
		for (char c='a'; c<='z'; c++) base64Chars[i++] = c;
		for (char c='0'; c<='9'; c++) base64Chars[i++] = c;
		base64Chars[i++] = '+'; base64Chars[i++] = '/';
		// Every slot starts at -1 so characters outside the alphabet read as invalid; the next
		// loop overwrites the 64 alphabet positions, e.g. base64Chars[26] is 'a', so
		// base64Values['a'] becomes 26, and base64Values['+'] becomes 62.
		for (i=0; i<base64Values.length; i++) base64Values[i] = -1;
		for (i=0; i<64; i++) base64Values[base64Chars[i]] = (byte)i;
	}

	/**
	 * Encodes with the JDK-internal encoder; the null check only prints a message, and the value
	 * is returned to the caller unchanged.
	 */
	public String base64Encode(byte[] in)
	{
	    String sRet = null;
	    BASE64Encoder oB64 = new BASE64Encoder();
	    sRet = oB64.encode(in);
	    if ( sRet == null ) printErr("base64Encode error.",null);
	    return sRet;
	}

	/**
	 * Decodes with the JDK-internal decoder; malformed input or an IOException is printed and
	 * yields null, which callers such as verifyLocalCertChain must handle.
	 */
	public byte[] base64Decode(String in)
	{
	    BASE64Decoder oB64 = new BASE64Decoder();
	    byte[] bRet = null;
	    try {
		    bRet = oB64.decodeBuffer(in);
	    }catch(Exception e) {
		    printErr("base64Decode error:",e);
	    }
	    return bRet;
	}

	/**
	 * Returns a loaded KeyStore, or after printed errors a not-loaded store or null, so callers
	 * cannot rely on an exception to detect failure. sStorePin must be non-null because both load
	 * branches call toCharArray on it.
	 */
	public KeyStore getKeyStore(String sStoreType,String sProviderName,String sStoreName,String sStorePin) {
		KeyStore oKeyStoreToken = null;
		try{
			// PKCS12 is looked up among all installed providers and sProviderName is ignored; any
			// other type must exist in the named provider.
			if(sStoreType.equals("PKCS12")){
				oKeyStoreToken = KeyStore.getInstance("PKCS12");
			}else{
				oKeyStoreToken = KeyStore.getInstance(sStoreType,sProviderName);
			}
		}catch(Exception e) {
            e.printStackTrace();
			printErr("getKeyStore error:",e);

        }
		try{
			// A null, empty or "NONE" (any case) store name loads with a null stream, the KeyStore
			// form for stores not read from a stream; any other value is opened as a file path.
			if (sStoreName != null && !sStoreName.equalsIgnoreCase("") && !sStoreName.equalsIgnoreCase("NONE")){
				oKeyStoreToken.load(new FileInputStream(sStoreName), sStorePin.toCharArray());
			}else{
				oKeyStoreToken.load(null, sStorePin.toCharArray());
			}
		}catch(Exception e) {
			e.printStackTrace();
            printErr("getKeyStore load error:",e);
        }
		// If getInstance failed, load throws NullPointerException on the null reference, which is
		// caught, so null comes back here.
		return oKeyStoreToken;
	}

	/**
	 * Lists the aliases of a loaded store; an unloaded store is reported and gives null, which
	 * envelopeSM2_P7 checks.
	 */
	public Enumeration getAliasEnum(KeyStore oStore) {
	    Enumeration eNum = null;
            try
            {
                eNum = oStore.aliases();
            }
            catch( Exception e )
            {
		    printErr("getAliasEnum error:",e);
            }
	    return eNum;
	}

	/**
	 * Trusted-certificate entries go through getEntry, first unprotected and then with sPin as
	 * PasswordProtection. Any other alias, including private-key entries and unknown aliases,
	 * falls to getCertificate, which returns null for an alias it does not hold.
	 */
	public Certificate getCertFromStore(KeyStore oStore,String sAlias, String sPin){
		Certificate oCert = null;
		KeyStore.TrustedCertificateEntry oEntry = null;
		boolean isCertEntry =false;
		try{
			isCertEntry = oStore.isCertificateEntry(sAlias);
		}catch (Exception e){
			printErr("getCertFromStore isCertificateEntry error:",e);
			return null;
		}
		if (isCertEntry){
			try{
					// The retry with the PIN covers stores that refuse getEntry without
					// protection; a null sPin makes the retry throw, which is reported and gives
					// null.
					oEntry = (KeyStore.TrustedCertificateEntry)oStore.getEntry(sAlias,null);
			}catch (Exception e){
				try {
					oEntry = (KeyStore.TrustedCertificateEntry)oStore.getEntry(sAlias,new KeyStore.PasswordProtection(sPin.toCharArray()));
				}catch (Exception ee){
					printErr("getCertFromStore certificate entry error:",ee);
					return null;
				}
			}
			oCert = oEntry.getTrustedCertificate();
		}else{
			try{
				oCert = oStore.getCertificate(sAlias);
			}catch(Exception e){
				printErr("getCertFromStore error:",e);
			}
		}
		return oCert;
	}

	/**
	 * Parses one X.509 certificate in any encoding CertificateFactory accepts, DER or PEM; a null
	 * array or bad encoding is printed and returns null, which most callers turn into false or -1.
	 */
	public Certificate getCertFromBuffer(byte[] bCert){
		Certificate oCert = null;
		CertificateFactory cf = null;
		ByteArrayInputStream iData = null;
		try{
			cf = CertificateFactory.getInstance("X.509");
		}catch (Exception e){
			printErr("getCertFromBuffer getInstance error:",e);
			return null;
		}
		try{
			iData = new ByteArrayInputStream(bCert);
		}catch (Exception e){
			printErr("getCertFromBuffer create ByteArrayInputStream error:",e);
			return null;
		}
		try{
			oCert = cf.generateCertificate(iData);
		}catch (Exception e){
			printErr("getCertFromBuffer generate certificate error:",e);
		}
		return oCert;
	}

	/**
	 * Returns null both when the alias has no key (getKey returns null) and when the PIN is wrong
	 * or null (exception printed); the KeyStore overload of sign checks for that null.
	 */
	public Key getPrivateKeyFromStore(KeyStore oStore,String sAlias,String sKeyPin){
		Key oKey = null;
		try{
			oKey = oStore.getKey(sAlias, sKeyPin.toCharArray());
		}catch (Exception e){
			printErr("getPrivateKeyFromStore error:",e);
		}
		return oKey;
	}

	/**
	 * An unknown alias makes getCertificate return null and the chained getPublicKey throw; that
	 * is caught and reported, and null is returned.
	 */
	public Key getPublicKeyFromStore(KeyStore oStore,String sAlias){
		Key oKey = null;
		try{
			oKey = oStore.getCertificate(sAlias).getPublicKey();
		}catch(Exception e){
			printErr("getPublicKeyFromStore error:", e);
		}
		return oKey;
	}

	/**
	 * Signs with a caller-held private key through the provider named sProviderName; each step
	 * returns null on failure, so a null result means no signature was produced.
	 */
	public byte[] sign(byte[] bData,PrivateKey oPrivateKey, String sAlg,String sProviderName){
		Signature oSig = null;
		Provider oProvider = null;
		byte[] bSign = null;
		try{
			oProvider = Security.getProvider(sProviderName);	
		}catch (Exception e){
			printErr("sign getProvider in sign error:",e);
		}
		// Security.getProvider returns null for an unknown name rather than throwing, hence this
		// explicit check.
		if (oProvider == null){
			System.out.println("no provider found in sign.");
			return null;
		}
		try{
			oSig = Signature.getInstance(sAlg,oProvider);
		}catch (Exception e){
			printErr("sign getInstance error:",e);
		}
		if (oSig == null){
			System.out.println("no signature found in sign.");
			return null;
		}
		try{
			oSig.initSign(oPrivateKey);
		}catch (Exception e){
			printErr("sign initSign error:",e);
			return null;
		}
		try{
			oSig.update(bData);
		}catch (Exception e){
			printErr("sign update error:",e);
			return null;
		}
		try{
			bSign = oSig.sign();
		}catch (Exception e){
			printErr("sign sign error:",e);
		}
		return bSign;
	}
	
	/**
	 * Here keyName names a SecureRandom algorithm in the provider, not a stored key. Each call
	 * seeds a new 1024-bit RSA key pair from that generator and signs with its private half.
	 */
	public byte[] sign(byte[] bData,String keyName,String sAlg,String sProviderName){
        Signature oSig = null;
        Provider oProvider = null;
        byte[] bSign = null;
        KeyPair keyPair = null;
		try{
			oProvider = Security.getProvider(sProviderName);   
		}catch (Exception e){
			printErr("sign getProvider in sign error:",e);
		}
		if (oProvider == null){
			System.out.println("no provider found in sign.");
			return null;
		}
		try{
			oSig = Signature.getInstance(sAlg,oProvider);
		}catch (Exception e){
			printErr("sign getInstance error:",e);
		}
		if (oSig == null){
			System.out.println("no signature found in sign.");
			return null;
		}
        try{      	
            // Both the SecureRandom and the RSA generator come from the provider named
            // sProviderName, so that provider must offer an algorithm called keyName; any failure
            // in this block returns null.
            SecureRandom secureRandom = SecureRandom.getInstance(keyName, sProviderName);
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", sProviderName);
            kpg.initialize(1024, secureRandom);
            keyPair = kpg.genKeyPair();	  

			oSig.initSign(keyPair.getPrivate());
		}catch (Exception e){
			printErr("sign initSign error:",e);
			return null;
		}
		try{
			oSig.update(bData);
		}catch (Exception e){
			printErr("sign update error:",e);
			return null;
		}
		try{
			bSign = oSig.sign();
		}catch (Exception e){
			printErr("sign sign error:",e);
		}
		return bSign;
	}

	/**
	 * Loads the private key by alias and PIN, then delegates. The cast assumes the alias holds a
	 * private key; a ClassCastException from a secret-key entry is not caught here.
	 */
	public byte[] sign(byte[] bData,KeyStore oStore,String sAlias,String sKeyPin,String sAlg,String sProviderName){
		PrivateKey oPrivateKey = (PrivateKey)getPrivateKeyFromStore(oStore,sAlias,sKeyPin);
		if (oPrivateKey == null){
			printErr("sign get private key from store error:",null);
			return null;
		}
		return sign(bData,oPrivateKey, sAlg,sProviderName);
	}

	/**
	 * Returns false on any failure without printing, so a bad provider name, an unusable key and a
	 * wrong signature look the same to the caller.
	 */
	public boolean verifySign(byte[] bData,byte[] bSign,String sAlg,Certificate oCert, String sProviderName){
		Signature oSig = null;
		boolean bRet = false;
		Provider oProvider = null;
		try{
			oProvider = Security.getProvider(sProviderName);	 	
		}catch(Exception e){
			return false;
		}
		try{
			// With an unknown provider name oProvider is null here, and Signature.getInstance
			// rejects a null provider with IllegalArgumentException, which ends in false.
			oSig = Signature.getInstance(sAlg,oProvider);
		}catch(Exception e){
			return false;
		}
		try{
			oSig.initVerify(oCert.getPublicKey());
		}catch(Exception e){
			return false;
		}
		try{
			oSig.update(bData);
		}catch(Exception e){
			return false;
		}
		// An exception from verify, such as a malformed signature encoding, leaves bRet false.
		try{
			bRet = oSig.verify(bSign);
		}catch(Exception e){
		}
		return bRet;
	}

	/**
	 * Parses the certificate bytes first; unparseable bytes print a message and give false before
	 * any signature work.
	 */
	public boolean verifySign(byte[] bData,byte[] bSign,String sAlg,byte[] bCert, String sProviderName){
		Certificate oCert = getCertFromBuffer(bCert);
		if (oCert == null){		
			printErr("verifySign getCertFromBuffer error:",null);		
			return false;	
		}
		return verifySign(bData,bSign,sAlg,oCert, sProviderName);	
	}
	
	/**
	 * Parses DER certificate bytes with Bouncy Castle and returns one field as text, selected by
	 * itemNo: 1 version, 2 serial, 3 signature algorithm OID, 4 to 10 issuer attributes, 11 and 12
	 * validity start and end, 13 to 19 the same attributes for the subject, 20 the public key, 21
	 * subject telephone number. Unlisted numbers return an empty string; parse errors are thrown
	 * to the caller.
	 */
	public String getCertDetail(int itemNo,byte[] bcert)throws Exception{	
		ASN1InputStream asn1Input = new ASN1InputStream(new ByteArrayInputStream(bcert));
		DERObject asn1X509 = asn1Input.readObject();
		String retval = "";
		X509CertificateStructure x509 = X509CertificateStructure.getInstance(asn1X509);
		if (itemNo==1){
		    retval = Integer.toString(x509.getVersion());
		}else if (itemNo==2){
		    // The serial is printed in lowercase hex without leading zeros, e.g. a serial of 4096
		    // becomes "1000".
		    retval = x509.getSerialNumber().getValue().toString(16);
		}else if (itemNo==3){
		    retval = x509.getSignatureAlgorithm().getObjectId().getId();
		}else if (itemNo==4){
		    // Only the first value of the attribute is returned; when the name lacks the
		    // attribute, getValues gives an empty Vector and the result stays an empty string.
		    Vector countrys = x509.getIssuer().getValues(X509CertificateStructure.countryName);
			if (countrys!=null && countrys.size()>0)
		    retval = countrys.get(0)!=null?countrys.get(0).toString():"";
		}else if (itemNo==5){
		    Vector companys = x509.getIssuer().getValues(X509CertificateStructure.organization);
			if (companys!=null && companys.size()>0)
		    retval = companys.get(0)!=null?companys.get(0).toString():"";
		}else if (itemNo==6){
		    Vector depts = x509.getIssuer().getValues(X509CertificateStructure.organizationalUnitName);
			if (depts!=null && depts.size()>0)
		    retval = depts.get(0)!=null?depts.get(0).toString():"";
		}else if (itemNo==7){
		    Vector stateOrProvinceNames = x509.getIssuer().getValues(X509CertificateStructure.stateOrProvinceName);
			if (stateOrProvinceNames!=null && stateOrProvinceNames.size()>0)
		    retval = stateOrProvinceNames.get(0)!=null?stateOrProvinceNames.get(0).toString():"";
		}else if (itemNo==8){
		    Vector cns = x509.getIssuer().getValues(X509CertificateStructure.commonName);
		    retval = cns.get(0)!=null?cns.get(0).toString():"";		      
		}else if (itemNo==9){
		    Vector citys = x509.getIssuer().getValues(X509CertificateStructure.localityName);
			if (citys!=null && citys.size()>0)
		    retval = citys.get(0)!=null?citys.get(0).toString():"";
		}else if (itemNo==10){
		    Vector emails = x509.getIssuer().getValues(X509CertificateStructure.pkcs_9_at_emailAddress);
			if (emails!=null && emails.size()>0)
		    retval = emails.get(0)!=null?emails.get(0).toString():"";
		}else if (itemNo==11){
		    // Validity times come back as the string form of Bouncy Castle's Time, not as a
		    // java.util.Date.
		    retval = x509.getStartDate().getTime();
		}else if (itemNo==12){
		    retval = x509.getEndDate().getTime();
		}else if (itemNo==13){
		    Vector countrys = x509.getSubject().getValues(X509CertificateStructure.countryName);
			if (countrys!=null && countrys.size()>0)
		    retval = countrys.get(0)!=null?countrys.get(0).toString():"";
		}else if (itemNo==14){
		    Vector companys = x509.getSubject().getValues(X509CertificateStructure.organization);
			if (companys!=null && companys.size()>0)
		    retval = companys.get(0)!=null?companys.get(0).toString():"";
		}else if (itemNo==15){
		    Vector depts = x509.getSubject().getValues(X509CertificateStructure.organizationalUnitName);
			if (depts!=null && depts.size()>0)
		    retval = depts.get(0)!=null?depts.get(0).toString():"";
		}else if (itemNo==16){
		    Vector stateOrProvinceNames = x509.getSubject().getValues(X509CertificateStructure.stateOrProvinceName);
			if (stateOrProvinceNames!=null && stateOrProvinceNames.size()>0)
		    retval = stateOrProvinceNames.get(0)!=null?stateOrProvinceNames.get(0).toString():"";
		}else if (itemNo==17){
		    Vector cns = x509.getSubject().getValues(X509CertificateStructure.commonName);
		    retval = cns.get(0)!=null?cns.get(0).toString():"";
		}else if (itemNo==18){
		    Vector citys = x509.getSubject().getValues(X509CertificateStructure.localityName);
			if (citys!=null && citys.size()>0)
		    retval = citys.get(0)!=null?citys.get(0).toString():"";
		}else if (itemNo==19){
		    Vector emails = x509.getSubject().getValues(X509CertificateStructure.pkcs_9_at_emailAddress);
			if (emails!=null && emails.size()>0)
		    retval = emails.get(0)!=null?emails.get(0).toString():"";
		}else if (itemNo==20){
		    // Only the key bits inside SubjectPublicKeyInfo are encoded, without the algorithm
		    // identifier; for an RSA key these bits are the DER RSAPublicKey structure.
		    SubjectPublicKeyInfo pukinfo = x509.getSubjectPublicKeyInfo();
		    byte[] byPuk = pukinfo.getPublicKeyData().getBytes();
		    retval = new String(Base64.encode(byPuk));
		}else if (itemNo==21){
		    Vector id_at_telephoneNumber = x509.getSubject().getValues(X509CertificateStructure
		      .id_at_telephoneNumber);
			if (id_at_telephoneNumber!=null && id_at_telephoneNumber.size()>0)
		    retval = id_at_telephoneNumber.get(0)!=null?id_at_telephoneNumber.get(0).toString():"";
		}
		return retval;
	}
	

	/**
	 * Strips one DER tag-and-length header and returns the content bytes; the tag at index 0 is
	 * not examined. Below 0x80 the length byte is the length itself; otherwise its low seven bits
	 * count the big-endian length bytes that follow. Input shorter than the header or the stated
	 * length throws, and the callers turn that into null.
	 */
	private byte[] getExtContent(byte[] bExt){
		int firstLenByte = bExt[1]&0x000000FF;
		int len = 0 ;
		int outLen;
		// Short form, e.g. bytes 04 10 give outLen 16 and len 0, so the content starts at index 2.
		if (firstLenByte < 0x00000080){
			outLen = firstLenByte;
		}else{
			// Long form, e.g. bytes 04 82 01 2C give len 2 and outLen 0x012C = 300, and after len
			// += 2 the content starts at index 4.
			len = firstLenByte - 0x00000080;
			outLen=0;	
			for (int i=0;i<len;i++){
				outLen <<= 8;
				outLen += bExt[i+2]&0x000000FF;				
			}
		}
		len +=2;
		byte[] bRet = new byte[outLen];
		for(int i=0;i<outLen;i++){
			bRet[i] = bExt[len+i];
		}
		return bRet;

	}

	/**
	 * Reads the extension "1.2.156.1.8888", unwraps its OCTET STRING with getExtContent, parses
	 * the rest as a SEQUENCE of extensions and returns the raw value octets of the inner extension
	 * whose OID equals sOid. Each step returns null on failure, including an absent outer
	 * extension (getExtensionValue gives null and getExtContent then throws) and an sOid not in
	 * the sequence.
	 */
	private byte[] getAlderelCertInfo(String sOid,X509Certificate oCert){
		byte[] bDerExt = null;
		byte[] bRetExt = null;
		ByteArrayInputStream bIn = null;
		X509Extensions oExts = null;
		ASN1InputStream aIn = null;
		ASN1Sequence seq = null;
		DERObjectIdentifier oid = null;
		try{
			bDerExt = oCert.getExtensionValue("1.2.156.1.8888");
		}catch(Exception e){ return null; }
		try{
			bDerExt = getExtContent(bDerExt);
			bIn = new ByteArrayInputStream(bDerExt);
		}catch(Exception e){
			return null;
		}
		try{
			aIn = new ASN1InputStream(bIn);
		}catch(Exception e){
			return null;
		}
		try{
		seq = (ASN1Sequence)aIn.readObject();
		}catch(Exception e){
			return null;
		}
		try{
			oExts = new X509Extensions(seq);
		}catch(Exception e){
			return null;
		}
		try{
			oid = new DERObjectIdentifier(sOid);
		}catch(Exception e){
			return null;
		}
		X509Extension oExt = null;
		try{
			oExt = oExts.getExtension(oid);
		}catch(Exception e){ return null; }
		try{
			// getExtension returns null when sOid is not present, so getValue throws and null is
			// returned; the octets are returned as stored, with no further decoding.
			bRetExt = oExt.getValue().getOctets();
		}catch(Exception e){ return null; }
		return bRetExt;
	}

	/**
	 * Same OID-prefix routing as getCertExtInfo, without its fallbacks: prefixed OIDs use the
	 * nested reader, and other OIDs return the extension value with only the outer OCTET STRING
	 * header removed, leaving the inner value's own encoding.
	 */
	private byte[] getCertExtInfo1(String sOid, X509Certificate oCert){
        byte[] bRet = null;
        if (sOid.startsWith("1.2.156.1.8888")){
            bRet = getAlderelCertInfo(sOid, oCert);
        }else{
            try{
                bRet = oCert.getExtensionValue(sOid);
            }catch(Exception e){
                printErr("getCertExtInfo getExtensionvalue error:",e);
                return null;
            }
            try{
                bRet = getExtContent(bRet);
            }catch(Exception e){
                printErr("getCertExtInfo getExtContent error:",e);
                return null;
            }
        }
        return bRet;
	}
	
	/**
	 * Returns an extension value as text in the platform default charset, or null. The first
	 * lookup depends on the OID prefix; when it yields nothing, the text of extension
	 * "1.2.156.112570.11.206" acts as a switch that picks further sources.
	 */
	public String getCertExtInfo(String sOid, X509Certificate oCert){
		byte[] bRet = null;
		String sInfo = null;
		if (sOid.startsWith("1.2.156.1.8888")){
			bRet = getAlderelCertInfo(sOid, oCert);
		}else{
			bRet = getCAGCertInfo(sOid, oCert);

		}
		if (bRet == null){
			
				bRet = getCAGCertInfo("1.2.156.112570.11.206", oCert);
				// Switch equals "1": "1.2.156.1.8888.148" is read from extension
				// "1.2.156.10260.4.1.4" instead, "1.2.156.10260.4.1.5" gives null at once, and any
				// other OID is fetched online when a cagURL is configured.
				if (bRet != null && "1".equals(new String(bRet))){
				
				if ("1.2.156.1.8888.148".equals(sOid)){
					bRet = getCAGCertInfo("1.2.156.10260.4.1.4", oCert);
				}else if ("1.2.156.10260.4.1.5".equals(sOid)){
					return null;
				}else{ 

				String cagURL = "";
				try{	

					Properties prop = new Properties();
					// The properties resource is read from the classpath on every call; if it is
					// missing, getResourceAsStream gives null, load throws, cagURL becomes null,
					// and the online lookup is skipped so the result is null.
					prop.load(getClass().getClassLoader().getResourceAsStream("alderel.properties"));
					cagURL = prop.getProperty("cagURL");
					
				}catch(Exception ex){
					cagURL = null;
				}
				if (cagURL!=null && !"".equals(cagURL))
					bRet = getCertInfoOnLine(sOid, oCert, cagURL);
				else 
					bRet = null;

				}

				}else if ("1.2.156.10260.4.1.5".equals(sOid)){
					// Switch absent or not "1": "1.2.156.10260.4.1.5" falls back to entry
					// "1.2.156.1.8888.148" of the nested extension, and every other OID ends as
					// null.
					bRet = getAlderelCertInfo("1.2.156.1.8888.148", oCert);
				}else{
					bRet = null;
				}			
			
		}

		// Values from getCAGCertInfo were turned into bytes with getBytes in the default charset,
		// so this conversion round-trips them within one JVM.
		if (bRet != null)
			sInfo = new String(bRet);
		return sInfo;
	}
	/**
	 * Unparseable bytes give a null certificate; each reader catches the resulting
	 * NullPointerException itself, so this returns null rather than throwing.
	 */
	public String getCertExtInfo(String sOid, byte[] bCert){
		Certificate oCert = getCertFromBuffer(bCert);
		return getCertExtInfo(sOid, (X509Certificate)oCert);
	}
	/**
	 * Hashes the whole buffer in one call; both the algorithm and provider names are required, and
	 * any failure prints and returns null.
	 */
	public byte[] digest(byte[] bData, String sAlg, String sProviderName){
		MessageDigest md = null;
		byte[] bDgt = null;
		try{
			md = MessageDigest.getInstance(sAlg, sProviderName);	
		}catch(Exception e){
			printErr("digest getInstance error:",e);
			return null;
		}
		try{	 
			bDgt = md.digest(bData);	
		}catch(Exception e){
			printErr("digest error:",e);
			return null;
		}
		return bDgt;
	}

	/**
	 * Produces iByteLen bytes through generateSeed, not nextBytes, from the SecureRandom algorithm
	 * sAlg in the named provider. An unknown algorithm or provider, or a negative length, is
	 * printed and yields null.
	 */
	public byte[] random(int iByteLen,String sAlg, String sProviderName){
		SecureRandom random = null;
		byte[] seed = null;
		try{
			random = SecureRandom.getInstance(sAlg, sProviderName);
		}catch(Exception e){
			printErr("randm getInstance error:",e);
			return null;
		}
		try{
			seed = random.generateSeed(iByteLen);
		}catch(Exception e){
			printErr("random generateSeed error:",e);
		}
		return seed;
	}

	/**
	 * sAlg serves as both the SecretKeySpec algorithm and the Cipher transformation, e.g. "DESede"
	 * or "AES", so the provider's default mode and padding apply. No IV is supplied or returned,
	 * so decrypt with the same arguments restores the data only for transformations that need
	 * none. An empty or null key makes SecretKeySpec throw, and null is returned.
	 */
	public byte[] encrypt(byte[] bData,byte[] bKey, String sAlg, String sProviderName){
		byte[] bCipher = null;
		Cipher cipher = null;
		SecretKeySpec oKeySpec = null;
		try{
			oKeySpec = new SecretKeySpec(bKey,sAlg);
		}catch(Exception e){
			printErr("encrypt create SecretKeySpec error:",e);
			return null;
		}
		try{
			cipher = Cipher.getInstance(sAlg, sProviderName);
		}catch(Exception e){
			printErr("encrypt cipher getInstance error:",e);
			return null;
		}
		try{
			cipher.init(Cipher.ENCRYPT_MODE,oKeySpec);
		}catch(Exception e){
			printErr("encrypt cipher init error:",e);
			return null;
		}
		try{
			bCipher = cipher.doFinal(bData);
		}catch(Exception e){
			printErr("encrypt cipher doFinal error:",e);
			return null;
		}
		return bCipher;
	}
	/**
	 * Counterpart of encrypt: key, sAlg and provider must match those used for encryption; a
	 * padding or length error in doFinal, such as one caused by a wrong key under PKCS5 padding,
	 * prints and returns null.
	 */
	public byte[] decrypt(byte[] bCipher,byte[] bKey, String sAlg,String sProviderName){
		byte[] bDecipher = null;
		Cipher cipher = null;
		SecretKeySpec oKeySpec = null;
		try{
			oKeySpec = new SecretKeySpec(bKey,sAlg);
		}catch(Exception e){
			printErr("decrypt create SecretKeySpec error:",e);
			return null;
		}
		try{
			cipher = Cipher.getInstance(sAlg, sProviderName);
		}catch(Exception e){
			printErr("decrypt cipher getInstance error:",e);
			return null;
		}
		try{
			cipher.init(Cipher.DECRYPT_MODE,oKeySpec);
		}catch(Exception e){
			printErr("decrypt cipher init error:",e);
			return null;
		}
		try{
			bDecipher = cipher.doFinal(bCipher);
		}catch(Exception e){
			printErr("decrypt cipher doFinal error:",e);
			return null;
		}
		return bDecipher;
	}

	/**
	 * Returns -1 when the subject is outside its validity period or no chain links it to a signer.
	 * Otherwise it returns the chain result 1, or, with revocation checking on, the code of the
	 * last checker that ran. Worked cases: iCfg 0 skips revocation; iCfg 1 tries local, then LDAP,
	 * then URL, stopping at a result of 0; iCfg 5 tries local, then LDAP only.
	 */
	private int verifyUserCert(X509Certificate subject,List certChain,int iCfg){
	    int cfg;
	    int verify;

	    //首先验证证书有效期
	    try
	    {
		subject.checkValidity();
	    }
	    catch(Exception e)
	    {
		    return -1;
	    }

	    // Copy of the supplied chain that verifyLocalCertChain extends with each locally
	    // configured chain it loads; the revocation checkers receive this combined list.
	    List oSigners = new ArrayList(certChain);
	    // First the subject must be signed by some certificate in the supplied chain; then each
	    // other member must itself be signed through a locally configured chain, and the loop
	    // stops at the first -1.
	    verify = verifyCertChain(certChain, subject);
	    //证书链中除被验证证书外的每张证书都须由本地证书链签发
	    for (int i = 0; verify != -1 && i < certChain.size(); i++)
		if (!subject.equals(certChain.get(i)))
		    verify = verifyLocalCertChain((X509Certificate)certChain.get(i), oSigners);
	    if ( verify == -1 )
	    {
		// Fallback when either test fails: the subject is checked directly against the locally
		// configured chains, so a subject issued by a local CA passes even with an unusable
		// supplied chain.
		verify = verifyLocalCertChain(subject, oSigners);
		if (verify == -1 )
		    return -1;
	    }

	    if ( verify != -1 )
	    {
		// bit 1: check revocation; bit 4: LDAP only, otherwise LDAP then URL
		if ( (iCfg&1) != 0 )
		{
		    // A result of 0 from the local checker ends revocation checking; any other value is
		    // replaced by the result of the next checker that runs.
		    CertIsRevoke cr = new CertIsRevokeFromLocal();
		    verify = cr.certIsRevoked(subject, oSigners);
		    if (verify != 0)
		    {

			cfg = iCfg&4;
			if (cfg ==4)
			{
				verify = new CertIsRevokeFromLocalLdap().certIsRevoked(subject, oSigners);
			}

			if (cfg ==0){
				verify = new CertIsRevokeFromLocalLdap().certIsRevoked(subject, oSigners);
				if (verify != 0){		    
					verify = new CertIsRevokeFromUrl().certIsRevoked(subject, oSigners);
				}
			}
		    }
		}
	    }
	    return verify;
	}
	
	/**
	 * Builds trust from the classpath. CertChain.properties gives CertChainNum and, per index i, a
	 * Base64 PKCS7 chain CertChain<i> and a Base64 signature Sign<i>; CA.der holds the certificate
	 * whose key must have signed each chain string. Signed chains are appended to oSigners and
	 * tried with verifyCertChain, and the first result other than -1 is returned. A missing
	 * resource, a bad count or no matching chain gives -1.
	 */
	private int verifyLocalCertChain(X509Certificate subject, List oSigners){
	    int verify = -1;
	    Properties prop = null;
	    
	    try{ 	
		    prop = new Properties();
		    prop.load(getClass().getClassLoader().getResourceAsStream("CertChain.properties"));	    
	    }catch(Exception e){
		    return -1;
	    }   
	    //读取证书链
	    List certs = null;
	    ByteArrayInputStream bIn = null;
		    CertificateFactory cf = null;
		    CertPath oCertPath = null;
		    InputStream caCertIn = null;
		    byte[] bCACert = null;
		    boolean isSign = false;
		    
	    try{
	    	
	// A missing or non-numeric CertChainNum makes Integer.valueOf throw NumberFormatException,
	// which the outer catch turns into -1.
	String certChainNum = prop.getProperty("CertChainNum");
	int chainNum = Integer.valueOf(certChainNum);
	String certChain = "";
	String sign = "";
	
	try{	
		caCertIn = getClass().getClassLoader().getResourceAsStream("CA.der");
		bCACert = new byte[caCertIn.available()];
	    caCertIn.read(bCACert);
	}catch(Exception e){
		return -1;
	}finally{
		if(caCertIn != null){
	           try{
	        	   caCertIn.close();
	           }catch(Exception ex){}
	       }
	}
	
	
	for (int i=0;i<chainNum;i++)
	{
	    // Unset or empty entries are skipped, so the configured indices may have gaps below
	    // CertChainNum.
	    certChain = prop.getProperty("CertChain"+i);
	    sign = prop.getProperty("Sign"+i);
	    isSign = false;

			if (certChain!=null && !"".equals(certChain) && sign!=null && !"".equals(sign)){
				try{
					X509Certificate oCert = (X509Certificate)getCertFromBuffer(bCACert);
					if(!isSign){
						// The signature covers the Base64 text of the chain as stored, converted
						// with the default charset, not the decoded PKCS7 bytes. A second provider
						// name is tried only when the first does not verify, which includes the
						// first provider not being installed.
						isSign = verifySign(certChain.getBytes(),base64Decode(sign),"SHA1withRSA",oCert,"SunRsaSign");
					}
					if(!isSign){
						isSign = verifySign(certChain.getBytes(),base64Decode(sign),"SHA1withRSA",oCert,"IBMJCE");
					}
				}catch(Exception e){
					isSign = false;
				}
			}
			if( isSign ){
			    try{
				// base64Decode returns null on bad input, which makes the stream constructor
				// throw; that chain is skipped and the loop continues.
				bIn = new ByteArrayInputStream(base64Decode(certChain));	    
			    }catch(Exception e){
				continue;
			    }
			    try{
				    cf = CertificateFactory.getInstance("X.509");
				    oCertPath = cf.generateCertPath(bIn,"PKCS7");
			    }catch(Exception e){
				continue;
			    }
			    try{
				    certs = oCertPath.getCertificates();	
			    }catch(Exception e){
				continue;
			    }
			    
			    // Certificates are added before the subject is checked, so chains that do not sign
			    // this subject still end up in oSigners for the later revocation checks.
			    oSigners.addAll(certs);
			    verify = verifyCertChain(certs,subject);
			    if (verify != -1)  
				return verify;
			}
	}
	
	return verify;
	    	
	    }catch(Exception e){return -1;}

	}
	
	private String initLocalURL(String url) 
	{
		return url;
	}
	
	/**
	 * Returns 1 as soon as the public key of any certificate in certChain verifies the subject's
	 * signature, and -1 if none does, if the list is null or empty, or if the subject is outside
	 * its validity period. Only that single signing link is checked; the order in which candidates
	 * are tried depends on the first certificate.
	 */
	private int verifyCertChain(List certChain,X509Certificate subject)
	{
	    int nRtn=1;
	    if(certChain==null)
		    return -1;

	    int i = 0;
	    int size = certChain.size();
	    if (size <= 0)
		    return -1;
		    
		    List newCertChain;
	    while (size > 0)
	    {
		i++;
		try
		{
			subject.checkValidity();
		}
		catch(Exception e)
		{
				nRtn = -1;
				return nRtn;
		}
		
		// The first certificate sets the direction: if it is not self-issued the list is walked
		// front to back, otherwise back to front.
		X509Certificate firstCert = (X509Certificate)(certChain.get(0));

		String firstIssuerName = firstCert.getIssuerDN().getName();
		String subjectName = firstCert.getSubjectDN().getName();

	
		
		newCertChain = new ArrayList();
		
		X509Certificate issuer;
		if (!firstIssuerName.equals(subjectName))
		{
		    for (int m=certChain.size()-1; m>=0; m--)
		    {
			newCertChain.add(certChain.get(m));
		    }

		    // Reversing and indexing at size-1 picks certChain.get(n - size) for a list of n, i.e.
		    // index 0, 1, 2 as size counts down; e.g. [leaf, intermediate, root] tries the leaf,
		    // then the intermediate, then the root.
		    issuer = (X509Certificate)(newCertChain.get(size-1));
		}
		else
			issuer = (X509Certificate)(certChain.get(size-1));
		
		// In the self-issued case the issuer was certChain.get(size-1), so a list that starts with
		// a root is tried from its last entry back to index 0; decrementing size moves to the next
		// candidate in both cases.
		size--;
		PublicKey pk = issuer.getPublicKey();
		try
		{
				// An exception from verify means this candidate is not the signer; after the last
				// candidate (i equals the list length) the loop stops with -1.
				subject.verify(pk);
				nRtn = 1;
				break;
		}
		catch(Exception e)
		{
				nRtn = -1;
				if (i == certChain.size())
					break;
		}

	    }
	    return nRtn;
	}

	/**
	 * Milliseconds; takes effect on the next verifyCert or verifyCertSM2 call, which pushes the
	 * value to FetchCRL.
	 */
	public void SetVerifyTimeout(int timeout)
	{
	    m_verifyTimeout = timeout;
	}
	
	/**
	 * bChain must be a PKCS7-encoded certificate path; a parse failure is printed and returns -1
	 * before the timeouts are set. The return codes are those of verifyUserCert.
	 */
	public int verifyCert(X509Certificate oCert,byte[] bChain, int iCfg){
		List certs = null;
		ByteArrayInputStream bIn = null;
		CertificateFactory cf = null;
		CertPath oCertPath = null;
		try{
			bIn = new ByteArrayInputStream(bChain);	    
		 	cf = CertificateFactory.getInstance("X.509");
			
		 	oCertPath = cf.generateCertPath(bIn,"PKCS7");
		 	certs = oCertPath.getCertificates();
		}
		catch(Exception e)
		{
			printErr("verifyCert getCertificates error:",e);
			return -1;
		}

		// Connect and read timeouts are both set to m_verifyTimeout before any revocation lookup
		// can run.
		FetchCRL.SetConnectTimeout(m_verifyTimeout);
		FetchCRL.SetReadTimeout(m_verifyTimeout);
		return verifyUserCert(oCert,certs,iCfg);
	}

	public int verifyCert(byte[] bCert,byte[] bChain, int iCfg){
		Certificate subject = getCertFromBuffer(bCert);
		if (subject == null){
			printErr("verifyCert getCertFromBuffer error:",null);		
			return -1;	
		}
		return verifyCert((X509Certificate)subject,bChain,iCfg);
	}

	/**
	 * Returns 0 when expired, -1 before the start date, otherwise the whole days left, truncated:
	 * 36 hours left is 129600000 ms / 86400000 = 1. A certificate with less than one day left also
	 * returns 0, the same value as an expired one.
	 */
	public int getValidDays(X509Certificate oCert){
	   Date date=new Date();

		Date oNA =  oCert.getNotAfter();
		Date oNB =  oCert.getNotBefore();

		if (date.after(oNA)){
			printErr("This certificate is expired.",null);		
			return 0;
		}
		if (date.before(oNB)){
			printErr("This certificate hasn't become effective.",null);		
			return -1;
		}
	   	return (int)((oNA.getTime() - date.getTime())/86400000);
	}
	
	/**
	 * Unparseable bytes make getCertFromBuffer return null, and the call below then throws
	 * NullPointerException to the caller.
	 */
	public int getValidDays(byte[] bCert){
		X509Certificate oCert = (X509Certificate) getCertFromBuffer(bCert);
		return getValidDays(oCert);
	}
	
	/**
	 * RSA-encrypts data with the given public key. For two specific provider names, sAlg is
	 * ignored and a fixed PKCS#1 transformation string for that provider is used; for any other
	 * provider, sAlg is used as given. A null sProvider throws in equals and is reported like any
	 * other getInstance failure.
	 */
	public byte[] encryptByPublicKey(PublicKey pk,byte[] data, String sAlg,String sProvider) {
		Cipher cipher = null;
		byte[] bRet = null;
		try {
			if(sProvider.equals("SwxaJCE")){
				sAlg = "RSA/ECB/PKCS1Padding";
			}else if(sProvider.equals("FishermanJCE")){
				sAlg = "RSA/2/PKCS1PADDING";	
			}
			
			cipher = Cipher.getInstance(sAlg, sProvider);
		} catch (Exception e) { printErr("encryptByPublicKey cipher getInstance error:",e); return null; }   	
		try {
			cipher.init(Cipher.ENCRYPT_MODE, pk);
		} catch (Exception e) { printErr("encryptByPublicKey cipher init error:",e); return null; }
		try {
			bRet = cipher.doFinal(data);
		} catch (Exception e) { printErr("encryptByPublicKey cipher encrypt error:",e); return null; }
		return bRet;
	}

	/**
	 * Counterpart of encryptByPublicKey with the same provider-name overrides; for one of the two
	 * names the transformation string here differs from the one used for encryption, so both
	 * methods must be changed together.
	 */
	public byte[] decryptByPrivateKey(PrivateKey pk,byte[] bCipher, String sAlg,String sProvider) {
		Cipher cipher = null;
		byte[] bRet = null;
		try {
			if(sProvider.equals("SwxaJCE")){
				sAlg = "RSA/ECB/PKCS1Padding";
			}else if(sProvider.equals("FishermanJCE")){
				sAlg = "RSA/1/PKCS1PADDING";	
			}
			cipher = Cipher.getInstance(sAlg, sProvider);
		} catch (Exception e) { printErr("decryptByPrivateKey cipher getInstance error:",e); return null; }
		try {
			cipher.init(Cipher.DECRYPT_MODE, pk);
		} catch (Exception e) { printErr("decryptByPrivateKey cipher init error:",e); return null; }
		try {

			bRet = cipher.doFinal(bCipher);
		} catch (Exception e) { printErr("decryptByPrivateKey cipher decrypt error:",e); return null; }
		return bRet;
	}

	/**
	 * Hybrid envelope keyed by a store alias. ENCRYPT_MODE draws a 16-byte random key, encrypts
	 * data with Sdbi under it, RSA-encrypts the key for the alias's certificate, and returns the
	 * key block followed by the data. DECRYPT_MODE splits the input at the RSA modulus size,
	 * decrypts the key with the alias's private key and passes the rest to Sdbi. Any other iMode
	 * returns null; encryption errors are printed and give null, decryption errors are thrown.
	 */
	public byte[] envelope(int iMode,byte[] data,KeyStore oKeyStore,String sAlias,String sPin,String sAlg,String sProvider,String sAlgProvider){
		byte[]  envelope = null;
		if(iMode == Cipher.ENCRYPT_MODE){
		try{
			// The random algorithm name depends on the cipher provider, but random() draws from
			// sProvider, so that provider must implement the chosen name.
			String ranAlg="SHA1PRNG";
			if(sAlgProvider.equals("SwxaJCE"))
					ranAlg="RND"; 
			else if(sAlgProvider.equals("FishermanJCE"))
					ranAlg="TrueRandom"; 
			
			byte[] bRan = random(16,ranAlg,sProvider);

			Sdbi sdbi = new Sdbi();
			byte[] encrypt_data = sdbi.SDBIEncryptData(data,bRan);

			Certificate oCert = getCertFromStore(oKeyStore,sAlias,sPin);
			PublicKey publicKey = oCert.getPublicKey();
			byte[] encrypt_key = encryptByPublicKey(publicKey,bRan,sAlg,sAlgProvider);

			envelope = getMergeBytes(encrypt_key,encrypt_data);
		}catch(Exception ex){ ex.printStackTrace(); }
		}
		if(iMode == Cipher.DECRYPT_MODE){

			Certificate oCert = getCertFromStore(oKeyStore,sAlias,sPin);
			PublicKey publicKey = oCert.getPublicKey();
			byte[] bPublicKey = publicKey.getEncoded();
			int keyLen = 0;
			X509EncodedKeySpec spec = new X509EncodedKeySpec(bPublicKey);
			try{
				KeyFactory keyfac = KeyFactory.getInstance("RSA");
				RSAPublicKey rsaKey = (RSAPublicKey)(keyfac.generatePublic(spec));
					// RSA ciphertext is as long as the modulus in bytes, rounded up: 2048 bits
					// give (2048+7)/8 = 256, and a 1025-bit modulus gives 129. If this parse
					// fails, keyLen stays 0 and the whole input is treated as data.
					keyLen = (rsaKey.getModulus().bitLength()+7)/8;
			}catch(Exception e){e.printStackTrace();}

			byte[] encrypt_key = new byte[keyLen];
			int aCount = data.length;
			// Input shorter than keyLen gives a negative array size and throws; the split assumes
			// the envelope was built for this same certificate.
			byte[] encrypt_data = new byte[data.length-keyLen];
			for(int j=0;j<keyLen;j++){
				encrypt_key[j] = data[j];
			}
			for(int j=keyLen;j<aCount;j++){
				encrypt_data[j-keyLen] = data[j];
			}

			byte[] bKey = decryptByPrivateKey((PrivateKey)getPrivateKeyFromStore(oKeyStore,sAlias,sPin),encrypt_key,sAlg,sAlgProvider);

			Sdbi sdbi = new Sdbi();
			envelope = sdbi.SDBIDecryptData(encrypt_data,bKey);
		}
		return envelope;
	}

	/**
	 * Same envelope format as the KeyStore overload, with the certificate and private key passed
	 * directly; sProviderName supplies the random bytes, and sAlgProvider the RSA cipher.
	 */
	public byte[] envelope(int iMode,byte[] data,Certificate oCert,PrivateKey oPrivateKey,String sAlg,String sProviderName,String sAlgProvider){
		byte[]  envelope = null;
		if(iMode == Cipher.ENCRYPT_MODE){
		try{
			String ranAlg="SHA1PRNG";
			if(sAlgProvider.equals("SwxaJCE"))
					ranAlg="RND"; 
			else if(sAlgProvider.equals("FishermanJCE"))
					ranAlg="TrueRandom"; 
			byte[] bRan = random(16,ranAlg,sProviderName);

			Sdbi sdbi = new Sdbi();
			byte[] encrypt_data = sdbi.SDBIEncryptData(data,bRan);

			PublicKey publicKey = oCert.getPublicKey();
			byte[] encrypt_key = encryptByPublicKey(publicKey,bRan,sAlg,sAlgProvider);
			envelope = getMergeBytes(encrypt_key,encrypt_data);
		}catch(Exception ex){ ex.printStackTrace(); }
		}
		if(iMode == Cipher.DECRYPT_MODE){
			PublicKey publicKey = oCert.getPublicKey();
			byte[] bPublicKey = publicKey.getEncoded();
			int keyLen = 0;
			X509EncodedKeySpec spec = new X509EncodedKeySpec(bPublicKey);
			try{
				KeyFactory keyfac = KeyFactory.getInstance("RSA");
				RSAPublicKey rsaKey = (RSAPublicKey)(keyfac.generatePublic(spec));
					keyLen = (rsaKey.getModulus().bitLength()+7)/8;
			}catch(Exception e){e.printStackTrace();}

			byte[] encrypt_key = new byte[keyLen];
			int aCount = data.length;
			byte[] encrypt_data = new byte[data.length-keyLen];
			for(int j=0;j<keyLen;j++){
				encrypt_key[j] = data[j];
			}
			for(int j=keyLen;j<aCount;j++){
				encrypt_data[j-keyLen] = data[j];
			}

			byte[] bKey = decryptByPrivateKey(oPrivateKey,encrypt_key,sAlg,sAlgProvider);

			Sdbi sdbi = new Sdbi();
			envelope = sdbi.SDBIDecryptData(encrypt_data,bKey);
		}
		return envelope;
	}
	/**
	 * Same format again, with the random algorithm and the data cipher chosen by the caller.
	 * encAlg sets the key size: a name starting with "DESede" gives 24 bytes, any other name
	 * starting with "DES" gives 8, a name containing "TripleDES" gives 24, and anything else gives
	 * 16. DES-family names go through encrypt/decrypt with encAlg on sAlgProvider; all others use
	 * Sdbi whatever encAlg says.
	 */
	public byte[] envelope(int iMode,byte[] data,Certificate oCert,PrivateKey oPrivateKey,String sAlg,String sProviderName,String sAlgProvider,String ranAlg,String encAlg){
		byte[]  envelope = null;
		if(iMode == Cipher.ENCRYPT_MODE){
		try{
			int iByteLen=0;
			if (encAlg.indexOf("DES") == 0){
				iByteLen = encAlg.indexOf("DESede") == 0 ? 24 : 8;
			}else if (encAlg.indexOf("TripleDES") >= 0){
				iByteLen = 24;
			}else{
				iByteLen = 16;
			}
			byte[] bRan = random(iByteLen,ranAlg,sProviderName);
			byte[] encrypt_data = null;
			Sdbi sdbi = new Sdbi();
			if(encAlg.indexOf("DES") == 0){
				encrypt_data =  encrypt(data,bRan,encAlg,sAlgProvider);
			}else if(encAlg.indexOf("TripleDES") >= 0){
				encrypt_data =  encrypt(data,bRan,encAlg,sAlgProvider);
			}else{
				encrypt_data = sdbi.SDBIEncryptData(data,bRan);
			}
			PublicKey publicKey = oCert.getPublicKey();
			byte[] encrypt_key = encryptByPublicKey(publicKey,bRan,sAlg,sAlgProvider);
			envelope = getMergeBytes(encrypt_key,encrypt_data);
		}catch(Exception ex){ ex.printStackTrace(); }
		}
		if(iMode == Cipher.DECRYPT_MODE){
			PublicKey publicKey = oCert.getPublicKey();
			byte[] bPublicKey = publicKey.getEncoded();
			int keyLen = 0;
			X509EncodedKeySpec spec = new X509EncodedKeySpec(bPublicKey);
			try{
				KeyFactory keyfac = KeyFactory.getInstance("RSA");
				RSAPublicKey rsaKey = (RSAPublicKey)(keyfac.generatePublic(spec));
					keyLen = (rsaKey.getModulus().bitLength()+7)/8;
			}catch(Exception e){e.printStackTrace();}

			byte[] encrypt_key = new byte[keyLen];
			int aCount = data.length;
			byte[] encrypt_data = new byte[data.length-keyLen];
			for(int j=0;j<keyLen;j++){
				encrypt_key[j] = data[j];
			}
			for(int j=keyLen;j<aCount;j++){
				encrypt_data[j-keyLen] = data[j];
			}
			byte[] bKey = decryptByPrivateKey(oPrivateKey,encrypt_key,sAlg,sAlgProvider);
			
			// Decryption must classify encAlg exactly as encryption did above, or the Sdbi and
			// cipher branches will not match.
			if (encAlg.indexOf("DES") == 0){
				envelope = decrypt(encrypt_data, bKey,encAlg, sAlgProvider);
			}else if (encAlg.indexOf("TripleDES") >= 0){ 
				envelope = decrypt(encrypt_data, bKey,encAlg, sAlgProvider);
			}else{
				Sdbi sdbi = new Sdbi();
				envelope = sdbi.SDBIDecryptData(encrypt_data,bKey);
			}
		}
		return envelope;
	}

	/*********************************************************
	 * 函数说明：实现SM2非对称加密算法的主密钥生成、对称加密、对称 
	 * 		     解密以及数字信封的组装过程
	 * 参数说明：
	 *	iMode==1   表示组装的数字信封
	 *	iMode==2   表示解开的密文
	 *	inputdata 表示原明或者密文数据
	 *	keystore  表示密钥库
	 *	provider  密码服务提供者
	 *	algProvider 密码算法提供者
	 *	skeyPin 保护私钥的保护口令
	 *  keynum  非对称加密密钥空间
     *
	 **********************************************************/
	byte[]  envelopeSM2_P7(int iMode,byte[] inputdata,KeyStore keystore,String provider,String algProvider, String skeyPin,int keynum) throws Exception
	{
		// Encryption builds a ContentInfo around EnvelopedData holding one recipient record
		// (version 1, an identifier built from the chosen certificate's serial and a DN, a
		// key-algorithm SEQUENCE, and the encrypted SM1 key) and SM1/ECB/PKCS5PADDING ciphertext
		// from algProvider. Decryption reads back the first recipient's fourth element and the
		// encrypted content.
		byte[]		outdata = null;	

		if(iMode==Cipher.ENCRYPT_MODE) {
	
	           DERObjectIdentifier conType   = new DERObjectIdentifier("1.2.840.113549.1.7.1");
	           ASN1Encodable[] algorithmIdentifier = new ASN1Encodable[2];
 	           algorithmIdentifier[0]=new DERObjectIdentifier("1.2.156.10197.1.102");
	           algorithmIdentifier[1]=new DERNull();
 	           DERSequence ds = new DERSequence(algorithmIdentifier);

		   AlgorithmIdentifier encryptAlg=new AlgorithmIdentifier(ds);
		   ASN1Encodable[] recipientInfo    = new ASN1Encodable[4];
		   DERInteger  version = new DERInteger(1);
		   recipientInfo[0] = version;
		   X509Name  nameDN = null; 
	           DERInteger serialNumber = null; 
			   
		   // The loop keeps overwriting sAlias, so the last alias the store lists is used; with no
		   // aliases or a null enumeration, sAlias stays null and the certificate lookup below
		   // fails, throwing out of this method.
		   Enumeration oEnum = getAliasEnum(keystore); 
		   String sAlias = null; 
		   if (oEnum != null){
		       while(oEnum.hasMoreElements()){
			       sAlias = (String)oEnum.nextElement();
			}	
		    }
		    else
		    {
			   System.out.println("alias is null");
		    }
				   
		    Certificate  oCert = getCertFromStore(keystore, sAlias,  skeyPin);			
			
			ASN1InputStream	asn1Input = new ASN1InputStream( new ByteArrayInputStream(oCert.getEncoded()));		
			DERObject	    asn1X509 = asn1Input.readObject();    

			Key key = null;
	        // The 256-bit SM1 key is generated by provider, while the content cipher and the SM2
	        // key encryption below run on algProvider.
	        KeyGenerator kg = KeyGenerator.getInstance("SM1",provider);
	        kg.init(256);
	        key = kg.generateKey();
		   
	        if(key == null) {
				System.err.println("fail！");
		     }
		    else
		     {
		    	System.out.println("ok！");
		     }
	        byte[] symmetrykey = key.getEncoded();	 
	        // encryptByPublicKeySM2 encrypts under the key pair selected by keynum in algProvider,
	        // not under the certificate's key; the certificate only fills the recipient
	        // identifier.
	        byte[] encryptedKey =       encryptByPublicKeySM2(symmetrykey,algProvider,keynum);				
			X509CertificateStructure x509 = X509CertificateStructure.getInstance(asn1X509);
			serialNumber = new DERInteger(x509.getSerialNumber().getValue());   
			String dn=((X509Certificate)oCert).getSubjectX500Principal().getName();
			nameDN = new X509Name(dn);
			IssuerAndSerialNumber issuer = new IssuerAndSerialNumber(nameDN,serialNumber);				  
			recipientInfo[1] =   issuer.getDERObject();
	 		DERObjectIdentifier keyidentifier=new DERObjectIdentifier("1.2.156.10197.1.301.3");
	        DERSequence keyseq=new DERSequence(keyidentifier);
	        recipientInfo[2]=keyseq;
			recipientInfo[3] = new DEROctetString(encryptedKey);		
			
			Cipher cipher = Cipher.getInstance("SM1/ECB/PKCS5PADDING", algProvider);
			cipher.init(Cipher.ENCRYPT_MODE, key);
			byte[] encryptedText = cipher.doFinal(inputdata);
			EncryptedContentInfo encryptedContent = new EncryptedContentInfo(conType,encryptAlg,new DEROctetString(encryptedText));
	        DERSequence recipientInfoSeq=new DERSequence(recipientInfo);
			DERSet recipientInfoSet=new DERSet(recipientInfoSeq);    
			
	        DERObjectIdentifier envelopeIdentifier=new DERObjectIdentifier("1.2.840.113549.1.7.3");
			// Originator info and unprotected attributes are null, so the encoding carries only
			// the recipients and the encrypted content.
			EnvelopedData envelope = new EnvelopedData(null,recipientInfoSet,encryptedContent,null);
			ContentInfo contentInfo=new ContentInfo(envelopeIdentifier,envelope);
			outdata =contentInfo.getEncoded();
			
		

		}
		else {
			   // Decryption expects the layout written above: the first entry of the recipient
			   // set, whose element 3 is an OCTET STRING. The casts throw for any other shape, and
			   // those errors leave this method.
			   ContentInfo contentinfo=ContentInfo.getInstance(ASN1Object.fromByteArray(inputdata));
			   EnvelopedData parsedEnvelope = new EnvelopedData((DERSequence)contentinfo.getContent());
			   
			   EncryptedContentInfo encryptedContentInfo=parsedEnvelope.getEncryptedContentInfo();
			   
			   DERSet recipientInfos=(DERSet)parsedEnvelope.getRecipientInfos();  
	
			   DERSequence recipientInfoSeq=(DERSequence)recipientInfos.getObjectAt(0); 
			   DEROctetString encKey=(DEROctetString)recipientInfoSeq.getObjectAt(3); 
			   
			   byte[] bEncKey= encKey.getOctets();
			   // The encrypted key must itself parse as a DER SEQUENCE; it is re-encoded as DER
			   // before decryption.
			   DERSequence encKeySeq=(DERSequence)DERSequence.getInstance(ASN1Object.fromByteArray(bEncKey));
			   byte[] bEncKeyDer=encKeySeq.getDEREncoded();
			   
			   // keynum must equal the value used at encryption so that the provider regenerates
			   // the same key pair.
			   byte[] decryptedKey = decryptByPrivateKeySM2(bEncKeyDer,keynum,algProvider,"SM2");

				DEROctetString encryptedContent = (DEROctetString)encryptedContentInfo.getEncryptedContent();
               byte[] bEncryptedContentDer = encryptedContent.getDEREncoded();
               byte[] bEncryptedContent = new byte[encryptedContent.getOctets().length];
               // Copies the last n bytes of the OCTET STRING's DER form, n being its content
               // length, which are the content octets; e.g. a 20-byte string encodes as 22 bytes,
               // and copying starts at index 2.
               System.arraycopy(bEncryptedContentDer,bEncryptedContentDer.length-bEncryptedContent.length,bEncryptedContent,0,bEncryptedContent.length);	
				//for SM1 
							
			      SecretKeySpec oKeySpec = new SecretKeySpec(decryptedKey,"SM1");	
			      // symetryDecryptBySM2 uses its own fixed provider name, not algProvider.
			      outdata = symetryDecryptBySM2(oKeySpec,"SM1/ECB/PKCS5PADDING",bEncryptedContent);
			   
		}
	    return outdata;
	}

	/*********************************************************
	 * 函数说明：实现SM2非对称密码的加密
	 * 参数说明：
	 *	plain   要加密的明文数据
	 *	provider  密码算法提供实现
     *	keynum    产生密钥的编号，表征随机密钥空间
	 *	 
	 **********************************************************/
	 public byte[] encryptByPublicKeySM2(byte[] plain, String provider,int keynum) {
			
			// keynum shifted left 16 bits is passed to initialize, e.g. keynum 3 gives 196608;
			// decryptByPrivateKeySM2 does the same, so both sides need equal keynum. If key
			// generation fails, kp stays null, and the encryption step catches the
			// NullPointerException and returns null.
			String transformation = "SM2";
			KeyPair kp = null;
			byte[] tEncrypt = null;

			KeyPairGenerator kpg= null;

			try {					
				kpg = KeyPairGenerator.getInstance("SM2", provider);
				kpg.initialize(keynum<<16);    //SM2 密钥初始化

				kp = kpg.genKeyPair();
			}
			
			catch ( Exception e ) {
				System.out.println(e.getMessage());
			}

			Cipher cipher = null;
		     try {
				cipher = Cipher.getInstance(transformation, provider);
			
				cipher.init(Cipher.ENCRYPT_MODE, kp.getPublic());

				tEncrypt = cipher.doFinal(plain);
			
			} catch ( Exception e ) {
				System.out.println(transformation + " Mode Encrypt and Decrypt ERROR!");
				e.printStackTrace();
			}

		
		return tEncrypt;
	}
	
	/*********************************************************
	 * 函数说明：实现SM2密码对称密钥的产生和数据对称加密
	 * 参数说明：
	 *	@param plain   数据明文
	 *  @param alg		密码算法名称
	 *	@param transformation对称加密算法填充格式
	 *	@param provider  密码算法提供者
	 *	@return 返回加密数据
	 **********************************************************/
	 public byte[] symetryEncryptBySM2(byte[] plain, String alg,String transformation,String provider)  {
		
		// Generates a new 256-bit key of algorithm alg from provider on each call, then encrypts
		// plain with transformation; success and failure messages are printed, and null is
		// returned on exception.
		Key key = null;
		int keylength = 256;
		byte[] tEncrypt = null;
        try{
        	KeyGenerator kg = KeyGenerator.getInstance(alg,provider);
        	kg.init(keylength);
        	key = kg.generateKey();
        
	        if(key == null) {
			    System.err.println("fail！");
		    }
		else
		   {
			System.out.println("ok！");
		   }
		    Cipher cipher = null;
			cipher = Cipher.getInstance(transformation, provider);
			cipher.init(Cipher.ENCRYPT_MODE, key);
			tEncrypt = cipher.doFinal(plain);

			if(tEncrypt == null)
		    {
			 System.err.println(transformation+" Mode Encrypt ERROR! Return value is NULL!");
		    }
		    else
		    {
			 System.err.println(transformation+" Mode Encrypt Success!");
		    }	
		
		}catch ( Exception e ) {
		   e.printStackTrace();		        
		   }		
		return tEncrypt;
	}

	 
	  /*********************************************************
	  * 函数说明：实现使用SM1算法对数据密文进行解密
	  * 参数说明：
	  *	key   数据密钥
	  *	transformation对称加密算法填充格式
	  *	cipherText  SM1 算法加密后的数据密文
	  *	 
	  **********************************************************/
	private static byte[] symetryDecryptBySM2(Key key,String transformation,byte[] cipherText) {
		
		// Decrypts with a hard-coded provider name, whichever provider produced the ciphertext;
		// errors print a stack trace and give null.
		Cipher cipher = null;
		byte[] tDecrypt = null;
		
		try{ 
		   cipher = Cipher.getInstance(transformation, "FishermanJCE");
		   cipher.init(Cipher.DECRYPT_MODE, key);
	       tDecrypt = cipher.doFinal(cipherText);

			if(tDecrypt == null)
		    {
			 System.err.println(transformation+" Mode Decrypt ERROR! Return value is NULL!");
		    }
		    
		}catch ( Exception e ) {
		   e.printStackTrace();		
		        
		   }		
		return tDecrypt;
	}
	
	/*********************************************************
	 * 函数说明：实现SM2非对称密码的解密
	 * 参数说明：
	 *	cipherText   要解密的数据密文
     *  keynum 密钥对的密钥空间编号
	 *	provider  密码算法提供实现
	 *	 
	 **********************************************************/
	public static byte[] decryptByPrivateKeySM2(byte[] cipherText,int keynum, String provider, String transformation) {
		    // Regenerates the key pair from keynum<<16 as encryptByPublicKeySM2 does and decrypts
		    // with its private key; a failed generation leaves kp null, which is caught below as
		    // an error.
		    KeyPair kp = null;
	    	byte[] tDecrypt = null;
			
			KeyPairGenerator kpg= null;
			
			
			try {
				kpg = KeyPairGenerator.getInstance("SM2", provider); 
				
				kpg.initialize(keynum<<16);			
				kp = kpg.genKeyPair();
				if(kp == null)
				{
					System.out.println("fail！");
				}
				else
				{
					System.out.println("ok！");
				}
			}
			catch ( Exception e ) {
				System.out.println(e.getMessage());
			}

			Cipher cipher = null;
		     try {
			        cipher = Cipher.getInstance(transformation, provider);
			
				cipher.init(Cipher.DECRYPT_MODE, kp.getPrivate());
		            tDecrypt = cipher.doFinal(cipherText);

				if(tDecrypt == null)
				{
				     System.out.println(transformation+" Mode Decrypt ERROR! Return value is NULL!");
				}
								           
			        // This comparison only selects which message is printed; tDecrypt is returned
			        // either way. A null tDecrypt makes new String throw here, which is caught,
			        // and null is returned.
			        if (new String(cipherText).equals(new String(tDecrypt)))
				     System.out.println(transformation+" Mode Encrypt and Decrypt Success!");
				 else
				     System.out.println(transformation+" Mode Encrypt and Decrypt ERROR!");
			} catch ( Exception e ) {
				System.out.println(transformation+" Mode Encrypt and Decrypt ERROR!");
				e.printStackTrace();
			}
		
		return tDecrypt;
	}
		
	/*********************************************************
	 * 函数说明：字节数组连接的工具函数
	 * 参数说明：
	 *	pByteA   字节a
	 *  pByteB   字节b
	 *	 
	 **********************************************************/
	public static byte[] getMergeBytes(byte[] pByteA,byte[] pByteB) {
		// Returns A followed by B in a new array, e.g. a 128-byte RSA block and 48 bytes of data
		// give 176 bytes with B at offset 128; envelope decryption splits at that same offset.
		// Null arguments throw NullPointerException.
		int		aCount;
		int		bCount;
		byte[]	b;
		int		i;
		
		aCount = pByteA.length;
		bCount = pByteB.length;
		b = new byte[aCount+bCount];
		for ( i=0; i<aCount; i++ ) b[i] = pByteA[i];
		for ( i=0; i<bCount; i++ ) b[aCount+i] = pByteB[i];
		return b;
	}

	/**
	 * Chunk size for the streaming file methods: 1024*1024 = 1048576 bytes per read.
	 */
	private int block = 1024*1024;
	/**
	 * Streams srcPath through a cipher into desPath in 1 MiB chunks and appends the output of
	 * doFinal. The destination is deleted and recreated before the key or cipher is checked, so a
	 * bad key still removes an existing output file. On any exception the partial output is
	 * deleted and the exception rethrown. sAlg names both key and transformation, with no IV, as
	 * in the byte-array encrypt.
	 */
	public void encrypt(String srcPath,String desPath, byte[] bKey, String sAlg, String sProviderName)
	throws Exception {
		Cipher cipher = null;
		SecretKeySpec oKeySpec = null;
		File file = new File(desPath);
		FileInputStream fileInputStream = null;
		BufferedInputStream bufferedInputStream = null;
		RandomAccessFile randomAccessFile = null;
		try {
			if (file.exists()) {
				file.delete();
			}
			file.createNewFile();	   
			oKeySpec = new SecretKeySpec(bKey, sAlg);
			cipher = Cipher.getInstance(sAlg, sProviderName);
			cipher.init(Cipher.ENCRYPT_MODE, oKeySpec);
			randomAccessFile = new RandomAccessFile(desPath, "rw");
			fileInputStream = new FileInputStream(srcPath);
			bufferedInputStream = new BufferedInputStream(fileInputStream);
			byte[] buf = new byte[block];
			byte[] tempByte = null;
			int length = 0;
			while ((length = bufferedInputStream.read(buf)) != -1) {
				tempByte = cipher.update(buf, 0, length);
				randomAccessFile.write(tempByte);
			}
			// update can hold back the bytes of an incomplete block; doFinal emits them with
			// padding, so it must follow the loop.
			tempByte = cipher.doFinal();
			randomAccessFile.write(tempByte);
		} catch (Exception e) {
			file.delete();
			throw e;
		}
		finally
		{
			// Closing the buffered stream also closes the wrapped fileInputStream, which is why
			// only two resources are closed here.
			if (randomAccessFile != null) {
				try {
					randomAccessFile.close();
					randomAccessFile = null;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (bufferedInputStream != null) {
				try {
					bufferedInputStream.close();
					bufferedInputStream = null;
				} catch (IOException e) {
				}
			}
		}
	}
	/**
	 * Counterpart of the file encrypt: reads srcPath with RandomAccessFile and writes desPath
	 * through a buffer. A wrong key usually fails in doFinal on padding, after which the partial
	 * output is deleted and the exception rethrown. IOExceptions from the closes in finally are
	 * not caught.
	 */
	public void decrypt(String srcPath,String desPath, byte[] bKey, String sAlg, String sProviderName) 
	throws Exception {
		Cipher cipher = null;
		SecretKeySpec oKeySpec = null;
		File file = new File(desPath);
		RandomAccessFile randomAccessFile = null;
		BufferedOutputStream bufferedOutputStream = null;
		byte[] tempByte = null;
		try {
			if (file.exists()) {
				file.delete();
			}
			file.createNewFile();	  
			oKeySpec = new SecretKeySpec(bKey, sAlg);
			cipher = Cipher.getInstance(sAlg, sProviderName);
			cipher.init(Cipher.DECRYPT_MODE, oKeySpec);
			randomAccessFile = new RandomAccessFile(srcPath, "r");
			bufferedOutputStream = new BufferedOutputStream(
					new FileOutputStream(desPath));

			byte[] buf = new byte[block];
			int length = 0;
			while ((length = randomAccessFile.read(buf)) != -1) {
				tempByte = cipher.update(buf, 0, length);
				bufferedOutputStream.write(tempByte);
			}
			tempByte = cipher.doFinal();
			bufferedOutputStream.write(tempByte);
		} catch (Exception e) {
			file.delete();		
			throw e;
		}
		finally
		{
			if (randomAccessFile != null) {
				randomAccessFile.close();
				randomAccessFile = null;
			}
			if (bufferedOutputStream != null) {
				bufferedOutputStream.close();
				bufferedOutputStream = null;
			}
		}
	}
	
	/**
	 * Streams a file into the verifier in 1 MiB chunks. initVerify takes the certificate itself,
	 * so the JCA rejects a certificate whose critical key usage excludes digital signatures.
	 * Unlike the byte-array overload, every failure is thrown instead of being turned into false.
	 */
	public boolean verifySign(String srcPath,byte[] bSign,String sAlg,Certificate oCert, String sProviderName) throws Exception{
		Signature oSig = null;
		boolean bRet = false;
		Provider oProvider = null;
		oProvider = Security.getProvider(sProviderName);
		oSig = Signature.getInstance(sAlg, oProvider);
		oSig.initVerify(oCert);
		byte[] bData = new byte[block];
		int length = 0;
		FileInputStream fileInputStream = null;
		BufferedInputStream bufferedInputStream = null;
		try {
			fileInputStream = new FileInputStream(srcPath);
			bufferedInputStream = new BufferedInputStream(fileInputStream);
			while ((length = bufferedInputStream.read(bData)) != -1) {
				oSig.update(bData, 0, length);
			}
			bRet = oSig.verify(bSign);
		} finally {
			if (bufferedInputStream != null) {
				bufferedInputStream.close();	
				bufferedInputStream = null;	
			}	
			if (fileInputStream != null) {
				fileInputStream.close();
				fileInputStream = null;
			}	
		}
		return bRet;
	}
	
	/**
	 * Fetches an extension value from a remote service. It requires extension
	 * "1.2.156.112570.11.205" in the certificate, posts that value's text and extOid as JSON in
	 * form field smsg, and returns the extval string of the first element of the JSON array in the
	 * response. An empty array gives null, and exceptions are swallowed.
	 */
	private byte[] getCertInfoOnLine(String extOid,X509Certificate oCert, String cagURL){
		
		byte[] bRet = null;
	
		
		
		String commonOid = "1.2.156.112570.11.205";
		byte[] gextVal = getCAGCertInfo(commonOid, oCert);
		if (gextVal == null){ return null; }
				
		HttpClient client = new DefaultHttpClient(); 
		HttpPost httpPost = null;
		

		JSONObject requestMsg = new JSONObject();
		requestMsg.put("gextval", new String(gextVal));
		requestMsg.put("extoid",extOid);
		String smsg = requestMsg.toString();
		
		List dataList = new ArrayList();
		dataList.add(new BasicNameValuePair("smsg",smsg));
		ByteArrayOutputStream bytestream = null;
		InputStream inputStream = null; 
		try{
			
			httpPost = new HttpPost(cagURL);			
			HttpEntity	entity = new UrlEncodedFormEntity(dataList,"UTF-8");	
			httpPost.setEntity(entity);
			HttpResponse response = client.execute(httpPost);
			 inputStream = response.getEntity().getContent();
			 bytestream = new ByteArrayOutputStream();
			 int ch;
			 while ((ch = inputStream.read()) != -1){
			     bytestream.write(ch);
			 }
			 // bRet holds the raw response before parsing, so if the JSON parse or the extval
			 // lookup throws, that raw body is what this method returns.
			 bRet = bytestream.toByteArray();
			 JSONArray resultMsg = JSONArray.fromObject(new String(bRet));
    			 if (resultMsg!=null && resultMsg.size()>0){
				JSONObject resultJObj = resultMsg.getJSONObject(0);
				bRet = resultJObj.getString("extval").getBytes();
			 }else{
				bRet = null;
			 }
				 
		}catch(Exception e){ 
		}finally{
			if(bytestream!=null){
				try{
					bytestream.close();
				}catch(IOException e){	}			  
			}
			if(inputStream!=null){
				try{
					inputStream.close();
				}catch(IOException e){}
		      	}

		}

		
		return bRet;
	}
	
	/**
	 * Decodes an extension value to bytes. The OCTET STRING from getExtensionValue is unwrapped
	 * and its content parsed. A PrintableString, or a tagged object [1] holding a UTF8String or
	 * [0]/[2] holding a PrintableString, yields its text as default-charset bytes. Any other type
	 * or tag leaves bRet as the inner DER encoding, and an absent extension ends in null.
	 */
	private byte[] getCAGCertInfo(String sOid,X509Certificate oCert){
		byte[] bRet = null;
		try{
			bRet = oCert.getExtensionValue(sOid);
			DEROctetString dRet = (DEROctetString)DEROctetString.fromByteArray(bRet);
			bRet = dRet.getOctets();
			ASN1Object aRet = ASN1Object.fromByteArray(bRet);
			// Matching on the exact class name leaves subclasses and other string types on the
			// raw-bytes path.
			String type = aRet.getClass().getName();
			if ("org.bouncycastle.asn1.DERPrintableString".equals(type)){
				DERPrintableString pntStr = (DERPrintableString)aRet;
				bRet = pntStr.getString().getBytes();
			}else if("org.bouncycastle.asn1.DERTaggedObject".equals(type)){
				DERTaggedObject tobj = (DERTaggedObject)aRet;
				int tagNo = tobj.getTagNo();
				if (tagNo==1){
					DERUTF8String tagUTFStr = (DERUTF8String)tobj.getObject();
					bRet = tagUTFStr.getString().getBytes();
				}else if (tagNo==0 || tagNo==2){ 
					DERPrintableString tagPntStr = (DERPrintableString)tobj.getObject();
					bRet = tagPntStr.getString().getBytes();
				}
			}
		}catch(Exception e){
			// on failure the value decoded so far is returned
		}
		return bRet;
	}

	/**
	 * RSA encryption with a fixed transformation and provider name, independent of the sAlg
	 * handling in encryptByPublicKey; failures print the exception text and return null.
	 */
	public  byte[] externalPublicKeyEnc(PublicKey pubkey, byte[] inData) {
		byte[] r=null;
		Cipher cp = null;
		try {	
			cp = Cipher.getInstance("RSA/2/PKCS1PADDING", "FishermanJCE");
			cp.init(Cipher.ENCRYPT_MODE, pubkey);
			
			r = cp.doFinal(inData);
		} catch (Exception e) {
			System.out.printf(e.toString());
		}
		return r;
	}
		
	/**
	 * Private-key counterpart with its own fixed transformation; errors print a stack trace and
	 * the exception text, then return null.
	 */
	public  byte[] externalPrivateKeyDec(PrivateKey prikey, byte[] inData) {
		byte[] r=null;
		Cipher cp = null;
		try {	
			cp = Cipher.getInstance("RSA/1/PKCS1PADDING", "FishermanJCE");
			cp.init(Cipher.DECRYPT_MODE, prikey);
			
			r = cp.doFinal(inData);

		} catch (Exception e) {

			e.printStackTrace();

			System.out.printf(e.toString());
		}
		return r;
	}
	
	/**
	 * Signs only when sProviderName equals the one provider name checked; any other name returns
	 * null without work. The key pair comes from the SecureRandom named "RandomSM2PubKey" plus
	 * keynum, e.g. keynum 2 selects "RandomSM2PubKey2", and the same generator is passed to
	 * initSign.
	 */
	public byte[] signSM2(String sAlg,String sProviderName,byte[] data,int keynum){
		byte[] bSign = null;
		Signature oSig = null;
		Provider oProvider = null;
		KeyPair keyPair = null;
		SecureRandom rand= null;

		if("FishermanJCE".equals(sProviderName)){

			try{

			KeyPairGenerator  kpgen = KeyPairGenerator.getInstance("SM2",sProviderName);
			if(kpgen==null) {
			printErr("kpgen is null.",null);
			return null;
			}
			String randomAlg = "RandomSM2PubKey" + keynum;
			rand = SecureRandom.getInstance(randomAlg,sProviderName);
			kpgen.initialize(256,rand);
			keyPair = kpgen.generateKeyPair();
			if(keyPair==null){
			printErr("kr is null.",null);
			return null;
			}
						   
			}catch (NoSuchAlgorithmException e1) {
	
			e1.printStackTrace();
			} catch (NoSuchProviderException e1) {
			e1.printStackTrace();
			} 
			 
			// If generation failed with one of the two caught exceptions, keyPair is null, and the
			// NullPointerException from initSign is caught here, giving null. Runtime exceptions
			// from initialize are not caught and leave the method.
			try{
		      oSig = Signature.getInstance(sAlg, sProviderName);
			  oSig.initSign(keyPair.getPrivate(),rand);
			  oSig.update(data);			
			  bSign = oSig.sign();
		         if (bSign == null) {
					  
					 printErr("bSign is null...",null);
					 
					 return null;
				 }			
			  return bSign;		  
			 			  			
			} catch (Exception e) {
					  e.printStackTrace();
			} 
		}
		return bSign;
	}


	/**
	 * Recreates the signing key pair from the same "RandomSM2PubKey" plus keynum source and
	 * verifies with its public key, so a signature from signSM2 checks out only with the same
	 * keynum and provider. The outcome is printed and returned, and failures give false.
	 */
	public boolean verifySignSM2(String sAlg,String sProviderName,int keynum,byte[] bData,byte[] sign){
		boolean success = false;
		try {
			Signature ecVerify = Signature.getInstance(sAlg, sProviderName);
			SecureRandom rand = null;
			KeyPair keyPair = null;
			try {
				//使用RandomSM2PubKey 随机数产生标准密钥
				KeyPairGenerator kpg = KeyPairGenerator.getInstance("SM2",
						sProviderName);
				if (kpg == null) {
					printErr("kpgen is null.", null);

				}
				String randomAlg = "RandomSM2PubKey" + keynum;
				rand = SecureRandom.getInstance(randomAlg, sProviderName);
				kpg.initialize(256, rand);
				keyPair = kpg.generateKeyPair();
				if (keyPair == null) {
					printErr("kr is null.", null);

				}
			} catch (NoSuchAlgorithmException e1) {
				e1.printStackTrace();
			} catch (NoSuchProviderException e1) {
				e1.printStackTrace();
			}

			try {
				ecVerify.initVerify(keyPair.getPublic());
				try {
					ecVerify.update(bData);
					success = ecVerify.verify(sign);

				} catch (SignatureException e) {

					e.printStackTrace();
				}
			} catch (InvalidKeyException e) {

				e.printStackTrace();
			}
		} catch (NoSuchAlgorithmException e) {

			e.printStackTrace();
		} catch (NoSuchProviderException e) {

			e.printStackTrace();
		}
		if (success)
			System.out.print("SM2验签成功！");
		else
			System.out.print("SM2验签失败！");
		
		
		return success;

	}
	
	/**
	 * Verifies against the certificate stored under sAlias in the provider's FMKS key store,
	 * loaded without a stream using keystorepass. Any provider name other than the one checked
	 * gives false, as does a missing certificate.
	 */
	public boolean verifySignKSSM2(String sAlg,String sProviderName,byte[] bData,byte[] sign,String keystorepass,String sAlias)
	{
		Certificate oCert = null;
		
		boolean success = false;
		try {
			Signature ecVerify = Signature.getInstance(sAlg, sProviderName);		
			
				KeyStore keyStore = null;
				try {						
					if("FishermanJCE".equals(sProviderName)){
						keyStore = KeyStore.getInstance("FMKS");
					}	
					
				} catch (KeyStoreException e) {

					e.printStackTrace();
				}
				if (keyStore == null)
					return success;
				try {
					// Load failures are only printed; the lookup below then runs on that store,
					// and getCertFromStore turns its errors into null, which returns false.
					keyStore.load(null, keystorepass.toCharArray());
				} catch (CertificateException e2) {

					e2.printStackTrace();
				} catch (IOException e2) {

					e2.printStackTrace();
				}
	
				oCert = getCertFromStore(keyStore, sAlias, keystorepass);
				if (oCert == null)
					return success;
				
				try {

					ecVerify.initVerify(oCert.getPublicKey());
					try {
						ecVerify.update(bData);
						success = ecVerify.verify(sign);

					} catch (SignatureException e) {

						e.printStackTrace();
					}
				} catch (InvalidKeyException e) {

					e.printStackTrace();
				}
		
		} catch (NoSuchAlgorithmException e1) {

			e1.printStackTrace();
		} catch (NoSuchProviderException e1) {

			e1.printStackTrace();
		}
		if (success)
			System.out.print("SM2KeyStore验签成功！");
		else
			System.out.print("SM2KeyStore验签失败！");
		
		
		return success;

	}
	


	/******************************************************************************************************************************
	* 函数说明：对证书进行验证
	* 参数说明：oCert 			要验证的证书
	*	        bChain			是要进行验证的PKC7格式的证书链
	*	        iCfg			证书约束
	*	        providerName    SM2椭圆曲线密码算法的提供者
	* 函数返回：验证操作状态编码  
	* 后续动作：调用verifyUserCert(oCert,certs,iCfg)
	********************************************************************************************************************************/
	public int verifyCertSM2(X509Certificate oCert,byte[] bChain, int iCfg,String providerName){
		// Like verifyCert, except that the PKCS7 path is parsed by the certificate factory of
		// providerName; an unknown provider name is caught and gives -1.
		List certs = null;
		ByteArrayInputStream bIn = null;
		CertificateFactory cf = null;
		CertPath oCertPath = null;
		try{
			bIn = new ByteArrayInputStream(bChain);	    
			cf = CertificateFactory.getInstance("X.509",providerName);
		 	oCertPath = cf.generateCertPath(bIn,"PKCS7");
		 	certs = oCertPath.getCertificates();
		}
		catch(Exception e)
		{
			printErr("verifyCert getCertificates error:",e);
			return -1;
		}

		FetchCRL.SetConnectTimeout(m_verifyTimeout);
		FetchCRL.SetReadTimeout(m_verifyTimeout);
		return verifyUserCert(oCert,certs,iCfg);
	}
	
	/******************************************************************************************************************************
	* 函数说明：SM2椭圆曲线密码算法的证书从内存字节串读取的实现函数
	* 参数说明：bCert      证书字节串   
	*           providerName    SM2椭圆曲线密码算法的提供者
	* 函数返回：读取并完成X509转化后的证书对象  
	********************************************************************************************************************************/
	public Certificate getCertFromBufferSM2(byte[] bCert,String providerName){
		// Same as getCertFromBuffer, with the certificate factory taken from providerName.
		Certificate oCert = null;
		CertificateFactory cf = null;
		ByteArrayInputStream iData = null;
		try{
			cf = CertificateFactory.getInstance("X.509",providerName);
		}catch (Exception e){
			printErr("getCertFromBuffer getInstance error:",e);
			return null;
		}
		try{
			iData = new ByteArrayInputStream(bCert);
		}catch (Exception e){
			printErr("getCertFromBuffer create ByteArrayInputStream error:",e);
			return null;
		}
		try{
			oCert = cf.generateCertificate(iData);
		}catch (Exception e){
			printErr("getCertFromBuffer generate certificate error:",e);
		}
		return oCert;
	}
	
	/******************************************************************************************************************************
	* 函数说明：SM2椭圆曲线密码算法的数字签名验证函数（验签用户证书为BASE64编码，需进行解码）
	* 参数说明：sAlg     		签名算法名称   
	*           sProviderName   SM2椭圆曲线密码算法的提供者
	*			sCert           BASE64编码的SM2椭圆曲线密码算法验签用户证书
	*			bData           要验证签名的数据内容
	*			sign			要验证的签名值     
	* 函数返回：布尔值，True代表验签成功，False代表验签失败 
	********************************************************************************************************************************/
	public boolean verifySignSM2ByCert(String sAlg,String sProviderName,String sCert,byte[] bData,byte[] sign) throws Exception{
	
		// Decodes sCert as Base64, parses it with the provider's factory and verifies with the
		// certificate, printing ok or error and returning the result. Only CertificateException
		// becomes false; bad Base64, an unknown algorithm or provider, and signature errors are
		// thrown to the caller.
		BufferedInputStream bis = null;
		InputStream bIn = null;
		

		byte[] bCert = Base64.decode(sCert);
		try {
			bIn  = new ByteArrayInputStream(bCert);
			bis = new BufferedInputStream(bIn);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			  
			CertificateFactory cf = CertificateFactory.getInstance("X.509", sProviderName);
			X509Certificate x509cert = (X509Certificate) cf.generateCertificate(bis);
			bIn.close();
			bis.close();
			
			Signature ecVerify = Signature.getInstance(sAlg, sProviderName);
			ecVerify.initVerify(x509cert);
				
			ecVerify.update(bData);
			boolean success = ecVerify.verify(sign);
			if(success) {  
					System.out.print("ok\n");
					return true;
				}  
				else {  
					System.out.print("error\n");
					return false;
				}  
		} catch (CertificateException e) {
			e.printStackTrace();
			return false;
		}
	
	}


}
