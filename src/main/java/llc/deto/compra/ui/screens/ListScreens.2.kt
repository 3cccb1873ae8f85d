package llc.deto.compra.ui.screens

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import llc.deto.compra.data.store.AppStore
import llc.deto.compra.data.store.UiState
import llc.deto.compra.ui.components.JunttoWordmark
import llc.deto.compra.ui.components.SoftAvatar
import llc.deto.compra.ui.components.junttoGreenSoft
import llc.deto.compra.ui.theme.junttoDanger
import llc.deto.compra.ui.theme.junttoGreen
import llc.deto.compra.ui.theme.pagePadding

// Header of the list home screen: the title row with its share and search buttons,
// the list picker card with member avatars, and the shopping mode / clear actions.
@Composable
private fun ListHomeHeader(
    store: AppStore,
    state: UiState,
    shoppingActive: Boolean,
    onOpenHousehold: () -> Unit,
    onSearch: () -> Unit,
    onManageLists: () -> Unit,
    onStartShopping: () -> Unit,
    onClearAll: () -> Unit,
) {
    // Both counts come from the same currentItems snapshot, so pending plus done always equals the
    // total shown below.
    val pendingCount = state.currentItems.count { !it.completed }
    val doneCount = state.currentItems.count { it.completed }
    val heading = listHeading(state)
    val members = headerMembers(state)
    val greenSoft = junttoGreenSoft()
    // syncMeta returns an icon and text pair, and both describe the same sync state.
    val (syncIcon, syncText) = syncMeta(state)
    var listMenuOpen by remember { mutableStateOf(false) }
    // This alpha swings between 1 and 0.58, taking 850 ms each way, then reversing. It is read
    // only while shoppingActive, so the button stays fully opaque otherwise.
    val shopPulse by rememberInfiniteTransition(label = "shopPulse").animateFloat(
        initialValue = 1f,
        targetValue = 0.58f,
        animationSpec = infiniteRepeatable(tween(850), RepeatMode.Reverse),
        label = "shopAlpha",
    )

    Column(
        Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.background)
            .padding(horizontal = pagePadding.dp)
            .padding(top = 4.dp, bottom = 1.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                JunttoWordmark()
                Text(
                    state.t("Compras mejor, juntos", "Shop better, together"),
                    color = MaterialTheme.colorScheme.onBackground.copy(alpha = .55f),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
            HeaderCircleButton(Icons.Default.Share, state.t("Compartir lista", "Share list"), onOpenHousehold)
            Spacer(Modifier.width(10.dp))
            HeaderCircleButton(Icons.Default.Search, state.t("Buscar producto", "Search item"), onSearch)
        }

        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(22.dp))
                .background(greenSoft)
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.ShoppingCart, null, Modifier.size(22.dp), tint = junttoGreen)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    // The Box gives the DropdownMenu the heading row as its anchor, so the menu
                    // opens at the tapped title.
                    Box(contentAlignment = Alignment.TopStart) {
                        Row(
                            Modifier.clickable { listMenuOpen = true },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(heading, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Icon(Icons.Default.KeyboardArrowDown, null, Modifier.size(18.dp), tint = MaterialTheme.colorScheme.onBackground.copy(alpha = .45f))
                        }
                        DropdownMenu(expanded = listMenuOpen, onDismissRequest = { listMenuOpen = false }) {
                            // With no current household this yields no entries, and the menu holds
                            // only the manage item.
                            state.currentHousehold?.lists.orEmpty().forEach { list ->
                                DropdownMenuItem(text = { Text(list.name) }, onClick = {
                                    listMenuOpen = false
                                    store.selectList(list.id)
                                })
                            }
                            // The menu is closed before the callback runs, so it does not stay
                            // open over whatever onManageLists shows.
                            DropdownMenuItem(text = { Text(state.t("Gestionar listas", "Manage lists")) }, onClick = { listMenuOpen = false; onManageLists() })
                        }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(syncIcon, null, Modifier.size(12.dp), tint = MaterialTheme.colorScheme.onBackground.copy(alpha = .5f))
                        Spacer(Modifier.width(5.dp))
                        // For example, 5 items with 3 not completed reads "5 items · 3 to buy · "
                        // followed by the sync text from syncMeta.
                        Text("${state.currentItems.size} ${state.t("productos", "items")} · $pendingCount ${state.t("por comprar", "to buy")} · $syncText", color = MaterialTheme.colorScheme.onBackground.copy(alpha = .55f), fontSize = 12.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
            // Tapping the avatars goes to the same onOpenHousehold as the share button in the
            // title row.
            Row(Modifier.clickable(onClick = onOpenHousehold), verticalAlignment = Alignment.CenterVertically) {
                // The negative spacing overlaps each avatar by 11 dp over its neighbour, making a
                // stacked row.
                Row(horizontalArrangement = Arrangement.spacedBy((-11).dp), verticalAlignment = Alignment.Top) {
                    members.forEach { member -> SoftAvatar(member.name, color = greenSoft) }
                }
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, state.t("Ver integrantes", "View members"), tint = MaterialTheme.colorScheme.onBackground.copy(alpha = .45f))
            }
            // Only one action shows at a time. Any pending item offers shopping mode. Only when
            // every item is completed does it offer clear all. An empty list shows neither.
            if (pendingCount > 0) {
                Box(
                    Modifier.fillMaxWidth()
                        .height(44.dp).alpha(if (shoppingActive) shopPulse else 1f)
                        .clip(RoundedCornerShape(22.dp))
                        .background(if (shoppingActive) junttoGreen else MaterialTheme.colorScheme.onBackground)
                        .clickable(onClick = onStartShopping),
                    contentAlignment = Alignment.Center,
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Default.ShoppingCart, null, Modifier.size(16.dp), tint = MaterialTheme.colorScheme.background)
                        Spacer(Modifier.size(8.dp))
                        Text(state.t("Iniciar modo compra", "Start shopping mode"), color = MaterialTheme.colorScheme.background, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
                    }
                }
            } else if (doneCount > 0) {
                Box(
                    Modifier.fillMaxWidth().height(44.dp).clip(RoundedCornerShape(22.dp))
                        .background(junttoDanger.copy(alpha = .10f)).clickable(onClick = onClearAll),
                    contentAlignment = Alignment.Center,
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Default.Delete, null, Modifier.size(16.dp), tint = junttoDanger)
                        Spacer(Modifier.size(8.dp))
                        Text(state.t("Borrar todo", "Clear all"), color = junttoDanger, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
                    }
                }
            }
        }

    }
}
