/*
 * Persists the user's role, edit right, controllable-outlet scope and expiry in private shared
 * preferences, and reads them back as a Caps value. save writes all five fields in one edit, and
 * clear removes them all.
 */
package app.torbeto.relay

import android.content.Context

/**
 * The signed-in user's permissions on this Vault, persisted so the UI can gate capability-bearing
 * controls.
 */
object Capabilities {

    private const val PREFS = "torbeto_caps"
    private const val KEY_ROLE = "role"
    private const val KEY_CAN_EDIT = "can_edit"
    private const val KEY_ALL = "controllable_all"
    private const val KEY_UDNS = "controllable_udns"
    private const val KEY_EXPIRES = "expires_at"

    data class Caps(
        val role: String?,            // null when nothing has been saved
        val canEdit: Boolean,
        val controllableAll: Boolean,
        val controllableUdns: Set<String>,
        val expiresAtIso: String?,
    ) {
        val isAdmin get() = role == "admin"
        /**
         * An outlet is controllable when the all flag is set or its UDN is in the saved set, e.g.
         * all=false with {a} allows a but not b.
         */
        fun canControl(udn: String) = controllableAll || udn in controllableUdns
    }

    /**
     * apply() writes to disk asynchronously, but a load in the same process right after already
     * sees the new values.
     */
    fun save(context: Context, role: String?, canEdit: Boolean, controllableAll: Boolean, udns: Set<String>, expiresAtIso: String?) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_ROLE, role)
            .putBoolean(KEY_CAN_EDIT, canEdit)
            .putBoolean(KEY_ALL, controllableAll)
            .putStringSet(KEY_UDNS, udns)
            .putString(KEY_EXPIRES, expiresAtIso)
            .apply()
    }

    /**
     * With nothing saved, role is null but canEdit and controllableAll default to true, so every
     * control stays enabled until save stores narrower rights.
     */
    fun load(context: Context): Caps {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return Caps(
            role = p.getString(KEY_ROLE, null),
            canEdit = p.getBoolean(KEY_CAN_EDIT, true),
            controllableAll = p.getBoolean(KEY_ALL, true),
            controllableUdns = p.getStringSet(KEY_UDNS, emptySet()) ?: emptySet(),
            expiresAtIso = p.getString(KEY_EXPIRES, null),
        )
    }

    fun clear(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }
}
