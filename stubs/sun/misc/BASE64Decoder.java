/*
 * Stand-in for the JDK 8 class sun.misc.BASE64Decoder, which JDK 17 no longer has.
 * Only what javasafeengine calls; the work is handed on to java.util.Base64.
 */
package sun.misc;

import java.util.Base64;

public class BASE64Decoder {
	public byte[] decodeBuffer(String sData) {
		return Base64.getMimeDecoder().decode(sData);
	}
}
