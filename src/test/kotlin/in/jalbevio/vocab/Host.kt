package `in`.jalbevio.vocab

import android.content.Intent
import android.os.Looper
import androidx.startup.InitializationProvider
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.Worker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.WorkForegroundUpdater
import androidx.work.impl.utils.WorkProgressUpdater
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Plays the system's part under Robolectric: starts the manifest's InitializationProvider (which
 * starts WorkManager, a singleton: once per JVM), launches MainActivity as the launcher does and
 * runs a unique work's worker as WorkManager would.
 */
object Host {
    val app get() = RuntimeEnvironment.getApplication()

    fun launcherIntent(): Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!

    fun launch(intent: Intent = launcherIntent()): MainActivity {
        val first = WorkManagerImpl.getInstance() == null
        if (first) Robolectric.setupContentProvider(InitializationProvider::class.java, "in.jalbevio.vocab.androidx-startup")
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        if (first) awaitFirstHeartbeat()
        return activity
    }

    // WorkManager starts the heartbeat's first run on its own threads and waits for the main looper
    // to call the worker; let that run end here, so that it can't run in the middle of a test.
    private fun awaitFirstHeartbeat() {
        fun state() = WorkManager.getInstance(app).getWorkInfosForUniqueWork(DayNag.WORK_NAME).get().single().state
        val until = System.currentTimeMillis() + 10_000
        while (state() != WorkInfo.State.RUNNING && System.currentTimeMillis() < until) Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
        while (state() == WorkInfo.State.RUNNING && System.currentTimeMillis() < until) Thread.sleep(20)
    }

    /** The unique work's worker, made by WorkManager's default factory from the class its request names. */
    fun runWork(name: String): ListenableWorker.Result {
        val info = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get().single()
        val wm = WorkManagerImpl.getInstance(app)
        val factory = WorkerFactory.getDefaultWorkerFactory()
        val params = WorkerParameters(info.id, Data.EMPTY, info.tags, WorkerParameters.RuntimeExtras(), 0,
            wm.configuration.executor, wm.workTaskExecutor, factory, WorkProgressUpdater(wm.workDatabase, wm.workTaskExecutor),
            WorkForegroundUpdater(wm.workDatabase, wm.processor, wm.workTaskExecutor))
        val worker = factory.createWorkerWithDefaultFallback(app, info.tags.first { it.endsWith("Worker") }, params)
        return (worker as Worker).doWork()
    }
}
