package llc.deto.compra.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/** Language (Welcome, Start, More) and appearance (More), kept; analytics only when allowed. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsTest : AppTest() {
    private fun screenIsDark(): Boolean {
        val view = ui.activity.window.decorView
        val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        return Color.luminance(shot.getPixel(4, 4)) < 0.5f
    }

    @Test fun languageAppearanceAndAnalytics() {
        click("Español"); waitText("Crear cuenta")
        click("English"); signUp()
        waitText("Your household"); click("Español"); waitText("Tu hogar")
        click("Crear mi hogar")
        waitText("Nuestra Lista", timeout = 20_000)
        click("Más"); click("English"); waitText("APPEARANCE")
        assertFalse(screenIsDark())
        click("Dark")
        assertTrue(screenIsDark())
        assertEquals(0, server.analyticsCount)   // the household was made before analytics were allowed
        ui.onNode(isToggleable()).performClick()
        click("Assist"); click("Week")
        ui.waitUntil(10_000) { server.analyticsCount == 1 }
        click("More"); click("Español")
        // A new start keeps both (the session itself lives in memory under Robolectric).
        ui.activityRule.scenario.recreate()
        waitText("Crear cuenta")
        assertTrue(screenIsDark())
    }
}
