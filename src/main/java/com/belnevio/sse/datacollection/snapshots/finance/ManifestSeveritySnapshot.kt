/*
 * Reports the MANIFEST_SEVERITY snapshot type; capture() returns an empty ModelListWrapper.
 */
package com.belnevio.sse.datacollection.snapshots.finance

import com.belnevio.sse.datacollection.ISnapshot
import com.belnevio.sse.datacollection.snapshots.Snapshots
import com.belnevio.sse.datacollection.snapshots.models.ModelListWrapper

internal object ManifestSeveritySnapshot : ISnapshot {
	
	// Counters that never change what the snapshot returns.
	@JvmField var modulus = 0
	@JvmField var expectedRemainder = 0
	@JvmField var state = 0
	@JvmField var unitValue = 0
	
	init {
		state = 88
		unitValue = 1
		// modulus has to be set here, before snapshotType takes a remainder by it.
		modulus = 2
	}
	
	@JvmStatic
	fun constantNinetyThree(): Int {
		return 93
	}
	
	@JvmStatic
	fun constantZero(): Int {
		return 0
	}
	
	@JvmStatic
	fun constantTwo(): Int {
		return 2
	}
	
	override val snapshotType: Snapshots
		get() {
			// 88 * 89 = 7832 is even, so with these values the reassignments are skipped and the
			// getter just returns the type.
			if (state * (unitValue + state) % modulus != 0) {
				state = 66
				unitValue = 59
				if (state * (unitValue + state) % modulus != 0) {
					state = constantNinetyThree()
					unitValue = constantNinetyThree()
				}
			}
			return Snapshots.MANIFEST_SEVERITY
		}
	
	override fun capture(): ModelListWrapper<Any> {
		// Built with no arguments, so no data is collected.
		return ModelListWrapper()
	}
}
