package llc.deto.compra.data.session

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Persistencia de tokens/usuario, cifrada con EncryptedSharedPreferences.
 * Mantiene una caché en memoria para lecturas,
 * y persiste a preferencias cifradas si están disponibles.
 *
 * Si EncryptedSharedPreferences no se pudo inicializar, se usa
 * un **respaldo en memoria**: la app sigue funcionando (registro, sesión y
 * cuenta se mantienen mientras el proceso vive), aunque sin persistir entre
 * reinicios. [persistent] reporta qué modo está activo.
 */
class SessionStore(context: Context) {

    /**
     * Preferencias cifradas, o `null` si no se pudieron crear (en ese caso todo
     * vive en la memoria). Se captura [Throwable], no solo `Exception`.
     */
    private val prefs: SharedPreferences? = try {
        // Building the master key can throw on some devices; the surrounding catch turns any
        // failure into memory-only mode.
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            context,
            "juntto.session",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    } catch (e: Throwable) {
        // Sin almacén cifrado → degradamos a solo-memoria en vez de crashear.
        null
    }

    /** true si la sesión se guarda cifrada en disco (sobrevive al reinicio). */
    val persistent: Boolean get() = prefs != null

    // Caché en memoria para lecturas.
    @Volatile private var deviceTokenCache: String? = null
    @Volatile private var userSessionCache: String? = null
    @Volatile private var cachedUserJsonCache: String? = null
    // Respaldo cuando EncryptedSharedPreferences no está disponible.
    private val memory = mutableMapOf<String, String>()

    /**
     * Fills the matching cache field as a side effect. A null result is cached as null, so later
     * reads of a missing key go back to storage each time.
     */
    private fun read(key: String): String? {
        val v = prefs?.getString(key, null) ?: memory[key]
        when (key) {
            "deviceToken" -> deviceTokenCache = v
            "userSession" -> userSessionCache = v
            "userJson" -> cachedUserJsonCache = v
        }
        return v
    }

    /**
     * Writes go to exactly one backend: the encrypted prefs when present, otherwise the in-memory
     * map. A null value deletes the key instead of storing null.
     */
    private fun write(key: String, value: String?) {
        val p = prefs
        if (p != null) {
            if (value == null) p.edit().remove(key).apply() else p.edit().putString(key, value).apply()
        } else {
            if (value == null) memory.remove(key) else memory[key] = value
        }
    }

    /**
     * The cache is updated before the write, so readers in this process see the new value even
     * though apply() persists it asynchronously.
     */
    var deviceToken: String?
        get() = deviceTokenCache ?: read("deviceToken")
        set(value) { deviceTokenCache = value; write("deviceToken", value) }

    var userSession: String?
        get() = userSessionCache ?: read("userSession")
        set(value) { userSessionCache = value; write("userSession", value) }

    var cachedUserJson: String?
        get() = cachedUserJsonCache ?: read("userJson")
        set(value) { cachedUserJsonCache = value; write("userJson", value) }

    /**
     * Clears only the user keys and leaves deviceToken in place. The caches are reset first so
     * getters fall back to storage, which no longer holds these keys.
     */
    fun clearUser() {
        userSessionCache = null
        cachedUserJsonCache = null
        write("userSession", null)
        write("userJson", null)
        prefs?.edit()?.remove("userSession")?.remove("userJson")?.apply()
        memory.remove("userSession")
        memory.remove("userJson")
    }
}
