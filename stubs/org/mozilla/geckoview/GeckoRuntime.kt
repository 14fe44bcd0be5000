/*
 * Stand-in for GeckoView, Mozilla's browser engine, which no registry reached here serves. It
 * holds only the members that the app calls and renders nothing: GeckoSession.java keeps each
 * session's delegates and history, and this file the runtime, results and the engine's data.
 */
package org.mozilla.geckoview

import android.content.Context
import android.view.View
import java.io.InputStream
import java.util.function.Consumer

enum class AllowOrDeny { ALLOW, DENY }

/** A value that arrives later; listeners run when it is completed, on the completing thread. */
class GeckoResult<T> {
    private var done = false
    private var value: T? = null
    private val listeners = mutableListOf<Consumer<T>>()

    fun complete(value: T) {
        val waiting = synchronized(this) {
            check(!done) { "GeckoResult already completed" }
            done = true
            this.value = value
            listeners.toList().also { listeners.clear() }
        }
        waiting.forEach { it.accept(value) }
    }

    @Suppress("UNCHECKED_CAST")
    fun accept(listener: Consumer<T>) {
        val ready = synchronized(this) { done.also { if (!it) listeners += listener } }
        if (ready) listener.accept(value as T)
    }

    companion object {
        @JvmStatic
        fun <U> fromValue(value: U): GeckoResult<U> = GeckoResult<U>().apply { complete(value) }
    }
}

class GeckoRuntime private constructor() {
    var autocompleteStorageDelegate: Autocomplete.StorageDelegate? = null

    companion object {
        @JvmStatic
        fun create(context: Context, settings: GeckoRuntimeSettings) = GeckoRuntime()
    }
}

class GeckoRuntimeSettings private constructor() {
    /** The settings steer the real engine's rendering and profile, which this does not have. */
    class Builder {
        fun configFilePath(path: String) = this
        fun javaScriptEnabled(flag: Boolean) = this
        fun aboutConfigEnabled(flag: Boolean) = this
        fun webFontsEnabled(flag: Boolean) = this
        fun webManifest(flag: Boolean) = this
        fun debugLogging(flag: Boolean) = this
        fun consoleOutput(flag: Boolean) = this
        fun fissionEnabled(flag: Boolean) = this
        fun useMaxScreenDepth(flag: Boolean) = this
        fun loginAutofillEnabled(flag: Boolean) = this
        fun inputAutoZoomEnabled(flag: Boolean) = this
        fun forceUserScalableEnabled(flag: Boolean) = this
        fun automaticFontSizeAdjustment(flag: Boolean) = this
        fun preferredColorScheme(scheme: Int) = this
        fun build() = GeckoRuntimeSettings()
    }

    companion object {
        const val COLOR_SCHEME_SYSTEM = -1
    }
}

/** The view that shows a session; here it only holds it. */
class GeckoView(context: Context) : View(context) {
    var session: GeckoSession? = null

    fun releaseSession(): GeckoSession? = session.also { session = null }
}

/** A response the engine does not show itself, such as a download; body is its content. */
class WebResponse(val uri: String, val headers: Map<String, String>, val body: InputStream?)

class MediaSession {
    var isPaused = false
        private set

    fun pause() {
        isPaused = true
    }

    interface Delegate {
        fun onActivated(session: GeckoSession, mediaSession: MediaSession)
        fun onDeactivated(session: GeckoSession, mediaSession: MediaSession)
    }
}

object Autocomplete {
    /** Where the engine keeps logins: asked on a login form, told of a saved or used login. */
    interface StorageDelegate {
        fun onLoginFetch(domain: String): GeckoResult<Array<LoginEntry>>?
        fun onLoginSave(entry: LoginEntry)
        fun onLoginUsed(entry: LoginEntry, reason: Int)
    }

    class LoginEntry private constructor(
        val guid: String?,
        val origin: String,
        val formActionOrigin: String?,
        val httpRealm: String?,
        val username: String,
        val password: String
    ) {
        class Builder {
            private var guid: String? = null
            private var origin = ""
            private var formActionOrigin: String? = null
            private var httpRealm: String? = null
            private var username = ""
            private var password = ""
            fun guid(value: String?) = apply { guid = value }
            fun origin(value: String) = apply { origin = value }
            fun formActionOrigin(value: String?) = apply { formActionOrigin = value }
            fun httpRealm(value: String?) = apply { httpRealm = value }
            fun username(value: String) = apply { username = value }
            fun password(value: String) = apply { password = value }
            fun build() = LoginEntry(guid, origin, formActionOrigin, httpRealm, username, password)
        }
    }

    open class Option<T>(val value: T)
    class LoginSaveOption(value: LoginEntry) : Option<LoginEntry>(value)
    class LoginSelectOption(value: LoginEntry) : Option<LoginEntry>(value)
}
