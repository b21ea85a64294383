/*
 * Hosts the site at HOME_URL in a full-screen WebView and exposes four JavaScript bridges to it:
 * native text-to-speech, speech recognition, the water/walk reminder state kept in DayNag's prefs,
 * and a one-shot hardware step-count read. Each finished page load injects a speechSynthesis
 * replacement that sends speech to the AndroidTTS bridge and receives start, word-range, done and
 * error events back through window._bkTTS, matched by an utterance id. Results from native work
 * reach the page by evaluating window callbacks on the UI thread. Runtime permissions for the
 * microphone, step sensor, speech input and notifications are requested on demand, and each one is
 * resolved in onRequestPermissionsResult by its own request code.
 */
package `in`.jalbevio.vocab

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.view.View
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import java.io.File
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit

import org.json.JSONObject

/**
 * Page-side half of the TTS bridge; it does nothing unless window.AndroidTTS exists. Each speak
 * call gets a fresh id ('bk1', 'bk2', …) stored in _curUid, and _bkTTS drops any native event
 * whose id differs, so cancel and pause (which blank _curUid) silence late callbacks from the
 * stopped utterance. Resume cannot continue mid-utterance and replays the whole current utterance
 * after 30 ms. Because the property is defined with configurable true, injecting the script again
 * on a later page load can redefine it, and the assignment in the catch is the fallback if
 * defineProperty throws.
 */
private val SPEECH_SYNTHESIS_POLYFILL = """
(function() {
    if (typeof window === 'undefined' || !window.AndroidTTS) return;

    // Override speechSynthesis to use Android native TTS
    var androidVoices = [
        { name: 'Android English (US)', lang: 'en-US', default: true, localService: true, voiceURI: 'android-en-us' },
        { name: 'Android English (India)', lang: 'en-IN', default: false, localService: true, voiceURI: 'android-en-in' },
        { name: 'Android English (UK)', lang: 'en-GB', default: false, localService: true, voiceURI: 'android-en-gb' },
        { name: 'Android Hindi', lang: 'hi-IN', default: false, localService: true, voiceURI: 'android-hi-in' }
    ];

    function AndroidUtterance(text) {
        this.text = text || '';
        this.lang = 'en-US';
        this.rate = 1;
        this.pitch = 1;
        this.volume = 1;
        this.voice = androidVoices[0];
        this.onstart = null;
        this.onend = null;
        this.onerror = null;
        this.onpause = null;
        this.onresume = null;
        this.onmark = null;
        this.onboundary = null;
    }

    var _uidSeq = 0;
    var androidSynthesis = {
        speaking: false,
        pending: false,
        paused: false,
        realBoundary: true,   // flag: books.php ko batata ki native se EXACT onboundary (word ranges) aata hai
        _cur: null,
        _curUid: '',

        speak: function(utterance) {
            try {
                if (!utterance || !utterance.text) return;
                this._cur = utterance;
                var uid = 'bk' + (++_uidSeq);
                this._curUid = uid;
                this.speaking = true;
                this.pending = false;
                this.paused = false;

                var lang = utterance.lang || (utterance.voice && utterance.voice.lang) || 'en-US';
                var rate = utterance.rate || 1;
                var pitch = utterance.pitch || 1;

                // onstart / onboundary / onend ab NATIVE callbacks (_bkTTS) se aate — koi setTimeout-estimate
                // nahi. onRangeStart har word ka char-range deta → underline bilkul bole-ja-rahe word par (EXACT).
                window.AndroidTTS.speak(utterance.text, lang, rate, pitch, uid);
            } catch (e) {
                this.speaking = false;
                if (utterance && utterance.onerror) try { utterance.onerror({ error: e.toString() }); } catch(ex){}
            }
        },

        cancel: function() {
            try { window.AndroidTTS.cancel(); } catch(e){}
            this.speaking = false;
            this.pending = false;
            this._cur = null;
            this._curUid = '';
        },

        pause: function() {
            try { window.AndroidTTS.cancel(); } catch(e){}
            this.speaking = false;
            this.paused = true;
            this._curUid = '';   // stop() ke baad koi late native 'done'/'range' callback aaye to ignore ho (advance na kare)
        },

        resume: function() {
            // native TTS ko mid-utterance resume nahi kar sakte → current sentence SHURU se dobara.
            // Pause ke bina (jaise utterance khatam hone ke baad) resume kuch nahi karta.
            if (!this.paused) return;
            this.paused = false;
            var u = this._cur, self = this;
            if (u && !this.speaking) setTimeout(function(){ self.speak(u); }, 30);
        },

        getVoices: function() { return androidVoices; }
    };

    // 🎯 native TTS → JS bridge dispatcher (MainActivity ka onStart/onRangeStart/onDone/onError isse call karta).
    //    range = bole-ja-rahe word ka char-index → utterance.onboundary → book me EXACT underline.
    window._bkTTS = function(ev, uid, start, end) {
        var u = androidSynthesis._cur;
        if (!u || uid !== androidSynthesis._curUid) return;   // purani/stale utterance → ignore
        if (ev === 'start') {
            if (u.onstart) try { u.onstart({}); } catch(e){}
        } else if (ev === 'range') {
            if (u.onboundary) try { u.onboundary({ name: 'word', charIndex: (start|0), charLength: Math.max(0, (end|0) - (start|0)) }); } catch(e){}
        } else if (ev === 'done') {
            androidSynthesis.speaking = false;
            if (u.onend) try { u.onend({}); } catch(e){}
        } else if (ev === 'error') {
            androidSynthesis.speaking = false;
            if (u.onerror) try { u.onerror({ error: 'tts-error' }); } catch(e){}
        }
    };

    // Replace window.speechSynthesis
    try {
        Object.defineProperty(window, 'speechSynthesis', { value: androidSynthesis, writable: false, configurable: true });
    } catch(e) {
        window.speechSynthesis = androidSynthesis;
    }

    // Replace SpeechSynthesisUtterance constructor
    try {
        window.SpeechSynthesisUtterance = AndroidUtterance;
    } catch(e) {}

    console.log('[VOCAB] Android TTS polyfill (exact word-sync) installed');
})();
""".trimIndent()

/**
 * Single activity of the app. Its fields are shared by the WebView clients, the bridge inner
 * classes and the permission callback, and all WebView calls are made on the UI thread.
 */
class MainActivity : AppCompatActivity() {

    // APP_HOST decides which navigations stay inside the WebView. HOME_URL is the start page, the
    // base URL for the error pages and the target of their retry button.
    companion object {
        const val APP_HOST = "vocab4u.in"
        const val HOME_URL = "https://$APP_HOST/"
    }

    // Assigned in onCreate before anything else touches it. The TTS listener and the bridges call
    // evaluateJavascript on it later.
    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar

    // Holds the WebView's file-chooser callback until the launched activity returns. Exactly one
    // value (uris or null) must be delivered to it, so every path that abandons a chooser clears
    // it.
    private var fileChooserCallback: ValueCallback<Array<Uri>>? = null
    // Camera output file for the capture path. It is read back only when the camera result carries
    // no data.
    private var cameraImageUri: Uri? = null
    // Kept across the asynchronous RECORD_AUDIO dialog so that onRequestPermissionsResult can
    // grant or deny the page's audio-capture request.
    private var pendingPermissionRequest: PermissionRequest? = null
    // The request codes are kept distinct (1001 mic for WebView, 1002 speech, 1003 notifications,
    // 1004 steps), so each result branch in onRequestPermissionsResult handles only its own
    // request.
    private val MIC_PERMISSION_CODE = 1001

    // Stays false until the engine reports SUCCESS and its language and listener are set.
    // AndroidTTS.speak ignores calls made before then.
    private var tts: TextToSpeech? = null
    private var ttsReady = false
    // audioFocusRequest holds the most recent O+ focus request so that abandonAudioFocus can
    // release that same object.
    private var audioManager: AudioManager? = null
    private var audioFocusRequest: AudioFocusRequest? = null

    // showBarRunnable is posted with a delay at page start and removed on finish or at 100%
    // progress, so a fast load never shows the bar. The isInitialized guard covers a post that
    // runs before onCreate assigns progressBar.
    private val uiHandler = Handler(Looper.getMainLooper())
    private val showBarRunnable = Runnable {
        if (::progressBar.isInitialized) progressBar.visibility = View.VISIBLE
    }


    // Registered as a property initializer because registerForActivityResult has to be called
    // before the activity is started. Both file-picker and camera intents come back through here.
    private val fileChooserLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val callback = fileChooserCallback
        // Both fields are cleared before the callback is answered, so a new chooser opened from
        // the page's reaction cannot be answered twice or pick up a stale camera file.
        fileChooserCallback = null
        val savedCameraUri = cameraImageUri
        cameraImageUri = null
        
        // Uris are parsed only on RESULT_OK. A cancelled or failed picker yields null, which the
        // WebView takes as a cancel.
        val uris = if (result.resultCode == Activity.RESULT_OK) {
            WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data)
        } else null
        
        callback?.onReceiveValue(
            when {
                // A non-empty picker result wins. If the camera returns OK with no data (it wrote
                // into EXTRA_OUTPUT instead), the saved file uri is sent; for example, OK with
                // null data and a saved uri gives arrayOf(savedCameraUri).
                !uris.isNullOrEmpty() -> uris
                result.resultCode == Activity.RESULT_OK && savedCameraUri != null -> arrayOf(savedCameraUri)
                else -> null
            }
        )
    }

    // Order matters here. The views are found before the TTS listener and the settings reference
    // them, the bridges and clients are installed before loadUrl, and the URL is loaded last.
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // FLAG_SECURE keeps the window's content out of screenshots, screen recordings and
        // non-secure displays.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )

        setContentView(R.layout.activity_main)

        webView = findViewById(R.id.webview)
        progressBar = findViewById(R.id.progressBar)

        audioManager = getSystemService(Context.AUDIO_SERVICE) as? AudioManager

        // Initialisation finishes asynchronously. English is tried first, and Locale.US is used if
        // its data is missing or unsupported. ttsReady is set only after rate and pitch are
        // applied. The listener's callbacks do not arrive on the UI thread, so each one hops there
        // before calling evaluateJavascript.
        tts = TextToSpeech(this) { status ->
            if (status == TextToSpeech.SUCCESS) {
                tts?.let { engine ->
                    val r = engine.setLanguage(Locale.ENGLISH)
                    if (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED)
                        engine.setLanguage(Locale.US)
                    engine.setSpeechRate(0.95f)
                    engine.setPitch(1.0f)
                    ttsReady = true
                    engine.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                        override fun onStart(uid: String?) {
                            runOnUiThread { webView.evaluateJavascript("window._bkTTS&&window._bkTTS('start',${jsString(uid)},0,0)", null) }
                        }
                        // s and e are character offsets into the spoken text. For "good day", the
                        // word "day" arrives as s=5 and e=8, and the polyfill turns that into
                        // charIndex 5 and charLength 3.
                        override fun onRangeStart(uid: String?, s: Int, e: Int, f: Int) {
                            runOnUiThread { webView.evaluateJavascript("window._bkTTS&&window._bkTTS('range',${jsString(uid)},$s,$e)", null) }
                        }
                        override fun onDone(uid: String?) {
                            runOnUiThread { webView.evaluateJavascript("window._bkTTS&&window._bkTTS('done',${jsString(uid)},0,0)", null) }
                        }
                        @Deprecated("Deprecated in Java")
                        override fun onError(uid: String?) {
                            runOnUiThread { webView.evaluateJavascript("window._bkTTS&&window._bkTTS('error',${jsString(uid)},0,0)", null) }
                        }
                    })
                }
            }
        }

        // databaseEnabled, domStorage and JavaScript are needed by the web app's state.
        // mediaPlaybackRequiresUserGesture=false lets page audio start without a tap. The appended
        // "VOCABApp/1.1.3" token lets the server tell app traffic apart from browser traffic.
        webView.settings.apply {
            javaScriptEnabled                = true
            domStorageEnabled                = true
            databaseEnabled                  = true
            cacheMode                        = WebSettings.LOAD_DEFAULT
            loadWithOverviewMode             = true
            useWideViewPort                  = true
            allowFileAccess                  = true
            allowContentAccess               = true
            mediaPlaybackRequiresUserGesture = false
            mixedContentMode                 = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            setSupportMultipleWindows(false)
            javaScriptCanOpenWindowsAutomatically = true
            userAgentString                  = "$userAgentString VOCABApp/1.1.3"
        }

        webView.apply {
            setBackgroundColor(ContextCompat.getColor(this@MainActivity, R.color.app_bg))
            overScrollMode = WebView.OVER_SCROLL_NEVER
            scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
            isScrollbarFadingEnabled = true
            // This overrides the LOAD_DEFAULT set above, once at startup. When offline,
            // LOAD_CACHE_ELSE_NETWORK serves cached copies, so previously visited pages still
            // open.
            settings.cacheMode = if (isOnline()) WebSettings.LOAD_DEFAULT else WebSettings.LOAD_CACHE_ELSE_NETWORK
        }

        // Cookies are flushed on page finish, pause, stop and destroy, so a login survives the
        // process being killed.
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(webView, true)
        }

        // Native text-to-speech bridge.
        webView.addJavascriptInterface(AndroidTTS(), "AndroidTTS")

        // Voice-to-text bridge using the Android SpeechRecognizer.
        webView.addJavascriptInterface(VocabSpeech(), "VocabSpeech")

        // Daily-reminder bridge (water / walk).
        webView.addJavascriptInterface(DayBridge(), "DayBridge")

        // Immediate step counter bridge (hardware TYPE_STEP_COUNTER).
        webView.addJavascriptInterface(VocabSteps(), "VocabSteps")

        // (Re)arm the daily reminder chain; KEEP leaves existing work untouched.
        // Wrapped in its own try so a WorkManager hiccup can never crash app launch.
        try { DayNag.armNext(this, ExistingPeriodicWorkPolicy.KEEP) } catch (_: Exception) {}

        // Notification permission and the daily reminder share one try, so a failure in either one
        // cannot stop launch. The permission result (code 1003) has no branch below, so it is not
        // acted on.
        try {
            // POST_NOTIFICATIONS is a runtime permission on Android 13+.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                    this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1003
                )
            }

            // Daily reminder: first run at the next 7 PM, then every 24 hours.
            val now = Calendar.getInstance()
            // Worked example: at 20:30 today's 19:00 is already past, so one day is added and the
            // delay is 22.5 h. At 18:00 the delay is 1 h.
            val firstFire = Calendar.getInstance()
            firstFire.set(Calendar.HOUR_OF_DAY, 19)   // 7 PM
            firstFire.set(Calendar.MINUTE, 0)
            firstFire.set(Calendar.SECOND, 0)
            if (firstFire.before(now)) {
                firstFire.add(Calendar.DAY_OF_YEAR, 1)
            }
            val initialDelay = firstFire.timeInMillis - now.timeInMillis

            // With KEEP, later launches leave an already scheduled request alone, so the
            // first-fire time is fixed by the first enqueue and the 24 h cadence continues from
            // there.
            val request = PeriodicWorkRequest.Builder(ReminderWorker::class.java, 24, TimeUnit.HOURS)
                .setInitialDelay(initialDelay, TimeUnit.MILLISECONDS)
                .build()

            WorkManager.getInstance(this).enqueueUniquePeriodicWork(
                "vocab_daily_reminder",
                ExistingPeriodicWorkPolicy.KEEP,
                request
            )
        } catch (_: Exception) {}

        // Handles the progress bar, error pages and the decision of which navigations stay in-app.
        webView.webViewClient = object : WebViewClient() {

            // The bar is shown only if loading takes longer than 280 ms, which avoids a flash on
            // cached pages.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                progressBar.progress = 0
                uiHandler.removeCallbacks(showBarRunnable)
                uiHandler.postDelayed(showBarRunnable, 280)
            }

            // The polyfill is injected on every finished page, because each navigation creates a
            // fresh window without the override.
            override fun onPageFinished(view: WebView?, url: String?) {
                uiHandler.removeCallbacks(showBarRunnable)
                progressBar.visibility = View.GONE
                CookieManager.getInstance().flush()
                // Inject the speechSynthesis polyfill into every loaded page.
                view?.evaluateJavascript(SPEECH_SYNTHESIS_POLYFILL, null)
            }

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val uri = request?.url?.toString() ?: return false
                val isOurDomain = uri.startsWith("https://$APP_HOST") ||
                        uri.startsWith("http://$APP_HOST")
                if (isOurDomain) return false
                if (uri.startsWith("tel:") || uri.startsWith("mailto:") || uri.startsWith("sms:")) {
                    try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri))) } catch (_: Exception) {}
                    return true
                }
                // Open external links in the real browser (guarded — a bad/odd
                // URL must never crash the app from the click listener).
                try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri))) } catch (_: Exception) {}
                return true
            }

            // Only main-frame failures replace the page; failed images or scripts are ignored.
            // HOME_URL is the base so that the retry button's link resolves to the site.
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                if (request?.isForMainFrame == true) {
                    val msg = if (!isOnline()) "Network connection nahi hai" else "Server abhi reachable nahi hai"
                    view?.loadDataWithBaseURL(HOME_URL, buildErrorPage("Internet check karo", msg, true), "text/html", "UTF-8", null)
                }
            }

            // Exact codes are matched before the range. For example, 404 gives the "nahi mili"
            // text, 503 gives "Server error (503)", 403 falls to "Request galat (403)", and 302 or
            // a missing response (0) gives "HTTP error".
            override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
                if (request?.isForMainFrame == true) {
                    val code = errorResponse?.statusCode ?: 0
                    val msg = when (code) {
                        404 -> "Page nahi mili (404)"
                        500, 502, 503 -> "Server error ($code) — thodi der baad try karo"
                        in 400..499 -> "Request galat ($code)"
                        else -> "HTTP error ($code)"
                    }
                    view?.loadDataWithBaseURL(HOME_URL, buildErrorPage("Page Load Nahi Hui", msg, true), "text/html", "UTF-8", null)
                }
            }

            // cancel() aborts the load rather than proceeding, and the error page is shown in its
            // place.
            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                handler?.cancel()
                view?.loadDataWithBaseURL(HOME_URL, buildErrorPage("Secure Connection Issue", "SSL certificate verify nahi hua", true), "text/html", "UTF-8", null)
            }
        }

        // Handles progress, file and camera uploads, page permission requests and alert() dialogs.
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                progressBar.progress = newProgress
                if (newProgress >= 100) { uiHandler.removeCallbacks(showBarRunnable); progressBar.visibility = View.GONE }
            }
            override fun onShowFileChooser(webView: WebView?, callback: ValueCallback<Array<Uri>>?, params: FileChooserParams?): Boolean {
                // A chooser that is still open gets null first, so its callback is not left
                // pending when a new one replaces it.
                fileChooserCallback?.onReceiveValue(null)
                fileChooserCallback = callback
                // Capture mode writes the photo to a cache file shared through the FileProvider
                // authority "<package>.fileprovider". If that setup throws, the code falls through
                // to the normal chooser intent.
                if (params != null && params.isCaptureEnabled) {
                    try {
                        val photoFile = File(cacheDir, "camera_${System.currentTimeMillis()}.jpg")
                        val photoUri = FileProvider.getUriForFile(this@MainActivity, "${packageName}.fileprovider", photoFile)
                        cameraImageUri = photoUri
                        val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                            putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                        }
                        fileChooserLauncher.launch(captureIntent)
                        return true
                    } catch (_: Exception) { cameraImageUri = null }
                }
                return try {
                    val intent = params?.createIntent()
                    // If there is no intent, the callback is dropped and false is returned. The
                    // WebView then treats the chooser as not handled, so no value is owed.
                    if (intent != null) fileChooserLauncher.launch(intent) else { fileChooserCallback = null; return false }
                    true
                } catch (_: Exception) { fileChooserCallback = null; false }
            }
            // Only audio capture needs an Android runtime permission here. Every other requested
            // resource is granted straight away, and a mic request waits in
            // pendingPermissionRequest until the dialog returns.
            override fun onPermissionRequest(request: PermissionRequest?) {
                request ?: return
                pendingPermissionRequest = request
                val resources = request.resources
                if (resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
                    if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this@MainActivity, arrayOf(Manifest.permission.RECORD_AUDIO), MIC_PERMISSION_CODE)
                    } else request.grant(resources)
                } else request.grant(resources)
            }
            // alert() text is shown as a toast, and the dialog is confirmed at once so that page
            // script continues without a modal.
            override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                Toast.makeText(this@MainActivity, message ?: "", Toast.LENGTH_LONG).show()
                result?.confirm()
                return true
            }
        }

        // Back steps through WebView history. At the first page the callback disables itself and
        // re-dispatches, so the default back behaviour closes the activity.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (webView.canGoBack()) webView.goBack() else { isEnabled = false; onBackPressedDispatcher.onBackPressed() }
            }
        })

        // Optional start page passed by a launcher shortcut.
        val shortcutPage = intent?.getStringExtra("shortcut_page") ?: ""
        webView.loadUrl(HOME_URL + shortcutPage)
    }

    // Encodes a value as a quoted JavaScript string literal.
    private fun jsString(value: String?): String = JSONObject.quote(value.toString())

    // Any missing piece (service, active network or capabilities) counts as offline. The INTERNET
    // capability is declared by the network and is not a verified connection.
    private fun isOnline(): Boolean {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    // title and message are inserted into the HTML without escaping; the callers shown pass fixed
    // strings plus a numeric status. The retry button always reloads HOME_URL, not the URL that
    // failed.
    private fun buildErrorPage(title: String, message: String, showRetry: Boolean): String {
        val retryBtn = if (showRetry) """
            <button onclick="location.href='$HOME_URL'"
                    style="background:linear-gradient(135deg,#6ee598,#55e0ff);color:#0a0c22;border:none;
                           padding:14px 32px;border-radius:12px;font-size:16px;font-weight:800;
                           margin-top:24px;cursor:pointer;box-shadow:0 4px 16px rgba(110,229,152,.3);">
                🔄 Try Again
            </button>
        """.trimIndent() else ""
        return """
        <!DOCTYPE html>
        <html lang="en">
        <head>
            <meta charset="UTF-8">
            <meta name="viewport" content="width=device-width, initial-scale=1.0">
            <title>$title</title>
            <style>
                * { margin:0; padding:0; box-sizing:border-box; }
                body { font-family:-apple-system,BlinkMacSystemFont,Roboto,sans-serif;
                       background:#0a0c22; color:#e8edff; min-height:100vh;
                       display:flex; align-items:center; justify-content:center; padding:24px; }
                .err { max-width:400px; text-align:center; }
                .icon { font-size:80px; margin-bottom:20px; }
                h1 { font-size:24px; color:#6ee598; margin-bottom:12px; }
                p { color:#a8b3d0; line-height:1.6; }
            </style>
        </head>
        <body>
            <div class="err">
                <div class="icon">📡</div>
                <h1>$title</h1>
                <p>$message</p>
                $retryBtn
            </div>
        </body>
        </html>
        """.trimIndent()
    }

    // The recognizer is created on first use and reused, and it is destroyed in onDestroy. Callers
    // reach this on the UI thread, from runOnUiThread or the permission callback. Up to 3
    // candidates are requested, but only the first is sent; a blank lang becomes en-IN.
    private fun startSpeech(lang: String) {
        try {
            if (speechRecognizer == null) {
                speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this)
                speechRecognizer?.setRecognitionListener(object : RecognitionListener {
                    override fun onResults(b: Bundle?) {
                        // A missing result list gives ''. For example, it's heard becomes it\'s
                        // inside the single-quoted literal passed to _vocabSpeechResult.
                        val words = b?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                        // Strip the few characters that would break the JS string literal below.
                        val heard = (words?.firstOrNull() ?: "")
                            .replace("\\", " ").replace("'", "\\'").replace("\n", " ")
                        webView.evaluateJavascript(
                            "window._vocabSpeechResult&&window._vocabSpeechResult('$heard')", null)
                    }
                    override fun onError(e: Int) {
                        webView.evaluateJavascript(
                            "window._vocabSpeechError&&window._vocabSpeechError($e)", null)
                    }
                    override fun onReadyForSpeech(p: Bundle?) {
                        webView.evaluateJavascript(
                            "window._vocabSpeechReady&&window._vocabSpeechReady()", null)
                    }
                    override fun onBeginningOfSpeech() {}
                    override fun onRmsChanged(r: Float) {}
                    override fun onBufferReceived(b: ByteArray?) {}
                    override fun onEndOfSpeech() {}
                    override fun onPartialResults(p: Bundle?) {}
                    override fun onEvent(e: Int, p: Bundle?) {}
                })
            }
            val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                putExtra(RecognizerIntent.EXTRA_LANGUAGE, if (lang.isBlank()) "en-IN" else lang)
                putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3)
            }
            speechRecognizer?.startListening(intent)
        } catch (e: Exception) {
            // -1 is this code's own marker for a failure before listening starts. The recognizer's
            // own errors arrive through onError with SpeechRecognizer's codes.
            webView.evaluateJavascript(
                "window._vocabSpeechError&&window._vocabSpeechError(-1)", null)
        }
    }

    // Holds the speech recognizer lazily created on first use, then reused.
    private var speechRecognizer: SpeechRecognizer? = null
    // Set while start() waits for RECORD_AUDIO. After the grant, recognition restarts with "en-IN"
    // rather than the lang the page originally asked for.
    private var speechPending = false
    private val SPEECH_PERMISSION_CODE = 1002

    // Bridge exposed to JS as window.VocabSpeech — recognition happens natively,
    // results are pushed back through the window._vocabSpeech* callbacks.
    inner class VocabSpeech {
        @JavascriptInterface
        fun isAvailable(): Boolean {
            return SpeechRecognizer.isRecognitionAvailable(this@MainActivity)
        }

        /**
         * JavascriptInterface methods are called on a WebView background thread, so the permission
         * check and the recognizer start are moved to the UI thread.
         */
        @JavascriptInterface
        fun start(lang: String) {
            runOnUiThread {
                if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                    speechPending = true
                    ActivityCompat.requestPermissions(
                        this@MainActivity, arrayOf(Manifest.permission.RECORD_AUDIO), SPEECH_PERMISSION_CODE)
                    return@runOnUiThread
                }
                startSpeech(lang)
            }
        }

        @JavascriptInterface
        fun stop() {
            runOnUiThread { speechRecognizer?.stopListening() }
        }
    }

    // ------- Daily-reminder bridge (window.DayBridge) -------
    // The web UI pushes its reminder state here; it is stored in DayNag's prefs.
    inner class DayBridge {
        /**
         * Only keys present in the JSON are written, so a partial update such as {"waterMl":1500}
         * leaves every other setting unchanged. The keys map to the prefs DayNag.slotDue and
         * notify read; gap values are clamped to 15–360 only when DayNag reads them. Malformed
         * JSON or a wrongly typed value throws before apply, so nothing is saved.
         */
        @JavascriptInterface
        fun setState(json: String) {
            try {
                val o = JSONObject(json)
                val ed = DayNag.prefs(this@MainActivity).edit()
                if (o.has("day"))        ed.putString("stateDay", o.getString("day"))
                if (o.has("waterMl"))    ed.putInt("waterMl", o.getInt("waterMl"))
                if (o.has("targetMl"))   ed.putInt("targetMl", o.getInt("targetMl"))
                if (o.has("glassMl"))    ed.putInt("glassMl", o.getInt("glassMl"))
                if (o.has("waterOn"))    ed.putBoolean("on_water", o.getBoolean("waterOn"))
                if (o.has("walkOn"))     ed.putBoolean("on_walk", o.getBoolean("walkOn"))
                if (o.has("fromMin"))    ed.putInt("fromMin", o.getInt("fromMin"))
                if (o.has("toMin"))      ed.putInt("toMin", o.getInt("toMin"))
                if (o.has("waterGap"))   ed.putInt("gap_water", o.getInt("waterGap"))
                if (o.has("walkGap"))    ed.putInt("gap_walk", o.getInt("walkGap"))
                if (o.has("snoozeMin"))  ed.putInt("snoozeMin", o.getInt("snoozeMin"))
                if (o.has("maxSnooze"))  ed.putInt("maxSnooze", o.getInt("maxSnooze"))
                if (o.has("mutedUntil")) ed.putString("mutedUntil", o.getString("mutedUntil"))
                // Last-handled timestamps per reminder.
                if (o.has("waterLastAt")) ed.putLong("lastAt_water", o.getLong("waterLastAt"))
                if (o.has("walkLastAt"))  ed.putLong("lastAt_walk", o.getLong("walkLastAt"))
                ed.apply()

                // (Re)arm the reminder chain if anything is enabled.
                if (o.optBoolean("waterOn", false) || o.optBoolean("walkOn", false)) {
                    // The heartbeat is armed only when this payload switches a reminder on. A
                    // payload without waterOn or walkOn leaves scheduling as it is.
                    DayNag.armNext(this@MainActivity, ExistingPeriodicWorkPolicy.KEEP)
                }
            } catch (_: Exception) { }
        }

        // Returns the pending reminder, or "" if there is none.
        @JavascriptInterface
        fun takePending(): String {
            // The value is the newline-separated "kind|day|ml|uid" list built by DayNag.queueYes.
            // Repeated reads return the same entries until clearPending runs.
            val p = DayNag.prefs(this@MainActivity)
            // Not cleared here; the page calls clearPending() for that.
            return p.getString("pending", "") ?: ""
        }

        /**
         * Writing "" empties the queue, because queueYes starts a fresh list when the stored
         * string is empty.
         */
        @JavascriptInterface
        fun clearPending() {
            val p = DayNag.prefs(this@MainActivity)
            p.edit().putString("pending", "").apply()
        }

        /**
         * Always true; the page can use it to check that the bridge is installed.
         */
        @JavascriptInterface
        fun isAvailable(): Boolean = true
    }

    // ------- Immediate step-counter bridge (window.VocabSteps) -------
    // Reads the hardware TYPE_STEP_COUNTER (monotonic since boot) once and pushes
    // it to JS via window._dmSteps.
    inner class VocabSteps {
        /**
         * Reports only whether the hardware counter exists, not whether permission is granted.
         */
        @JavascriptInterface
        fun isAvailable(): Boolean {
            return try {
                val sm = getSystemService(Context.SENSOR_SERVICE) as SensorManager
                sm.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) != null
            } catch (_: Exception) { false }
        }

        // Ensure ACTIVITY_RECOGNITION, then read the counter.
        @JavascriptInterface
        fun request() {
            // On Q and later the reading waits for ACTIVITY_RECOGNITION; the STEPS_PERMISSION_CODE
            // branch of onRequestPermissionsResult then reads or reports -1. Older versions read
            // straight away.
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                    ContextCompat.checkSelfPermission(this@MainActivity,
                        Manifest.permission.ACTIVITY_RECOGNITION)
                    != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(
                        this@MainActivity,
                        arrayOf(Manifest.permission.ACTIVITY_RECOGNITION),
                        STEPS_PERMISSION_CODE
                    )
                } else {
                    readCounterOnce()
                }
            } catch (_: Exception) {
                emitSteps(-1L, 0L)
            }
        }
    }

    // Device boot time as epoch seconds, sent along with the counter reading.
    private fun bootEpochSec(): Long {
        // Wall clock minus time since boot. For example, a clock of 10,000,000 ms and an uptime of
        // 4,000,000 ms give a boot time of 6000 s, which the page can pair with the since-boot
        // counter.
        return (System.currentTimeMillis() - SystemClock.elapsedRealtime()) / 1000L
    }

    // (-1, 0) is the only "no reading" signal. A real reading always comes with a non-zero boot
    // time.
    private fun emitSteps(raw: Long, boot: Long) {
        runOnUiThread {
            try {
                webView.evaluateJavascript(
                    "window._dmSteps && window._dmSteps($raw, $boot)", null)
            } catch (_: Exception) { }
        }
    }

    // Reads the counter exactly once (guarded): fires and unregisters on the first
    // event, with a timeout that reports absence if the sensor never fires.
    private fun readCounterOnce() {
        // Each failure path (no service, no sensor, registration refused) reports -1 at once, so
        // the page always gets exactly one _dmSteps call.
        val sm = try {
            getSystemService(Context.SENSOR_SERVICE) as SensorManager
        } catch (_: Exception) { emitSteps(-1L, 0L); return }
        val sensor = sm.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)
        if (sensor == null) { emitSteps(-1L, 0L); return }

        val handler = Handler(Looper.getMainLooper())
        // done is shared by the listener and the 3 s timeout. Whichever runs first sets it,
        // unregisters the listener and emits, and the other then does nothing.
        var done = false
        val listener = object : SensorEventListener {
            override fun onSensorChanged(e: SensorEvent) {
                if (done) return
                done = true
                try { sm.unregisterListener(this) } catch (_: Exception) {}
                // The counter value is a float of steps since boot, truncated to Long. An empty
                // values array gives -1.
                val raw = e.values.getOrNull(0)?.toLong() ?: -1L
                emitSteps(raw, bootEpochSec())
            }
            override fun onAccuracyChanged(s: Sensor?, a: Int) {}
        }
        var ok = false
        try { ok = sm.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_UI) } catch (_: Exception) {}
        if (!ok) { emitSteps(-1L, 0L); return }
        // No counter event within 3s → report absence.
        handler.postDelayed({
            if (!done) {
                done = true
                try { sm.unregisterListener(listener) } catch (_: Exception) {}
                emitSteps(-1L, 0L)
            }
        }, 3000L)
    }

    // This property initializer runs at construction, so the code is set before any bridge call
    // can use it.
    private val STEPS_PERMISSION_CODE = 1004

    // Transient focus asks other apps' audio to pause or duck while a sentence is spoken. The
    // request object is kept so that abandonAudioFocus can release it on O and later.
    private fun requestAudioFocus() {
        val am = audioManager ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Each speak call builds a new request and overwrites the previous one, so abandon
            // releases only the most recent request.
            audioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                .build()
            audioFocusRequest?.let { am.requestAudioFocus(it) }
        } else {
            @Suppress("DEPRECATION")
            am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
        }
    }

    private fun abandonAudioFocus() {
        val am = audioManager ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioFocusRequest?.let { am.abandonAudioFocusRequest(it) }
        } else {
            @Suppress("DEPRECATION")
            am.abandonAudioFocus(null)
        }
    }

    // The three branches are independent and keyed by request code. An empty grantResults (an
    // interrupted dialog) skips the mic and speech branches, but the steps branch still reports
    // -1, so the page is never left waiting.
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The pending WebView request is answered exactly once and then dropped. If no request is
        // pending, the result is ignored.
        if (requestCode == MIC_PERMISSION_CODE && grantResults.isNotEmpty()) {
            pendingPermissionRequest?.let { req ->
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) req.grant(req.resources) else req.deny()
                pendingPermissionRequest = null
            }
        }
        if (requestCode == STEPS_PERMISSION_CODE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                readCounterOnce()
            } else {
                // Denied → report no reading.
                emitSteps(-1L, 0L)
            }
        }
        // Denial reports 9, the value of SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS, so the
        // page handles it like a recognizer error.
        if (requestCode == SPEECH_PERMISSION_CODE && grantResults.isNotEmpty()) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED && speechPending) {
                speechPending = false
                startSpeech("en-IN")
            } else {
                speechPending = false
                webView.evaluateJavascript(
                    "window._vocabSpeechError&&window._vocabSpeechError(9)", null)
            }
        }
    }

    // TTS stops on pause so that speech does not continue in the background. The WebView is paused
    // and resumed with the activity.
    override fun onPause()   { webView.onPause(); tts?.stop(); CookieManager.getInstance().flush(); super.onPause() }
    override fun onStop()    { CookieManager.getInstance().flush(); super.onStop() }
    override fun onResume()  { super.onResume(); webView.onResume() }

    // shutdown releases the TTS engine and destroy releases the recognizer; neither can be used
    // after this.
    override fun onDestroy() {
        uiHandler.removeCallbacks(showBarRunnable)
        CookieManager.getInstance().flush()
        tts?.stop(); tts?.shutdown()
        speechRecognizer?.destroy()
        super.onDestroy()
    }

    // Bridge exposed to JS as window.AndroidTTS — speaks through the native engine.
    inner class AndroidTTS {
        /**
         * The generated "vocab_<ms>" id never matches the polyfill's "bk" ids, so _bkTTS ignores
         * progress events for speech started through this overload.
         */
        @JavascriptInterface
        fun speak(text: String, lang: String, rate: Float, pitch: Float) {
            speak(text, lang, rate, pitch, "vocab_${System.currentTimeMillis()}")
        }

        @JavascriptInterface
        fun speak(text: String, lang: String, rate: Float, pitch: Float, uid: String) {
            // Calls made before initialisation or with blank text are dropped silently, and no
            // _bkTTS event follows, so the page gets no start or done for them.
            if (ttsReady && text.isNotBlank()) {
                runOnUiThread {
                    tts?.let { engine ->
                        engine.setLanguage(
                            when {
                                // Only prefixes are matched. For example, "hi" or "hi-IN" gives
                                // Hindi, "en-IN" gives Indian English, "en-GB" gives UK, and
                                // anything else (such as "en-AU" or "") gives US.
                                lang.startsWith("hi") -> Locale("hi", "IN")
                                lang.startsWith("en-IN") -> Locale("en", "IN")
                                lang.startsWith("en-GB") -> Locale.UK
                                else -> Locale.US
                            }
                        )
                        // Rate and pitch are clamped to 0.5–2.0, so a rate of 3.0 is spoken at
                        // 2.0.
                        engine.setSpeechRate(rate.coerceIn(0.5f, 2.0f))
                        engine.setPitch(pitch.coerceIn(0.5f, 2.0f))
                        requestAudioFocus()
                        // QUEUE_FLUSH drops anything still queued, so only the newest utterance
                        // plays. Its uid comes back as the utteranceId in the progress listener.
                        engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, uid)
                    }
                }
            }
        }

        /**
         * Stops all speech and releases focus. The polyfill has already blanked its current id, so
         * any late native event is ignored on the page.
         */
        @JavascriptInterface
        fun cancel() {
            runOnUiThread {
                tts?.stop()
                abandonAudioFocus()
            }
        }

        /**
         * Reflects only whether initialisation has finished, not whether a language is available.
         */
        @JavascriptInterface
        fun isReady(): Boolean = ttsReady
    }
}
