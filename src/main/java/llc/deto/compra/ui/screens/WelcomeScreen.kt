/*
 * Lays out a welcome screen: a language switch at the top right, a brand block with three feature
 * tiles, and a photo that fills the remaining height with two account buttons laid over its lower
 * edge. The screen keeps no state of its own. It reads the current language from UiState and picks
 * each translatable string through state.t, with the Spanish text first and the English text
 * second. Every tap is passed back to the caller through the three callbacks.
 */
package llc.deto.compra.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.People
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import llc.deto.compra.R
import llc.deto.compra.data.model.Language
import llc.deto.compra.data.store.UiState
import llc.deto.compra.ui.components.CapsuleButton
import llc.deto.compra.ui.components.CompraMark
import llc.deto.compra.ui.components.LanguageToggle

@Composable
fun WelcomeScreen(
    state: UiState,
    onLanguage: (Language) -> Unit,
    onSignUp: () -> Unit,
    onLogin: () -> Unit,
) {
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        Box(
            Modifier.fillMaxWidth().padding(top = 8.dp, end = 22.dp),
            contentAlignment = Alignment.CenterEnd,
        ) {
            // Spanish shows as selected only when the language is ES, and any other value counts
            // as English. A tap only calls onLanguage, so new text appears once the caller
            // recomposes this screen with an updated state.
            LanguageToggle(
                isSpanish = state.language == Language.ES,
                onSpanish = { onLanguage(Language.ES) },
                onEnglish = { onLanguage(Language.EN) },
            )
        }
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            CompraMark()
            Text("JUNTTO", fontSize = 43.sp, fontWeight = FontWeight.Black, letterSpacing = 3.sp)
            Text("Shop together.", color = Color(0xFF999EA8), fontSize = 21.sp)
            Spacer(Modifier.height(12.dp))
            // Top alignment keeps the three icons level when a label wraps to more lines than the
            // others, as a long label can in a 110dp tile.
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top,
            ) {
                Feature(Icons.Default.People, state.t("Listas compartidas", "Shared lists"))
                Feature(Icons.Default.Bolt, state.t("Más fácil", "Easier"))
                Feature(Icons.Default.Favorite, state.t("Un hogar más organizado", "A more organized home"))
            }
        }
        // weight(1f) gives this box all the height left after the toggle and the brand block. The
        // photo therefore grows or shrinks with the screen, while the header keeps its natural
        // size.
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            // Crop scales the picture to cover the whole box while keeping its aspect ratio, and
            // cuts off whatever overflows. The null description marks it as decoration for
            // accessibility services.
            Image(
                painter = painterResource(R.drawable.welcome_bag),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            // This column is declared after the image, so it is drawn on top of it. The gradient
            // fades from clear to the theme background, which keeps the buttons and tagline
            // readable over the bottom of the photo.
            Column(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                    .background(Brush.verticalGradient(listOf(Color.Transparent, MaterialTheme.colorScheme.background)))
                    .padding(horizontal = 24.dp, vertical = 18.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                CapsuleButton(state.t("Crear cuenta", "Create account"), primary = true, onClick = onSignUp)
                CapsuleButton(state.t("Iniciar sesión", "Sign in"), primary = false, onClick = onLogin)
                Text(state.t("Tu lista. En todas partes.", "Your list. Everywhere."), color = Color(0xFF94989F), fontSize = 13.sp)
            }
        }
    }
}

@Composable
private fun Feature(icon: ImageVector, label: String) {
    // The fixed width makes long labels wrap inside the tile instead of widening it, so all three
    // tiles take the same space in the row.
    Column(Modifier.width(110.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(icon, null, tint = Color(0xFF4A668F))
        Spacer(Modifier.height(8.dp))
        Text(label, color = Color(0xFF616B7D), fontSize = 12.sp, textAlign = TextAlign.Center)
    }
}
