/*
 * Extracts an invite code from a raw code or link. App-scheme join links and invite web links give
 * their last path segment, app-scheme list and oauth links give null, and anything else falls back
 * to the text after its last slash. Codes are capped at 128 characters.
 */
package llc.deto.compra.data.store

import android.net.Uri

object InviteParser {
    fun code(raw: String): String? {
        val value = raw.trim()
        if (value.isEmpty()) return null
        // Only text with a scheme is read as a URI; a bare code goes straight to the fallback.
        runCatching { Uri.parse(value) }.getOrNull()?.takeIf { it.scheme != null }?.let { uri ->
            val scheme = uri.scheme.orEmpty()
            val host = uri.host.orEmpty()
            val custom = scheme.equals("juntto", true) || scheme.equals("compra", true)
            if (custom) {
                if (host.equals("list", true) || host.equals("oauth", true)) return null
                if (host.equals("join", true)) return uri.lastPathSegment?.take(128)
            }
            if ((host == "shared-list.example" || host == "www.shared-list.example") && "invite" in uri.pathSegments)
                return uri.lastPathSegment?.take(128)
        }
        // "abc/XYZ" gives "XYZ", and text ending in a slash gives null because the part after it
        // is blank.
        val bare = value.substringAfterLast('/').take(128)
        return bare.ifBlank { null }
    }
}
