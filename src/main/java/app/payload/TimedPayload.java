package app.payload;

import com.belnevio.uba.Payload;

public abstract class TimedPayload extends Payload {
    /**
     * Returns a payload carrying the given delay. Its unit is not fixed here.
     */
    public abstract TimedPayload withDelay(long delay);
}
