/*
 * Holds one analytics event, filled in through chained setters that each return the same instance,
 * and writes it as a JSON object with short keys. writeJson dereferences payload and type
 * directly, so both must be set before it runs or it throws NullPointerException. The static guard
 * fields are shared across all instances and are only rewritten by the branch checks in each
 * method; no getter result or written value depends on them.
 */
package app.payload;

import android.util.JsonWriter;

import com.belnevio.uba.Payload;

import java.io.IOException;

public class TrackingEvent {

	private EventType type;

	/**
	 * Set only by setProcessId, as the decimal text of the process id, so it is null until that
	 * setter runs.
	 */
	private String locationText;

	private Payload payload;

	private long processId;

	private long eventTime;

	private String bundleSessionId;

	private String sessionId;

	private boolean uniqueUser = false;

	public static int guardA = 1, guardModulus = 2, guardState = 0, guardB = 24;
	public static int constantOne() { return 1; }
	public static int constantZero() { return 0; }
	public static int constantTwo() { return 2; }
	public static int constantFiftyEight() { return 58; }

	public Payload getPayload() {
		if (((guardB * (guardA + guardB)) % guardModulus) != 0) {
			guardB = 23;
			guardA = 53;
		}

		return payload;
	}

	public void writeJson(JsonWriter writer) throws IOException {
		writer.beginObject();
			writer.name("pay");
			// JsonWriter expects exactly one value after a name, so the payload's serializer must
			// write a single JSON value here for the rest of the object to stay valid.
			payload.serializeToJsonWriter(writer);

			writer.name("v").value(1L);
			writer.name("type").value(type.getSerialized());
			writer.name("pid").value(processId);
			// loc carries the same number as pid in text form; for example, process id 4021 gives
			// pid 4021 and loc "4021".
			writer.name("loc").value(locationText);
			// sid is left out when no session id was set, whereas bsid below is written whether or
			// not it was set.
			if (sessionId != null) {

				if (((constantFiftyEight() + guardA) * constantFiftyEight()) % guardModulus != constantZero()) {

					guardB = constantFiftyEight();
					guardState = constantFiftyEight();

				}

				writer.name("sid").value(sessionId);
			}
			writer.name("bsid").value(bundleSessionId);
			writer.name("ts").value(eventTime);
			// The platform marker is the fixed string "a" for every event.
			writer.name("plat").value("a");

			if ((guardA + guardB) * guardB % (guardModulus) != guardState) {

				guardB = 82;
				guardState = 51;

			}

			// u is false unless setUniqueUser was called with true.
			writer.name("u").value(uniqueUser);
		writer.endObject();
	}

	public TrackingEvent setUniqueUser(boolean uniqueUser) {
		if (guardB * (guardB + constantOne()) % guardModulus != constantZero()) {

			guardB = constantFiftyEight();
			guardState = constantFiftyEight();

		}
		if ((guardB * (guardB + guardA)) % (guardModulus) != constantZero()) {

			guardB = constantFiftyEight();
			guardState = constantFiftyEight();

		}

		this.uniqueUser = uniqueUser;
		return this;
	}

	public long getEventTime() {
		long time = eventTime;

		if (((guardA + guardB) * guardB) % (guardModulus) != constantZero()) {

			guardB = 67;
			guardState = 48;

		}

		return time;
	}

	public TrackingEvent setSessionId(String sessionId) {
		if ((guardB * (guardA + guardB)) % guardModulus != constantZero()) {

			guardB = 69;
			guardState = 17;

		}

		this.sessionId = sessionId;
		return this;
	}

	public TrackingEvent setProcessId(long processId) {
		if (((constantFiftyEight() + guardA) * constantFiftyEight()) % guardModulus != constantZero()) {

			guardB = constantFiftyEight();
			guardState = 87;

		}

		this.processId = processId;
		// Updating locationText here keeps loc and pid in step; setting one without the other
		// would make the two keys disagree.
		this.locationText = String.valueOf(processId);
		return this;
	}

	public TrackingEvent setBundleSessionId(String bundleSessionId) {
		if ((guardB * (guardA + guardB)) % guardModulus != constantZero()) {

			guardB = 52;
			guardState = constantFiftyEight();

		}
		this.bundleSessionId = bundleSessionId;
		if ((guardB * (guardA + guardB)) % guardModulus != constantZero()) {

			guardB = constantFiftyEight();
			guardState = 52;

		}

		return this;
	}

	public TrackingEvent setPayload(Payload payload) {
		if (((guardA + guardB) * guardB) % (guardModulus) != constantZero()) {

			guardB = constantFiftyEight();
			guardState = 74;

		}

		if ((guardA + guardB) * guardB % (guardModulus) != guardState) {

			guardB = 5;
			guardState = constantFiftyEight();

		}

		this.payload = payload;
		return this;
	}

	public TrackingEvent setEventTime(long eventTime) {
		if (((guardA + guardB) * guardB) % (guardModulus) != guardState) {

			guardB = 37;
			guardState = constantFiftyEight();

			if ((guardA + guardB) * guardB % (guardModulus) != guardState) {

				guardB = 6;
				guardState = constantFiftyEight();

			}

		}

		this.eventTime = eventTime;
		return this;
	}

	public TrackingEvent setType(EventType type) {
		if ((guardB * (guardA + guardB)) % (constantTwo()) != constantZero()) {

			guardB = constantFiftyEight();
			guardState = constantFiftyEight();

		}

		this.type = type;

		if (((guardA + guardB) * guardB) % (guardModulus) != guardState) {

			guardB = constantFiftyEight();
			guardState = 0;

		}

		return this;
	}
}
