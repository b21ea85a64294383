package `in`.jalbevio.vocab

/**
 * JavaScript injected into the page. It swaps window.speechSynthesis and SpeechSynthesisUtterance
 * for versions backed by the native AndroidTTS bridge, and does nothing when that bridge is
 * absent. Each speak call gets a fresh uid such as "bk1" or "bk2". Native events come back through
 * window._bkTTS and are dropped unless their uid matches the current one. cancel and pause clear
 * the uid, so late done or range events cannot advance reading.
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
