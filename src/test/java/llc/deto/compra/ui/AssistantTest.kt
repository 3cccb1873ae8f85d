/*
 * Walks the assistant screen as a user would. A chat prompt returns a recipe draft with suggestion
 * tiles, tapping a tile marks it added, and a shortcut answers from list history. Then two label
 * photos must each add an item: a camera thumbnail passed in the data extra, and a gallery file
 * uri. The list tab must then show all three.
 */
package llc.deto.compra.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The assistant's chat, shortcuts and product tiles; label photos from the camera and the gallery. */
class AssistantTest : AppTest() {
    /**
     * A solid 48 by 32 bitmap. The Long colour's low 32 bits give the ARGB int, and two different
     * colours keep the photos distinct.
     */
    private fun bitmap(color: Long) = Bitmap.createBitmap(48, 32, Bitmap.Config.ARGB_8888).apply { eraseColor(color.toInt()) }

    /** Taps the photo button [button], answers the activity it starts with [data], and returns the name the label added. */
    private fun photo(button: String, data: Intent): String {
        val before = store.state.value.currentItems.size
        ui.onNodeWithContentDescription(button).performClick()
        // Robolectric records the started activity instead of running it; receiveResult hands
        // RESULT_OK and data back to the waiting activity.
        val started = shadowOf(ui.activity).nextStartedActivityForResult
        shadowOf(ui.activity).receiveResult(started.intent, Activity.RESULT_OK, data)
        // The newest list item is taken to be the one the label added.
        ui.waitUntil(20_000) { store.state.value.currentItems.size > before }
        return store.state.value.currentItems.last().name
    }

    @Test fun chatShortcutsTilesAndLabelPhotos() {
        signUp(); createHousehold()
        click("Assist")
        type("Ask the assistant…", "A recipe with chicken and rice")
        ui.onNodeWithContentDescription("Send").performClick()
        waitText("Here is a recipe draft with Chicken, Rice.", timeout = 20_000)
        waitText("Recipe with chicken and rice"); waitText("Suggestions")
        click("Chicken")
        waitRow("Chicken", "✓")
        click("The usual")
        waitText("From your lists you usually buy: Chicken.", timeout = 20_000)

        val fromCamera = photo("Read a label with the camera", Intent().putExtra("data", bitmap(0xFF3366CC)))
        val file = File(ui.activity.cacheDir, "label.png").apply { outputStream().use { bitmap(0xFFCC6633).compress(Bitmap.CompressFormat.PNG, 100, it) } }
        val fromGallery = photo("Read a label from a photo", Intent().setData(Uri.fromFile(file)))
        click("List")
        waitText("Chicken"); waitText(fromCamera); waitText(fromGallery)
    }
}
