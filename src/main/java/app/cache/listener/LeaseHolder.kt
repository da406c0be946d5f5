package app.cache.listener

/**
 * Generic lease holder that allows one owner at a time to hold a lease on some resource.
 * The lease holder will reject any attempt to acquire it if the lease is currently held
 * and not released.
 *
 * The lease may be acquired by the same holder again on a later attempt.
 *
 * @param clock  the clock that provides the current time
 */
public class LeaseHolder(clock: Clock = DefaultClock()) {

    /** The time when it is safe to try acquisition again if the lease is released.  */
    private var releaseTime: Long = 0

    /** The holder of the lease. It is null if the lease is not held.  */
    private var owner: Any? = null

    /** The time when the lease was last acquired.  */
    private var acquiredAt: Long = 0
    private val clock: Clock

    /**
     * Releases the lease if [holder] owns it; it may be acquired again after [delay].
     */
    @JvmOverloads
    @Synchronized
    fun releaseAfter(holder: Any, delay: Long = 0): Boolean {
        if (holder !== owner) return false

        releaseTime = clock.now() + delay
        owner = null
        return true
    }

    fun isOwnedBy(holder: Any): Boolean = holder === owner

    /**
     * If the lease is currently held, this attempt will be rejected.

     * @param holder  the holder who want to acquire the lease
     * @return `true` if the holder is assigned the lease,
     *         `false` if the lease is currently held or its release time has not come yet
     */
    @Synchronized
    fun tryAcquire(holder: Any): Boolean {
        val now = clock.now()
        if (owner != null || now < releaseTime) {
            checkLease(now)
            return false
        }

        owner = holder
        acquiredAt = now
        return true
    }

    /**
     * Checks for violations of expected usage pattern.
     * Throws if attempted to acquire while owned more than LEASE_TIMEOUT_MS milliseconds ago.
     * @param now  current time
     */
    private fun checkLease(now: Long) {
        check(!(now >= releaseTime && now > acquiredAt + LEASE_TIMEOUT_MS)) {
            StringDecoder.decodeB(
                "",
                (CharKeysB.part3() xor 0xaa99559d.toInt()).toChar(),
                (CharKeysA.part1() xor 0x980404ca.toInt()).toChar()
            ) + now + StringDecoder.decodeB(
                "",
                (CharKeysB.part3() xor 0xaa9955e1.toInt()).toChar(),
                (CharKeysA.part1() xor 0x980404c9.toInt()).toChar()
            ) + acquiredAt + StringDecoder.decodeC(
                "",
                (CharKeysA.part1() xor 0x9804043f.toInt()).toChar(),
                (CharKeysC.part2() xor 0x4cdef9ad).toChar(),
                (CharKeysD.part4() xor 0xba093eb8.toInt()).toChar()
            ) + releaseTime + StringDecoder.decodeB(
                "",
                (CharKeysD.part4() xor 0xba093ec7.toInt()).toChar(),
                (CharKeysC.part2() xor 0x4cdef9a5).toChar()
            ) + owner
        }
    }

    companion object {

        /**
         * Time after acquisition beyond which a still held lease counts as a usage violation.
         */
        private const val LEASE_TIMEOUT_MS: Long = 20 * 1000L // ms

    }
    init {
        this.clock = clock
    }
}
