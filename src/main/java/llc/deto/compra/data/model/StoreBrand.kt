package llc.deto.compra.data.model

import java.text.Normalizer

/**
 * Supermercado / marca, con identificador estable para el catálogo.
 */
data class StoreBrand(val id: String, val name: String) {

    companion object {
        val all: List<StoreBrand> = listOf(
            StoreBrand("publix", "Publix"),
            StoreBrand("walmart", "Walmart"),
            StoreBrand("presidente", "Presidente"),
        )

        /**
         * Id estable para un nombre de tienda.
         * Ej.: "Walmart - Yamuní" → "walmart". Se normaliza quitando tildes y minúsculas
         * para casar variantes de escritura del mismo banner.
         */
        fun idFor(name: String): String {
            // NFD splits accented letters, and removing \p{M} marks turns "Yamuní" into "yamuni"
            // before matching.
            val plain = Normalizer.normalize(name, Normalizer.Form.NFD)
                .replace("\\p{M}".toRegex(), "")
                .lowercase()
                .trim()
            // Order matters: the first matching banner wins, so a name containing both "walmart"
            // and "publix" maps to "walmart".
            return when {
                plain.contains("walmart") -> "walmart"
                plain.contains("publix") -> "publix"
                plain.contains("presidente") -> "presidente"
                // Spaced, hyphenated and joined spellings of this banner all map to one id.
                plain.contains("hy-vee") || plain.contains("hyvee") || plain.contains("hy vee") -> "hyvee"
                plain.contains("baker") -> "bakers"
                // Punctuation is stripped before matching, so "H-E-B" and "H.E.B." both become
                // "heb".
                plain.replace(Regex("[^a-z0-9]"), "").contains("heb") -> "heb"
                else -> plain.replace(Regex("[^a-z0-9]+"), "")
            }
        }

        /** Construye una marca a partir de un nombre crudo. */
        fun fromName(name: String): StoreBrand =
            StoreBrand(idFor(name), name.trim())
    }
}
