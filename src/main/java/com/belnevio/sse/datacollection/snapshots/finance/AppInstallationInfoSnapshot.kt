/*
 * Reports the APP_INSTALLED_LIST snapshot type, and capture() returns an empty ModelListWrapper.
 * init, snapshotType and capture() share the counters without changing either result.
 */
package com.belnevio.sse.datacollection.snapshots.finance

import com.belnevio.sse.datacollection.ISnapshot
import com.belnevio.sse.datacollection.snapshots.Snapshots
import com.belnevio.sse.datacollection.snapshots.models.ModelListWrapper

internal object AppInstallationInfoSnapshot : ISnapshot {
	
	// Counters that never change what the snapshot returns.
	@JvmField var expectedRemainder = 0
	@JvmField var state = 0
	@JvmField var modulus = 0
	@JvmField var unitValue = 0
	
	init {
		var i = 3
		// Ends on the first ArithmeticException.
		try {
			while (true) {
				// Dividing by zero throws on the first pass, so the loop never repeats and i is
				// left at 3.
				i /= 0
			}
		} catch (ignored: Exception) {
		}
		// These assignments come after the catch, so modulus is already 2 before the getter or
		// capture() takes a remainder by it.
		state = 71
		unitValue = 1
		modulus = 2
	}
	
	@JvmStatic
	fun constantSixtyTwo(): Int {
		return 62
	}
	
	@JvmStatic
	fun constantOne(): Int {
		return 1
	}
	
	@JvmStatic
	fun constantZero(): Int {
		return 0
	}
	
	override val snapshotType: Snapshots
		get() {
			// (71 + 1) * 71 = 5112, remainder 0, which equals expectedRemainder 0, so the branch
			// is skipped.
			if ((state + constantOne()) * state % modulus != expectedRemainder) {
				if (state * (unitValue + state) % modulus != 0) {
					state = 5
					expectedRemainder = constantSixtyTwo()
				}
				state = constantSixtyTwo()
				expectedRemainder = 93
			}
			return Snapshots.APP_INSTALLED_LIST
		}
	
	override fun capture(): ModelListWrapper<Any> {
		return run capture@{
			if (state * (unitValue + state) % modulus != 0) {
				state = 89
				expectedRemainder = 40
			}
			// The wrapper is built with no arguments, so no installation data is returned.
			return@capture ModelListWrapper<Any>()
		}.also {
			if ((state + unitValue) * state % modulus != expectedRemainder) {
				state = 15
				expectedRemainder = 70
				if ((unitValue + 15) * 15 % modulus != constantZero()) {
					state = 23
					expectedRemainder = 86
				}
			}
		}
	}
}
