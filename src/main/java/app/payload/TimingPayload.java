package app.payload;

import android.util.JsonWriter;

import com.belnevio.uba.Payload;

import java.io.IOException;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Collects timestamps per category, each relative to the first recording, and writes them as JSON
 * under the keys t, c and p.
 */
public class TimingPayload extends Payload {
	private long							startTimeMillis;
	private volatile int					callCount;
	//this key is the category for the timing
	//value holds the times the event happened (ms since startTimeMillis)
	private Map<String,Vector<Long>>		timings		= new ConcurrentHashMap<String,Vector<Long>>();

	private static final Object		timingLock	= new Object();

	 public static int divisor = 2;
	  public static int expectedRemainder;
	  public static int addendOne = 1;
	  public static int multiplier = 12;




	 public static int zeroValue() {
	        return 0;
	    }

	 public static int oneValue() {
	        return 1;
	    }

	 public static int fortySevenValue() {
	        return 47;
	    }

	@Override
	public void serializeToJsonWriter(JsonWriter jw) throws IOException {
		jw.beginObject();
		jw.name("t");
		jw.value(startTimeMillis);
		jw.name("c");
		jw.value(callCount);
		// The p object is written only when at least one timing exists; otherwise the output holds
		// just t and c.
		if(timings != null && !timings.isEmpty()) {
			// With the defaults, (12 + 1) * 12 = 156 is even, so the remainder is 0 and this
			// branch does not run.
			if((multiplier + oneValue()) * multiplier % divisor != expectedRemainder) {
				multiplier = 99;
				expectedRemainder = fortySevenValue();
			}
			jw.name("p");
			jw.beginObject();
			for(Map.Entry<String,Vector<Long>> entry : timings.entrySet()) {
				jw.name(entry.getKey());
				jw.beginArray();
				if((multiplier + addendOne) * multiplier % divisor != expectedRemainder) {
					multiplier = fortySevenValue();
					expectedRemainder = fortySevenValue();
				}
				Vector<Long> value = entry.getValue();
				for(Long v : value) {
					jw.value(v.longValue());
				}
				jw.endArray();
			}
			jw.endObject();
		}
		jw.endObject();
	}
	
	public TimingPayload recordTiming(String category) {
		// The lock is static, so it is shared by all instances and keeps the empty check, start
		// time and counter consistent.
		synchronized(timingLock) {
			long currentTimeMillis = System.currentTimeMillis();
			// The first recording sets the zero point and stores 0; a call 250 ms later stores
			// 250.
			if(timings.isEmpty()) {
				startTimeMillis = currentTimeMillis; 
			}
			long t = (currentTimeMillis - startTimeMillis);
			Vector<Long> vector = timings.get(category);
			if(vector == null) {
				vector = new Vector<Long>();
			}
			vector.add(t);
			// The put is needed only for a new category; for an existing one it stores the same
			// vector again.
			timings.put(category, vector);
			callCount++;
		}
		return this;
	}
}
