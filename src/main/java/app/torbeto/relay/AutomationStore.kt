/*
 * Keeps scenes and schedules as one JSON blob in private SharedPreferences, plus a second key that
 * holds one copied blob for rollback. Each method reads and normalizes the whole root. Mutating
 * methods edit its arrays in memory and then write the whole root once, so related edits, such as
 * deleting a scene together with its schedules, land in a single write. Deleting a scene records a
 * tombstone holding its name and deletion time. applySceneTombstone drops older scenes with that
 * name, saveScene clears the tombstone for the saved name, and pruneSceneTombstones expires old
 * tombstones.
 */
package app.torbeto.relay

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/** Versioned source of truth for scenes and schedules with a one-back-up rollback slot. */
object AutomationStore {
    private const val PREFS = "torbeto_automations"
    private const val KEY_BLOB = "automations_blob"
    private const val KEY_BACKUP = "automations_backup"
    private const val CURRENT_VERSION = 1

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun read(context: Context): JSONObject {
        val raw = prefs(context).getString(KEY_BLOB, null)
        // A blank or unparseable blob becomes an empty object, and migrate then adds the empty
        // arrays, so the next write replaces the old content.
        val root = if (raw.isNullOrBlank()) JSONObject() else runCatching { JSONObject(raw) }.getOrDefault(JSONObject())
        return migrate(root)
    }

    private fun write(context: Context, root: JSONObject) {
        // The version is stamped on every write, even when migrate already set it.
        root.put("version", CURRENT_VERSION)
        // apply() updates the in-memory preferences at once and persists in the background, so an
        // immediate read sees this write.
        prefs(context).edit().putString(KEY_BLOB, root.toString()).apply()
    }

    /** Copy the current blob into the rollback slot. */
    fun backup(context: Context) {
        // With no current blob, the call returns early and any earlier backup stays untouched.
        val current = prefs(context).getString(KEY_BLOB, null) ?: return
        prefs(context).edit().putString(KEY_BACKUP, current).apply()
    }

    /** Restore the rollback slot. Returns false when none exists. */
    fun restoreBackup(context: Context): Boolean {
        val backup = prefs(context).getString(KEY_BACKUP, null) ?: return false
        // The restored blob is not validated here; the next read parses and migrates it like any
        // stored blob.
        prefs(context).edit().putString(KEY_BLOB, backup).apply()
        return true
    }

    /**
     * Array entries that are not JSON objects are skipped.
     */
    fun scenes(context: Context): List<Scene> = read(context).optJSONArray("scenes")?.let { arr ->
        (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.sceneFrom() }
    } ?: emptyList()

    fun scene(context: Context, id: String): Scene? = scenes(context).firstOrNull { it.id == id }

    fun saveScene(context: Context, id: String?, name: String, actions: List<SceneAction>, updatedAt: Long = System.currentTimeMillis()): String {
        val root = read(context)
        // migrate adds only missing keys, so a "scenes" value that exists but is not an array
        // makes getJSONArray throw.
        val arr = root.getJSONArray("scenes")
        // A null or blank id gets a new UUID; an existing id replaces that scene in place.
        val sceneId = id?.takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString()
        replaceOrAppend(arr, sceneId, sceneToJson(sceneId, name, actions, updatedAt))
        clearSceneTombstone(root, name)
        write(context, root)
        return sceneId
    }

    fun deleteScene(context: Context, id: String) {
        val root = read(context)
        val arr = root.getJSONArray("scenes")
        // Record a tombstone by name before removing the scene.
        sceneNameById(arr, id)?.let { addSceneTombstone(root, it, System.currentTimeMillis()) }
        removeById(arr, id)
        // Remove every schedule targeting this scene in the same atomic write.
        val skedArr = root.getJSONArray("schedules"); val kept = JSONArray()
        for (i in 0 until skedArr.length()) {
            val sk = skedArr.optJSONObject(i) ?: continue
            // Device schedules and schedules for other scenes are kept; only scene schedules
            // pointing at this id are dropped.
            if (!(sk.optString("targetType") == "scene" && sk.optString("sceneId") == id)) kept.put(sk)
        }
        root.put("schedules", kept)
        write(context, root)
    }

    // Scene tombstones, keyed by name, each with a millisecond-epoch deletion time.

    /** (name, deleted_at_ms) for every tombstoned scene. */
    fun sceneTombstones(context: Context): List<Pair<String, Long>> =
        read(context).optJSONArray("scene_tombstones")?.let { arr ->
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                // Entries with a blank name are skipped, and a missing deleted_at reads as 0.
                val name = o.optString("name").takeIf { it.isNotBlank() } ?: return@mapNotNull null
                name to o.optLong("deleted_at")
            }
        } ?: emptyList()

    /**
     * Drops every scene named [name] unless it was updated strictly after [deletedAt]
     * (updated_at > deleted_at). [saveScene] clears the tombstone for the saved name.
     */
    fun applySceneTombstone(context: Context, name: String, deletedAt: Long) {
        val root = read(context)
        val scenes = root.getJSONArray("scenes")
        var removed = false; val kept = JSONArray()
        for (i in 0 until scenes.length()) {
            val sc = scenes.optJSONObject(i) ?: continue
            // For example, with deletedAt 1000, a scene with updated_at 1000 is dropped and one
            // with 1001 is kept; a missing updated_at counts as 0 and is dropped.
            if (sc.optString("name") == name && sc.optLong("updated_at", 0) <= deletedAt) {
                removed = true
            } else kept.put(sc)
        }
        // When nothing matches, no write happens.
        if (removed) { root.put("scenes", kept); write(context, root) }
    }

    /** Drop tombstones older than [ttlMillis] (30 d by default). */
    fun pruneSceneTombstones(context: Context, ttlMillis: Long = 30L * 86_400_000L) {
        val root = read(context)
        val arr = root.optJSONArray("scene_tombstones") ?: return
        // With the default ttl of 2,592,000,000 ms, a tombstone deleted exactly at the cutoff is
        // still kept because the test is >=.
        val cutoff = System.currentTimeMillis() - ttlMillis
        val kept = JSONArray()
        for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { if (it.optLong("deleted_at") >= cutoff) kept.put(it) }
        // The root is written even when every tombstone survives.
        root.put("scene_tombstones", kept); write(context, root)
    }

    private fun addSceneTombstone(root: JSONObject, name: String, deletedAt: Long) {
        // The tombstone array is created and attached on first use.
        val arr = root.optJSONArray("scene_tombstones") ?: JSONArray().also { root.put("scene_tombstones", it) }
        for (i in 0 until arr.length()) {
            val e = arr.optJSONObject(i) ?: continue
            if (e.optString("name") == name) {
                // Only one entry per name is kept; a repeat deletion moves the time forward but
                // never back.
                if (deletedAt > e.optLong("deleted_at")) e.put("deleted_at", deletedAt)
                return
            }
        }
        arr.put(JSONObject().put("name", name).put("deleted_at", deletedAt))
    }

    private fun clearSceneTombstone(root: JSONObject, name: String) {
        val arr = root.optJSONArray("scene_tombstones") ?: return
        val kept = JSONArray()
        for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { if (it.optString("name") != name) kept.put(it) }
        root.put("scene_tombstones", kept)
    }

    /**
     * Entries that are not objects are ignored, and a blank stored name is treated as no name.
     */
    private fun sceneNameById(arr: JSONArray, id: String): String? =
        (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
            .firstOrNull { it.optString("id") == id }?.optString("name")?.takeIf { it.isNotBlank() }

    /** Replace the stored schedule set, assigning fresh ids to schedules with a blank id. */
    fun replaceSchedules(context: Context, schedules: List<Schedule>) {
        val root = read(context)
        val a = JSONArray()
        // Input order is kept, and non-blank ids are stored unchanged.
        for (s in schedules) a.put(scheduleToJson(s.copy(id = s.id.ifBlank { UUID.randomUUID().toString() })))
        root.put("schedules", a)
        write(context, root)
    }

    fun schedules(context: Context): List<Schedule> = read(context).optJSONArray("schedules")?.let { arr ->
        (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.scheduleFrom() }
    } ?: emptyList()

    fun schedule(context: Context, id: String): Schedule? = schedules(context).firstOrNull { it.id == id }

    fun saveSchedule(context: Context, schedule: Schedule): String {
        val root = read(context)
        val arr = root.getJSONArray("schedules")
        // Blank ids get a new UUID, the same way saveScene assigns them.
        val id = schedule.id.takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString()
        replaceOrAppend(arr, id, scheduleToJson(schedule.copy(id = id)))
        write(context, root)
        return id
    }

    fun setScheduleEnabled(context: Context, id: String, enabled: Boolean) {
        val root = read(context)
        val arr = root.getJSONArray("schedules")
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i)
            // Only the first schedule with this id is changed; if none matches, the root is still
            // written.
            if (obj?.optString("id") == id) {
                obj.put("enabled", enabled)
                break
            }
        }
        write(context, root)
    }

    fun deleteSchedule(context: Context, id: String) {
        val root = read(context)
        val arr = root.getJSONArray("schedules")
        removeById(arr, id)
        write(context, root)
    }

    private fun JSONObject.sceneFrom(): Scene {
        val actions = optJSONArray("actions") ?: JSONArray()
        return Scene(
            optString("id"),
            optString("name"),
            (0 until actions.length()).mapNotNull { actions.optJSONObject(it)?.let { o -> SceneAction(o.optString("udn"), o.optBoolean("on"), if (o.has("brightness")) o.optInt("brightness") else null) }?.takeIf { a -> a.udn.isNotBlank() } },
            optLong("updated_at", 0L),
        )
    }

    private fun sceneToJson(id: String, name: String, actions: List<SceneAction>, updatedAt: Long): JSONObject {
        val arr = JSONArray()
        for (a in actions) arr.put(JSONObject().put("udn", a.udn).put("on", a.on).apply { a.brightness?.let { put("brightness", it) } })
        return JSONObject().put("id", id).put("name", name).put("updated_at", updatedAt).put("actions", arr)
    }

    private fun JSONObject.scheduleFrom(): Schedule {
        val days = optJSONArray("days") ?: JSONArray()
        return Schedule(
            optString("id"), optString("targetType", "device"), optString("udn").takeIf { it.isNotBlank() },
            optString("sceneId").takeIf { it.isNotBlank() }, optString("action", "on"), optInt("hour"), optInt("minute"),
            (0 until days.length()).map { days.optInt(it) }.toSet(), optBoolean("enabled", true),
        )
    }

    private fun scheduleToJson(s: Schedule): JSONObject {
        // Days are written in sorted order; reading them back builds a Set, so repeated values
        // collapse.
        val days = JSONArray(); for (d in s.days.sorted()) days.put(d)
        return JSONObject().put("id", s.id).put("targetType", s.targetType).put("udn", s.udn ?: "")
            .put("sceneId", s.sceneId ?: "").put("action", s.action).put("hour", s.hour).put("minute", s.minute)
            .put("days", days).put("enabled", s.enabled)
    }

    private fun replaceOrAppend(arr: JSONArray, id: String, obj: JSONObject) {
        // Only the first entry with a matching id is overwritten in place; with no match, the
        // object is appended.
        for (i in 0 until arr.length()) if (arr.optJSONObject(i)?.optString("id") == id) { arr.put(i, obj); return }
        arr.put(obj)
    }

    private fun removeById(arr: JSONArray, id: String) {
        // Only the first match is removed, and returning at once avoids walking indices that
        // shifted after the removal.
        for (i in 0 until arr.length()) if (arr.optJSONObject(i)?.optString("id") == id) { arr.remove(i); return }
    }

    private fun migrate(root: JSONObject): JSONObject {
        // Only missing keys are filled in; existing values, including an older version number, are
        // left as they are.
        if (!root.has("scenes")) root.put("scenes", JSONArray())
        if (!root.has("schedules")) root.put("schedules", JSONArray())
        if (!root.has("version")) root.put("version", CURRENT_VERSION)
        return root
    }
}
