package `in`.jalbevio.vocab

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Recurring reminders — WATER (paani peena) and WALK (chal lo). WorkManager heartbeat
 * (15 min) + native AlarmManager snooze. "⏰ 5 min baad" native alarm se re-fire hota hai.
 *
 * State SharedPreferences("dm_nag") me rehti hai.
 */
object DayNag {
    const val PREFS = "dm_nag"
    const val WORK_NAME = "dm_nag_periodic"
    const val ACTION_FIRE = "in.jalbevio.vocab.DM_NAG_FIRE"
    const val ACTION_YES = "in.jalbevio.vocab.DM_NAG_YES"
    const val ACTION_LATER = "in.jalbevio.vocab.DM_NAG_LATER"
    const val EXTRA_KIND = "kind"
    const val KIND_WATER = "water"
    const val KIND_WALK = "walk"

    private const val CH_WATER = "dm_water"
    private const val CH_WALK = "dm_walk"
    const val ID_WATER = 7101
    const val ID_WALK = 7102

    // per-kind request codes (unique per used PendingIntent)
    private const val RC_WATER_YES = 7101
    private const val RC_WALK_YES = 7102
    private const val RC_WATER_LATER = 7111
    private const val RC_WALK_LATER = 7112
    private const val RC_WATER_ALARM = 7121
    private const val RC_WALK_ALARM = 7122

    fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun todayKey(): String {
        val c = Calendar.getInstance()
        // Locale.US keeps the digits ASCII so the key always compares equal to stored "mutedUntil"
        // values and queue entries. The date comes from the device's local calendar, so it changes
        // at local midnight. Example: 5 March 2024 gives "2024-03-05".
        return String.format(Locale.US, "%04d-%02d-%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH))
    }

    private fun nowMinutes(): Int {
        // Minutes since local midnight, 0 to 1439. 08:00 is 480 and 22:00 is 1320, matching the
        // slotDue defaults.
        val c = Calendar.getInstance(); return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)
    }

    private fun isWater(kind: String) = kind == KIND_WATER

    /**
     * PendingIntent matching ignores extras, so each kind needs its own request code.
     * FLAG_UPDATE_CURRENT overwrites the extras of an existing intent with the same code and
     * action.
     */
    private fun broadcast(ctx: Context, action: String, kind: String, code: Int): PendingIntent {
        val i = Intent(ctx, DayNagReceiver::class.java).apply {
            this.action = action
            putExtra(EXTRA_KIND, kind)
        }
        return PendingIntent.getBroadcast(ctx, code, i, piFlags())
    }

    private fun ensureChannel(ctx: Context, kind: String) {
        // Notification channels exist only from API 26. Older builds ignore the channel id passed
        // to the builder.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val ch = if (isWater(kind)) CH_WATER else CH_WALK
        val name = if (isWater(kind)) "Paani reminder" else "Chalne ka reminder"
        nm.createNotificationChannel(NotificationChannel(ch, name, NotificationManager.IMPORTANCE_DEFAULT))
    }

    fun notify(ctx: Context, kind: String) {
        ensureChannel(ctx, kind)
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val p = prefs(ctx)
        val ch = if (isWater(kind)) CH_WATER else CH_WALK
        val title = if (isWater(kind)) "💧 Paani peene ka time" else "🚶 Thoda chal lo"
        var text = if (isWater(kind))
            "Ek glass paani pi lo — target poora karo 💪"
        else "Uth ke 5 minute chal lo — kadam badhne do 🚶"

        if (isWater(kind)) {
            val ml = p.getInt("waterMl", 0)
            val target = p.getInt("targetMl", 3000).coerceAtLeast(1)
            // Integer division first cuts to whole 100 ml, then divides by 10.0 to get one
            // decimal. Example: 1250 ml shows 1.2 and 3000 shows 3.0. A target of 0 shows as 0.0
            // because of coerceAtLeast(1).
            text += "  (" + ml / 100 / 10.0 + " / " + target / 100 / 10.0 + " L)"
        }

        // Tapping opens the app so they can act.
        val openApp = Intent(ctx, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // 7131 and 7132 stay apart from the YES, LATER and ALARM codes, so this intent never
        // replaces theirs.
        val openPi = PendingIntent.getActivity(
            ctx, if (isWater(kind)) 7131 else 7132, openApp, piFlags()
        )

        val n = NotificationCompat.Builder(ctx, ch)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(openPi)
            .setAutoCancel(true)
            .addAction(
                android.R.drawable.ic_menu_save, "✅ Haan, abhi",
                broadcast(ctx, ACTION_YES, kind, if (isWater(kind)) RC_WATER_YES else RC_WALK_YES)
            )
            .addAction(
                android.R.drawable.ic_menu_recent_history, "⏰ 5 min baad",
                broadcast(ctx, ACTION_LATER, kind, if (isWater(kind)) RC_WATER_LATER else RC_WALK_LATER)
            )
            .build()
        // Posting can throw, for example without notification permission. The timestamps below are
        // still written, so the repeat gap restarts and any pending snooze clears either way.
        try {
            nm.notify(if (isWater(kind)) ID_WATER else ID_WALK, n)
        } catch (_: Exception) {}
        // fire ho chuka — repeat-gap yahin se ginna, pending snooze clear.
        p.edit().putLong("lastAt_" + kind, System.currentTimeMillis()).putLong("dueAt_" + kind, 0L).apply()
    }

    /** ⏰ snooze — "snoozeMin" minute (1–60) baad re-fire via a native alarm. */
    fun snooze(ctx: Context, kind: String) {
        val p = prefs(ctx)
        // A stored value outside 1..60 is clamped. The default of 5 sets atMs to now + 300,000 ms.
        val mins = p.getInt("snoozeMin", 5).coerceIn(1, 60)
        val atMs = System.currentTimeMillis() + mins * 60_000L
        // dueAt is also saved so the worker's slotDue can fire the snooze if the alarm is late or
        // missing. notify clears it, so only one of the two paths fires.
        p.edit().putLong("dueAt_" + kind, atMs)
            .putInt("snoozes_" + kind, p.getInt("snoozes_" + kind, 0) + 1).apply()
        val fire = broadcast(ctx, ACTION_FIRE, kind, if (isWater(kind)) RC_WATER_ALARM else RC_WALK_ALARM)
        try {
            val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // setAndAllowWhileIdle may run during Doze but is not exact. The same request code
            // replaces any earlier snooze alarm for this kind.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMs, fire)
        } catch (_: Exception) {}
    }

    /** Aaj ke din ke liye saare reminders mute. */
    fun muteToday(ctx: Context) {
        // The mute lasts only while todayKey() returns this date and lifts itself at local
        // midnight.
        prefs(ctx).edit().putString("mutedUntil", todayKey()).apply()
    }

    /** Is kind ka reminder abhi dene layak hai? (enable, din-ka-waqt, mute nahi,
     *  aur snooze ka waqt ya repeat-gap beeta hai — pehli baar sirf gap shuru hota hai). */
    fun slotDue(ctx: Context, kind: String): Boolean {
        val p = prefs(ctx)
        if (!p.getBoolean("on_" + kind, false)) return false
        if (p.getString("mutedUntil", "") == todayKey()) return false
        // Both ends are inclusive minutes since midnight. If fromMin is greater than toMin, no
        // time of day passes this check.
        val f = p.getInt("fromMin", 480); val t = p.getInt("toMin", 1320); val now = nowMinutes()
        // sirf awake waqt (default 8am–10pm) — raat ko chain nahi.
        if (now < f || now > t) return false
        // GOAL PAR CHAIN BAND: paani ka target poora hone ke baad nag nahi.
        if (isWater(kind)) {
            val wml = p.getInt("waterMl", 0); val tgt = p.getInt("targetMl", 3000)
            // A target of 0 or less turns the goal cutoff off.
            if (tgt > 0 && wml >= tgt) return false
        }

        // snooze ka dueAt set ho to wahi decide karta hai.
        val dueAt = p.getLong("dueAt_" + kind, 0L)
        // A pending snooze replaces the repeat-gap rule completely until notify clears dueAt.
        if (dueAt > 0L) return System.currentTimeMillis() >= dueAt

        // REPEAT: har `gap` minute me ek baar.
        val repeat = p.getInt("gap_" + kind, if (isWater(kind)) 90 else 120).coerceIn(15, 360)
        val lastAt = p.getLong("lastAt_" + kind, 0L)
        // The first check only records a starting point. The first reminder comes one full gap
        // later, not right away.
        if (lastAt == 0L) { prefs(ctx).edit().putLong("lastAt_" + kind, System.currentTimeMillis()).apply(); return false }
        // Example: a 90-minute gap needs 5,400,000 ms since lastAt.
        return System.currentTimeMillis() - lastAt >= repeat * 60_000L
    }

    /** Re-arm the unique periodic WorkManager heartbeat. */
    fun armNext(ctx: Context, policy: ExistingPeriodicWorkPolicy) {
        try {
            // 15 minutes is the smallest interval WorkManager allows for periodic work.
            val req = PeriodicWorkRequest.Builder(DayNagWorker::class.java, 15L, TimeUnit.MINUTES).build()
            WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(WORK_NAME, policy, req)
        } catch (_: Exception) {}
    }

    /**
     * Hands-free ✅: queue me ek ENTRY daalta hai — `kind|today|mlPerGlass|uid\n…`,
     * aur repeat-gap/snooze reset karta hai.
     * Parse-safe: uid me '|' / '\n' kabhi nahi aate.
     */
    fun queueYes(ctx: Context, kind: String) {
        val p = prefs(ctx)
        val q = p.getString("pending", "") ?: ""
        val ml = p.getInt("glassMl", 250)
        // The uid holds only 'a', digits and '_'; the random part is 0..9999 inclusive.
        val uid = "a" + System.currentTimeMillis() + "_" + (0..9999).random()
        val entry = kind + "|" + todayKey() + "|" + ml + "|" + uid
        // Entries are separated by newlines. The first entry has no leading newline.
        val nq = if (q.isEmpty()) entry else q + "\n" + entry
        p.edit().putString("pending", nq).putLong("lastAt_" + kind, System.currentTimeMillis()).putLong("dueAt_" + kind, 0L).putInt("snoozes_" + kind, 0).apply()
    }

    /**
     * FLAG_IMMUTABLE is required when targeting API 31 and above, since every PendingIntent must
     * declare mutability.
     */
    fun piFlags(): Int =
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
}
