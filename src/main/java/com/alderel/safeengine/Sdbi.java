/*
 * Encrypts and decrypts envelope content with AES-GCM. Encryption draws a fresh 12-byte IV and
 * puts it before the output, and decryption reads that IV back from the first 12 bytes. Both go
 * through crypt, which returns null on any failure.
 */
package com.alderel.safeengine;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The digital envelope's content cipher: AES/GCM under the envelope's 16-byte random key, its random 12-byte IV
 * before the ciphertext and tag.
 */
public class Sdbi {
	public byte[] SDBIEncryptData(byte[] bData, byte[] bKey) {
		byte[] bIV = new byte[12];
		new SecureRandom().nextBytes(bIV);
		byte[] bCipher = crypt(Cipher.ENCRYPT_MODE, bData, 0, bKey, bIV);
		return bCipher == null ? null : javasafeengine.getMergeBytes(bIV, bCipher);
	}

	public byte[] SDBIDecryptData(byte[] bCipher, byte[] bKey) {
		return crypt(Cipher.DECRYPT_MODE, bCipher, 12, bKey, Arrays.copyOf(bCipher, 12));
	}

	private byte[] crypt(int iMode, byte[] bData, int iFrom, byte[] bKey, byte[] bIV) {
		try {
			Cipher oCipher = Cipher.getInstance("AES/GCM/NoPadding");
			// A 128-bit tag adds 16 bytes, so sealed content is 12 + data length + 16 bytes; for
			// 31 bytes that is 59.
			oCipher.init(iMode, new SecretKeySpec(bKey, "AES"), new GCMParameterSpec(128, bIV));
			return oCipher.doFinal(bData, iFrom, bData.length - iFrom);
		} catch (Exception e) {
			javasafeengine.printErr("Sdbi cipher error:", e);
			return null;
		}
	}
}
