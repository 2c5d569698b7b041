package app.torbeto.relay

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

/**
 * Arms and disarms schedules with the system alarm manager.
 *
 * One alarm per schedule, keyed on the schedule's id so re-arming replaces rather than
 * stacks, and a cancel always hits the right one. The alarm carries only the id; the
 * receiver looks everything up at fire time.
 */
object ScheduleScheduler {

    const val ACTION_FIRE = "app.torbeto.relay.SCHEDULE_FIRE"
    const val EXTRA_ID = "schedule_id"

    private fun am(context: Context) =
        context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    private fun pendingIntent(context: Context, id: String): PendingIntent {
        val intent = Intent(context, ScheduleReceiver::class.java)
            .setAction(ACTION_FIRE)
            .putExtra(EXTRA_ID, id)
        // The id is the request code so each schedule owns a distinct PendingIntent.
        // FLAG_IMMUTABLE: nothing should be able to rewrite where our alarm points.
        return PendingIntent.getBroadcast(
            context, id.hashCode(), intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    /** Whether exact alarms may be set; always true below API 31. */
    fun canScheduleExact(context: Context): Boolean =
        if (Build.VERSION.SDK_INT >= 31) am(context).canScheduleExactAlarms() else true

    /** Arm (or disarm) one schedule. Safe to call any time an entry is saved or toggled. */
    fun arm(context: Context, schedule: Schedule) {
        val ctx = context.applicationContext
        val pi = pendingIntent(ctx, schedule.id)

        // Cancelling needs a PendingIntent that matches the one armed, which is why it is built
        // before this check.
        if (!schedule.enabled) {
            am(ctx).cancel(pi)
            return
        }

        val triggerAt = Automations.nextOccurrence(schedule)
        // No next occurrence means nothing to fire, so any alarm left from before is cleared.
        if (triggerAt == null) {
            am(ctx).cancel(pi)
            return
        }

        val manager = am(ctx)
        try {
            if (canScheduleExact(ctx)) {
                manager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    triggerAt,
                    pi,
                )
            } else {
                // Without exact-alarm access, arm inexactly instead of not at all.
                manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi)
                Log.i(TAG, "exact alarms unavailable; armed ${schedule.id} inexactly")
            }
        } catch (e: SecurityException) {
            // Exact alarms were refused despite the check. Degrade rather than crash.
            manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi)
            Log.w(TAG, "exact alarm denied for ${schedule.id}; fell back to inexact: ${e.message}")
        }
    }

    fun cancel(context: Context, id: String) {
        val ctx = context.applicationContext
        am(ctx).cancel(pendingIntent(ctx, id))
    }

    /** Arm or disarm every stored schedule. */
    fun armAll(context: Context) {
        // Disabled schedules are passed too, so this also clears their alarms.
        for (schedule in AutomationStore.schedules(context)) arm(context, schedule)
    }

    private const val TAG = "ScheduleScheduler"
}
