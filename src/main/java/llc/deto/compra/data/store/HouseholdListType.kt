/*
 * Carries the full List<Household> type so Gson can read the saved households.
 */
package llc.deto.compra.data.store

import com.google.gson.reflect.TypeToken
import llc.deto.compra.data.model.Household

internal class HouseholdListType : TypeToken<List<Household>>()
