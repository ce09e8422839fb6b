package com.alderel.safeengine;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The digital envelope's content cipher: AES, padded, under the envelope's 16-byte random key.
 */
public class Sdbi {
	public byte[] SDBIEncryptData(byte[] bData, byte[] bKey) {
		return crypt(Cipher.ENCRYPT_MODE, bData, bKey);
	}

	public byte[] SDBIDecryptData(byte[] bCipher, byte[] bKey) {
		return crypt(Cipher.DECRYPT_MODE, bCipher, bKey);
	}

	private byte[] crypt(int iMode, byte[] bData, byte[] bKey) {
		try {
			Cipher oCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			oCipher.init(iMode, new SecretKeySpec(bKey, "AES"));
			return oCipher.doFinal(bData);
		} catch (Exception e) {
			javasafeengine.printErr("Sdbi cipher error:", e);
			return null;
		}
	}
}
