package llc.deto.compra.data.model

/**
 * Account location: city and region, with optional pre-built labels and stores.
 */
data class AuthCity(
    val id: Int = 0,
    val name: String = "",
    val region: String = "",
    val country: String = "US",
    /** Pre-built label; [displayName] falls back to name and region when blank. */
    val label: String = "",
    val storesLabel: String = "",
    val supermarkets: List<AuthStoreSummary> = emptyList(),
) {
    /**
     * Blank parts are dropped, so name "Austin" with blank region gives "Austin" without a
     * trailing comma.
     */
    val displayName: String
        get() = label.ifBlank { listOf(name, region).filter { it.isNotBlank() }.joinToString(", ") }
    /**
     * Falls back to non-blank store names joined by " · ", or empty when none.
     */
    val storeLine: String
        get() = storesLabel.ifBlank {
            supermarkets.map { it.name }.filter { it.isNotBlank() }.joinToString(" · ")
        }
    /** Stable key: id when positive, otherwise region and name. */
    val placeKey: String
        get() = if (id > 0) "id-$id" else "$region|$name"
}
