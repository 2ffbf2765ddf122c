/*
 * Multiplexes many unrelated callback and helper roles in one class, picking the role by the
 * integer `kind` and keeping that role's state in the two untyped slots `primary` and `secondary`.
 * Each constructor fixes a kind and fills the slots, and each method then casts the slots to the
 * types its role expects. A method called on a handler built for another role throws on the cast
 * or falls into a default branch. Some methods share the same slots across roles, for example
 * `secondary` as the live Toast, the listener queue or the executor. The layout tree walk is
 * stateless and lives in the companion object.
 */
package app.bridge

import ads.AdInstance

import api.ApiClient
import api.ApiResult
import api.ResultCallback

import appcore.AppInstance

import auth.AuthRequest
import auth.TokenResult

import authimpl.AuthException
import authimpl.UserImpl

import channel.CallHandler
import channel.ChannelCall
import channel.ChannelResult

import collection.GrowableArray

import common.CallbackRunnable
import common.ExtensionLoader

import emoji.EmojiInfo
import emoji.EmojiSpan
import emoji.EmojiSpannable
import emoji.SpanVisitor

import emojiedit.EmojiEditableFactory
import emojiedit.EmojiTextWatcher

import events.ValueListener

import extract.Extractor

import flutter.ServiceHolder

import http.ApiCall
import http.ApiCallback
import http.ApiResponse
import http.ExecutorCall
import http.HttpCall
import http.HttpUtils
import http.ResponseAdapter

import layout.DelegatingNode
import layout.LayoutState
import layout.LayoutTreeNode
import layout.NodeUtils
import layout.PositionAwareNode

import loader.AssetLoader

import logs.CrashLogCallback

import metadata.EventMessage

import modifier.ModifierNode

import player.PlayerError
import player.PlayerEvent

import plugin.ReplyResult

import runtime.KeyedValues
import runtime.ObjectList
import runtime.ValueList

import state.ScopeKey

import storage.FileListener
import storage.FileSource

import strings.StringUtils

import support.AdManager
import support.CrashStore
import support.RecaptchaClients

import toast.ToastCallback

import tree.DepthSortedSet

import util.SlotBuffer

import video.VideoEventQueue

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Browser
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.browser.customtabs.CustomTabsService

import app.lib.R

import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.common.internal.Preconditions
import com.google.android.gms.internal.firebase_auth_api.zzac
import com.google.android.gms.internal.firebase_auth_api.zzaer
import com.google.android.gms.internal.firebase_auth_api.zzafc
import com.google.android.gms.internal.firebase_auth_api.zzahs
import com.google.android.gms.internal.firebase_auth_api.zzt
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.recaptcha.Recaptcha
import com.google.android.recaptcha.RecaptchaTasksClient
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.internal.GenericIdpActivity
import com.google.firebase.auth.internal.RecaptchaActivity

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.lang.ref.Reference
import java.lang.ref.ReferenceQueue
import java.lang.ref.WeakReference
import java.lang.reflect.Constructor
import java.lang.reflect.Type
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * `kind` selects the role. Methods that implement several interfaces branch on it, for example 4
 * versus the rest in the HTTP callbacks and 12 or 14 in the task callbacks. `primary` and
 * `secondary` are mutable because several roles create or replace their contents lazily, for
 * example the toast, the emoji spannable and the observed value.
 */
class TaggedHandler(
    @JvmField var kind: Int,
    @JvmField var primary: Any?,
    @JvmField var secondary: Any?,
) : ResponseAdapter, ApiCallback, Callback, OnPaidEventListener, Continuation<Any?, Any?>, OnCompleteListener<Any?>, SpanVisitor, FileListener, CrashLogCallback, CallHandler {
    /**
     * Answers a platform channel call. `primary` must be a Context, and `secondary` holds the
     * Toast last created so that a later "cancel" can reach it. Methods other than "showToast" and
     * "cancel" are answered with notImplemented.
     */
    override fun onMethodCall(call: ChannelCall, result: ChannelResult) {
        val method = call.method

        if (method == "showToast") {
            val msg = call.argument("msg").toString()
            val lengthStr = call.argument("length").toString()
            val gravity = call.argument("gravity").toString()
            val bgcolor = call.argument("bgcolor") as Number?
            val textcolor = call.argument("textcolor") as Number?
            val textSize = call.argument("fontSize") as Number?
            val fontAsset = call.argument("fontAsset") as String?

            val toastGravity: Int = when {
                // Any gravity string other than "top" or "center" falls back to BOTTOM.
                gravity == "top" -> Gravity.TOP
                gravity == "center" -> Gravity.CENTER
                else -> Gravity.BOTTOM
            }

            // Only the exact string "long" selects LENGTH_LONG; every other value, including a
            // missing one, gives LENGTH_SHORT.
            val duration = if (lengthStr == "long") Toast.LENGTH_LONG else Toast.LENGTH_SHORT
            val context = primary as Context

            // Without a background color, the stock text toast is used. Its own view is styled
            // only below Android R, so from R on, the size, color and font arguments have no
            // effect in this branch.
            if (bgcolor == null) {
                val toast = Toast.makeText(context, msg, duration)
                secondary = toast
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    val text: TextView = toast.view!!.findViewById(android.R.id.message)!!
                    if (textSize != null) {
                        text.textSize = textSize.toFloat()
                    }
                    if (textcolor != null) {
                        text.setTextColor(textcolor.toInt())
                    }
                    if (fontAsset != null) {
                        // The font is loaded from app assets under the lookup key that the
                        // AssetLoader held in ServiceHolder returns for the given asset name.
                        text.typeface = Typeface.createFromAsset(context.assets, (ServiceHolder.instance().first as AssetLoader).getLookupKeyForAsset(fontAsset))
                    }
                }
            } else {
                // With a background color, a custom layout is inflated and its background drawable
                // is tinted with SRC_IN, which replaces the drawable's colors with `bgcolor` while
                // keeping its alpha shape.
                val layout = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.toast_layout, null)
                val text = layout.findViewById<TextView>(R.id.toast_text)!!
                text.text = msg
                val shape = context.getDrawable(R.drawable.toast_background)!!
                shape.setColorFilter(bgcolor.toInt(), PorterDuff.Mode.SRC_IN)
                text.background = shape
                if (textSize != null) {
                    text.textSize = textSize.toFloat()
                }
                if (textcolor != null) {
                    text.setTextColor(textcolor.toInt())
                }
                // A fresh Toast replaces whatever `secondary` held before. Its view is set only
                // after the font step so that the finished TextView is attached.
                secondary = Toast(context)
                (secondary as Toast?)?.duration = duration
                if (fontAsset != null) {
                    text.typeface = Typeface.createFromAsset(context.assets, (ServiceHolder.instance().first as AssetLoader).getLookupKeyForAsset(fontAsset))
                }
                (secondary as Toast?)?.view = layout
            }

            // Gravity is applied only to custom-layout toasts, with a vertical offset of 100 for
            // top and bottom and 0 for center. Any exception from setGravity is swallowed, so the
            // toast still shows with default placement.
            if (bgcolor != null) {
                try {
                    when (toastGravity) {
                        Gravity.CENTER -> (secondary as Toast?)?.setGravity(toastGravity, 0, 0)
                        Gravity.TOP -> (secondary as Toast?)?.setGravity(toastGravity, 0, 100)
                        else -> (secondary as Toast?)?.setGravity(toastGravity, 0, 100)
                    }
                } catch (_: Exception) {}
            }

            // From an Activity the show is posted to its UI thread; for any other Context, show
            // runs on the calling thread.
            if (context is Activity) {
                // Kind 13 of TaggedAction shows the toast.
                context.runOnUiThread(TaggedAction(this, 13))
            } else {
                (secondary as Toast?)?.show()
            }

            // Toast.addCallback exists only from API 30, so older devices get no callback
            // registered.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                (secondary as Toast?)?.addCallback(ToastCallback(this))
            }

            (result as ReplyResult).success(true)
            return
        }

        // Cancels the current toast if there is one and clears the slot, so a second "cancel" is a
        // no-op; the call reports success in both cases.
        if (method == "cancel") {
            (secondary as Toast?)?.cancel()
            secondary = null
            (result as ReplyResult).success(true)
            return
        }

        (result as ReplyResult).notImplemented()
    }

    /**
     * Kind 21 attaches emoji handling to an EditText: `primary` is the field and `secondary` the
     * watcher. The shared EmojiEditableFactory is created once with a double-checked lock on
     * EmojiEditableFactory.lock, and `watcherClass` is assigned before `instance` is published.
     */
    constructor(editText: EditText) : this(21, editText, null) {
        val watcher = EmojiTextWatcher(editText)
        secondary = watcher
        editText.addTextChangedListener(watcher)
        if (EmojiEditableFactory.instance == null) {
            synchronized(EmojiEditableFactory.lock) {
                if (EmojiEditableFactory.instance == null) {
                    val factory = EmojiEditableFactory()
                    try {
                        // Passing false loads the ChangeWatcher class without running its static
                        // initializers. Any failure is ignored, leaving `watcherClass` unset while
                        // the factory is still installed.
                        EmojiEditableFactory.watcherClass = Class.forName(
                            "android.text.DynamicLayout\$ChangeWatcher",
                            false,
                            EmojiEditableFactory::class.java.classLoader
                        )
                    } catch (_: Throwable) {
                    }
                    EmojiEditableFactory.instance = factory
                }
            }
        }
        editText.setEditableFactory(EmojiEditableFactory.instance)
    }

    /**
     * Kind 18 is an observable value. Delegating to this(18) first puts an empty
     * ConcurrentLinkedQueue in `secondary`, so the initial update stores the value and notifies
     * nobody.
     */
    constructor(value: Any?) : this(18) { update(value) }

    /**
     * Kind 11 builds the argument Bundle for an identity-provider sign-in in `primary`.
     * `secondary` is the custom-parameter Bundle nested under KEY_PROVIDER_CUSTOM_PARAMS, which
     * addCustomParameters later fills.
     */
    constructor(providerId: String, auth: FirebaseAuth) : this(11, null, null) {
        val bundle = Bundle()
        primary = bundle
        val customParams = Bundle()
        secondary = customParams
        val app = auth.a
        // checkNotDeleted runs before each read from the app, both before the API key here and
        // again before the app name below.
        app.checkNotDeleted()
        bundle.putString("com.google.firebase.auth.KEY_API_KEY", app.options.apiKey)
        bundle.putString("com.google.firebase.auth.KEY_PROVIDER_ID", providerId)
        bundle.putBundle("com.google.firebase.auth.KEY_PROVIDER_CUSTOM_PARAMS", customParams)
        bundle.putString("com.google.firebase.auth.internal.CLIENT_VERSION", zzafc.zza().zzb())
        bundle.putString("com.google.firebase.auth.KEY_TENANT_ID", auth.b())
        val app2 = auth.a
        app2.checkNotDeleted()
        bundle.putString("com.google.firebase.auth.KEY_FIREBASE_APP_NAME", app2.name)
        bundle.putString("com.google.firebase.auth.KEY_CUSTOM_AUTH_DOMAIN", auth.B)
    }

    /**
     * Kind 17 holds the Context only through a WeakReference, so this handler does not keep it
     * from being collected.
     */
    constructor(context: Context) : this(17, WeakReference(context), null)

    /**
     * Kind 16 serves `then`: `primary` is the tenant or project name used in log and error text
     * and as the client map key, and `secondary` is the client registry.
     */
    constructor(clients: RecaptchaClients, appName: String) : this(16, appName, clients)

    /**
     * Kind 24 pairs the file source with a kind-22 handler, which the int constructor fills with a
     * ReentrantLock and a LinkedHashMap.
     */
    constructor(source: FileSource) : this(24, source, TaggedHandler(22))

    /**
     * Kind 5 backs createExtractor; the AtomicBoolean starts false and turns true once the
     * extension class is found to be missing.
     */
    constructor(loader: ExtensionLoader) : this(5, loader, AtomicBoolean(false))

    /**
     * The order of slot arguments is swapped here, with `secondary` first, and `flag` is ignored.
     */
    constructor(kind: Int, secondary: Any?, primary: Any?, flag: Boolean) : this(kind, primary, secondary)

    /**
     * `flag` is ignored and both slots stay null; these constructors skip the per-kind defaults
     * below.
     */
    constructor(kind: Int, flag: Boolean) : this(kind, null, null)

    /**
     * Only `secondary` is set. For adapt, for example, it is the Executor or null.
     */
    constructor(secondary: Any?, kind: Int) : this(kind, null, secondary)

    /**
     * Fills per-kind default slot contents. Kinds 10 and 13 get a GrowableArray of 16 nulls, and
     * 13 also gets a ReferenceQueue. Every kind not listed, for example 0, gets two
     * DepthSortedSet(9) instances for schedule and hasPending.
     */
    constructor(kind: Int) : this(kind, null, null) {
        when (kind) {
            10 -> primary = GrowableArray<LayoutTreeNode?>(arrayOfNulls(16))
            13 -> {
                primary = GrowableArray<Reference<*>?>(arrayOfNulls(16))
                secondary = ReferenceQueue<Any?>()
            }
            18 -> secondary = ConcurrentLinkedQueue<Any?>()
            20 -> secondary = ArrayList<Any?>()
            22 -> {
                primary = ReentrantLock()
                secondary = LinkedHashMap<Any?, Any?>()
            }
            23 -> {
                val outputStream = ByteArrayOutputStream(512)
                primary = outputStream
                secondary = DataOutputStream(outputStream)
            }
            27 -> {
                primary = SlotBuffer(1)
                secondary = ObjectList(16)
            }
            29 -> {
                primary = KeyedValues()
                secondary = KeyedValues()
            }
            else -> {
                primary = DepthSortedSet(9)
                secondary = DepthSortedSet(9)
            }
        }
    }

    /**
     * Kind 4 adapts an OkHttp response for an HttpCall. A parse failure goes to onFailure and a
     * success to onResponse, so the callback receives exactly one of them. Fatal throwables are
     * rethrown and other callback errors are printed. Every other kind parses with ApiClient.parse
     * and the client's config, and logs any error thrown by the callback instead of propagating
     * it.
     */
    override fun onResponse(call: Call, response: Response) {
        when (kind) {
            4 -> {
                val callback = primary as ApiCallback
                val httpCall = secondary as HttpCall
                var parsed: ApiResponse

                try {
                    parsed = httpCall.parseResponse(response)
                } catch (t2: Throwable) {
                    HttpUtils.rethrowIfFatal(t2)

                    try {
                        callback.onFailure(httpCall, t2)
                    } catch (t3: Throwable) {
                        HttpUtils.rethrowIfFatal(t3)

                        t3.printStackTrace()
                    }

                    // Returning here stops onResponse from running when no parsed response exists.
                    return
                }

                try {
                    callback.onResponse(httpCall, parsed)
                } catch (t: Throwable) {
                    HttpUtils.rethrowIfFatal(t)

                    t.printStackTrace()
                }
                return
            }
        }
        // In these non-4 kinds every Throwable is caught, and none passes through rethrowIfFatal.
        val callback = primary as ResultCallback
        val client = secondary as ApiClient
        val apiResult: ApiResult?

        try {
            apiResult = ApiClient.parse(response, client.config)
        } catch (t: Throwable) {
            try {
                callback.onError(t)
            } catch (t2: Throwable) {
                Log.w("d", "Error on executing callback", t2)
            }

            return
        }

        try {
            callback.onResult(apiResult)
        } catch (t: Throwable) {
            Log.w("d", "Error on excuting callback", t)
        }
    }

    /**
     * With no Executor in `secondary`, the call is returned as is. Otherwise it is wrapped in an
     * ExecutorCall bound to that executor.
     */
    override fun adapt(call: HttpCall): Any? {
        val executor = secondary as Executor?
        return if (executor == null) {
            call
        } else {
            ExecutorCall(executor, call)
        }
    }

    /**
     * Kind 4 falls through to ApiCallback.onFailure with the stored HttpCall. Every other kind
     * reports the IOException to ResultCallback.onError and returns early.
     */
    override fun onFailure(call: Call, iOException: IOException) {
        when (kind) {
            4 -> {}
            else -> {
                try {
                    (primary as ResultCallback).onError(iOException)
                } catch (t: Throwable) {
                    Log.w("d", "Error on executing callback", t)
                }

                return
            }
        }

        try {
            val callback = primary as ApiCallback
            val httpCall = secondary as HttpCall
            callback.onFailure(httpCall, iOException)
        } catch (t2: Throwable) {
            HttpUtils.rethrowIfFatal(t2)

            t2.printStackTrace()
        }

        return
    }

    /**
     * Reporting a failed crash-log write does nothing beyond logging under tag "r".
     */
    override fun onWriteFailed() {
        Log.e("r", "Failed to write crash log.")
    }

    /**
     * `secondary` must be an ExecutorCall; the failure is handed to its callbackExecutor wrapped
     * in a CallbackRunnable together with this handler and the ApiCallback from `primary`.
     */
    override fun onFailure(call: ApiCall, th: Throwable) {
        (secondary as ExecutorCall).callbackExecutor.execute(CallbackRunnable(this, primary as ApiCallback, th, 3))
    }

    override fun responseType(): Type {
        return primary as Type
    }

    /**
     * Returns the spannable built by handleEmoji, which is null when no emoji span was ever added.
     */
    override fun getResult(): Any? {
        return primary as EmojiSpannable?
    }

    /**
     * Both parameters are ignored. The log file in `primary` is saved under its own name plus
     * "_crash", so "app.log" is saved as "app.log_crash".
     */
    override fun onFileReady(file: File, i: Int) {
        val logFile = primary as File
        val crashName = logFile.name + "_crash"
        val store = secondary as CrashStore
        store.save(logFile, crashName)
    }

    /**
     * Same hand-off as the failure path, but with the parsed response in place of the throwable.
     */
    override fun onResponse(call: ApiCall, response: ApiResponse) {
        (secondary as ExecutorCall).callbackExecutor.execute(CallbackRunnable(this, primary as ApiCallback, response, 2))
    }

    /**
     * When the flag bit with value 4 is set, the emoji gets no span, but true is still returned so
     * the visit continues. The spannable is created on the first span: a Spannable input is
     * wrapped directly, and any other input is copied into a SpannableString. Exclusive-exclusive
     * spans do not grow when text is inserted at their edges.
     */
    override fun handleEmoji(sequence: CharSequence, start: Int, end: Int, info: EmojiInfo): Boolean {
        if ((info.flags and 4) > 0) return true
        if (primary as EmojiSpannable? == null) {
            primary = EmojiSpannable(if (sequence is Spannable) sequence else SpannableString(sequence))
        }
        val span = EmojiSpan(info)
        (primary as EmojiSpannable).setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return true
    }

    /**
     * Runs under the same monitor as addListener, removeListener and clearListeners, so the
     * listener set cannot change mid-notification. Each listener's onValue therefore runs while
     * this lock is held.
     */
    @Synchronized
    fun update(value: Any?) {
        primary = value
        for (listener in secondary as ConcurrentLinkedQueue<ValueListener>) {
            listener.onValue(primary)
        }
    }

    /**
     * With `force`, the node goes into both sets. Without it, the node goes only into `secondary`,
     * and only if `primary` does not already contain it. A node already in `primary` with force
     * false is left as is.
     */
    fun schedule(node: LayoutTreeNode, force: Boolean) {
        if (force) {
            (primary as DepthSortedSet).add(node)
            (secondary as DepthSortedSet).add(node)
            return
        }
        if (!(primary as DepthSortedSet).set.contains(node)) {
            (secondary as DepthSortedSet).add(node)
        }
    }

    /**
     * The map must be non-null or `!!` throws. Entries are written into the nested
     * custom-parameter bundle, and a repeated key overwrites the earlier value.
     */
    fun addCustomParameters(map: Map<String?, String?>?) {
        for ((key, value) in map!!) {
            (secondary as Bundle).putString(key, value)
        }
    }

    @Synchronized
    fun clearListeners() {
        (secondary as ConcurrentLinkedQueue<*>).clear()
    }

    @Synchronized
    fun addListener(listener: ValueListener) {
        (secondary as ConcurrentLinkedQueue<ValueListener?>).add(listener)
    }

    /**
     * Kind 14 serves GenericIdpActivity and any other kind serves RecaptchaActivity; the branches
     * differ only in logging and in flags on the Custom Tab intent. `task.result` must be a Uri.
     * If some service answers the Custom Tabs connection action, the Uri opens in a Custom Tab.
     * Otherwise it opens in a browser tagged with the app id. If no activity handles a bare
     * ACTION_VIEW, the error is logged and zzaer.zzb receives the activity and app id.
     */
    override fun onComplete(task: Task<Any?>) {
        if (kind != 14) run {
            val intent = Intent(Intent.ACTION_VIEW)
            val activity = primary as RecaptchaActivity
            val packageManager = activity.packageManager
            val resolveActivity = packageManager.resolveActivity(intent, 0)
            val appId = secondary as String
            if (resolveActivity != null) {
                val queryIntentServices =
                    packageManager.queryIntentServices(Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION), 0)
                if (queryIntentServices != null && !queryIntentServices.isEmpty()) {
                    val tabIntent = TabIntentBuilder().build()
                    // Only this branch adds NO_HISTORY and NEW_TASK to the Custom Tab intent.
                    tabIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    tabIntent.launchUrl(activity, task.result as Uri)
                } else {
                    val browserIntent = Intent(Intent.ACTION_VIEW, task.result as Uri?)
                    browserIntent.putExtra(Browser.EXTRA_APPLICATION_ID, appId)
                    browserIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    activity.startActivity(browserIntent)
                }
            } else {
                Log.e("RecaptchaActivity", "Device cannot resolve intent for: android.intent.action.VIEW")
                zzaer.zzb(activity, appId)
            }
        } else {
            val intent = Intent(Intent.ACTION_VIEW)
            val activity = primary as GenericIdpActivity
            val packageManager = activity.packageManager
            val resolveActivity = packageManager.resolveActivity(intent, 0)
            val appId = secondary as String
            if (resolveActivity != null) {
                val queryIntentServices = packageManager.queryIntentServices(Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION), 0)
                if (queryIntentServices != null && !queryIntentServices.isEmpty()) {
                    val tabIntent = TabIntentBuilder().build()
                    Log.i("GenericIdpActivity", "Opening IDP Sign In link in a custom chrome tab.")
                    tabIntent.launchUrl(activity, task.result as Uri)
                } else {
                    val browserIntent = Intent(Intent.ACTION_VIEW, task.result as Uri?)
                    browserIntent.putExtra(Browser.EXTRA_APPLICATION_ID, appId)
                    Log.i("GenericIdpActivity", "Opening IDP Sign In link in a browser window.")
                    browserIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    activity.startActivity(browserIntent)
                }
            } else {
                Log.e("GenericIdpActivity", "Device cannot resolve intent for: android.intent.action.VIEW")
                zzaer.zzb(activity, appId)
            }
        }
    }

    /**
     * `primary` is the AdManager and `secondary` the AdInstance that fired. The loop finds the
     * first key whose stored ad is that exact instance by identity. For example, ads {1→a, 2→b}
     * with `secondary` b yields 2. When no key matches, adId stays null and the event is still
     * sent with a null "adId".
     */
    override fun onPaidEvent(adValue: AdValue) {
        val precisionType = adValue.precisionType
        val currencyCode = adValue.currencyCode
        val valueMicros = adValue.valueMicros
        val manager = primary as AdManager
        val map = HashMap<String, Any?>()
        val ads = manager.ads
        val iterator = ads.keys.iterator()
        // Look up the id under which this ad is registered.
        var adId: Int? = null
        do {
            if (!iterator.hasNext()) {
                adId = null
                break
            }
            adId = iterator.next()
        } while (ads[adId] !== secondary as AdInstance?)
        map["adId"] = adId
        map["eventName"] = "onPaidEvent"
        map["valueMicros"] = valueMicros
        map["precision"] = precisionType
        map["currencyCode"] = currencyCode
        manager.sendEvent(map)
    }

    @Synchronized
    fun removeListener(listener: ValueListener) {
        (secondary as ConcurrentLinkedQueue<ValueListener?>).remove(listener)
    }

    /**
     * Reuses one buffer and stream pair, reset on each call. The layout is the scheme bytes, 0,
     * the value bytes, 0, then durationMs and id as 8-byte big-endian longs, then the payload. For
     * a one-character scheme and value, that is 20 bytes before the payload. writeBytes keeps only
     * the low byte of each char. toByteArray returns a copy, so the result survives the next
     * reset.
     */
    fun encode(message: EventMessage): ByteArray {
        val byteStream = primary as ByteArrayOutputStream
        byteStream.reset()
        val dataOutputStream = secondary as DataOutputStream
        try {
            dataOutputStream.writeBytes(message.scheme)
            dataOutputStream.writeByte(0)
            dataOutputStream.writeBytes(message.value)
            dataOutputStream.writeByte(0)
            dataOutputStream.writeLong(message.durationMs)
            dataOutputStream.writeLong(message.id)
            dataOutputStream.write(message.payload)
            dataOutputStream.flush()
            return byteStream.toByteArray()
        } catch (e: IOException) {
            throw RuntimeException(e)
        }
    }

    /**
     * The flag's monitor keeps loading to one thread at a time. The constructor is not cached:
     * while the flag is false, each call loads it again. Once ClassNotFoundException sets the
     * flag, later calls return null at once. Any other load error, or a failure while
     * instantiating, is rethrown wrapped.
     */
    fun createExtractor(vararg objArr: Any?): Extractor? {
        var constructor: Constructor<*>? = null
        synchronized(secondary as AtomicBoolean) {
            if (!(secondary as AtomicBoolean).get()) {
                try {
                    constructor = (primary as ExtensionLoader).loadConstructor()
                } catch (e: ClassNotFoundException) {
                    // Extension not found.
                    (secondary as AtomicBoolean).set(true)
                } catch (e: Exception) {
                    throw RuntimeException("Error instantiating extension", e)
                }
            }
        }
        if (constructor == null) return null

        return try {
            constructor!!.newInstance(*objArr) as Extractor
        } catch (e: Exception) {
            throw IllegalStateException("Unexpected error creating extractor", e)
        }
    }

    /**
     * True while either set still holds a node, whether it was added with or without `force`.
     */
    fun hasPending(): Boolean {
        return !(primary as DepthSortedSet).set.isEmpty() || !(secondary as DepthSortedSet).set.isEmpty()
    }

    /**
     * Kind 12 exchanges a token: `primary` is the AuthRequest and `secondary` the UserImpl whose
     * app name picks the FirebaseAuth instance. The auth tenant id, when set, is copied onto the
     * request, and the result of auth.e.zza is returned. Any other kind, 16 as built above, turns
     * a config task into a reCAPTCHA client task. The fetched client is stored per tenant under
     * clients.lock and also returned.
     */
    override fun then(task: Task<Any?>): Any? {
        if (this.kind != 12) {
            var clientTask: Task<RecaptchaTasksClient>? = null
            // A failed task becomes a failed AuthException task carrying its message. checkNotNull
            // throws instead if the exception or its message is null.
            if (!task.isSuccessful) {
                clientTask = Tasks.forException(AuthException(Preconditions.checkNotNull(Preconditions.checkNotNull<Exception>(
                    task.exception).message)
                )
                )
            } else {
                val config = task.result as zzahs
                val siteKey = config.zza()
                if (zzac.zzc(siteKey)) {
                    clientTask = Tasks.forException(AuthException(StringUtils.concat(
                        "No Recaptcha Enterprise siteKey configured for tenant/project ",
                        primary as String
                    )
                    ))
                } else {
                    val split = zzt.zza('/')
                        .zza(siteKey as CharSequence)
                    // The key is the fourth part only when exactly four parts come back. Four
                    // parts ["p","q","r","s"] give "s"; three parts give null, which takes the
                    // invalid-format path.
                    val key =
                        (if (split.size != 4) null else split[3])
                    if (TextUtils.isEmpty(key)) {
                        clientTask = Tasks.forException(Exception(StringUtils.concat("Invalid siteKey format ", siteKey)))
                    } else {
                        // The success message is built only when INFO logging is enabled for this
                        // tag.
                        if (Log.isLoggable("RecaptchaHandler", Log.INFO)) {
                            Log.i("RecaptchaHandler", "Successfully obtained site key for tenant " + primary as String)
                        }
                        val clients = secondary as RecaptchaClients
                        val app = clients.app
                        app.checkNotDeleted()
                        val application = app.context as Application
                        val fetchTaskClient = Recaptcha.fetchTaskClient(application, key!!)
                        val tenantId = primary as String
                        // The config and the tenant's client are updated together under the
                        // registry lock, so other holders of that lock see both or neither.
                        synchronized(clients.lock) {
                            clients.config = config
                            clients.clients[tenantId] = fetchTaskClient
                        }
                        clientTask = fetchTaskClient
                    }
                }
            }
            return clientTask
        } else {
            val tokenResult = task.result as TokenResult
            val auth: FirebaseAuth = FirebaseAuth.getInstance(AppInstance.getInstance((secondary as UserImpl).appName))
            // The token must be non-null here and non-empty two lines below, or the task fails
            // with the precondition's exception.
            val token = Preconditions.checkNotNull(tokenResult.token)
            val requestInfo = primary as AuthRequest
            Preconditions.checkNotEmpty(token)
            val tenantId = auth.i
            if (tenantId != null) {
                requestInfo.tenantId = tenantId
            }
            return auth.e.zza(auth.a, requestInfo, token)
        }
    }

    /**
     * While no VideoEventQueue is attached, events stay buffered in the list in `secondary`. Once
     * one is attached, a PlayerError is encoded as a "VideoError" error envelope and sent through
     * the endpoint, and only if the sink is open. Every other event must be a PlayerEvent and goes
     * to sink.success. The whole list is cleared afterwards, including errors that were skipped.
     */
    fun flushEvents() {
        if ((primary as VideoEventQueue?) == null) {
            return
        }
        val events = secondary as ArrayList<*>
        for (event in events) {
            if (event is PlayerError) {
                val sink = (primary as VideoEventQueue).sink
                if (!sink.closed.get()) {
                    val holder = sink.owner
                    // Only the sink that is still active may send the error.
                    if (holder.second.get() !== sink) {
                        continue
                    }
                    val endpoint = holder.third
                    val messenger = endpoint.messenger
                    val buffer: ByteBuffer = endpoint.codec.encodeErrorEnvelope("VideoError", event.message, null)
                    messenger.send(endpoint.name, buffer)
                }
                continue
            }
            (primary as VideoEventQueue).sink.success(event as PlayerEvent)
        }
        events.clear()
    }

    /**
     * Returns normally only when the key is absent from `secondary`. A present value throws
     * ClassCastException if it is not a ValueList or if it has any items; an empty ValueList
     * throws ClassCastException too, once execution passes the count check.
     */
    fun verifyValues(key: ScopeKey) {
        val value = (secondary as KeyedValues).get(key) ?: return
        if (value !is ValueList) throw ClassCastException()
        val items = value.items
        if (value.count > 0) {
            items[0] as Any
            throw ClassCastException()
        }
    }


    companion object {
        @JvmStatic
        fun dispatchNodeTree(layoutNode: LayoutTreeNode) {
            if (layoutNode.layoutDelegate.state == LayoutState.Idle && !layoutNode.isMeasurePending() && !layoutNode.isLayoutPending()) {
                if (!layoutNode.isDeactivated && layoutNode.isAttached()) {
                    // Visit chain nodes whose kind set includes 0x100, expanding delegating nodes.
                    val node = layoutNode.nodeChain.head as ModifierNode
                    // The head's childKindSet has the bit only if some node in the chain has it,
                    // so a clear bit skips the whole chain.
                    if ((node.childKindSet shr 8 and 0x1) != 0) {
                        var currentNode: ModifierNode? = node
                        while (currentNode != null) {
                            if (currentNode.kindSet shr 8 and 0x1 != 0) {
                                var nodes: GrowableArray<ModifierNode?>? = null
                                var visited: ModifierNode? = currentNode
                                while (visited != null) {
                                    // A matching position-aware node receives the coordinator for
                                    // kind 256 via NodeUtils.coordinatorOf.
                                    if (visited is PositionAwareNode) {
                                        visited.onPlaced(NodeUtils.coordinatorOf(visited, 256))
                                    } else if (visited.kindSet shr 8 and 0x1 != 0 &&
                                        visited is DelegatingNode
                                    ) {
                                        // Counts matching delegates. With exactly one, the walk
                                        // moves to it directly without using the stack. With two
                                        // or more, the first match and every later one are pushed
                                        // onto `nodes`. With none, the next node is popped.
                                        var count = 0
                                        var child = visited.delegate
                                        while (child != null) {
                                            if (child.kindSet shr 8 and 0x1 != 0) {
                                                count++
                                                if (count == 1) {
                                                    visited = child
                                                } else {
                                                    if (nodes == null) {
                                                        nodes = GrowableArray(arrayOfNulls<ModifierNode>(16))
                                                    }
                                                    if (visited != null) {
                                                        nodes!!.add(visited)
                                                        visited = null
                                                    }
                                                    nodes!!.add(child)
                                                }
                                            }
                                            child = child.child
                                        }
                                        if (count == 1) continue
                                    }
                                    // NodeUtils.pop supplies the next stacked node; the inner loop
                                    // ends when it yields null.
                                    visited = NodeUtils.pop(nodes)
                                }
                            }
                            // A clear childKindSet bit means no later node in the chain matches,
                            // so the walk stops early.
                            if (((currentNode.childKindSet shr 8) and 0x1) == 0) {
                                break
                            }
                            currentNode = currentNode.child
                        }
                    }
                }
            }

            layoutNode.needsDispatch = false
            val children = layoutNode.children()
            val array = children.content
            val size: Int = children.size
            for (i in 0 until size) {
                dispatchNodeTree(array[i] as LayoutTreeNode)
            }
        }
    }
}
