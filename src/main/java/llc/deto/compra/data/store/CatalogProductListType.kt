/*
 * Carries the full List<CatalogProduct> type so Gson can decode the catalog array.
 */
package llc.deto.compra.data.store

import com.google.gson.reflect.TypeToken
import llc.deto.compra.data.model.CatalogProduct

internal class CatalogProductListType : TypeToken<List<CatalogProduct>>()
