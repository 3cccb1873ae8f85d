/*
 * Carries the full List<OutboxEntry> type so Gson can read the saved outbox.
 */
package llc.deto.compra.data.store

import com.google.gson.reflect.TypeToken
import llc.deto.compra.data.model.OutboxEntry

internal class OutboxEntryListType : TypeToken<List<OutboxEntry>>()
