/*
 * Configures NetworkClientBase with a list of environments. The list is either
 * DefaultEnvironments.ALL, with or without explicit connect, read and write timeouts, or a single
 * pinned Environment.
 */
package app.cache.listener

import com.assaabloy.mobilekeys.api.tsm.Environment
import wg.BleState

class PinnedNetworkClient : NetworkClientBase {

    private val logger = BleState.forClass(
        PinnedNetworkClient::class.java
    )!!

    /**
     * Passes no timeouts, leaving them to the base constructor.
     */
    constructor() : super(DefaultEnvironments.ALL)

    constructor(connectTimeout: Int, readTimeout: Int, writeTimeout: Int)
            : super(DefaultEnvironments.ALL, connectTimeout, readTimeout, writeTimeout, false)

    /**
     * @param pinning  the environment to pin
     */
    constructor(pinning: Environment) : super(listOf(pinning)) {
        // The pinning details are read but not kept.
        pinning.displayName()
        pinning.url()
        pinning.publicKey()
    }

    companion object {
        @JvmField
        val CLIENT_STRING =
            StringDecoder.decodeC(
                "",
                (CharKeysD.part4() xor 0xba093e67.toInt()).toChar(),
                (CharKeysB.part3() xor 0xaa9955d8.toInt()).toChar(),
                (CharKeysB.part3() xor 0xaa995510.toInt()).toChar()
            )
    }
}
