/*
 * Static helpers for formatting bytes as hex, detecting an emulator from build properties, and
 * packing an integer into four bytes.
 */
package ble;

import android.os.Build;

public final class BleUtils {
	public static String bytesToHex(byte[] bytes) {
		if (bytes == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// Each byte becomes two uppercase hex digits, with negative bytes printed unsigned, so
			// {0x0A, (byte) 0xFF} gives "0AFF".
			sb.append(String.format("%02X", b));
		}
		return sb.toString();
	}

	public static final boolean isEmulator() {
		boolean emulator = Build.FINGERPRINT.startsWith("generic")
				|| Build.FINGERPRINT.startsWith("unknown")
				|| Build.MODEL.contains("google_sdk")
				|| Build.MODEL.contains("Emulator")
				|| Build.MODEL.contains("Android SDK built for x86");

		emulator = emulator
				| (Build.BRAND.startsWith("generic") && Build.DEVICE
						.startsWith("generic"));
		// The non-short-circuit | evaluates every check; the result is true if any one of them
		// matches.
		return emulator | "google_sdk".equals(Build.PRODUCT);
	}

	/** The low 32 bits, big-endian: a service id is the UUID's first segment. */
	public static byte[] longToBytes(long x) {
		// Example: 0x12345678 gives {0x12, 0x34, 0x56, 0x78}.
		return new byte[] {(byte) (x >> 24), (byte) (x >> 16), (byte) (x >> 8), (byte) x};
	}

}
