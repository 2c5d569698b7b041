package app.torbeto.relay

import android.content.Context

/**
 * Who's available to answer an alert, persisted per home so it can be read
 * without a server round-trip. A later set() replaces the stored set entirely.
 */
object PresenceStore {
    private const val PREFS = "torbeto_presence"

    /** Replace the available set for a home; names keep their order via an index prefix. */
    fun set(ctx: Context, homeId: String, names: List<String>) {
        if (homeId.isBlank()) return
        val set = names.mapIndexed { i, n -> "%03d\u0000%s".format(i, n) }.toSet()
        ctx.getSharedPreferences(PREFS, 0).edit().putStringSet(homeId, set).apply()
    }

    /** Who's available for a home, in the order they were set. */
    fun onlinePhones(ctx: Context, homeId: String): List<String> {
        if (homeId.isBlank()) return emptyList()
        val raw = ctx.getSharedPreferences(PREFS, 0).getStringSet(homeId, emptySet()) ?: emptySet()
        return raw.sorted().mapNotNull { it.substringAfter('\u0000', "").ifBlank { null } }
    }
}
