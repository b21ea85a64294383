package `in`.jalbevio.vocab

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.work.ExistingPeriodicWorkPolicy

/** Handles fire (alarm), ✅ haan (cancel + reset repeat-gap), ⏰ baad (native re-fire). */
class DayNagReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // Intents without the extra are treated as water.
        val kind = intent.getStringExtra(DayNag.EXTRA_KIND) ?: DayNag.KIND_WATER
        val p: SharedPreferences = DayNag.prefs(ctx)
        when (intent.action) {
            DayNag.ACTION_FIRE -> if (DayNag.slotDue(ctx, kind)) DayNag.notify(ctx, kind)
            DayNag.ACTION_YES -> {
                // The notification is cancelled first, so it disappears on either button even if
                // later steps do nothing.
                cancel(ctx, kind)
                // ✅ haan — water: queue an entry for the app to log.
                if (kind == DayNag.KIND_WATER) DayNag.queueYes(ctx, kind) else
                    // walk: repeat-gap reset (nag khud chup)
                    p.edit().putLong("lastAt_$kind", System.currentTimeMillis()).putLong("dueAt_$kind", 0L).putInt("snoozes_$kind", 0).apply()
            }
            DayNag.ACTION_LATER -> {
                cancel(ctx, kind)
                // Counts this tap. With the default maxSnooze of 3, the first two taps snooze and
                // the third falls back to the normal gap.
                val done = p.getInt("snoozes_$kind", 0) + 1
                if (done >= p.getInt("maxSnooze", 3)) {
                    // bas ho gaya — snooze limit poori; counter reset so the
                    // normal interval nags again later instead of a rapid burst.
                    p.edit().putInt("snoozes_$kind", 0).putLong("dueAt_$kind", 0L)
                        .putLong("lastAt_$kind", System.currentTimeMillis()).apply()
                } else DayNag.snooze(ctx, kind)
            }
        }
        // KEEP leaves an existing heartbeat and its timing untouched. It only recreates the
        // heartbeat if it is missing.
        DayNag.armNext(ctx, ExistingPeriodicWorkPolicy.KEEP)
    }

    private fun cancel(ctx: Context, kind: String) {
        try {
            (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .cancel(if (kind == DayNag.KIND_WATER) DayNag.ID_WATER else DayNag.ID_WALK)
        } catch (_: Exception) {}
    }
}
