package app.torbeto.relay

import android.content.Context

import java.security.MessageDigest

/**
 * Parental-Lock: lets a parent hide all but certain Wemos on this device.
 *
 * The choice is kept in plain app prefs, guarded by a salted, hashed PIN so the
 * visible set can only be changed by someone who knows it.
 */
object ParentalLock {

    private const val PREFS = "torbeto_parental"
    private const val KEY_ENABLED = "enabled"
    private const val KEY_PIN = "pin_hash"
    private const val KEY_SALT = "pin_salt"
    private const val KEY_UDNS = "allowed_udns"

    /**
     * When disabled every UDN is allowed; when enabled with an empty set, no UDN is allowed.
     */
    data class State(val enabled: Boolean, val allowedUdns: Set<String>) {
        /** Whether [udn] is permitted under this state. */
        fun allows(udn: String): Boolean = !enabled || allowedUdns.contains(udn)
    }

    fun state(context: Context): State {
        val p = prefs(context)
        return State(
            enabled = p.getBoolean(KEY_ENABLED, false),
            allowedUdns = p.getStringSet(KEY_UDNS, emptySet()) ?: emptySet()
        )
    }

    fun isLocked(context: Context): Boolean = prefs(context).getBoolean(KEY_ENABLED, false)

    /** Turns the lock on, hashing [pin] into prefs (PIN is never stored in plain text). */
    fun enable(context: Context, pin: String, allowedUdns: Set<String>) {
        // A fresh salt on each enable means the same PIN stores a different hash each time.
        val salt = newSalt()
        prefs(context).edit()
            .putBoolean(KEY_ENABLED, true)
            .putString(KEY_SALT, salt)
            .putString(KEY_PIN, hash(pin, salt))
            .putStringSet(KEY_UDNS, allowedUdns)
            .apply()
    }

    /** Updates which Wemos stay visible without touching the PIN (used when managing while unlocked). */
    fun setAllowed(context: Context, allowedUdns: Set<String>) {
        prefs(context).edit().putStringSet(KEY_UDNS, allowedUdns).apply()
    }

    /**
     * Removing the salt and hash makes checkPin return false until the lock is enabled again.
     */
    fun disable(context: Context) {
        prefs(context).edit()
            .putBoolean(KEY_ENABLED, false)
            .remove(KEY_PIN)
            .remove(KEY_SALT)
            .remove(KEY_UDNS)
            .apply()
    }

    /** @return true if [pin] matches the stored lock PIN. */
    fun checkPin(context: Context, pin: String): Boolean {
        val p = prefs(context)
        // If the lock was never enabled or has been disabled, there is no salt or hash, so no PIN
        // can match.
        val salt = p.getString(KEY_SALT, null) ?: return false
        val stored = p.getString(KEY_PIN, null) ?: return false
        return constantTimeEquals(stored, hash(pin, salt))
    }

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun newSalt(): String {
        // Takes the 8 lowest-to-highest bytes of nanoTime, hex-encoded to a 16-character salt.
        val bytes = ByteArray(8) { (System.nanoTime() ushr (it * 8)).toByte() }
        return bytes.joinToString("") { "%02x".format(it) }
    }

    private fun hash(pin: String, salt: String): String {
        // Hashes "salt:pin" as UTF-8 and returns 64 lowercase hex characters.
        val digest = MessageDigest.getInstance("SHA-256").digest("$salt:$pin".toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }

    private fun constantTimeEquals(a: String, b: String): Boolean {
        // Differences are ORed over every character rather than returning at the first mismatch;
        // only a length difference exits early.
        if (a.length != b.length) return false
        var diff = 0
        for (i in a.indices) diff = diff or (a[i].code xor b[i].code)
        return diff == 0
    }
}
