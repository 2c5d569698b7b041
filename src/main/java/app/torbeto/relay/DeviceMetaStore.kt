package app.torbeto.relay

import android.content.Context
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** On-device names, rooms and brightness per device UDN, kept as one JSON blob in shared preferences. */
object DeviceMetaStore {
    private const val PREFS = "torbeto_device_meta"
    private const val KEY_BLOB = "meta_blob"
    private const val CURRENT_VERSION = 1

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Parse the stored blob into a JSON object, migrating it forward to
     * [CURRENT_VERSION]. Missing/blank or unparsable blob is the empty
     * document, not an error.
     */
    private fun read(context: Context): JSONObject {
        val raw = prefs(context).getString(KEY_BLOB, null)
        // A corrupt blob silently becomes an empty document, so the next write overwrites whatever
        // was stored.
        val parsed = if (raw.isNullOrBlank()) JSONObject() else runCatching { JSONObject(raw) }.getOrDefault(JSONObject())
        return migrate(parsed)
    }

    private fun write(context: Context, root: JSONObject) {
        // Every write stamps the current version, so a migrated blob is saved in the current
        // shape.
        root.put("version", CURRENT_VERSION)
        prefs(context).edit().putString(KEY_BLOB, root.toString()).apply()
    }

    /** Every blob read passes through here; fills in any missing top-level keys. */
    private fun migrate(root: JSONObject): JSONObject {
        // Only missing keys are filled in; a key present with a wrong type is left as-is, and
        // devices() would then throw.
        if (!root.has("devices")) root.put("devices", JSONObject())
        if (!root.has("rooms")) root.put("rooms", JSONArray())
        if (!root.has("version")) root.put("version", CURRENT_VERSION)
        return root
    }

    private fun devices(root: JSONObject): JSONObject =
        root.getJSONObject("devices")

    /** All saved metadata for [udn]; every field null if nothing is saved yet. */
    fun get(context: Context, udn: String): DeviceMeta {
        // An absent entry yields all-null metadata rather than an error, so callers never need to
        // check for existence.
        val entry = devices(read(context)).optJSONObject(udn) ?: return DeviceMeta()
        return DeviceMeta(
            customName = entry.optString("name").ifBlank { null },
            room = entry.optString("room").ifBlank { null },
            brightness = if (entry.has("brightness")) entry.optInt("brightness") else null,
        )
    }

    /** Every device with *any* saved metadata, keyed by UDN. */
    fun entries(context: Context): List<Pair<String, DeviceMeta>> {
        // Entries whose value isn't a JSON object are skipped rather than failing the whole list.
        val docs = devices(read(context))
        return docs.keys().asSequence().mapNotNull { udn ->
            val entry = docs.optJSONObject(udn) ?: return@mapNotNull null
            udn to DeviceMeta(
                customName = entry.optString("name").ifBlank { null },
                room = entry.optString("room").ifBlank { null },
                brightness = if (entry.has("brightness")) entry.optInt("brightness") else null,
            )
        }.toList()
    }

    /** Sorted room list — the explicitly-added list and every device's room. */
    fun rooms(context: Context): List<String> {
        val root = read(context)
        // The set drops exact duplicates only; rooms differing just by case both appear, e.g.
        // "Kitchen" and "kitchen".
        val names = linkedSetOf<String>()
        root.optJSONArray("rooms")?.let { arr ->
            for (i in 0 until arr.length()) arr.optString(i).takeIf { it.isNotBlank() }?.let(names::add)
        }
        devices(root).let { docs ->
            docs.keys().forEach { udn ->
                docs.optJSONObject(udn)?.optString("room").orEmpty().takeIf { it.isNotBlank() }?.let(names::add)
            }
        }
        // Sorting is case-sensitive, so "attic" sorts after "Bedroom".
        return names.sorted()
    }

    /**
     * A blank name removes the override instead of storing an empty string, which get() would read
     * back as null anyway.
     */
    fun setName(context: Context, udn: String, name: String?) =
        edit(context, udn) { if (!name.isNullOrBlank()) it.put("name", name.trim()) else it.remove("name") }

    fun setRoom(context: Context, udn: String, room: String?) {
        val root = read(context)
        val entry = entryFor(root, udn)
        if (!room.isNullOrBlank()) {
            entry.put("room", room.trim())
            // Assigning a room also registers it in the explicit list, so it stays offered after
            // the device is reassigned.
            addRoomTo(root, room.trim())
        } else {
            // Clearing a device's room leaves the room name in the explicit list.
            entry.remove("room")
        }
        write(context, root)
    }

    fun setBrightness(context: Context, udn: String, value: Int) =
        edit(context, udn) { it.put("brightness", value.coerceIn(0, 100)) }

    /** Add a room name with no device attached yet, so the UI can offer it. */
    @Throws(JSONException::class)
    fun addRoom(context: Context, room: String) {
        if (room.isBlank()) return
        val root = read(context)
        addRoomTo(root, room.trim())
        write(context, root)
    }

    /**
     * Read, modify and write are not atomic across calls; two concurrent edits can lose one
     * update.
     */
    private fun edit(context: Context, udn: String, block: (JSONObject) -> Unit) {
        val root = read(context)
        block(entryFor(root, udn))
        write(context, root)
    }

    private fun entryFor(root: JSONObject, udn: String): JSONObject {
        val docs = devices(root)
        // A new entry is attached to the root before being returned, so edits to it are saved by
        // write().
        return docs.optJSONObject(udn) ?: JSONObject().also { docs.put(udn, it) }
    }

    @Throws(JSONException::class)
    private fun addRoomTo(root: JSONObject, room: String) {
        val arr = root.optJSONArray("rooms") ?: JSONArray().also { root.put("rooms", it) }
        // Duplicate check ignores case, so adding "kitchen" after "Kitchen" keeps the first
        // spelling.
        for (i in 0 until arr.length()) if (arr.optString(i).equals(room, ignoreCase = true)) return
        arr.put(room)
    }
}
