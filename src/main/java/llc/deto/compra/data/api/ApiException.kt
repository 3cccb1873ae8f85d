package llc.deto.compra.data.api

/**
 * A non-2xx answer of the API: the HTTP status, the server's code (e.g. "UNAUTHORIZED"), and for
 * Google sign-in the link challenge and the masked email it concerns.
 */
class ApiException(
    val statusCode: Int,
    val code: String? = null,
    val challenge: String? = null,
    val hint: String? = null,
) : Exception("HTTP $statusCode${code?.let { " $it" }.orEmpty()}")
