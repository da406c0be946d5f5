/*
 * Records the MMEWrapper start marker through ApiStats.store.
 */
package com.belnevio

import com.belnevio.sse.utilities.ApiStats

internal suspend fun startStoreCoroutine() {
    ApiStats.store("MMEWrapper:start:", "MMEWrapper:start:")
}
