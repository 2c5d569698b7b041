package app.torbeto.relay

import android.content.Context
import java.util.Calendar

/**
 * The pieces of Scenes & Schedules: day constants, the scheduled outlet toggle, the "what runs next"
 * calculator, and label formatting.
 */
object Automations {

    // Calendar.DAY_OF_WEEK values in display order (Mon→Sun).
    val DISPLAY_DAYS = listOf(
        Calendar.MONDAY to "Mon", Calendar.TUESDAY to "Tue", Calendar.WEDNESDAY to "Wed",
        Calendar.THURSDAY to "Thu", Calendar.FRIDAY to "Fri", Calendar.SATURDAY to "Sat",
        Calendar.SUNDAY to "Sun",
    )
    private val WEEKDAYS = setOf(Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY)
    private val WEEKENDS = setOf(Calendar.SATURDAY, Calendar.SUNDAY)
    val ALL_DAYS = DISPLAY_DAYS.map { it.first }.toSet()

    /** Run one scene's actions against the LAN (each outlet matched by UDN). Returns how many applied. */
    fun applyScene(context: Context, scene: Scene): Int {
        // An empty scene returns 0 before discovery, so no LAN scan is triggered for nothing.
        if (scene.actions.isEmpty()) return 0
        ensureDiscovered(context)
        // Counts only actions whose setState returned non-null; an outlet not found or not applied
        // does not count.
        return scene.actions.count { WemoDevices.setState(context.applicationContext, it.udn, it.on) != null }
    }

    /** Run one schedule: for a single outlet, toggle it; for a scene, apply every action in it. */
    fun runSchedule(context: Context, schedule: Schedule): Boolean = when (schedule.targetType) {
        "scene" -> {
            // A schedule with no sceneId, or one pointing at a deleted scene, reports false rather
            // than throwing.
            val scene = AutomationStore.scene(context, schedule.sceneId ?: return false)
            // Succeeds if at least one action applied, so a partly failed scene still counts as
            // run.
            scene != null && applyScene(context, scene) > 0
        }
        else -> {
            val udn = schedule.udn ?: return false
            ensureDiscovered(context)
            // Any action other than "on", including null or a typo, switches the outlet off.
            WemoDevices.setState(context.applicationContext, udn, schedule.action == "on") != null
        }
    }

    private fun ensureDiscovered(context: Context) {
        // Scans only when nothing is known yet; a failed scan is swallowed and setState then
        // simply finds no outlet.
        if (WemoDevices.known().isEmpty()) runCatching { WemoDevices.refresh(context.applicationContext) }
    }

    /**
     * The next time [schedule] will run, as epoch millis, or null if it has no days. Walks forward day
     * by day from [from] (inclusive of a later time today) to find the next enabled weekday at the
     * schedule's HH:MM.
     */
    fun nextOccurrence(schedule: Schedule, from: Calendar = Calendar.getInstance()): Long? {
        if (schedule.days.isEmpty()) return null
        // Eight offsets, 0 through 7, so the same weekday one week on is reached when today's time
        // has already passed.
        for (offset in 0..7) {
            val candidate = (from.clone() as Calendar).apply {
                add(Calendar.DAY_OF_YEAR, offset)
                set(Calendar.HOUR_OF_DAY, schedule.hour)
                set(Calendar.MINUTE, schedule.minute)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
            // Strictly later than from: a schedule at exactly the current minute, second 0, yields
            // next week's run.
            if (candidate.get(Calendar.DAY_OF_WEEK) in schedule.days && candidate.timeInMillis > from.timeInMillis) {
                return candidate.timeInMillis
            }
        }
        // Reached only when no candidate matches, e.g. days holding values outside
        // Calendar.DAY_OF_WEEK.
        return null
    }

    /** "7:30 AM" from 24h hour/minute. */
    fun formatTime(hour: Int, minute: Int): String {
        val suffix = if (hour < 12) "AM" else "PM"
        val displayHour = when {
            // Midnight shows as 12 AM; hour 12 stays 12 and takes PM. Example: 13, 5 gives "1:05
            // PM".
            hour == 0 -> 12
            hour > 12 -> hour - 12
            else -> hour
        }
        return "%d:%02d %s".format(displayHour, minute, suffix)
    }

    /** A compact label for a set of days: "Every day", "Weekdays", "Weekends", or "Mon, Wed". */
    fun formatDays(days: Set<Int>): String = when {
        days.isEmpty() -> "No days"
        // Exact set equality, so Mon to Fri plus Sat falls through to the listed form in Mon→Sun
        // order.
        days == ALL_DAYS -> "Every day"
        days == WEEKDAYS -> "Weekdays"
        days == WEEKENDS -> "Weekends"
        else -> DISPLAY_DAYS.filter { days.contains(it.first) }.joinToString(", ") { it.second }
    }
}
