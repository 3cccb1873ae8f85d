package llc.deto.compra.data.model

import android.os.LocaleList

/**
 * App language. The first device locale that is Spanish or English decides;
 * Spanish is the default.
 */
enum class Language {
    ES, EN;

    companion object {
        fun fromDevice(identifiers: List<String> = deviceIdentifiers()): Language {
            for (tag in identifiers) {
                // Lowercasing and turning underscores into hyphens lets "es_MX" and "ES-mx" match
                // like "es-mx"; a bare "es" prefix check would also catch "est".
                val t = tag.lowercase().replace('_', '-')
                if (t == "es" || t.startsWith("es-")) return ES
                if (t == "en" || t.startsWith("en-")) return EN
            }
            // Reached when the list is empty or no tag is Spanish or English.
            return ES
        }

        private fun deviceIdentifiers(): List<String> {
            val list = LocaleList.getDefault()
            return (0 until list.size()).map { list[it].toLanguageTag() }
        }
    }
}
