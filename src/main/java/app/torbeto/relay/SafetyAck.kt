package app.torbeto.relay

import android.content.Context
import androidx.core.content.pm.PackageInfoCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

/**
 * Records that the user has agreed to the safety disclaimer for the
 * *current* disclaimer version.
 *
 * Acceptance only counts when the stored version equals [CURRENT_VERSION],
 * so a version bump requires re-acceptance.
 *
 * The install ID is a locally generated UUID, persisted in SharedPreferences.
 */
object SafetyAck {
    const val CURRENT_VERSION = "safety-v1-2026-07-20"

    /** Screen on which the acknowledgment is recorded. */
    const val CURRENT_SCREEN = "placement0/activity_safety_ack/v1"

    private const val PREFS = "torbeto_safety_ack"
    private const val KEY_VERSION = "version"
    private const val KEY_SCREEN = "screen"
    private const val KEY_ACCEPTED_AT = "accepted_at"
    private const val KEY_INSTALL_ID = "install_id"
    private const val KEY_APP_VERSION = "app_version"

    data class Record(
        val version: String,
        val screen: String,
        val acceptedAt: String,
        val installId: String,
        val appVersion: String,
    )

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Any stored version other than CURRENT_VERSION, including none, reads as not accepted.
     */
    fun isAccepted(context: Context): Boolean =
        prefs(context).getString(KEY_VERSION, null) == CURRENT_VERSION

    fun record(context: Context): Record? {
        val p = prefs(context)
        // A missing version means nothing was ever stored, so null is returned; other missing
        // fields fall back to empty strings.
        val version = p.getString(KEY_VERSION, null) ?: return null
        return Record(
            version = version,
            screen = p.getString(KEY_SCREEN, "") ?: "",
            acceptedAt = p.getString(KEY_ACCEPTED_AT, "") ?: "",
            installId = p.getString(KEY_INSTALL_ID, "") ?: "",
            appVersion = p.getString(KEY_APP_VERSION, "") ?: "",
        )
    }

    fun accept(context: Context) {
        val p = prefs(context)
        // The install ID is generated once and reused on every later acceptance, so it stays
        // stable until app data is cleared.
        val installId = p.getString(KEY_INSTALL_ID, null) ?: UUID.randomUUID().toString()
        // The first acceptance time is kept across re-acceptances of the same version; a new
        // version is dated now.
        val acceptedAt = p.getString(KEY_ACCEPTED_AT, null)?.takeIf { isAccepted(context) } ?: utcNow()
        // All fields go in one edit; apply() commits to memory at once and writes to disk in the
        // background.
        p.edit()
            .putString(KEY_VERSION, CURRENT_VERSION)
            .putString(KEY_SCREEN, CURRENT_SCREEN)
            .putString(KEY_ACCEPTED_AT, acceptedAt)
            .putString(KEY_INSTALL_ID, installId)
            .putString(KEY_APP_VERSION, appVersion(context))
            .apply()
    }

    /**
     * A package lookup failure yields "unknown" rather than blocking acceptance.
     */
    private fun appVersion(context: Context): String = runCatching {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        "${info.versionName} (${PackageInfoCompat.getLongVersionCode(info)})"
    }.getOrDefault("unknown")

    private fun utcNow(): String {
        // Locale.US keeps the digits ASCII regardless of device locale; the literal 'Z' is correct
        // only because the zone is forced to UTC below.
        val f = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        f.timeZone = TimeZone.getTimeZone("UTC")
        return f.format(Date())
    }
}
