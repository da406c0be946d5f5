/*
 * Fans each logging call out to every registered IJournal, in the order the journals were added.
 * One shared list in the companion object holds them. It is seeded from Journals.getJournals()
 * when the companion is first initialised, and addJournal, removeJournal and clearJournals change
 * it afterwards. Each level method forwards its message and arguments, or its throwable,
 * unchanged.
 */
package com.belnevio.sse.logging

class Bio {
    companion object {
        /**
         * Duplicates are allowed, so a journal added twice receives each call twice.
         */
        private val journals: MutableList<IJournal> = ArrayList()

        init {
            // Runs once, before any companion method executes, so these journals are in place
            // before the first log call.
            for (journal in Journals.getJournals()) {
                addJournal(journal)
            }
        }

        /**
         * Appends to the end, so this journal is called after those already registered.
         */
        fun addJournal(journal: IJournal) {
            journals.add(journal)
        }

        fun clearJournals() {
            // Once cleared, every log method does nothing until a journal is added again.
            journals.clear()
        }

        fun d(message: String?, vararg args: Any?) {
            for (journal in journals) {
                // The spread operator passes the arguments on as separate varargs rather than as
                // one array element.
                journal.d(message, *args)
            }
        }

        fun d(t: Throwable?) {
            for (journal in journals) {
                journal.d(t)
            }
        }

        fun e(message: String?, vararg args: Any?) {
            for (journal in journals) {
                journal.e(message, *args)
            }
        }

        fun e(t: Throwable?) {
            for (journal in journals) {
                journal.e(t)
            }
        }

        fun i(message: String?, vararg args: Any?) {
            for (journal in journals) {
                journal.i(message, *args)
            }
        }

        fun i(t: Throwable?) {
            for (journal in journals) {
                journal.i(t)
            }
        }

        /**
         * No filtering by priority happens here, so each journal decides what to do with the
         * priority.
         */
        fun log(priority: Int, tag: String?, message: String?, vararg args: Any?) {
            for (journal in journals) {
                journal.log(priority, tag, message, *args)
            }
        }

        fun log(priority: Int, message: String?, vararg args: Any?) {
            for (journal in journals) {
                journal.log(priority, message, *args)
            }
        }

        fun log(priority: Int, t: Throwable?) {
            for (journal in journals) {
                journal.log(priority, t)
            }
        }

        fun removeJournal(journal: IJournal) {
            // Drops only the first equal entry, so a journal registered twice stays registered
            // once.
            journals.remove(journal)
        }

        fun trace() {
            for (journal in journals) {
                journal.trace()
            }
        }

        fun v(message: String?, vararg args: Any?) {
            for (journal in journals) {
                journal.v(message, *args)
            }
        }

        fun v(t: Throwable?) {
            for (journal in journals) {
                journal.v(t)
            }
        }

        fun w(message: String?, vararg args: Any?) {
            for (journal in journals) {
                journal.w(message, *args)
            }
        }

        fun w(t: Throwable?) {
            for (journal in journals) {
                journal.w(t)
            }
        }

        fun wtf(message: String?, vararg args: Any?) {
            for (journal in journals) {
                journal.wtf(message, *args)
            }
        }

        fun wtf(t: Throwable?) {
            for (journal in journals) {
                journal.wtf(t)
            }
        }
    }
}
