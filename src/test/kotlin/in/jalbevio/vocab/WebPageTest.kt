package `in`.jalbevio.vocab

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewFactory
import android.webkit.WebViewFactoryProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.lang.reflect.Proxy
import java.util.Locale

/** Jobs 2 to 8: what the page and the system do to the launched MainActivity, and what comes back. */
@RunWith(RobolectricTestRunner::class)
class WebPageTest {
    private lateinit var activity: MainActivity
    private lateinit var web: WebView
    private val page get() = shadowOf(web)
    private val lastJs get() = page.lastEvaluatedJavascript

    @Before
    fun setUp() {
        activity = Host.launch()
        web = activity.findViewById(R.id.webview)
    }

    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun answer(code: Int, permission: String, granted: Boolean) = activity.onRequestPermissionsResult(
        code, arrayOf(permission), intArrayOf(if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED))

    private fun <T> bridge(name: String) = page.getJavascriptInterface(name) as T

    @Test
    fun siteLinksStayOthersOpenOutside() {
        shadowOf(activity).clearNextStartedActivities()   // the launch's notification permission request
        assertFalse(page.webViewClient.shouldOverrideUrlLoading(web, request("https://vocab4u.in/games.php")))
        assertNull(shadowOf(activity).nextStartedActivity)
        for (url in listOf("tel:+911234567890", "mailto:help@vocab4u.in", "sms:12345", "https://example.com/a")) {
            assertTrue(url, page.webViewClient.shouldOverrideUrlLoading(web, request(url)))
            val opened = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertEquals(url, opened.dataString)
        }
    }

    @Test
    fun errorsShowOwnPageWithMessage() {
        val client = page.webViewClient
        fun shown() = page.lastLoadDataWithBaseURL?.data ?: ""
        client.onReceivedError(web, request("https://vocab4u.in/x.png", mainFrame = false), null)
        assertNull(page.lastLoadDataWithBaseURL)
        client.onReceivedError(web, request(MainActivity.HOME_URL), null)
        assertTrue(shown().contains("Network connection nahi hai"))
        val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val internet = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, internet)
        client.onReceivedError(web, request(MainActivity.HOME_URL), null)
        assertTrue(shown().contains("Server abhi reachable nahi hai"))
        assertTrue(shown().contains("location.href='https://vocab4u.in/'"))   // retry button
        for ((code, message) in listOf(404 to "Page nahi mili (404)", 503 to "Server error (503)", 403 to "Request galat (403)")) {
            client.onReceivedHttpError(web, request(MainActivity.HOME_URL), WebResourceResponse("text/html", "UTF-8", code, "Err", emptyMap(), null))
            assertTrue(message, shown().contains(message))
        }
        val handler = Shadow.newInstanceOf(SslErrorHandler::class.java)
        client.onReceivedSslError(web, handler, null)
        assertTrue(shadowOf(handler).wasCancelCalled())
        assertTrue(shown().contains("SSL certificate verify nahi hua"))
    }

    @Test
    fun readAloudSpeaksAndReportsEvents() {
        val engine = ShadowTextToSpeech.getLastTextToSpeechInstance()
        val tts = shadowOf(engine)
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        val speech = bridge<MainActivity.AndroidTTS>("AndroidTTS")
        assertTrue(speech.isReady())
        val params = ReflectionHelpers.getField<Bundle>(engine, "mParams")
        for ((lang, locale) in listOf("hi-IN" to Locale("hi", "IN"), "en-IN" to Locale("en", "IN"), "en-GB" to Locale.UK, "fr-FR" to Locale.US)) {
            speech.speak("Serendipity means luck", lang, 3f, 0.1f, "bk1")
            assertEquals("Serendipity means luck", tts.lastSpokenText)
            assertEquals(lang, locale, tts.currentLanguage)
        }
        assertEquals(200, params.getInt("rate"))
        assertEquals(50, params.getInt("pitch"))
        speech.cancel()
        assertTrue(tts.isStopped)

        val events = tts.utteranceProgressListener
        events.onStart("bk1")
        assertEquals("window._bkTTS&&window._bkTTS('start',\"bk1\",0,0)", lastJs)
        events.onRangeStart("bk1", 12, 17, 0)
        assertEquals("window._bkTTS&&window._bkTTS('range',\"bk1\",12,17)", lastJs)
        events.onDone("bk1")
        assertEquals("window._bkTTS&&window._bkTTS('done',\"bk1\",0,0)", lastJs)
        @Suppress("DEPRECATION") events.onError("bk1")
        assertEquals("window._bkTTS&&window._bkTTS('error',\"bk1\",0,0)", lastJs)
    }

    @Test
    fun voiceInputAsksMicrophoneAndSendsWords() {
        val voice = bridge<MainActivity.VocabSpeech>("VocabSpeech")
        voice.start("hi-IN")
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        answer(1002, Manifest.permission.RECORD_AUDIO, false)
        assertEquals("window._vocabSpeechError&&window._vocabSpeechError(9)", lastJs)

        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        voice.start("hi-IN")
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        assertEquals("hi-IN", recognizer.lastRecognizerIntent.getStringExtra("android.speech.extra.LANGUAGE"))
        recognizer.triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("it's a word"))
        })
        assertEquals("window._vocabSpeechResult&&window._vocabSpeechResult('it\\'s a word')", lastJs)
    }

    @Test
    fun stepsReadOnceOrReportMinusOne() {
        val steps = bridge<MainActivity.VocabSteps>("VocabSteps")
        steps.request()   // no permission yet: asked, refused
        assertEquals(Manifest.permission.ACTIVITY_RECOGNITION, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        answer(1004, Manifest.permission.ACTIVITY_RECOGNITION, false)
        assertEquals("window._dmSteps && window._dmSteps(-1, 0)", lastJs)
        answer(1004, Manifest.permission.ACTIVITY_RECOGNITION, true)   // granted, but no sensor
        assertEquals("window._dmSteps && window._dmSteps(-1, 0)", lastJs)
        assertFalse(steps.isAvailable())

        val sm = activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER))
        assertTrue(steps.isAvailable())
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
        steps.request()
        shadowOf(sm).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder(sm.getDefaultSensor(Sensor.TYPE_STEP_COUNTER), floatArrayOf(4321f)).build())
        val boot = (System.currentTimeMillis() - android.os.SystemClock.elapsedRealtime()) / 1000L
        assertTrue(lastJs, lastJs.matches(Regex("window\\._dmSteps && window\\._dmSteps\\(4321, ($boot|${boot - 1})\\)")))
        assertTrue(shadowOf(sm).listeners.isEmpty())

        steps.request()   // no reading within 3 s
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS)
        assertEquals("window._dmSteps && window._dmSteps(-1, 0)", lastJs)
        assertTrue(shadowOf(sm).listeners.isEmpty())
    }

    private class FileInput(private val capture: Boolean) : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = capture
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
    }

    /** The WebView engine's part, which Robolectric has not: FileChooserParams.parseResult hands the result to it. */
    private fun engineParsesFileResults() {
        val loader = WebViewFactoryProvider::class.java.classLoader
        val statics = Proxy.newProxyInstance(loader, arrayOf(WebViewFactoryProvider.Statics::class.java)) { _, method, args ->
            val data = args?.getOrNull(1) as Intent?
            if (method.name == "parseFileChooserResult" && args[0] == Activity.RESULT_OK && data?.data != null) arrayOf(data.data) else null
        }
        val engine = Proxy.newProxyInstance(loader, arrayOf(WebViewFactoryProvider::class.java)) { _, method, _ ->
            if (method.name == "getStatics") statics else null
        }
        ReflectionHelpers.setStaticField(WebViewFactory::class.java, "sProviderInstance", engine)
    }

    @Test
    fun uploadGivesPickedOrCameraFileToPage() {
        engineParsesFileResults()
        val got = mutableListOf<Array<Uri>?>()
        val callback = ValueCallback<Array<Uri>> { got.add(it) }
        val picked = Uri.parse("content://media/external/images/1")
        assertTrue(page.webChromeClient.onShowFileChooser(web, callback, FileInput(capture = false)))
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.action)
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(picked))
        assertArrayEquals(arrayOf(picked), got.last())

        assertTrue(page.webChromeClient.onShowFileChooser(web, callback, FileInput(capture = true)))
        val camera = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        val photo = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("content://in.jalbevio.vocab.fileprovider/", photo.toString().substringBeforeLast('/').substringBeforeLast('/') + "/")
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null)
        assertArrayEquals(arrayOf(photo), got.last())

        page.webChromeClient.onShowFileChooser(web, callback, FileInput(capture = false))
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertNull(got.last())
    }

    private class MicRequest : PermissionRequest() {
        var answer: String? = null
        override fun getOrigin() = Uri.parse(MainActivity.HOME_URL)
        override fun getResources() = arrayOf(RESOURCE_AUDIO_CAPTURE)
        override fun grant(resources: Array<String>) { answer = "granted" }
        override fun deny() { answer = "denied" }
    }

    @Test
    fun pageMicrophoneFollowsRecordAudioAndAlertsToast() {
        for (granted in listOf(true, false)) {
            val mic = MicRequest()
            page.webChromeClient.onPermissionRequest(mic)
            assertNull(mic.answer)
            answer(1001, Manifest.permission.RECORD_AUDIO, granted)
            assertEquals(if (granted) "granted" else "denied", mic.answer)
        }
        var confirmed = false
        val alert = JsResult { confirmed = it.result }
        assertTrue(page.webChromeClient.onJsAlert(web, MainActivity.HOME_URL, "Shabaash!", alert))
        assertEquals("Shabaash!", ShadowToast.getTextOfLatestToast())
        assertTrue(confirmed)
    }
}
