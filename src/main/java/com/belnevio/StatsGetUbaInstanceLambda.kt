/*
 * A suspend function object that, whenever it is invoked with a coroutine scope, stores one fixed
 * pair of statistic strings.
 */
package com.belnevio

import com.belnevio.sse.utilities.ApiStats
import kotlinx.coroutines.CoroutineScope

/**
 * Records the getBeaconInstance call in the API statistics.
 */

internal class StatsGetUbaInstanceLambda: suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        ApiStats.store(
            "a_apiStatsMMEControllerGetUbaInstance",
            "MMEController:getBeaconInstance:"
        )
    }

}
