/*
 * Stand-in for the JDK 8 class sun.misc.BASE64Encoder, which JDK 17 no longer has.
 * Only what javasafeengine calls; the work is handed on to java.util.Base64.
 */
package sun.misc;

import java.util.Base64;

public class BASE64Encoder {
	public String encode(byte[] bData) {
		// The JDK 8 class ends lines with the platform separator and adds one after input that is
		// a whole multiple of 57 bytes. This gives only "\n" and never a trailing one.
		return Base64.getMimeEncoder(76, new byte[] { '\n' }).encodeToString(bData);
	}
}
