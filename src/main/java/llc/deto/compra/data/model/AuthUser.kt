/*
 * Account data with derived flags; needsCity is true for a null or non-positive cityId, even when
 * city is set.
 */
package llc.deto.compra.data.model

data class AuthUser(
    val id: String = "",
    val name: String? = null,
    val email: String = "",
    val emailVerified: Boolean = false,
    val providers: List<String> = emptyList(),
    val cityId: Int? = null,
    val city: AuthCity? = null,
) {
    /**
     * Either a "password" or an "email" provider counts as a password.
     */
    val hasPassword: Boolean get() = providers.any { it == "password" || it == "email" }
    val hasGoogle: Boolean get() = "google" in providers
    /** Account city is unset. */
    val needsCity: Boolean get() = (cityId ?: 0) <= 0
}
