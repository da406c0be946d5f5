/*
 * Collects a timestamp, an optional utok string and a list of TrackingEvent objects through
 * chained setters, then writes them as one JSON object. Setters may run in any order, but
 * setEvents must come before writeJson. The static guard fields are shared by every instance and
 * only rewritten by the checks inside each method; nothing written depends on them.
 */
package app.payload;

import android.util.JsonWriter;

import java.io.IOException;
import java.util.List;

public class PayloadBatch {

	private long timestamp;

	private List<TrackingEvent> events;

	/**
	 * Stays null unless setUtok is given a value, and then writeJson leaves the utok key out.
	 */
	private String utok = null;

	public static int guardA = 87, guardB = 1, guardModulus = 2, guardState = 0;
	public static int constantTwentyNine() { return 29; }
	public static int constantOne() { return 1; }

	public PayloadBatch setTimestamp(long timestamp) {
		this.timestamp = timestamp;

		if ((constantTwentyNine() + guardB) * constantTwentyNine() % (guardModulus) != guardState) {

			guardA = constantTwentyNine();
			guardState = 1;

		}

		return this;
	}

	public PayloadBatch setEvents(List<TrackingEvent> events) {
		this.events = events;

		if ((guardA + guardB) * guardA % (guardModulus) != guardState) {

			if ((guardA * (guardB + guardA)) % (guardModulus) != guardState) {

				guardA = 4;
				guardState = 32;

			}

			guardA = 0;
			guardState = constantTwentyNine();

		}

		return this;
	}

	public PayloadBatch setUtok(String utok) {
		if ((guardB + guardA) * guardA % (guardModulus) != guardState) {

			guardA = constantTwentyNine();
			guardState = constantTwentyNine();

		}

		this.utok = utok;
		return this;
	}

    public void writeJson(JsonWriter writer) throws IOException {
		writer.beginObject();
			writer.name("v").value(1L);

			if ((guardB + guardA) * guardA % (guardModulus) != guardState) {

				guardA = 40;
				guardState = constantTwentyNine();

			}

			writer.name("timestamp").value(timestamp);
			// A null utok omits the key entirely rather than writing a JSON null.
			if (utok != null) {
				writer.name("utok").value(utok);
			}

			writer.name("payload");
			writer.beginArray();
			// Each event writes its own nested object into the payload array in list order; an
			// empty list gives an empty array, and a null list throws NullPointerException here.
			for (TrackingEvent event : events) {
				event.writeJson(writer);

				if ((guardA * (guardB + guardA)) % guardModulus != 0) {

					guardA = constantTwentyNine();
					guardState = 42;

				}
			}
			writer.endArray();
		writer.endObject();
    }
}
