package llc.deto.compra

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import llc.deto.compra.data.api.JunttoClient
import llc.deto.compra.data.catalog.Catalog
import llc.deto.compra.data.session.SessionStore
import llc.deto.compra.data.store.AppStore
import llc.deto.compra.ui.navigation.JunttoRoot

/** The start: builds the session, client and store, and hands deep links to the store. */
class MainActivity : ComponentActivity() {
    private lateinit var store: AppStore

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val sessions = SessionStore(applicationContext)
        // The server origin is a setting; runs and tests point it at this machine.
        val client = System.getProperty("llc.deto.compra.origin")?.let { JunttoClient(sessions, it) } ?: JunttoClient(sessions)
        store = AppStore(applicationContext, sessions, client)
        Catalog.load(this)
        setContent { JunttoRoot(store) }
        handle(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handle(intent)
    }

    private fun handle(intent: Intent?) {
        intent?.data?.let { store.handleLink(it.toString()) }
    }
}
