/*
 * Exercises TaggedHandler, whose constructor overloads, often led by an integer kind, pick
 * unrelated behaviours: toasts, emoji spans, value listeners, auth bundles, HTTP callbacks, crash
 * logs, sign-in links, ad events, message encoding, extractor loading, layout scheduling, video
 * events and node dispatch. Each test builds a handler for one behaviour, drives it through its
 * public methods and checks the side effects under Robolectric. Callbacks land in rec, one object
 * implementing four callback interfaces, which appends everything to log in call order. Most tests
 * compare log as a whole, so an extra or missing callback fails them.
 */
package app.bridge

import ads.AdInstance
import android.app.Activity
import android.content.*
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.widget.*
import api.*
import appcore.*
import auth.*
import authimpl.UserImpl
import channel.*
import com.google.android.gms.ads.AdValue
import com.google.android.gms.internal.firebase_auth_api.zzahs
import com.google.android.gms.tasks.*
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.internal.*
import common.ExtensionLoader
import emoji.*
import emojiedit.EmojiEditableFactory
import events.ValueListener
import extract.Extractor
import http.*
import layout.*
import metadata.EventMessage
import modifier.ModifierNode
import okhttp3.*
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import org.robolectric.util.ReflectionHelpers
import player.*
import plugin.ReplyResult
import runtime.*
import state.ScopeKey
import support.*
import tree.DepthSortedSet
import video.VideoEventQueue
import java.io.*
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicReference

/**
 * Its only constructor takes an Int, so t12Extractor can check that ExtensionLoader passes the
 * constructor argument through when it creates the class by name, and that it fails when no such
 * constructor is requested.
 */
class Ext(val n: Int) : Extractor

/**
 * Robolectric supplies shadowed Android classes, so toasts, started activities, the package
 * manager and log output can be inspected without a device.
 */
@RunWith(RobolectricTestRunner::class)
class TaggedHandlerTest {
    /**
     * A getter, so the application is fetched from RuntimeEnvironment on every access.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Shared by every callback in rec and cleared by hand between phases of a test, because
     * assertions compare its full contents.
     */
    private val log = ArrayList<Any?>()
    /**
     * One instance stands in wherever a handler needs an ApiCallback, ResultCallback, ReplyResult
     * or Messenger, so all results funnel into log.
     */
    private val rec = object : ApiCallback, ResultCallback, ReplyResult, Messenger {
        // Records call and body first, then check throws IllegalStateException on a body of 9.
        // t5t6Http still expects exactly one entry for that body, so the handler must not report
        // this throw through onFailure.
        override fun onResponse(call: ApiCall, response: ApiResponse) { log.add(listOf(call, response.body)); check(response.body != 9) }
        override fun onFailure(call: ApiCall, th: Throwable) { log.add(listOf(call, th)) }
        // The result is force-unwrapped, so a null result throws here instead of being logged;
        // only the body is recorded.
        override fun onResult(result: ApiResult?) { log += result!!.body }
        override fun onError(t: Throwable) { log += t }
        override fun success(result: Any?) { log += result }
        // The "none" marker lets t1Toast see that an unknown method name ends in notImplemented.
        override fun notImplemented() { log += "none" }
        // Appends the UTF-8 text of the payload to the channel name, so "v" plus an encoded list
        // reads as "v[...]" in t15VideoEvents; a null message throws.
        override fun send(channel: String, message: ByteBuffer?) { log += channel + Charsets.UTF_8.decode(message!!) }
    }

    @Test fun t1Toast() {
        // Kind 0 with an activity as the primary context; the third argument is null.
        val h = TaggedHandler(0, Robolectric.buildActivity(Activity::class.java).setup().get(), null)
        // Wraps name and arguments into a ChannelCall and passes rec as the reply, so each call's
        // outcome goes into log.
        fun call(m: String, vararg a: Pair<String, Any>) = h.onMethodCall(ChannelCall(m, mapOf(*a)), rec)
        call("showToast", "msg" to "hi", "length" to "long", "gravity" to "top", "bgcolor" to 1, "textcolor" to 2, "fontSize" to 20)
        val t = ShadowToast.getLatestToast()
        // Looks up the custom text view inside the toast's view by a generated resource id.
        val tv = t.view!!.findViewById<TextView>(2131231150)!!
        // Traced against the arguments: "long" gives LENGTH_LONG, "top" gives Gravity.TOP with a y
        // offset of 100, textcolor 2 becomes the text colour, fontSize 20 becomes a 20f text size,
        // and bgcolor leaves a colour filter on the background.
        assertEquals(listOf("hi", 2, 20f, true, Toast.LENGTH_LONG, Gravity.TOP, 100), listOf("${tv.text}", tv.currentTextColor,
            tv.textSize, tv.background.colorFilter != null, t.duration, t.gravity, t.yOffset))
        // Swaps the primary context to the application; a toast with only "msg" must still show.
        h.primary = app
        call("showToast", "msg" to "yo")
        assertEquals("yo", ShadowToast.getTextOfLatestToast())
        // "cancel" acts on the latest toast.
        call("cancel")
        assertTrue(shadowOf(ShadowToast.getLatestToast()).isCancelled)
        call("hide")
        // Three successes (two toasts and cancel), then "hide", which no branch handles.
        assertEquals(listOf(true, true, true, "none"), log)
    }

    @Test fun t2EmojiEditText() {
        // Constructing a handler with an EditText is the whole setup; it installs the editable
        // factory on that view.
        val (a, b) = List(2) { EditText(app).also { TaggedHandler(it) } }
        // Both views hold the same factory instance, so it is shared, not created per view.
        for (e in listOf(a, b)) assertSame(EmojiEditableFactory.instance, ReflectionHelpers.getField(e, "mEditableFactory"))
        // One surrogate pair after "x": the emoji takes two UTF-16 chars, so its span must cover 1
        // to 3.
        a.setText("x\uD83D\uDE00")
        val s = a.text.getSpans(0, 3, EmojiSpan::class.java).single()
        assertEquals(listOf(1, 3), listOf(a.text.getSpanStart(s), a.text.getSpanEnd(s)))
    }

    /**
     * The constructor's argument becomes primary; update replaces it and notifies the current
     * listeners in order.
     */
    @Test fun t3ValueListeners() = with(TaggedHandler("a" as Any?)) {
        val l1 = ValueListener { log += "1$it" }
        addListener(l1)
        // Added without a reference, so it can only be removed by clearListeners.
        addListener { log += "2$it" }
        update("b")
        removeListener(l1)
        update("c")
        clearListeners()
        update("d")
        // "1b" and "2b" from the first update, "2c" after l1 is removed, and no listener output
        // for "d"; primary still ends as "d".
        assertEquals(listOf("1b", "2b", "2c", "d"), log + primary)
    }

    @Test fun t4t14Auth() {
        val a = AppInstance.initialize(app, AppOptions("key"), "t4")
        val auth = FirebaseAuth.getInstance(a).apply { i = "ten"; B = "dom" }
        // Builds a Bundle as primary from the provider id and the app behind auth;
        // addCustomParameters stores the map as a nested Bundle.
        val b = TaggedHandler("p.com", auth).apply { addCustomParameters(mapOf("x" to "y")) }.primary as Bundle
        val k = "com.google.firebase.auth."
        // Each key is the auth prefix plus "KEY_" plus a name. Values trace to the options key,
        // the provider id, the custom parameters, the fields set on auth and the app name "t4".
        assertEquals("[key, p.com, Bundle[{x=y}], ten, t4, dom]", "${listOf("API_KEY", "PROVIDER_ID", "PROVIDER_CUSTOM_PARAMS", "TENANT_ID",
            "FIREBASE_APP_NAME", "CUSTOM_AUTH_DOMAIN").map { b.get(k + "KEY_" + it) }}")
        // Only presence is checked; the client version string itself is not fixed by the test.
        assertNotNull(b.getString(k + "internal.CLIENT_VERSION"))
        val rc = RecaptchaClients(a)
        fun then(v: Task<Any?>) = TaggedHandler(rc, "ten").then(v) as Task<*>
        // A four-part slash-separated name: the returned task is cached under the tenant and its
        // site key is the last part.
        val t = then(Tasks.forResult(zzahs("a/b/c/k")))
        assertSame(t, rc.clients["ten"])
        assertEquals("k", rc.clients["ten"]!!.result.siteKey)
        // An empty name and a three-part name both give failed tasks.
        for (key in listOf("", "a/b/k")) assertFalse(then(Tasks.forResult(zzahs(key))).isSuccessful)
        // A failed input task passes through with its exception's message intact.
        assertEquals("no", then(Tasks.forException(Exception("no"))).exception!!.message)
        val req = AuthRequest()
        // Kind 12 turns a token result into a Triple of the user's app, the request and the token
        // text.
        val r = TaggedHandler(12, req, UserImpl("t4")).then(Tasks.forResult(TokenResult("tok"))) as Task<*>
        // The tenant "ten" set on the auth instance of app "t4" is copied onto the request.
        assertEquals(listOf(a, req, "tok", "ten"), (r.result as Triple<*, *, *>).toList() + req.tenantId)
        a.delete()
        // Once the app is deleted, building a provider bundle from its auth throws.
        assertThrows(IllegalStateException::class.java) { TaggedHandler("p.com", auth) }
    }

    @Test fun t5t6Http() {
        val q = Request.Builder().url("http://h/").build()
        val c = OkHttpClient().newCall(q)
        // Each response reuses the same request q; only code and body vary.
        fun resp(code: Int, body: String) = Response.Builder().request(q).protocol(Protocol.HTTP_1_1).code(code)
            .message("m").body(body.toResponseBody()).build()
        val io = IOException()
        val bad = Exception()
        // Converts a body to Int and throws bad for "x", so conversion failure can be told apart
        // from transport failure.
        val call = HttpCall { if (it == "x") throw bad else it.toInt() }
        // Kind 4: bodies "7" and "9" reach onResponse, "x" reaches onFailure with bad, then the
        // IOException follows. Every entry carries call, not the OkHttp call c.
        with(TaggedHandler(4, rec, call)) { for (s in listOf("7", "x", "9")) onResponse(c, resp(200, s)); onFailure(c, io) }
        assertEquals(listOf(7, bad, 9, io).map { listOf(call, it) }, log)
        log.clear()
        // Kind 1 with a UTF-8 ApiClient: a 200 body goes to onResult, a 500 becomes an
        // IllegalStateException "HTTP 500" via onError, and a transport failure is passed on as
        // is.
        with(TaggedHandler(1, rec, ApiClient(Charsets.UTF_8))) { for (n in listOf(200, 500)) onResponse(c, resp(n, "ok")); onFailure(c, io) }
        assertEquals("[ok, java.lang.IllegalStateException: HTTP 500, java.io.IOException]", "$log")
        log.clear()
        // Kind 6 with no executor hands the call back unchanged.
        assertSame(call, TaggedHandler(6, null, null).adapt(call))
        // With a logging executor, adapt wraps the call in an ExecutorCall, and responseType
        // returns the stored class.
        val a = TaggedHandler(6, String::class.java, Executor { log += "ex"; it.run() })
        assertEquals(String::class.java, a.responseType())
        val ec = a.adapt(call) as ExecutorCall
        // Kind 6 with rec: each callback first passes through the executor ("ex"), and rec sees
        // the wrapper ec as the call, not call.
        TaggedHandler(6, rec, ec).apply { onResponse(call, ApiResponse(200, 1)); onFailure(call, io) }
        assertEquals(listOf("ex", listOf(ec, 1), "ex", listOf(ec, io)), log)
    }

    @Test fun t7CrashLog() {
        val f = File(app.cacheDir, "a.log").apply { writeText("x") }
        // The file passed in is ignored; the content of f is copied into filesDir under f's name
        // plus "_crash".
        TaggedHandler(7, f, CrashStore(app.filesDir)).onFileReady(File("other"), 0)
        assertEquals("x", File(app.filesDir, "a.log_crash").readText())
        TaggedHandler(7, null, null).onWriteFailed()
        // Kind 7 with null arguments still logs its failure message under tag "r".
        assertEquals("Failed to write crash log.", ShadowLog.getLogsForTag("r").single().msg)
    }

    @Test fun t8EmojiSpans() = with(TaggedHandler(0, null, null)) {
        // A first call with flag 4 creates nothing, so the result stays null.
        handleEmoji("ab", 0, 1, EmojiInfo(4))
        assertNull(getResult())
        // Three more calls on "ab": (0,1) with flag 1, then (1,2) with flags 4 and 0.
        for ((i, f) in listOf(0 to 1, 1 to 4, 1 to 0)) handleEmoji("ab", i, i + 1, EmojiInfo(f))
        val s = (getResult() as EmojiSpannable).text
        // Exactly two spans remain, starting at 0 and 1, so position 1 ends with a single span
        // even though two calls targeted it.
        assertEquals(listOf(0, 1), s.getSpans(0, 2, EmojiSpan::class.java).map { s.getSpanStart(it) })
    }

    @Test fun t9SignInLink() {
        val uri = Uri.parse("https://h/x")
        // Kind 0 uses a RecaptchaActivity and kind 14 a GenericIdpActivity; each completes with
        // the same link and "id" as its third argument.
        fun open() = listOf(RecaptchaActivity::class.java to 0, GenericIdpActivity::class.java to 14).map { (c, k) ->
            Robolectric.buildActivity(c).setup().get().also { TaggedHandler(k, it, "id").onComplete(Tasks.forResult(uri)) }
        }
        // With nothing able to open a VIEW intent, both activities just finish.
        assertTrue(open().all { it.isFinishing })
        val pm = shadowOf(app.packageManager)
        // Now a browser resolves VIEW intents, so each activity starts one.
        pm.addResolveInfoForIntent(Intent(Intent.ACTION_VIEW), ResolveInfo())
        val browser = open().map { shadowOf(it).nextStartedActivity }
        val cn = ComponentName("b", "S")
        pm.addServiceIfNotPresent(cn)
        // A service answering the custom tabs action changes what the third round of activities
        // starts.
        pm.addIntentFilterForService(cn, IntentFilter("android.support.customtabs.action.CustomTabsService"))
        for (i in browser + open().map { shadowOf(it).nextStartedActivity })
            // All started intents carry the link, but only the plain browser intents carry "id" as
            // the application id extra.
            assertEquals(listOf(uri, if (i in browser) "id" else null), listOf(i.data, i.getStringExtra("com.android.browser.application_id")))
    }

    @Test fun t10PaidEvent() {
        val ad = AdInstance()
        // Ad ids 1 and 2 map to different instances, so the handler must find id 2 by the ad
        // instance it holds.
        val m = AdManager { log += it }.apply { ads += mapOf(1 to AdInstance(), 2 to ad) }
        TaggedHandler(0, m, ad).onPaidEvent(AdValue(3, "EUR", 5L))
        // The paid event is forwarded as one map with the ad id and every AdValue field.
        assertEquals(mapOf("adId" to 2, "eventName" to "onPaidEvent", "valueMicros" to 5L, "precision" to 3, "currencyCode" to "EUR"),
            log.single())
    }

    @Test fun t11Encode() {
        val h = TaggedHandler(23)
        // Expected bytes: scheme and value each followed by a NUL, the two longs in argument order
        // as 16 big-endian bytes, then the message data.
        val e = "s\u0000v\u0000".toByteArray() + ByteBuffer.allocate(16).putLong(1).putLong(2).array() + 9
        // Encoding twice must give the same bytes, so no state from the first call may leak into
        // the second.
        repeat(2) { assertArrayEquals(e, h.encode(EventMessage("s", "v", 1, 2, byteArrayOf(9)))) }
    }

    @Test fun t12Extractor() {
        val n = Ext::class.java.name
        // The loader holds the class name and Int as the constructor parameter type;
        // createExtractor(3) builds Ext(3).
        assertEquals(3, (TaggedHandler(ExtensionLoader(n, Int::class.java)).createExtractor(3) as Ext).n)
        // A missing class yields null on every call, not just the first.
        with(TaggedHandler(ExtensionLoader("no.Such"))) { repeat(2) { assertNull(createExtractor()) } }
        // The class exists but no parameter types are given, and Ext has no no-argument
        // constructor, so creation throws.
        assertThrows(RuntimeException::class.java) { TaggedHandler(ExtensionLoader(n)).createExtractor() }
    }

    @Test fun t13Schedule() = with(TaggedHandler(9)) {
        val (a, b, c) = List(3) { LayoutTreeNode() }
        // Kind 9 makes both primary and secondary DepthSortedSets; the test reads their inner
        // sets.
        val (p, s) = listOf(primary, secondary).map { (it as DepthSortedSet).set }
        assertFalse(hasPending())
        schedule(a, false)
        assertTrue(hasPending())
        schedule(b, true)
        p.add(c)
        schedule(c, false)
        // Traced: a with false lands only in secondary, b with true lands in both, and c, already
        // in primary, is not added to secondary by a false schedule.
        assertEquals(listOf(setOf(b, c), setOf(a, b)), listOf(p, s))
    }

    @Test fun t15VideoEvents() {
        val ref = AtomicReference<Any?>()
        // The sink reads its target from ref and sends through an endpoint named "v" with rec as
        // messenger.
        val sink = StreamSink(Triple(null, ref, ChannelEndpoint(rec, "v", ChannelCodec())))
        val h = TaggedHandler(20)
        val ev = PlayerEvent("e")
        for (i in 0..3) {
            // No queue exists for i = 0, so that round's events must stay buffered.
            if (i == 1) h.primary = VideoEventQueue(sink)
            ref.set(if (i == 2) null else sink)
            // Closes the sink only for the last round.
            sink.closed.set(i == 3)
            (h.secondary as ArrayList<Any?>).addAll(listOf(ev, PlayerError("bad")))
            h.flushEvents()
            // Only round 0 keeps events. Round 1 sends all four buffered events; rounds 2 (no sink
            // in ref) and 3 (closed sink) empty the list without sending.
            assertEquals(i == 0, (h.secondary as List<*>).isNotEmpty())
        }
        // The four sends from round 1: each event encoded on its own, the error as [VideoError,
        // message, null].
        assertEquals(List(2) { listOf("v[$ev]", "v[VideoError, bad, null]") }.flatten(), log)
    }

    @Test fun t16VerifyValues() = with(TaggedHandler(29)) {
        val k = ScopeKey()
        val kv = secondary as KeyedValues
        // A key with no value passes.
        verifyValues(k)
        kv[k] = ValueList(arrayOf(), 0)
        // An empty ValueList with count 0 passes.
        verifyValues(k)
        for (v in listOf("s", ValueList(arrayOf("x"), 1))) {
            kv[k] = v
            // A plain string and a non-empty ValueList both make verifyValues throw
            // ClassCastException.
            assertThrows(ClassCastException::class.java) { verifyValues(k) }
        }
    }

    @Test fun t17DispatchNodeTree() {
        // Logs the name plus the depth of the argument it is given, which may be null.
        fun p(n: String) = PositionAwareNode { log += n + it?.depth }
        // The root holds "a" directly and "b" and "c" inside a DelegatingNode; the delegate's own
        // nodes must be reached too.
        val all = listOf(LayoutTreeNode(p("a"), ModifierNode(0), DelegatingNode(p("b"), ModifierNode(1), p("c")))) +
            listOf("d", "e", "f").map { LayoutTreeNode(p(it)) }
        val (root, detached, busy, child) = all
        // Puts the middle node into the Measuring state.
        busy.layoutDelegate.state = LayoutState.Measuring
        root.add(detached)
        root.add(busy)
        busy.add(child)
        // All nodes need dispatch, but detached is left unattached.
        all.forEach { it.needsDispatch = true; it.attached = it !== detached }
        TaggedHandler.dispatchNodeTree(root)
        // The order is sorted because only the set is asserted. a, b and c dispatch at depth 0;
        // the detached d and the measuring e are skipped, yet e's child f dispatches at depth 2.
        assertEquals(listOf("a0", "b0", "c0", "f2"), log.sortedBy { "$it" })
        // The flag is cleared on every node, skipped ones included.
        assertFalse(all.any { it.needsDispatch })
    }
}
