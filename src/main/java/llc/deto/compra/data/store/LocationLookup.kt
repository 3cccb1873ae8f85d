/*
 * Gives the device's current coordinate as a suspend call through CityLocator, or null when none
 * is found.
 */
package llc.deto.compra.data.store

import android.content.Context
import android.location.Location
import llc.deto.compra.data.location.CityLocator

/** Resolves the device's current coordinate. */
class LocationLookup(private val context: Context) {
    suspend fun locate(): Location? = CityLocator.coordinate(context)
}
