/*
 * Derives display values from user and city data: a city title, store brands for prices, bilingual
 * text, dollar amounts, first names and initials.
 */
package llc.deto.compra.data.model

fun AuthUser.cityTitle(): String {
    city?.name?.takeIf { it.isNotBlank() }?.let { return it }
    // Otherwise uses the label before its first comma, so "Miami, FL" gives "Miami".
    city?.label?.substringBefore(",")?.trim()?.takeIf { it.isNotBlank() }?.let { return it }
    return ""
}

fun AuthCity.priceStores(): List<StoreBrand> {
    // Nonblank supermarket names win; only if none remain is storeLine split on "·", e.g. "A · B"
    // gives A and B.
    val names = supermarkets.mapNotNull { it.name.takeIf { name -> name.isNotBlank() } }
        .ifEmpty { storeLine.split("·").map { part -> part.trim() }.filter { it.isNotBlank() } }
    if (names.isEmpty()) return emptyList()
    return names.map(StoreBrand.Companion::fromName)
}

fun AuthUser.priceStores(): List<StoreBrand> =
    city?.priceStores() ?: emptyList()

fun t(es: String, en: String, lang: Language): String =
    if (lang == Language.ES) es else en

fun money(value: Double?): String {
    if (value == null || value.isInfinite() || value.isNaN()) return "—"
    // Uses the default locale, so the decimal separator may vary by device.
    return "$" + "%.2f".format(value)
}

private val GENERIC_NAMES = setOf(
    "juntto iphone", "juntto", "alguien", "someone", "iphone", "ios", "android"
)

fun firstName(value: String?): String {
    val first = (value ?: "").trim().split(Regex("\\s+")).firstOrNull().orEmpty()
    if (first.isBlank()) return ""
    // Generic device names such as "iphone" count as no name.
    if (first.lowercase() in GENERIC_NAMES) return ""
    return first.take(40)
}

fun initials(name: String): String {
    val parts = name.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.take(2)
    val joined = parts.mapNotNull { it.firstOrNull()?.uppercase() }.joinToString("")
    return joined.ifEmpty { "?" }
}
