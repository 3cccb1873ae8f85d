package llc.deto.compra.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudDone
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import llc.deto.compra.data.model.Member
import llc.deto.compra.data.model.SyncStatus
import llc.deto.compra.data.store.UiState

@Composable
private fun HeaderCircleButton(icon: ImageVector, contentDescription: String, onClick: () -> Unit) {
    Box(
        Modifier
            .size(44.dp)
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.surface)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Icon(icon, contentDescription, Modifier.size(20.dp), tint = MaterialTheme.colorScheme.onBackground)
    }
}

// Blank titles and the app's default list names fall back to the generic heading.
private fun listHeading(state: UiState): String =
    state.currentList?.title?.takeIf { it.isNotBlank() && !it.equals("compra", ignoreCase = true) && !it.equals("juntto", ignoreCase = true) }
        ?: state.t("Nuestra Lista", "Our List")

// Up to three named household members, else the local user alone.
private fun UiState.headerMembers(): List<Member> {
    // Blank-named members are dropped before counting, so a household whose members are all
    // unnamed falls back to the local user.
    val real = currentHousehold?.members.orEmpty().filter { it.name.isNotBlank() }
    return when {
        real.isNotEmpty() -> real.take(3)
        // Uses the trimmed name for both the check and the display, so a whitespace-only name
        // yields an empty list.
        myName.trim().isNotEmpty() -> listOf(Member(name = myName.trim(), role = "owner", isOwner = true))
        else -> emptyList()
    }
}

/**
 * Order matters: SYNCING wins even with pending changes, and the pending count is shown only while
 * OFFLINE. Every other status, including ones not listed, reads as synced.
 */
private fun UiState.syncMeta(): Pair<ImageVector, String> = when {
    syncStatus == SyncStatus.SYNCING -> Icons.Filled.Sync to t("Sincronizando…", "Syncing…")
    syncStatus == SyncStatus.OFFLINE && pendingSyncCount > 0 -> Icons.Filled.CloudOff to t("$pendingSyncCount cambios pendientes", "$pendingSyncCount changes pending")
    syncStatus == SyncStatus.OFFLINE -> Icons.Filled.CloudOff to t("Sin conexión", "Offline")
    else -> Icons.Filled.CloudDone to t("Sincronizado", "Synced")
}
