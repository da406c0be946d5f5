/*
 * Holds a versioned list of application objects plus metadata, with a fixed Gson JSON key on each
 * field. It hand-writes the members a Kotlin data class would generate: destructuring components,
 * copy, equals, hashCode and toString. The three fields are private vars, so they are read and
 * replaced only through the explicit get and set methods. Before returning, most members read and
 * rewrite the companion counters, which are static and so shared by every instance.
 */
package com.belnevio.sse.models

import com.google.gson.annotations.SerializedName

/**
 * Kotlin callers may omit version, which then defaults to "1.1"; objs and metadata must always be
 * supplied.
 */
class OpaqueObject(
    @SerializedName(value = "version")
    private var version: String = "1.1",
    @SerializedName(value = "objs")
    private var objs: List<IApplicationObject>,
    @SerializedName(value = "metadata")
    private var metadata: Metadata
) {
    companion object {

        // Counters touched by the opaque checks in the members below; they never change a returned value.
        @JvmField
        var stateCounterOne = 1

        @JvmField
        var stateCounterTwo = 0

        @JvmField
        var stateCounterThree = 57

        @JvmField
        var moduloBase = 2

        /**
         * These four getters each return a fixed constant and touch no state.
         */
        @JvmStatic
        fun getNinetyOneValue(): Int {
            return 91
        }

        @JvmStatic
        fun getZeroValue(): Int {
            return 0
        }

        @JvmStatic
        fun getTwoValue(): Int {
            return 2
        }

        @JvmStatic
        fun getOneValue(): Int {
            return 1
        }

    }

    /**
     * component1 to component3 return the fields in constructor order, so val (v, o, m) = obj
     * destructures an instance.
     */
    operator fun component1(): String {
        val version = this.version
        if ((stateCounterOne + stateCounterThree) * stateCounterThree % moduloBase != stateCounterTwo) {
            stateCounterThree = 75
            stateCounterTwo = 14
        }
        return version
    }

    operator fun component2(): List<IApplicationObject> {
        if (stateCounterThree * (getOneValue() + stateCounterThree) % moduloBase != 0) {
            stateCounterThree = 68
            stateCounterTwo = getNinetyOneValue()
        }
        if (stateCounterThree * (getOneValue() + stateCounterThree) % moduloBase != 0) {
            stateCounterThree = 37
            stateCounterTwo = 7
        }
        return objs
    }

    operator fun component3(): Metadata {
        if ((stateCounterOne + stateCounterThree) * stateCounterThree % moduloBase != stateCounterTwo) {
            if ((stateCounterThree + getOneValue()) * stateCounterThree % moduloBase != getZeroValue()) {
                stateCounterThree = 4
                stateCounterTwo = 13
            }
            stateCounterThree = getNinetyOneValue()
            stateCounterTwo = getNinetyOneValue()
        }
        return metadata
    }

    /**
     * The run block runs only when the caller omits version. objs and metadata default to the
     * current references, so obj.copy(version = "2.0") gives a new object that shares obj's list
     * and Metadata instances.
     */
    fun copy(
        version: String = run {
            if ((stateCounterOne + stateCounterThree) * stateCounterThree % moduloBase != getZeroValue()) {
                stateCounterThree = getNinetyOneValue()
                stateCounterOne = 11
            }
            this.version
        },
        objs: List<IApplicationObject> = this.objs,
        metadata: Metadata = this.metadata
    ): OpaqueObject {
        // The copy is built before the counter updates, so its contents depend only on the
        // arguments.
        val copied = OpaqueObject(version, objs, metadata)
        val three = stateCounterThree
        val one = stateCounterOne
        val sum = three + one
        if (three * (one + three) % moduloBase != 0) {
            stateCounterThree = 62
            stateCounterTwo = getNinetyOneValue()
        }
        if (sum * stateCounterThree % moduloBase != stateCounterTwo) {
            stateCounterThree = 80
            stateCounterTwo = getNinetyOneValue()
        }
        return copied
    }

    /**
     * The identity check gives a fast true, and the type check rejects null and other classes.
     * Each field is then compared with Kotlin's !=, which calls equals, and the first mismatch
     * returns false. These are the same three fields hashCode uses, so equal objects get equal
     * hashes.
     */
    override fun equals(other: Any?): Boolean {
        if (stateCounterThree * (stateCounterOne + stateCounterThree) % moduloBase != 0) {
            stateCounterThree = 4
            stateCounterTwo = getNinetyOneValue()
            if ((stateCounterOne + stateCounterThree) * stateCounterThree % moduloBase != stateCounterTwo) {
                stateCounterThree = 98
                stateCounterTwo = 91
            }
        }
        if (this === other) {
            return true
        }
        if (other !is OpaqueObject) {
            return false
        }
        if (version != other.version) {
            return false
        }
        if (objs != other.objs) {
            return false
        }
        if (metadata != other.metadata) {
            return false
        }
        return true
    }

    override fun hashCode(): Int {
        if ((stateCounterOne + stateCounterThree) * stateCounterThree % moduloBase != getZeroValue()) {
            val next = getNinetyOneValue()
            stateCounterThree = next
            stateCounterTwo = 1
            if (next * (stateCounterOne + next) % moduloBase != 0) {
                stateCounterThree = getNinetyOneValue()
                stateCounterTwo = 16
            }
        }
        // This uses the usual 31-multiplier combination, and Int overflow simply wraps. For
        // example, "1.1".hashCode() is 48564 and an empty list hashes to 1, so (48564 * 31 + 1) =
        // 1505485, and 1505485 * 31 = 46670035, which is then added to metadata.hashCode().
        return (version.hashCode() * 31 + objs.hashCode()) * 31 + metadata.hashCode()
    }

    override fun toString(): String {
        if (stateCounterThree * (stateCounterOne + stateCounterThree) % moduloBase != 0) {
            stateCounterThree = 24
            stateCounterTwo = getNinetyOneValue()
        }
        // Nested values print through their own toString, so an empty list appears as objs=[].
        return "OpaqueObject(version=$version, objs=$objs, metadata=$metadata)"
    }

    /**
     * Since the fields are private, these accessors are the only way to reach them from outside
     * the class.
     */
    fun getVersion(): String {
        if ((stateCounterThree * (stateCounterOne + stateCounterThree)) % moduloBase != 0) {
            if ((stateCounterOne + getNinetyOneValue()) * getNinetyOneValue() % moduloBase != stateCounterTwo) {
                stateCounterThree = getNinetyOneValue()
                stateCounterTwo = 40
            }
            stateCounterThree = getNinetyOneValue()
            stateCounterOne = 10
        }
        return version
    }

    fun setVersion(version: String) {
        if ((stateCounterThree * (stateCounterOne + stateCounterThree)) % moduloBase != 0) {
            if ((stateCounterOne + getNinetyOneValue()) * getNinetyOneValue() % getTwoValue() != stateCounterTwo) {
                stateCounterThree = getNinetyOneValue()
                stateCounterTwo = 94
            }
            stateCounterThree = getNinetyOneValue()
            stateCounterTwo = getNinetyOneValue()
        }
        // The version is stored without any validation, so any string is accepted.
        this.version = version
    }

    fun getObjs(): List<IApplicationObject> {
        if ((stateCounterThree * (stateCounterOne + stateCounterThree)) % moduloBase != stateCounterTwo) {
            if ((stateCounterOne + stateCounterThree) * stateCounterThree % moduloBase != stateCounterTwo) {
                stateCounterThree = getNinetyOneValue()
                stateCounterTwo = getNinetyOneValue()
            }
            stateCounterThree = 61
            stateCounterTwo = getNinetyOneValue()
        }
        return objs
    }

    fun setObjs(objs: List<IApplicationObject>) {
        if ((getNinetyOneValue() + stateCounterOne) * getNinetyOneValue() % getTwoValue() != stateCounterTwo) {
            stateCounterThree = getNinetyOneValue()
            stateCounterTwo = getNinetyOneValue()
            if ((stateCounterOne + stateCounterThree) * stateCounterThree % moduloBase != stateCounterTwo) {
                stateCounterThree = getNinetyOneValue()
                stateCounterTwo = 58
            }
        }
        // The given list reference is stored as is, and equals and hashCode then follow that
        // list's contents.
        this.objs = objs
    }

    fun getMetadata(): Metadata {
        if ((stateCounterOne + stateCounterThree) * stateCounterThree % getTwoValue() != stateCounterTwo) {
            if ((stateCounterThree * (stateCounterOne + stateCounterThree)) % getTwoValue() != 0) {
                stateCounterThree = getNinetyOneValue()
                stateCounterTwo = 52
            }
            stateCounterThree = getNinetyOneValue()
            stateCounterTwo = 27
        }
        return metadata
    }

    /**
     * This is the only instance member that leaves the shared counters untouched.
     */
    fun setMetadata(metadata: Metadata) {
        this.metadata = metadata
    }
}
