/*
 * Fans log calls out to registered sinks: the Broadcast companion is itself a Sink, and its four
 * level methods loop over the current sinks array, forwarding the message and arguments unchanged.
 * withTag stores a tag in each sink's per-thread slot and returns Broadcast, so a log call can be
 * chained onto it.
 */
package logging2

class Logger {
    abstract class Sink {
        /**
         * Held per thread, so a tag set by withTag on one thread is not seen by log calls made on
         * another thread.
         */
        val tag = ThreadLocal<String>()
        abstract fun logVerbose(message: String?, vararg args: Any?)
        abstract fun logDebug(message: String?, vararg args: Any?)
        abstract fun logWarning(message: String?, vararg args: Any?)
        abstract fun logError(message: String?, vararg args: Any?)
    }

    // Forwards every call to all registered sinks.
    companion object Broadcast : Sink() {
        @JvmStatic
        override fun logVerbose(message: String?, vararg args: Any?) {
            for (sink in sinks)
                sink.logVerbose(message, *args)
        }

        @JvmStatic
        override fun logDebug(message: String?, vararg args: Any?) {
            for (sink in sinks)
                sink.logDebug(message, *args)
        }

        @JvmStatic
        override fun logWarning(message: String?, vararg args: Any?) {
            for (sink in sinks)
                sink.logWarning(message, *args)
        }

        @JvmStatic
        override fun logError(message: String?, vararg args: Any?) {
            for (sink in sinks)
                sink.logError(message, *args)
        }

        // Sets the tag for the current thread on every sink.
        @JvmStatic
        fun withTag(tag: String): Sink {
            for (sink in sinks)
                sink.tag.set(tag)
            return this
        }

        private val sinkList = ArrayList<Sink>()
        @Volatile
        private var sinks = emptyArray<Sink>()
    }
}
