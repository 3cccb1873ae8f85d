/*
 * Reusable Compose pieces for the app's screens: brand drawings, avatars, buttons, text fields, a
 * header, an empty-state line and a language switch. Each function takes its values and callbacks
 * from the caller and emits UI; none keeps state of its own. Colours come from the theme constants
 * and from MaterialTheme, which must be read inside composition. The two avatar colour pickers
 * hash the name into the same six colours, so a name keeps its colour across recompositions and
 * runs. The SoftAvatar and JunttoField overloads only reshape their arguments and forward to one
 * main implementation.
 */
package llc.deto.compra.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Eco
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import llc.deto.compra.data.catalog.Catalog
import llc.deto.compra.data.model.GroceryItem
import llc.deto.compra.data.model.initials
import llc.deto.compra.ui.theme.ButtonHeight
import llc.deto.compra.ui.theme.JunttoGreen
import llc.deto.compra.ui.theme.JunttoGreenDark
import llc.deto.compra.ui.theme.JunttoGreenSoftDark
import llc.deto.compra.ui.theme.JunttoGreenSoftLight
import llc.deto.compra.ui.theme.JunttoMuted

// Brand mark: stroked cart with two wheels and a small leaf accent above the basket's right end
@Composable
fun CompraMark(modifier: Modifier = Modifier) {
    // The caller's modifier comes first in the chain, so a size set there takes precedence over
    // the 108 by 105 default; the drawing then scales to whatever size results.
    Canvas(modifier = modifier.size(108.dp, 105.dp)) {
        // sx and sy map the 108 by 105 design grid onto the real canvas. For example, a 54 by 52.5
        // canvas gives 0.5 for both, so the stroke becomes 4.5 pixels.
        val sx = size.width / 108f
        val sy = size.height / 105f
        val c = JunttoGreen
        val leafColor = Color(0xFF4FBF4C)
        // The stroke width, and the wheel radii below, follow sx alone, so a canvas that is not in
        // proportion widens or thins them by width only.
        val stroke = 9f * sx
        // This is an open polyline: handle, basket bottom, the slanted right side, then back along
        // the top edge. The round caps and joins soften its two free ends and its corners.
        val cart = Path().apply {
            moveTo(9f * sx, 29f * sy); lineTo(22f * sx, 29f * sy); lineTo(30f * sx, 68f * sy)
            lineTo(81f * sx, 68f * sy); lineTo(88f * sx, 37f * sy); lineTo(27f * sx, 37f * sy)
        }
        // Drawn with a Stroke style, so only the outline is painted and the basket stays hollow.
        drawPath(
            cart, c,
            style = Stroke(
                width = stroke, cap = StrokeCap.Round,
                join = StrokeJoin.Round
            )
        )
        // Wheels are filled circles below the basket line, at the same height and with the same
        // radius.
        drawCircle(c, 8.5f * sx, Offset(40.5f * sx, 89.5f * sy))
        drawCircle(c, 8.5f * sx, Offset(76.5f * sx, 89.5f * sy))
        // Two cubic curves leave from and return to (78, 31), giving a closed leaf shape that sits
        // over the basket's right end.
        val leaf = Path().apply {
            moveTo(78f * sx, 31f * sy); cubicTo(83f * sx, 9f * sy, 96f * sx, 5f * sy, 101f * sx, 7f * sy)
            cubicTo(102f * sx, 24f * sy, 92f * sx, 33f * sy, 78f * sx, 31f * sy)
        }
        // With no style argument the path is filled, not stroked.
        drawPath(leaf, leafColor)
    }
}

// Deterministic color per name
fun avatarTint(name: String): Color {
    // The order of this list fixes which colour each hash picks; reordering it changes the colour
    // of every existing name.
    val palette = listOf(
        Color(0xFF3A5CFC),
        Color(0xFF7D3AED),
        Color(0xFFDB2678),
        Color(0xFF0F756E),
        Color(0xFFC2400D),
        Color(0xFF0369A1)
    )
    var h = 0
    // This is the String.hashCode formula with Int overflow wrapping. For "A", h is 65 and 65 % 6
    // = 5, so the last colour is picked; an empty name gives h = 0 and the first colour.
    for (ch in name) h = h * 31 + ch.code
    // abs of the remainder keeps the index non-negative for every hash, Int.MIN_VALUE included.
    return palette[kotlin.math.abs(h % palette.size)]
}

/**
 * Reads the theme's background: a luminance below 0.5 counts as a dark background and selects the
 * dark soft green, otherwise the light one.
 */
@Composable
fun junttoGreenSoft(): Color {
    return if (MaterialTheme.colorScheme.background.luminance() < 0.5f) JunttoGreenSoftDark else JunttoGreenSoftLight
}

// Brand wordmark: "Juntto" with a small rotated green leaf at the top end.
@Composable
fun JunttoWordmark(modifier: Modifier = Modifier, size: Int = 34) {
    // The top and end padding leave room for the leaf, which is pushed up and to the right beyond
    // the text box. At size 34 they come to about 4.1dp and 6.1dp.
    Box(modifier = modifier.padding(top = (size * 0.12f).dp, end = (size * 0.18f).dp)) {
        // A line height equal to the font size keeps the box close to the glyph height, so the
        // leaf lands near the top of the letters.
        Text(
            "Juntto",
            fontSize = size.sp,
            fontWeight = FontWeight.ExtraBold,
            color = JunttoGreenDark,
            letterSpacing = (-0.6f).sp,
            lineHeight = size.sp
        )
        // The leaf is decorative, so it has no content description. Its size is 42% of the font
        // size, about 14.3dp at 34.
        Icon(
            Icons.Filled.Eco,
            contentDescription = null,
            tint = JunttoGreen,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .size((size * 0.42f).dp)
                .offset(x = 4.dp, y = (-6).dp)
                .rotate(28f)
        )
    }
}

// Deterministic avatar: soft tinted circle with the name's initial
@Composable
fun SoftAvatar(name: String, size: Int = 32, borderColor: Color = Color.White) {
    // The same tint is used twice: at 22% alpha for the circle fill and at full strength for the
    // letter.
    val tint = avatarTint(name)
    Box(
        modifier = Modifier
            .size(size.dp)
            .clip(CircleShape)
            .background(tint.copy(alpha = 0.22f))
            .border(2.dp, borderColor, CircleShape),
        contentAlignment = Alignment.Center
    ) {
        // Leading spaces are trimmed before the first character is taken; an empty or blank name
        // shows "?". The letter is 40% of the diameter, 12.8sp at the default 32.
        Text(
            name.trim().firstOrNull()?.toString()?.uppercase() ?: "?",
            color = tint, fontSize = (size * 0.4f).sp, fontWeight = FontWeight.ExtraBold
        )
    }
}

// The avatar as the list header calls it, with the ring in the given colour.
@Composable
fun SoftAvatar(name: String, color: Color) = SoftAvatar(name, borderColor = color)

/**
 * Lets Avatar write name.initials(); inside an extension the one-argument call resolves to the
 * imported initials, not to this function.
 */
private fun String.initials() = initials(this)

// Title with optional subtitle used as a screen header
@Composable
fun ScreenHeader(title: String, subtitle: String? = null) {
    // The subtitle and its 4dp spacer appear only when the subtitle is neither null nor blank, so
    // a header without one takes no extra height.
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(title, fontSize = 28.sp, fontWeight = FontWeight.Black, color = MaterialTheme.colorScheme.onBackground)
        if (!subtitle.isNullOrBlank()) {
            Spacer(Modifier.height(4.dp))
            Text(subtitle, fontSize = 15.sp, color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f))
        }
    }
}

/**
 * Fills the width at the shared ButtonHeight; when disabled, the container fades to 40% of the
 * brand green instead of the default disabled colour.
 */
@Composable
fun PrimaryButton(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier.fillMaxWidth().height(ButtonHeight.dp),
        shape = RoundedCornerShape(15.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = JunttoGreen,
            disabledContainerColor = JunttoGreen.copy(alpha = 0.4f)
        )
    ) { Text(text, fontWeight = FontWeight.Bold, fontSize = 16.sp) }
}

/**
 * Same width, height and corner radius as PrimaryButton, but keeps the outlined button's default
 * colours, so the two line up when stacked.
 */
@Composable
fun GhostButton(title: String, onClick: () -> Unit) {
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(ButtonHeight.dp),
        shape = RoundedCornerShape(15.dp)
    ) { Text(title, fontWeight = FontWeight.Bold) }
}

/**
 * The text is a placeholder, not a floating label, so it disappears once the field has text.
 * singleLine keeps the field to one line.
 */
@Composable
fun JunttoField(value: String, onValueChange: (String) -> Unit, placeholder: String, modifier: Modifier = Modifier) {
    OutlinedTextField(
        value = value, onValueChange = onValueChange,
        placeholder = { Text(placeholder) },
        shape = RoundedCornerShape(14.dp),
        singleLine = true,
        modifier = modifier.fillMaxWidth()
    )
}

// The same field as the screens call it: the label is its placeholder.
@Composable
fun JunttoField(value: String, onValueChange: (String) -> Unit, label: String) = JunttoField(value, onValueChange, placeholder = label)

/**
 * Same as the overload above, but with the label first and the callback named onChange.
 */
@Composable
fun JunttoField(label: String, value: String, onChange: (String) -> Unit) = JunttoField(value, onChange, placeholder = label)

// Centered catalog icon tile for a grocery item
@Composable
fun ProductThumb(item: GroceryItem, size: Int = 44) {
    // A fixed tile whose surface colour follows the theme.
    Box(
        modifier = Modifier
            .size(size.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(MaterialTheme.colorScheme.surface),
        contentAlignment = Alignment.Center
    ) {
        // Catalog.icon picks the text to show from the item's name and stored icon. Its size is
        // 45% of the tile, 19.8sp at the default 44.
        Text(Catalog.icon(item.name, item.icon), fontSize = (size * 0.45).sp)
    }
}

@Composable
fun Avatar(name: String) {
    // These are the same six colours, in the same order, as in avatarTint.
    val colors = listOf(
        Color(0xFF3A5CFC), Color(0xFF7D3AED), Color(0xFFDB2678),
        Color(0xFF0F756E), Color(0xFFC2400D), Color(0xFF0369A1)
    )
    // Reading the hash as unsigned keeps the remainder in 0 until size for every name, including
    // negative hashes. This may pick a different color than avatarTint for a name with a negative
    // hash: the hash is the same, but avatarTint takes abs of the signed remainder.
    val bg = colors[(name.hashCode().toUInt() % colors.size.toUInt()).toInt()]
    // Unlike SoftAvatar, this one has a fixed 36dp size, a solid fill and white initials, with no
    // border.
    Box(
        modifier = Modifier
            .size(36.dp).clip(CircleShape).background(bg),
        contentAlignment = Alignment.Center
    ) {
        Text(name.initials(), color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun EmptyState(text: String) {
    // Drawn at 55% of the onBackground colour, with 24dp above and below.
    Text(text, color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.55f), modifier = Modifier.padding(vertical = 24.dp))
}

// Full-width capsule choice button; filled green for the primary action.
@Composable
fun CapsuleButton(title: String, primary: Boolean, onClick: () -> Unit) {
    // Non-primary buttons use a fixed grey border whatever the theme; only their text colour
    // follows the theme.
    val border = if (primary) JunttoGreenDark else Color(0xFFCCD0D6)
    // The corner radius of 28dp is half the 56dp height, which gives fully round ends. clickable
    // comes after clip, so the click ripple stays inside the capsule.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .clip(RoundedCornerShape(28.dp))
            .background(if (primary) JunttoGreen else Color.Transparent)
            .border(1.5.dp, border, RoundedCornerShape(28.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(
            title,
            color = if (primary) Color.White else MaterialTheme.colorScheme.onBackground,
            fontWeight = FontWeight.Bold,
            fontSize = 18.sp
        )
    }
}

// Textual language toggle; the selected language is shown semibold, both are clickable.
@Composable
fun LanguageToggle(isSpanish: Boolean, onSpanish: () -> Unit, onEnglish: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        // Both labels share the muted colour; only the weight marks the selection. Tapping the
        // language already selected still calls its callback.
        Text(
            "Español",
            color = JunttoMuted,
            fontSize = 14.sp,
            fontWeight = if (isSpanish) FontWeight.SemiBold else FontWeight.Normal,
            modifier = Modifier.clickable(onClick = onSpanish)
        )
        // The separator has no click handler.
        Text("  |  ", color = Color.Gray.copy(alpha = 0.45f))
        Text(
            "English",
            color = JunttoMuted,
            fontSize = 14.sp,
            fontWeight = if (!isSpanish) FontWeight.SemiBold else FontWeight.Normal,
            modifier = Modifier.clickable(onClick = onEnglish)
        )
    }
}
