/*
 * Stores each device's last on, online and brightness values under keys suffixed with its UDN, and
 * reads them back as one State.
 */
package app.torbeto.relay

import android.content.Context

/**
 * Last-known on/online/brightness state per device UDN; this only persists and reads it.
 */
object RemoteState {
    private const val PREFS = "torbeto_remote_state"

    fun save(ctx: Context, udn: String, on: Boolean, online: Boolean, brightness: Int?) {
        if (udn.isBlank()) return
        ctx.getSharedPreferences(PREFS, 0).edit()
            .putBoolean("on_$udn", on)
            .putBoolean("online_$udn", online)
            .apply {
                // A null brightness removes the stored key, so get later returns a null brightness
                // rather than an old value.
                if (brightness != null) putInt("bri_$udn", brightness) else remove("bri_$udn")
            }
            .apply()
    }

    data class State(val on: Boolean, val online: Boolean, val brightness: Int?)

    /** Null when we've never seen this device. */
    fun get(ctx: Context, udn: String): State? {
        val p = ctx.getSharedPreferences(PREFS, 0)
        /**
         * The online key marks a device as seen; save always writes it.
         */
        if (!p.contains("online_$udn")) return null
        return State(
            on = p.getBoolean("on_$udn", false),
            online = p.getBoolean("online_$udn", false),
            brightness = if (p.contains("bri_$udn")) p.getInt("bri_$udn", 0) else null,
        )
    }
}
