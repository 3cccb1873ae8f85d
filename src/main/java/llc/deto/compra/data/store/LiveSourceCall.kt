package llc.deto.compra.data.store

import com.google.gson.JsonObject

/** Forwards a live-update event for a list code to the store. */
class LiveSourceCall(
    private val store: AppStore,
    private val code: String,
    private val event: JsonObject,
) {
    /**
     * Results and failures come straight from AppStore.handleLive.
     */
    suspend fun run() = store.handleLive(code, event)
}
