package llc.deto.compra.data.store

import android.content.Context
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent

/** Opens the given URL in a Custom Tab. */
class GoogleTabLauncher(private val context: Context, private val url: String) {
    fun launch() {
        // The URL is parsed as given, with no check on its scheme.
        CustomTabsIntent.Builder().build().launchUrl(context, Uri.parse(url))
    }
}
