package app.torbeto.relay

import android.content.Context

/** Last-known home assignment per device UDN, cached in shared preferences. */
object DeviceStatusStore {
    private const val PREFS = "torbeto_device_status"
    private const val SEP = "|"

    /**
     * A blank (or literal "null") [homeId] records the device as being in no
     * home. Otherwise it is the device's registered home, with [mine] true
     * when it's the signed-in member's own.
     */
    fun set(context: Context, udn: String, homeId: String, mine: Boolean) {
        // A blank entry is stored, not removed, so isHomeless() can tell "known homeless" from
        // "never cached".
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(udn, if (homeId.isBlankHomeId()) "" else "$homeId$SEP${if (mine) "1" else "0"}")
            .apply()
    }

    /** (homeId, mine) last written for [udn], or null when nothing usable is cached. */
    private fun record(context: Context, udn: String): Pair<String, Boolean>? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (!prefs.contains(udn)) return null
        val stored = prefs.getString(udn, null)
        if (stored.isBlankHomeId()) return null
        // The flag follows the last separator, so a separator inside a home id stays part of it;
        // e.g. "a|b|1" gives home "a|b", mine.
        val parts = listOf(stored!!.substringBeforeLast(SEP), stored.substringAfterLast(SEP, ""))
        if (parts[0].isBlankHomeId()) return null
        // Anything but "1", including a missing flag, reads as not mine.
        return parts[0] to (parts.getOrNull(1) == "1")
    }

    /** True iff explicitly known to NOT be in any home; a never-cached UDN doesn't count. */
    fun isHomeless(context: Context, udn: String): Boolean {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return prefs.contains(udn) && prefs.getString(udn, null).isBlankHomeId()
    }

    /** True iff explicitly known to live in SOME OTHER home than [viewedHomeId]; false for an unknown UDN. */
    fun ownedByOtherHome(context: Context, udn: String, viewedHomeId: String): Boolean {
        val (homeId, _) = record(context, udn) ?: return false
        // Compared exactly, so a different spelling or case of the same id counts as another home.
        return homeId != viewedHomeId
    }

    /** True iff explicitly known NOT to be the SIGNED-IN member's own registered device. */
    fun ownedByForeignHome(context: Context, udn: String): Boolean {
        val (_, mine) = record(context, udn) ?: return false
        return !mine
    }

    // Null, blank and the literal string "null" all mean "no home".
    private fun String?.isBlankHomeId(): Boolean =
        isNullOrBlank() || this == "null"
}
