/*
 * Keeps each home's device list as one JSON string in private shared preferences keyed by home id;
 * replace overwrites it whole and forHome parses it back into maps with defaults filled in.
 */
package app.torbeto.relay

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** Locally persisted device snapshots, stored per home id. */
object HomeDevices {
  private const val PREFS = "torbeto_home_devices"

  fun replace(context: Context, homeId: String, devices: JSONArray) {
    // A blank id would be stored under a key that forHome never reads back, since it returns empty
    // for blank ids.
    if (homeId.isBlank()) return
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .edit()
      .putString(homeId, devices.toString())
      .apply()
  }

  fun forHome(context: Context, homeId: String): List<Map<String, Any?>> {
    if (homeId.isBlank()) return emptyList()
    val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(homeId, null)
      ?: return emptyList()
    // A stored string that fails to parse yields an empty list instead of throwing.
    val arr = runCatching { JSONArray(raw) }.getOrNull() ?: return emptyList()
    return buildList {
      for (i in 0 until arr.length()) {
        val obj = arr.optJSONObject(i) ?: continue
        // Entries whose udn is missing or blank are dropped; the rest keep their stored order.
        val udn = obj.optString("udn").ifBlank { null } ?: continue
        add(
          buildMap {
            put("udn", udn)
            put("friendly_name", obj.optString("name").ifBlank { "Wemo" })
            put("device_type", obj.optString("device_type").ifBlank { "switch" })
            put("on", obj.optBoolean("on", false))
            put("online", obj.optBoolean("online", false))
            put("pending", obj.optBoolean("pending", false))
            // Optional keys are added only when present and not JSON null, so callers can tell
            // absence from false or 0.
            if (obj.has("desired_on") && !obj.isNull("desired_on")) put("desired_on", obj.optBoolean("desired_on"))
            if (obj.has("brightness") && !obj.isNull("brightness")) put("brightness", obj.optInt("brightness"))
            obj.optString("ip").ifBlank { null }?.let { put("ip", it) }
            if (obj.has("port") && !obj.isNull("port")) put("port", obj.optInt("port"))
          }
        )
      }
    }
  }
}
