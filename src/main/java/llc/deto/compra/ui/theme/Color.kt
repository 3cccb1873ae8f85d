package llc.deto.compra.ui.theme

import androidx.compose.ui.graphics.Color

// Solo acentos transversales; el resto del color vive en Theme.kt porque
// depende del modo claro/oscuro.
val JunttoGreen = Color(0xFF1FA64A)
val JunttoGreenDark = Color(0xFF18873C)
val JunttoGreenSoftLight = Color(0xFFE8F8EE)
val JunttoGreenSoftDark = Color(0xFF14240F)

val JunttoPurple = Color(0xFF7C5CFC)
val JunttoPurpleSoftLight = Color(0xFFF3EEFF)
val JunttoPurpleSoftDark = Color(0xFF2E243A)

val JunttoDanger = Color(0xFFE11D48)
val JunttoMuted = Color(0xFF636B75)

// Métricas compartidas por las pantallas Compose (padding, separación, radio).
val PagePadding = 20
/**
 * These metrics are plain Ints, not Dp, so callers convert them, e.g. StackGap.dp for 16 dp.
 */
val StackGap = 16
val CornerRadius = 16
val ButtonHeight = 52
