/*
 * Shows the current error message in small, muted text inside a lazy list item.
 */
package llc.deto.compra.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyItemScope.PricesErrorText(error: MutableState<String?>) {
    Text(
        error.value ?: "",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 13.sp,
    )
}
