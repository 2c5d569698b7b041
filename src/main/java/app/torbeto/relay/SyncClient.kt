package app.torbeto.relay

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client-side sync with the relay. The phone pushes the user's current automation config
 * (devices with names/rooms, scenes, schedules) and receives the home id, capabilities +
 * controllable list, and authoritative scenes/schedules in the response — applied to the local
 * stores.
 */
object SyncClient {

    private val JSON = "application/json; charset=utf-8".toMediaType()
    private val http: OkHttpClient by lazy { createHttpClient() }
    /** App-lifetime scope for fire-and-forget sync. */
    private val syncScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    fun canSync(config: RelayConfig): Boolean = config.token.isNotBlank()

    /** Collect local config and push it in the background. No-op when unpaired. */
    fun requestSync(context: Context) {
        val app = context.applicationContext
        val config = RelayConfig.load(app)
        if (!canSync(config)) return
        syncScope.launch { runCatching { pushAndPull(app, config) } }
    }

    /** Pull-only refresh (`GET /api/app/home`) — caps + shared devices + scenes + schedules, no
     *  payload. No-op when unpaired. */
    fun requestPull(context: Context) {
        val app = context.applicationContext
        val config = RelayConfig.load(app)
        if (!canSync(config)) return
        syncScope.launch { runCatching { pullOnly(app, config) } }
    }

    /**
     * Blocking one-shot pull (`GET /api/app/home`). Applies the home exactly like the push
     * response. Returns true on HTTP success, false on any error, unsuccessful response, or when
     * unpaired.
     */
    fun pullOnlyBlocking(context: Context): Boolean {
        val app = context.applicationContext
        val config = RelayConfig.load(app)
        if (!canSync(config)) return false
        return runCatching { pullOnly(app, config) }.getOrDefault(false)
    }

    /** Pull-only refresh; returns whether it succeeded. Shared by [pullOnlyBlocking] and [requestPull]. */
    internal fun pullOnly(context: Context, config: RelayConfig): Boolean {
        var url = config.httpBase().trimEnd('/') + "/api/app/home"
        if (config.homeId.isNotBlank()) url += "?home_id=${config.homeId}"
        val req = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer ${config.token}")
            .header("Accept", "application/json")
            .build()
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return false
            applyHome(context, JSONObject(resp.body?.string().orEmpty()))
            return true
        }
    }

    /** Foreground sync with full error reporting: push current state, then apply the authoritative
     *  response. Throws on failure. */
    fun pushAndPull(context: Context, config: RelayConfig): JSONObject {
        val home = post(config, buildPayload(context, config))
        applyHome(context, home)
        return home
    }

    private fun buildPayload(context: Context, config: RelayConfig): JSONObject {
        val p = JSONObject()
        // Send the chosen home, if any.
        if (config.homeId.isNotBlank()) p.put("home_id", config.homeId)
        AutomationStore.pruneSceneTombstones(context)
        val devices = devicesJson(context)
        val scenes = scenesJson(context)
        val deletedScenes = deletedScenesJson(context)
        val schedules = schedulesJson(context)
        if (devices.length() > 0) p.put("devices", devices)
        if (scenes.length() > 0) p.put("scenes", scenes)
        if (deletedScenes.length() > 0) p.put("deleted_scenes", deletedScenes)
        if (schedules.length() > 0) p.put("schedules", schedules)
        return p
    }

    // --- Timestamps: the wire is ISO-8601 UTC (`updated_at` on scenes, `deleted_at` on tombstones);
    //     the local compare is ms-epoch. ---

    private fun utcFmt(): SimpleDateFormat =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

    private fun millisToIso(ms: Long): String = utcFmt().format(Date(if (ms > 0) ms else 0L))

    private fun isoToMillis(s: String?): Long =
        if (s == null) 0L else runCatching { utcFmt().parse(s)?.time }.getOrNull() ?: 0L

    private fun deletedScenesJson(context: Context): JSONArray {
        val arr = JSONArray()
        for ((name, deletedAt) in AutomationStore.sceneTombstones(context)) {
            arr.put(JSONObject().put("name", name).put("deleted_at", millisToIso(deletedAt)))
        }
        return arr
    }

    // --- Local → wire shapes ---

    /** Only devices with a custom name or room are sent. */
    private fun devicesJson(context: Context): JSONArray {
        val arr = JSONArray()
        for ((udn, meta) in DeviceMetaStore.entries(context)) {
            if (meta.customName == null && meta.room == null) continue
            arr.put(JSONObject().put("udn", udn).put("name", meta.customName ?: "").put("room", meta.room ?: ""))
        }
        return arr
    }

    private fun scenesJson(context: Context): JSONArray {
        val arr = JSONArray()
        for (scene in AutomationStore.scenes(context)) {
            val actions = JSONArray()
            for (a in scene.actions) {
                val o = JSONObject().put("udn", a.udn).put("on", a.on)
                a.brightness?.let { o.put("brightness", it) }
                actions.put(o)
            }
            arr.put(
                JSONObject().put("name", scene.name)
                    .put("updated_at", millisToIso(scene.updatedAt))
                    .put("actions", actions)
            )
        }
        return arr
    }

    /**
     * The local device schedules in the wire shape. Only device-targeted schedules with a UDN and
     * an on or off action are sent, with the local time zone.
     */
    private fun schedulesJson(context: Context): JSONArray {
        val tz = TimeZone.getDefault().id
        val arr = JSONArray()
        for (sch in AutomationStore.schedules(context)) {
            val udn = sch.udn ?: continue
            if (sch.targetType != "device" || (sch.action != Schedule.ACTION_ON && sch.action != Schedule.ACTION_OFF)) continue
            val days = JSONArray().apply { for (d in sch.days.sorted()) put(d - 1) } // wire days are one lower
            val minutes = sch.hour * 60 + sch.minute
            arr.put(
                JSONObject()
                    .put("udn", udn)
                    .put("name", DeviceMetaStore.get(context, udn).customName ?: "")
                    .put("action", sch.action)
                    .put("minutes_after_midnight", minutes)
                    .put("days", days)
                    .put("timezone", tz)
                    .put("enabled", sch.enabled)
            )
        }
        return arr
    }

    // --- Server → local application ---

    private fun applyHome(context: Context, home: JSONObject) {
        AutomationStore.backup(context)
        // Your role / edit flag / controllable set on this home + account email.
        home.optJSONObject("you")?.let { you ->
            Capabilities.save(
                context,
                you.stringOrNull("role"),
                you.optBoolean("can_edit", false),
                you.opt("controllable") == "all",
                buildSet { (you.opt("controllable") as? JSONArray)?.let { a ->
                    for (i in 0 until a.length()) a.optString(i).takeIf { it.isNotBlank() }?.let { add(it) }
                } },
                you.stringOrNull("expires_at"),
            )
            you.stringOrNull("email")?.let { email ->
                val cfg = RelayConfig.load(context)
                if (cfg.email != email) RelayConfig.save(context, cfg.copy(email = email))
            }
        }
        // Merge the home's room names in before the device room assignments below.
        home.optJSONArray("rooms")?.let { rooms ->
            for (i in 0 until rooms.length()) {
                val o = rooms.optJSONObject(i) ?: continue
                o.optString("name").takeIf { it.isNotBlank() }?.let { DeviceMetaStore.addRoom(context, it) }
            }
        }
        // This home's id + its shared devices and who else is online there.
        val homeId = home.optJSONObject("home")?.stringOrNull("id")
        val scope = mutableSetOf<String>()
        home.optJSONArray("devices")?.let { devs ->
            homeId?.let { HomeDevices.replace(context, it, devs) }
            for (i in 0 until devs.length()) {
                val d = devs.optJSONObject(i) ?: continue
                val udn = d.stringOrNull("udn") ?: continue
                scope.add(udn)
                d.stringOrNull("name")?.takeIf { it.isNotBlank() }?.let { DeviceMetaStore.setName(context, udn, it) }
                d.stringOrNull("room")?.takeIf { it.isNotBlank() }?.let { DeviceMetaStore.setRoom(context, udn, it) }
                RemoteState.save(
                    context, udn,
                    on = d.optBoolean("on", false),
                    online = d.optBoolean("online", false),
                    brightness = if (d.has("brightness") && !d.isNull("brightness")) d.optInt("brightness") else null,
                )
                // Devices that come with an address and port are seeded into the known Wemo list.
                val host = d.stringOrNull("ip")
                val port = if (d.has("port") && !d.isNull("port")) d.optInt("port") else 0
                if (host != null && port > 0) {
                    WemoDevices.seedKnown(
                        context, udn, d.stringOrNull("name") ?: "Wemo",
                        d.stringOrNull("device_type") ?: "switch", host, port,
                    )
                }
            }
        }
        if (homeId != null && scope.isNotEmpty()) HomeScope.set(context, homeId, scope)
        // Who else is online right now in this home.
        if (homeId != null) {
            PresenceStore.set(
                context, homeId,
                home.optJSONArray("online_phones")?.let { a ->
                    (0 until a.length()).mapNotNull { a.optString(it).takeIf(String::isNotBlank) }
                } ?: emptyList(),
            )
        }
        // Scenes + schedules are authoritative → reconcile the locals to match (absent key → leave
        // local unchanged).
        applyScenes(context, home.optJSONArray("scenes"), home.optJSONArray("deleted_scenes"))
        applySchedules(context, home.optJSONArray("schedules"))
    }

    /**
     * Merge the served scenes into local by name, newest `updated_at` wins — ties go to the
     * server (the existing scene keeps its id). The server's `deleted_scenes` tombstones are
     * applied first.
     */
    private fun applyScenes(context: Context, scenesArr: JSONArray?, deletedArr: JSONArray?) {
        if (deletedArr != null) {
            for (i in 0 until deletedArr.length()) {
                val d = deletedArr.optJSONObject(i) ?: continue
                val name = d.stringOrNull("name") ?: continue
                AutomationStore.applySceneTombstone(context, name, isoToMillis(d.stringOrNull("deleted_at")))
            }
        }
        val arr = scenesArr ?: return
        val byName = AutomationStore.scenes(context).associateBy { it.name }
        for (i in 0 until arr.length()) {
            val s = arr.optJSONObject(i) ?: continue
            val name = s.stringOrNull("name") ?: continue
            val updatedAt = isoToMillis(s.stringOrNull("updated_at"))
            val actions = parseSceneActions(s.optJSONArray("actions"))
            val existing = byName[name]
            if (existing != null && existing.updatedAt > updatedAt) continue // local strictly newer
            // An incoming scene without actions only replaces a local scene that has actions when
            // it is strictly newer:
            //   - incoming has actions           → always apply
            //   - incoming empty AND strictly newer than local → apply
            //   - otherwise                      → keep local untouched
            val incomingEmpty = actions.isEmpty()
            val strictlyNewer = existing != null && updatedAt > existing.updatedAt
            if (incomingEmpty && existing != null && existing.actions.isNotEmpty() && !strictlyNewer) continue
            // Pass the server's updatedAt through.
            AutomationStore.saveScene(context, existing?.id, name, actions, updatedAt)
        }
    }

    private fun parseSceneActions(arr: JSONArray?): List<SceneAction> {
        if (arr == null) return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val a = arr.optJSONObject(i) ?: return@mapNotNull null
            val udn = a.optString("udn").takeIf { it.isNotBlank() } ?: return@mapNotNull null
            val br = if (a.has("brightness") && !a.isNull("brightness")) a.optInt("brightness") else null
            SceneAction(udn, a.optBoolean("on"), br)
        }
    }

    /** Server schedules replace the local device schedules; local scene schedules are kept. */
    private fun applySchedules(context: Context, schedulesArr: JSONArray?) {
        val arr = schedulesArr ?: return
        val managed = parseSchedules(arr)
        val local = AutomationStore.schedules(context)
        val deviceLocal = local.filter { it.targetType == "device" }
        val sceneLocal = local.filter { it.targetType == "scene" }
        // An empty server list never wipes existing local device schedules.
        if (managed.isEmpty() && deviceLocal.isNotEmpty()) return
        AutomationStore.replaceSchedules(context, managed + sceneLocal)
        // Re-arm all schedules; a failure here is ignored.
        runCatching { ScheduleScheduler.armAll(context) }
    }

    private fun parseSchedules(arr: JSONArray): List<Schedule> =
        (0 until arr.length()).mapNotNull { i ->
            val s = arr.optJSONObject(i) ?: return@mapNotNull null
            val udn = s.stringOrNull("udn") ?: return@mapNotNull null
            val minutes = s.optInt("minutes_after_midnight")
            val daysArr = s.optJSONArray("days") ?: JSONArray()
            val days = (0 until daysArr.length()).map { daysArr.optInt(it) + 1 }.toSet() // local days are one higher
            Schedule(
                id = "",
                targetType = "device",
                udn = udn,
                sceneId = null,
                action = s.optString("action", ""),
                hour = minutes / 60,
                minute = minutes % 60,
                days = days,
                enabled = s.optBoolean("enabled", true),
            )
        }

    // --- Helpers ---

    private fun JSONObject.stringOrNull(key: String): String? =
        if (isNull(key)) null else optString(key).takeIf { it.isNotBlank() }

    private fun post(config: RelayConfig, body: JSONObject): JSONObject {
        val base = config.httpBase().trimEnd('/')
        val req = Request.Builder()
            .url("$base/api/app/sync")
            .post(body.toString().toRequestBody(JSON))
            .header("Authorization", "Bearer ${config.token}")
            .header("Content-Type", "application/json")
            .header("Accept", "application/json")
            .build()
        http.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                val err = runCatching { JSONObject(text).optString("error") }.getOrNull().orEmpty()
                throw IllegalStateException("sync failed (${resp.code})" + if (err.isBlank()) "" else ": $err")
            }
            return JSONObject(text)
        }
    }
}
