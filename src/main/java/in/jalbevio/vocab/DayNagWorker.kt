package `in`.jalbevio.vocab

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * Periodic heartbeat (15 min). Checks the two reminders (water, walk) and notifies
 * the first one that is due.
 */
class DayNagWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {
    override fun doWork(): Result {
        val ctx = applicationContext
        try {
            for (kind in listOf(DayNag.KIND_WATER, DayNag.KIND_WALK)) {
                // Water is checked first. A due walk reminder waits for the next run.
                if (DayNag.slotDue(ctx, kind)) { DayNag.notify(ctx, kind); break } // ek vakt me ek hi
            }
        } catch (_: Exception) {}
        // Success is returned even after an exception, so the periodic work keeps running.
        return Result.success()
    }
}
