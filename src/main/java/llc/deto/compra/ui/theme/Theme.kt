/*
 * Builds Material 3 light and dark color schemes from the shared accents and picks one at
 * composition time. JunttoTheme maps the saved Appearance to a dark flag, deferring to the phone's
 * mode for SYSTEM, then wraps content in MaterialTheme with the matching scheme.
 */
package llc.deto.compra.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import llc.deto.compra.data.model.Appearance

/**
 * Light scheme with a white background, light gray surface and near-black text.
 */
private val LightColors: ColorScheme = lightColorScheme(
    primary = JunttoGreen,
    onPrimary = Color.White,
    secondary = JunttoPurple,
    background = Color(0xFFFFFFFF),
    onBackground = Color(0xFF111318),
    surface = Color(0xFFF4F5F7),
    onSurface = Color(0xFF111318),
    error = JunttoDanger,
    outline = Color(0x1F000000),
)

/**
 * Dark scheme keeps the same primary, secondary and error accents, so only neutrals change between
 * modes.
 */
private val DarkColors: ColorScheme = darkColorScheme(
    primary = JunttoGreen,
    onPrimary = Color.White,
    secondary = JunttoPurple,
    background = Color(0xFF111318),
    onBackground = Color(0xFFFFFFFF),
    surface = Color(0xFF1C1F24),
    onSurface = Color(0xFFFFFFFF),
    error = JunttoDanger,
    outline = Color(0x33FFFFFF),
)

// The screens read the accents under these names too.
val junttoGreen = JunttoGreen
/**
 * These aliases point at the same values as the capitalized names above.
 */
val junttoDanger = JunttoDanger
val junttoGreenSoftLight = JunttoGreenSoftLight
val pagePadding = PagePadding
val stackGap = StackGap
object CompraColors { val Leaf = JunttoGreen }

// Tema raíz: elige claro/oscuro según la preferencia de apariencia guardada.
// "Seguir sistema" sigue al modo del teléfono.
@Composable
fun JunttoTheme(appearance: Appearance, content: @Composable () -> Unit) {
    // As an expression, this when must cover every Appearance case, so a new case fails
    // compilation here.
    val dark = when (appearance) {
        Appearance.DARK -> true
        Appearance.LIGHT -> false
        Appearance.SYSTEM -> isSystemInDarkTheme()
    }
    MaterialTheme(
        colorScheme = if (dark) DarkColors else LightColors,
        content = content,
    )
}
