/*
 * Records one queued change awaiting sync, with retry bookkeeping.
 */
package llc.deto.compra.data.model

import java.util.UUID

/**
 * Defaults give a fresh UUID id, the current time and zero attempts.
 */
data class OutboxEntry(
    val id: String = UUID.randomUUID().toString(),
    val householdId: String,
    val listCode: String,
    val entity: String,
    val operation: String,
    val clientUuid: String?,
    val version: Int,
    val payload: String,
    val createdAt: Long = System.currentTimeMillis(),
    val attempts: Int = 0,
    val nextAttemptAt: Long? = null,
    val lastError: String? = null
)
