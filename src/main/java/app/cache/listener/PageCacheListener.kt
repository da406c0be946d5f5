/*
 * Implements CacheListener so that only page-load events have an effect, emptying the loaded
 * handle's pages, while removal, key-change, clear and error callbacks do nothing.
 */
package app.cache.listener

import wg.BleState
import wg.InterfaceException

class PageCacheListener : CacheListener {
    private val interfaceException: InterfaceException = BleState.i(PageCacheListener::class.java)!!


    override fun onPageLoaded(handle: PageHandle) {
        // Empties the handle's pages in place each time a load is reported.
        handle.pages.clear()
    }

    override fun onEntryRemoved(entry: PageHandle.RecordEntry) {

    }

    override fun onKeyChanged(key: String, index: Int) {

    }

    override fun onCleared() {

    }

    override fun onError(message: String) {

    }

}
