package app.torbeto.relay

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import kotlin.concurrent.thread

/**
 * Fires when one of our alarms goes off.
 *
 * Runs the schedule on a background thread while the broadcast is kept alive with goAsync(),
 * then re-arms the next occurrence.
 */
class ScheduleReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ScheduleScheduler.ACTION_FIRE) return
        val id = intent.getStringExtra(ScheduleScheduler.EXTRA_ID) ?: return
        val appCtx = context.applicationContext
        // goAsync() keeps the broadcast alive past onReceive's return so the thread can finish;
        // every path must reach finish() or the system may treat the receiver as stuck.
        val pending = goAsync()

        thread(name = "torbeto-schedule-$id") {
            try {
                // Re-read at fire time, not at arm time: the schedule may have been edited or
                // disabled since.
                val schedule = AutomationStore.schedule(appCtx, id)
                if (schedule == null || !schedule.enabled) {
                    Log.i(TAG, "schedule $id missing or disabled at fire time")
                    return@thread
                }
                // A throwing run counts as a failure (false) and does not stop re-arming, so one
                // bad run never ends the schedule.
                val ok = runCatching { Automations.runSchedule(appCtx, schedule) }
                    .getOrDefault(false)
                Log.i(TAG, "fired schedule $id ok=$ok")
                // Alarms fire once, so the next occurrence must be armed here or the schedule
                // stops repeating.
                ScheduleScheduler.arm(appCtx, schedule)
            } finally {
                // Runs on the early return for a missing or disabled schedule too.
                pending.finish()
            }
        }
    }

    private companion object {
        const val TAG = "ScheduleReceiver"
    }
}
