/*
 * Store id and name; AuthCity joins these names into storeLine.
 */
package llc.deto.compra.data.model

data class AuthStoreSummary(
    val id: Int = 0,
    val name: String = "",
)
