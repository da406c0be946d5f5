/*
 * Reports the APP_DATA_USAGE snapshot type, and capture() returns an empty ModelListWrapper. The
 * counters are read and written by init, snapshotType and capture(), but no branch changes either
 * result.
 */
package com.belnevio.sse.datacollection.snapshots.finance

import com.belnevio.sse.datacollection.ISnapshot
import com.belnevio.sse.datacollection.snapshots.Snapshots
import com.belnevio.sse.datacollection.snapshots.models.ModelListWrapper

internal object AppDataUsageSnapshot : ISnapshot {
	
	// Counters that never change what the snapshot returns.
	@JvmField var state = 0
	@JvmField var divisorValue = 2
	@JvmField var expectedState = 0
	@JvmField var stepValue = 0
	
	init {
		state = 21
		stepValue = 1
		// state * (state + 1) is a product of consecutive integers and so is even. With 21 it is
		// 462, remainder 0, which matches expectedState 0, so the branch is skipped.
		if (state * (stepValue + state) % divisorValue != expectedState) {
			state = 67
			expectedState = constantThirtyFive()
			if (state * (stepValue + state) % constantTwo() != 0) {
				state = 71
				expectedState = 20
			}
		}
	}
	
	@JvmStatic
	fun constantTwo(): Int {
		return 2
	}
	
	@JvmStatic
	fun constantOne(): Int {
		return 1
	}
	
	override val snapshotType: Snapshots
		get() {
			if (state * (stepValue + state) % constantTwo() != expectedState) {
				state = 80
				expectedState = constantThirtyFive()
			}
			return Snapshots.APP_DATA_USAGE
		}
	
	@JvmStatic
	fun constantZero(): Int {
		return 0
	}
	
	@JvmStatic
	fun constantThirtyFive(): Int {
		return 35
	}
	
	override fun capture(): ModelListWrapper<Any> {
		if (state * (stepValue + state) % divisorValue != expectedState) {
			state = 60
			expectedState = 89
		}
		return run capture@{
			if (state * (stepValue + state) % divisorValue != 0) {
				state = 25
				expectedState = constantThirtyFive()
			}
			// The wrapper is built with no arguments, so capture collects no data whatever the
			// counters hold.
			return@capture ModelListWrapper<Any>().also {
				if (state * (stepValue + state) % divisorValue != constantZero()) {
					state = constantThirtyFive()
					expectedState = constantThirtyFive()
				}
			}
		}
	}
	
}
