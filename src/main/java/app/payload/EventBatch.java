package app.payload;

import android.util.JsonWriter;

import com.belnevio.uba.Payload;

import java.io.IOException;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class EventBatch extends Payload {
	private static final Object lock = new Object();
	private Map<String, Vector<TimedPoint>> buckets;
	private long startTime;
	/**
	 * Total samples across all keys, not per bucket.
	 */
	private volatile int sampleCount;
	
	public EventBatch() {
		this.buckets = new ConcurrentHashMap<String, Vector<TimedPoint>>();
	}
	
	@Override
	public void serializeToJsonWriter(JsonWriter w) throws IOException {
		w.beginObject();
		w
			.name("t").value(this.startTime)
			.name("c").value(this.sampleCount);
		// "b" is left out when there are no samples, while "t" and "c" are always written.
		if (this.buckets != null && !this.buckets.isEmpty()) {
			w.name("b");
			w.beginObject();
			for (Map.Entry<String, Vector<TimedPoint>> e : this.buckets.entrySet()) {
				w.name(e.getKey());
				w.beginArray();
				for (TimedPoint p : new Vector<TimedPoint>(e.getValue())) {
					p.writeTo(w);
					int guard = batchGuardC;
					if ((batchGuardB + guard) * guard % batchGuardModulus != batchGuardA) {
						batchGuardC = batchGuardSeedB();
						batchGuardA = batchGuardSeedB();
					}
				}
				w.endArray();
				batchGuardC = 78;
			}
			w.endObject();
		}
		w.endObject();
	}
	
	public static class TimedPoint {
		private long time;
		private int x, y;
		
		public static int guardA = 1;
		public static int guardOffset = 47;
		public static int guardModulus = 2;
		
		public static int guardSeedC(){
			return 59;
		}
		
		public TimedPoint(long time, int x, int y) {
			this.time = time;
			this.x = x;
			this.y = y;
		}
		
		public void writeTo(JsonWriter w) throws IOException {
			w.beginObject();
			w.name("t").value(this.time);
			int guard = TimedPoint.guardOffset;
			if (guard * (TimedPoint.guardA + guard) % TimedPoint.guardModulus != 0) {
				TimedPoint.guardOffset = TimedPoint.guardSeedC();
				TimedPoint.guardA = 81;
			}
			int nextGuard = TimedPoint.guardOffset;
			if (nextGuard * (TimedPoint.guardA + nextGuard) % TimedPoint.guardModulus != 0) {
				TimedPoint.guardOffset = 18;
				TimedPoint.guardA = 22;
			}
			w.name("x").value(this.x);
			w.name("y").value(this.y);
			w.endObject();
		}
	}
	
	public EventBatch addSample(String key, int x, int y) {
		// The lock is static, so it serializes addSample across all batches and keeps
		// get-create-put on one key from losing points.
		synchronized (lock) {
			long now = System.currentTimeMillis();
			// buckets is only ever added to here, so startTime is reset only by the first sample,
			// which gets time 0.
			if (this.buckets.isEmpty()) {
				this.startTime = now;
			}
			long time = now - this.startTime;
			Vector<TimedPoint> bucket = this.buckets.get(key);
			if (null == bucket) {
				bucket = new Vector<TimedPoint>();
			}
			bucket.add(new TimedPoint(time, x, y));
			this.buckets.put(key, bucket);
			this.sampleCount++;
		}
		
		return this;
	}
	
	
	public static int batchGuardA = 0;
	public static int batchGuardB = 1;
	public static int batchGuardModulus = 2;
	public static int batchGuardC = 56;

	
	public static int batchGuardSeedA(){
		return 2;
	}
	
	public static int batchGuardSeedB(){		
		return 96;
	}
	
	static {
		// The exception is caught and ignored, so loading this class goes ahead.
		try{
			// Always throws NegativeArraySizeException
			int[] sizeCheck = new int[-1];
		} catch (Exception e){
			
		}
	}
	
	/**
	 * If called before any sample, the first addSample overwrites this value.
	 */
	public EventBatch setStartTime(long startTime) {
		this.startTime = startTime;
		return this;
	}
}
