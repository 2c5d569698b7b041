/*
 * Keeps the claimed plug UDNs as one string set in private shared preferences. set replaces the
 * whole set rather than adding to it.
 */
package app.torbeto.relay

import android.content.Context

/** The set of claimed plug UDNs, stored as opaque device IDs. */
object ClaimedStore {
    private const val PREFS = "torbeto_claimed_plugs"
    private const val KEY = "claimed"

    fun set(context: Context, udns: Set<String>) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putStringSet(KEY, udns).apply()
    }

    /**
     * Before any set call this is false, and count returns 0.
     */
    fun isClaimed(context: Context, udn: String): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getStringSet(KEY, emptySet())?.contains(udn) == true

    fun count(context: Context): Int =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getStringSet(KEY, emptySet())?.size ?: 0
}
