/*
 * Carries the full List<PreferredStore> type so Gson can read the saved stores.
 */
package llc.deto.compra.data.store

import com.google.gson.reflect.TypeToken
import llc.deto.compra.data.model.PreferredStore

internal class PreferredStoreListType : TypeToken<List<PreferredStore>>()
