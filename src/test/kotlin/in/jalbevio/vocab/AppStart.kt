package `in`.jalbevio.vocab

import android.webkit.WebView
import androidx.work.WorkManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/**
 * Starts the app under Robolectric, its host here (README: start command), and prints what came
 * of it. Not a test: no assertions, and Surefire's default includes leave it out.
 * -Dpage=daily.php starts it as that launcher shortcut does.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val intent = Host.launcherIntent()
        System.getProperty("page")?.let { intent.putExtra("shortcut_page", it) }
        val activity = Host.launch(intent)
        val web = shadowOf(activity.findViewById<WebView>(R.id.webview))
        println("Loaded URL: " + web.lastLoadedUrl)
        println("JavaScript bridges: " + ReflectionHelpers.getField<Map<String, Any>>(web, "javascriptInterfaces").keys.sorted())
        for (name in listOf(DayNag.WORK_NAME, "vocab_daily_reminder"))
            WorkManager.getInstance(activity).getWorkInfosForUniqueWork(name).get()
                .forEach { println("Work $name: ${it.state}") }
    }
}
