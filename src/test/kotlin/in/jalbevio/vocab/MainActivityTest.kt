package `in`.jalbevio.vocab

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.util.Xml
import android.view.View
import android.webkit.WebView
import android.widget.ProgressBar
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.model.WorkSpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.xmlpull.v1.XmlPullParser
import java.util.Calendar
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun launcherOpensSiteWithBridges() {
        assertEquals(MainActivity::class.java.name, Host.launcherIntent().component!!.className)
        val web = shadowOf(Host.launch().findViewById<WebView>(R.id.webview))
        assertEquals("https://vocab4u.in/", web.lastLoadedUrl)
        for (bridge in listOf("AndroidTTS", "VocabSpeech", "DayBridge", "VocabSteps"))
            assertNotNull(bridge, web.getJavascriptInterface(bridge))
    }

    @Test
    fun pageLoadShowsBarInjectsPolyfillAndBackWalksHistory() {
        val activity = Host.launch()
        val web = activity.findViewById<WebView>(R.id.webview)
        val bar = activity.findViewById<ProgressBar>(R.id.progressBar)
        val client = shadowOf(web).webViewClient
        client.onPageStarted(web, MainActivity.HOME_URL, null)
        ShadowLooper.idleMainLooper(280, TimeUnit.MILLISECONDS)
        assertEquals(View.VISIBLE, bar.visibility)
        client.onPageFinished(web, MainActivity.HOME_URL)
        assertEquals(View.GONE, bar.visibility)
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("window._bkTTS = function"))

        // The engine's history after following a link to the games page.
        shadowOf(web).pushEntryToHistory(MainActivity.HOME_URL)
        shadowOf(web).pushEntryToHistory("https://vocab4u.in/games.php")
        assertTrue(web.canGoBack())
        activity.onBackPressedDispatcher.onBackPressed()
        assertFalse(web.canGoBack())
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun dailyShortcutOpensDailyPage() {
        val xml = Host.app.resources.getXml(R.xml.shortcuts)
        while (xml.eventType != XmlPullParser.START_TAG || xml.name != "intent") xml.next()
        val daily = Intent.parseIntent(Host.app.resources, xml, Xml.asAttributeSet(xml))   // the first shortcut's
        assertEquals(MainActivity::class.java.name, daily.component!!.className)
        val web = shadowOf(Host.launch(daily).findViewById<WebView>(R.id.webview))
        assertEquals("https://vocab4u.in/daily.php", web.lastLoadedUrl)
    }

    @Test
    fun dailyReminderAtSevenPmPostsNotification() {
        // An earlier test's launch (in another time zone) may have scheduled it already.
        WorkManagerImpl.getInstance()?.cancelUniqueWork("vocab_daily_reminder")?.result?.get()
        Host.launch()
        val info = WorkManager.getInstance(Host.app).getWorkInfosForUniqueWork("vocab_daily_reminder").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, info.state)
        lateinit var spec: WorkSpec   // Room refuses the main thread
        thread { spec = WorkManagerImpl.getInstance(Host.app).workDatabase.workSpecDao().getWorkSpec(info.id.toString()) }.join()
        assertEquals(TimeUnit.HOURS.toMillis(24), spec.intervalDuration)
        val first = Calendar.getInstance().apply { timeInMillis = spec.calculateNextRunTime() }
        assertEquals(19, first.get(Calendar.HOUR_OF_DAY))
        assertEquals(0, first.get(Calendar.MINUTE))

        assertEquals(ListenableWorker.Result.success(), Host.runWork("vocab_daily_reminder"))
        val nm = Host.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val posted = shadowOf(nm).allNotifications.single()
        val tap = shadowOf(posted.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
    }
}
