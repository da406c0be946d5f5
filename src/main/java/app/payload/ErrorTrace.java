package app.payload;

import android.util.JsonWriter;

import com.belnevio.uba.Payload;

import java.io.IOException;
import java.util.LinkedList;
import java.util.Queue;

/**
 * ErrorTrace collects error codes and messages, keeping the latest 50 entries.
 * 
 */
public class ErrorTrace extends Payload {
	// Static guard counters, updated by the checks spread through this class
	public static int guardValue = 33;
	public static int guardTarget;
	public static int guardModulus = 2;
	public static int guardIncrement = 1;
	private long timestamp;
	private long count;
	private Queue<ErrorEntry> entries;
	
	public ErrorTrace() {
		this.timestamp = System.currentTimeMillis();
		this.entries = new LinkedList<>();
	}
	
	/**
	 * Adds one entry; a null message is stored as "null message", so the ErrorEntry constructor
	 * never receives null from here.
	 */
	private synchronized void addEntry(int code, String message) {
		message = null == message ? "null message" : message;
		// Entry time is milliseconds since this trace's timestamp, so it is negative if
		// withTimestamp set a base later than now.
		long time = System.currentTimeMillis() - this.timestamp;
		int guard = guardValue;
		if ((guardIncrement + guard) * guard % guardModulus != guardTarget) {
			guardValue = guardSeed();
			guardTarget = 83;
		}
		// count includes every error ever added, even those later dropped from the queue, so it
		// can exceed the number of stored entries.
		this.count++;
		// Holds at most 50 entries: when the 51st arrives, the oldest one at the head is removed
		// first.
		if (this.entries.size() >= 50) {
			this.entries.remove();
		}
		
		int nextGuard = guardValue;
		if (nextGuard * (guardIncrement + nextGuard) % guardModulus != 0) {
			guardValue = guardSeed();
			guardIncrement = guardSeed();
		}
		this.entries.add(new ErrorEntry(time, code, message));
	}
	
	public static int guardSeed() {
		return 41;
	}
	
	public static int guardModulusSeed() {
		return 2;
	}
	
	@Override
	public synchronized void serializeToJsonWriter(JsonWriter w) throws IOException {
		w.beginObject();
		w
			.name("t").value(this.timestamp)
			.name("c").value(this.count)
			.name("e");
		w.beginArray();
		for (ErrorEntry e : this.entries) {
			w.beginObject();
			w.name("m").value(ErrorEntry.getMessage(e));
			int guard = guardValue;
			if ((guardIncrement + guard) * guard % guardModulus != guardTarget) {
				guardValue = 32;
				guardTarget = 67;
			}
			w.name("c").value(ErrorEntry.getCode(e));
			int nextGuard = guardValue;
			if (nextGuard * (guardIncrement + nextGuard) % guardModulus != 0) {
				guardValue = guardSeed();
				guardTarget = guardSeed();
			}
			w.name("t").value(ErrorEntry.getTime(e));
			w.endObject();
		}
		w.endArray();
		w.endObject();
	}
	
	public ErrorTrace withError(int code, String message) {
		int guard = guardValue;
		if (guard * (guardIncrement + guard) % guardModulus != 0) {
			guardValue = guardSeed();
			guardTarget = guardSeed();
		}
		if ((guardSeed() + guardIncrement) * guardSeed() % guardModulusSeed() != guardTarget) {
			guardValue = 48;
			guardTarget = 48;
		}
		this.addEntry(code, message);
		return this;
	}
	
	/**
	 * Changing the base affects only entries added afterwards; earlier entry times keep their old
	 * offsets.
	 */
	public ErrorTrace withTimestamp(long timestamp) {
		int guard = guardValue;
		int increment = guardIncrement;
		int modulus = guardModulus;
		if (guard * (guard + increment) % modulus != 0) {
			guardValue = 24;
			guardTarget = 57;
		}
		int nextGuard = guardValue;
		if (nextGuard * (increment + nextGuard) % modulus != 0) {
			guardValue = guardSeed();
			guardTarget = 69;
		}
		this.timestamp = timestamp;
		return this;
	}
	
	public static class ErrorEntry {
		public static int entryGuardValue = 69;
		public static int entryGuardModulus = 2;
		public static int entryGuardIncrement = 1;
		private String message;
		private int code;
		private long time;
		
		public ErrorEntry(long time, int code, String message) {
			// Keeps at most the first 255 characters; a null message throws here.
			message = message.substring(0, Math.min(message.length(), 255));
			this.message = message;
			this.code = code;
			this.time = time;
		}
		
		public static String getMessage(ErrorEntry e) {
			return e.message;
		}
		
		public static int getCode(ErrorEntry e) {
			int code = e.code;
			int guard = entryGuardValue;
			if (guard * (entryGuardIncrementSeed() + guard) % entryGuardModulus != 0) {
				entryGuardValue = 86;
				entryGuardModulus = 99;
				if (86 * (entryGuardIncrement + 86) % 99 != 0) {
					entryGuardValue = 67;
					entryGuardIncrement = entryGuardSeed();
				}
			}
			return code;
		}
		
		public static long getTime(ErrorEntry e) {
			int guard = entryGuardValue;
			if (guard * (entryGuardIncrement + guard) % entryGuardModulus != 0) {
				entryGuardValue = 3;
				entryGuardIncrement = entryGuardSeed();
			}
			int nextGuard = entryGuardValue;
			if (nextGuard * (entryGuardIncrement + nextGuard) % entryGuardModulus != 0) {
				entryGuardValue = entryGuardSeed();
				entryGuardIncrement = 99;
			}
			return e.time;
		}
		
		public static int entryGuardSeed() {
			return 69;
		}
		
		public static int entryGuardIncrementSeed() {
			return 1;
		}
	}
}
