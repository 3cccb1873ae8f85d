package llc.deto.compra.data.store

import com.google.gson.JsonObject

// Reads a string field, treating a missing key or JSON null as empty.
internal fun str(obj: JsonObject, key: String): String =
    (obj.get(key)?.takeUnless { it.isJsonNull })?.asString.orEmpty()
