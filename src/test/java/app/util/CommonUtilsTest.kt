/*
 * Exercises CommonUtils, a grab bag of static helpers: a sequence builder, bit-stream parsing,
 * number and colour helpers, view and Compose checks, argument checks, parcel and cursor reads,
 * view translations, completer futures and class references. Small helpers build inputs: msg
 * returns the message of an expected exception, idle drains the main looper, and bits turns a
 * readable bit string into a BitReader. Each test traces a few chosen inputs, including boundary
 * and failing ones.
 */
package app.util

import ads.AdSession
import android.database.MatrixCursor
import android.graphics.*
import android.os.*
import android.util.LongSparseArray
import android.view.*
import android.view.autofill.AutofillId
import android.view.translation.*
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.*
import bitstream.BitReader
import capture.ContentCaptureDelegate
import errors.BLErrorQr
import futures.CompleterSource
import kotlin.jvm.internal.ClassReference
import measurement.OmidBridge
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.shadows.*
import platform.SemanticsNodeEntry
import primitives.IntListView
import semantics.*
import sequences.SequenceIterator
import text.AnnotatedText

@RunWith(RobolectricTestRunner::class)
class CommonUtilsTest {
    private val u = CommonUtils

    /**
     * The type defaults to IllegalArgumentException, the one most helpers throw.
     */
    private fun msg(type: Class<out Throwable> = IllegalArgumentException::class.java, block: () -> Unit) = assertThrows(type, block).message
    private fun idle() = ShadowLooper.idleMainLooper()

    // A reader over bit string s (spaces ignored, zero-padded).
    private fun bits(s: String) = BitReader(s.replace(" ", "").chunked(8) { "$it".padEnd(8, '0').toInt(2).toByte() }.toByteArray())

    @Test
    fun sequenceSource() {
        var runs = 0
        val block: suspend SequenceIterator.() -> Unit = { runs++; yield(1); runs++; yield(2) }
        @Suppress("UNCHECKED_CAST")
        val it = u.createSource(block as (Any?, Any?) -> Any?)
        // Arguments evaluate left to right, so runs is sampled between the calls: 0 shows that
        // creating the source runs nothing, and 1 shows that it stops at the first yield.
        assertEquals(listOf(0, 1, 1, 2, false), listOf(runs, it.next(), runs, it.next(), it.hasNext()))
    }

    @Test
    fun bitStreamFields() {
        // Blocks of types 0, 1, 3 and 2, optional fields, then parts 31, 255, 7.
        val r = bits("00 000000 01 00010 ${"0".repeat(21)} 11 00010 10 00001 0 0 11 00001 1 000010 1 1 1 " +
            "000 00000000 01 000000 11111 11111111 0000000000000111")
        // Each call consumes one whole block, whatever its type.
        repeat(4) { u.skipBlockData(r) }
        u.skipOptionalFields(r)
        // Parts are added while each is all ones: 31 (full 5 bits) plus 255 (full 8 bits) plus 7
        // makes 293, leaving the 3 padding bits.
        assertEquals(listOf(293, 3), listOf(u.readVarLengthCode(r, 5, 8, 16), r.bitsLeft()))
        // Five ones demand another part, but only 3 bits remain for an 8-bit part, so the result
        // is -1.
        assertEquals(-1, u.readVarLengthCode(bits("11111 111"), 5, 8, 16))
    }

    @Test
    fun numbers() {
        // Values outside the Int range clamp to the nearest bound.
        assertEquals(listOf(Int.MAX_VALUE, Int.MIN_VALUE), listOf(3_000_000_000, -3_000_000_000).map(u::clampToInt))
        assertEquals("Out of range: 4294967297", msg { u.toIntExact(4_294_967_297) })
        val parsed = listOf("-2147483648", "2147483648", "", "-", "1a", "١").map(u::parseIntOrNull)
        // Only Int.MIN_VALUE parses. Overflow, empty text, a lone minus, trailing letters and a
        // non-ASCII digit all give null.
        assertEquals(listOf(Int.MIN_VALUE, null, null, null, null, null), parsed)
        // Packs the four bytes big-endian using their low 8 bits: 1, -1, -128 and -1 become 01,
        // FF, 80 and FF.
        assertEquals(0x01FF80FF, u.equalBytes(1, -1, -128, -1))
        assertTrue(u.equalLongs(3, 3) && !u.equalLongs(3, 4))
        // With no arguments it returns the shared empty list, not a new one.
        assertSame(java.util.Collections.emptyList<Int>(), u.asIntList())
        // The view covers indices 1 up to 3, end exclusive, so 6 and 7.
        assertArrayEquals(intArrayOf(6, 7), u.toIntArray(IntListView(intArrayOf(5, 6, 7, 8), 1, 3)))
        // Numbers are truncated to Int, so 2.9 becomes 2.
        assertArrayEquals(intArrayOf(5, 2), u.toIntArray(u.asIntList(5) + 2.9))
        // The end index is exclusive: with end 3 the 7 at index 2 is found, with end 2 it is not.
        assertEquals(listOf(2, -1), listOf(3, 2).map { u.indexOfInRange(intArrayOf(5, 6, 7), 7, 1, it) })
        // Each long packs two float bit patterns, high half first; 2.5 and 2.5 are equal and print
        // as circular, 1.0 and 2.0 print as elliptical.
        val radii = listOf(0x4020000040200000, 0x3f80000040000000).map(u::cornerRadiusToString)
        assertEquals(listOf("CornerRadius.circular(2.5)", "CornerRadius.elliptical(1.0, 2.0)"), radii)
        // Pure green gives 0.7152 × 255 = 182.376, so the result is on a 0 to 255 scale.
        assertEquals(182.376, u.calculateLuminance(Color.GREEN), 1e-9)
        val colors = listOf("linear-gradient(90deg, #ff0000 0%, #0000ff 100%)", "#00ff00", "red").map { u.parseGradientColors(it).toList() }
        // A gradient gives its stop colours, a single hex colour is repeated as both ends, and a
        // colour name gives nothing.
        assertEquals(listOf(listOf(Color.RED, Color.BLUE), listOf(Color.GREEN, Color.GREEN), listOf()), colors)
    }

    @Test
    fun inActivity() {
        val a = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val views = List(5) { View(a) }
        views[1].visibility = View.INVISIBLE
        views[2].visibility = View.GONE
        views[3].alpha = 0f
        a.setContentView(FrameLayout(a).apply { views.take(4).forEach(::addView) })
        // Checked in order: visible, invisible, gone, alpha zero, and the fifth view, never added
        // to the layout.
        assertEquals(listOf(null, "viewInvisible", "viewGone", "viewAlphaZero", "notAttached"), views.map(u::getVisibilityProblem))
        val qr = BLErrorQr("e42", Bitmap.createBitmap(8, 8, Bitmap.Config.ALPHA_8))
        a.setContent { u.showQrErrorCode(qr) }
        idle()
        // The QR error is logged with the bitmap's string form.
        assertEquals("BLErrorQr: ${qr.bitmap}", ShadowLog.getLogsForTag("BitLabs.Offerwall").single().msg)
        var step by mutableIntStateOf(0)
        val calls = ArrayList<Int>()
        // let captures the step of each composition, so calls shows which step's handler was live.
        a.setContent { if (step < 4) step.let { s -> u.BackHandler(s != 2) { calls += s } } }
        // A new onBack each step; 2 disables it, 4 drops it.
        for (i in 0..4) {
            step = i
            // Recomposition must happen before the back press, or the old handler would answer.
            idle()
            a.onBackPressedDispatcher.onBackPressed()
        }
        // Step 2's handler is disabled and step 4 has none, so only 0, 1 and 3 are recorded.
        assertEquals(listOf(0, 1, 3), calls)
    }

    @Test
    fun checks() {
        val s = AdSession()
        val started = { msg(IllegalStateException::class.java) { u.checkSessionStarted(s) } }
        assertEquals("AdSession is not started", started())
        s.start()
        s.finish()
        // After start and finish the finished message wins over the started one.
        assertEquals("AdSession is finished", started())
        val fails = listOf({ u.requireNonNullArg(null, "x") }, { u.requireNotEmptyArg("", "x") },
            { u.checkFiniteFloat("f", Float.NaN) }, { u.checkFiniteFloat("f", Float.NEGATIVE_INFINITY) })
        // The null and empty checks use the bare name as the message; the float check names NaN
        // and infinity apart.
        assertEquals(listOf("x", "x", "f must not be NaN", "f must not be infinite"), fails.map { msg(block = it) })
        assertEquals("m", msg(NullPointerException::class.java) { u.checkNotNullArg(null, "m") })
        val omid = listOf(null, "https://a", "omid-nativex:a", "omid-native://a").map(u::isOmidNativeUrl)
        assertEquals(listOf(false, false, false, true), omid)
        OmidBridge.commandHandler = { error("fails") }
        // With a throwing bridge handler the same URL is rejected, so the check uses the handler
        // and does not let its exception out.
        assertFalse(u.isOmidNativeUrl("omid-native://a"))
    }

    @Test
    fun parcelAndCursor() {
        // writeTypedObject writes a present marker before the Point; the following 0 reads as the
        // marker for null.
        val p = Parcel.obtain().apply { writeTypedObject(Point(3, 4), 0); writeInt(0); setDataPosition(0) }
        assertEquals(listOf(Point(3, 4), null), List(2) { u.readParcelableValue(p, Point.CREATOR) })
        val c = MatrixCursor(arrayOf("id", "`order`"))
        // "order" matches the backquoted column name, so quoting is ignored.
        assertEquals(listOf(0, 1), listOf("id", "order").map { u.getColumnIndexSafe(c, it) })
        // An unknown column throws IllegalArgumentException.
        msg { u.getColumnIndexSafe(c, "name") }
    }

    @Test
    fun viewTranslations() {
        var got = ""
        val action = LabeledAction(null) { t: AnnotatedText -> got += t.text; true }
        val node = SemanticsNodeEntry(SemanticsNode(SemanticsConfig(mapOf(Actions.setTextSubstitution to action))))
        val value = TranslationResponseValue.Builder(0).setText("t").build()
        val responses = LongSparseArray<ViewTranslationResponse>()
        // 1 has no text value, 2 no node.
        for (id in 1..3) responses.put(id.toLong(), ViewTranslationResponse.Builder(AutofillId(id)).apply { if (id > 1) setValue("android:text", value) }.build())
        // Only id 3 has both a node and a text value, so the action runs once.
        u.applyViewTranslations(ContentCaptureDelegate(mapOf(1 to node, 3 to node)), responses)
        assertEquals("t", got)
    }

    @Test
    fun completerFuture() = with(u) {
        // The block sets the value and returns the tag.
        val f = CompleterSource { it.set(7); "job" }.startCoroutine()
        val source = CompleterSource { null }
        val e = IllegalStateException()
        val failed = assertThrows(Exception::class.java) { CompleterSource { throw e }.startCoroutine().get() }
        // A block returning null leaves the source's class as the tag; a throwing block makes get
        // throw with the same exception as its cause.
        assertEquals(listOf(7, "job", source.javaClass, e), listOf(f.get(), f.completer.tag, source.startCoroutine().completer.tag, failed.cause))
    }

    @Test
    fun classRefs() = with(u) {
        assertSame(String::class.java, (String::class as ClassReference).getJavaClass())
        // Int boxes to java.lang.Integer; String, already a reference type, stays as it is.
        assertEquals(listOf(Int::class.javaObjectType, String::class.java), listOf(Int::class, String::class).map { it.getBoxedClass() })
    }
}
