package app.torbeto.relay

import android.content.Context
import java.util.UUID

/** A stable per-install UUID identifying this device, minted once and persisted locally. */
object DeviceIdentity {
    private const val PREFS = "torbeto_device_identity"
    private const val KEY = "device_id"

    fun get(context: Context): String {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Reused once stored, so the ID stays fixed until app data is cleared.
        prefs.getString(KEY, null)?.let { return it }
        return UUID.randomUUID().toString().also {
            // apply() writes asynchronously; two first calls racing could each mint and store a
            // different ID.
            prefs.edit().putString(KEY, it).apply()
        }
    }
}
