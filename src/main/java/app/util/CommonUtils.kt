/*
 * Gathers stateless helpers in the companion object of an abstract class whose own lifecycle hooks
 * do nothing. One group reads packed bit fields: readVarLengthCode decodes escaped lengths, and
 * skipBlockData uses it to learn how many entries to step over. Other helpers convert and parse
 * numbers, throw on failed argument or ad-session preconditions, and build Compose pieces such as
 * a QR error screen and a lifecycle-bound back handler. The rest is Android glue for cursors,
 * parcels, view visibility, content translation and colour strings. The helpers share no state,
 * and the only chained call is checkSessionStarted relying on checkSessionNotFinished.
 */
package app.util

import ads.AdSession

import android.database.Cursor
import android.graphics.Color
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import android.util.LongSparseArray
import android.view.View
import android.view.translation.ViewTranslationResponse

import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp

import bitstream.BitReader

import callbacks.LifecycleCallback

import capture.ContentCaptureDelegate
import capture.TranslationHelper

import coroutines.CoroutineStarter

import errors.BLErrorQr

import futures.CompleterFuture
import futures.CompleterSource
import futures.FutureCompleter
import futures.SettableResult

import handlers.EventHandler

import java.util.Arrays
import java.util.Collections
import java.util.regex.Pattern

import kotlin.jvm.internal.ClassBasedDeclarationContainer
import kotlin.jvm.internal.ClassReference
import kotlin.math.max
import kotlin.reflect.KClass

import media.MediaChecks

import primitives.DigitTable
import primitives.IntListView

import semantics.Actions
import semantics.LabeledAction

import sequences.SequenceIterator

import shared.Arguments
import shared.SharedOps

import text.AnnotatedText

import theme.TextStyles

import ui.BLText
import ui.formatOneDecimal

/**
 * Subclasses get empty lifecycle hooks; every helper lives in the companion, so none of them needs
 * an instance.
 */
abstract class CommonUtils : LifecycleCallback, EventHandler {

    /**
     * Deliberately empty, as is onStop, so subclasses only override what they need.
     */
    override fun onStart() {}

    override fun onStop() {}

    companion object {
        fun createSource(block: (Any?, Any?) -> Any?): SequenceIterator {
            return SequenceIterator().apply {
                // The new iterator is passed to the starter both as receiver and as completion, so
                // the block's steps run against and report back to this same object.
                nextStep = CoroutineStarter.createUnintercepted(this, this, block)
            }
        }

        // Reads a value stored in up to three escaped parts: a part filled with ones means the next part follows.
        fun readVarLengthCode(
            reader: BitReader,
            len0: Int,
            len1: Int,
            len2: Int,
        ): Int {
            // Caps each length at Int.SIZE_BITS - 1 = 31 bits, so every part read fits in a
            // non-negative Int.
            MediaChecks.checkArgument(max(max(len0, len1), len2) <= Int.SIZE_BITS - 1)

            // A part equal to val0 or val1 (all bits set) is the escape that says another part
            // follows; for len0 = 5, val0 is 31.
            val val0 = (1 shl len0) - 1
            val val1 = (1 shl len1) - 1
            // The result is discarded; the call runs only for the checking SharedOps.checkedAdd
            // does on the largest total the three parts can reach.
            SharedOps.checkedAdd(SharedOps.checkedAdd(val0, val1), 1 shl len2)

            if (reader.bitsLeft() >= len0) {
                var value = reader.readBits(len0)

                // Example with lengths 5, 8, 16: first part 31 is the escape, so 8 more bits are
                // read; if they hold 10 the result is 41, and if they hold 255 a further 16 bits
                // are added.
                if (value == val0) {

                    if (reader.bitsLeft() >= len1) {
                        val secondPart = reader.readBits(len1)
                        value += secondPart

                        if (secondPart == val1) {
                            if (reader.bitsLeft() >= len2) {
                                val thirdPart = reader.readBits(len2)
                                value += thirdPart
                            } else {
                                // Not enough bits
                                return -1
                            }
                        }
                    } else {
                        // Not enough bits
                        return -1
                    }
                }

                // A short stream anywhere yields -1 rather than a partial sum, so callers must
                // check for it.
                return value
            } else {
                // Not enough bits
                return -1
            }
        }

        /**
         * Saturates instead of wrapping: 3_000_000_000 becomes 2147483647 and -3_000_000_000
         * becomes -2147483648.
         */
        fun clampToInt(value: Long): Int {
            return when {
                value > Int.MAX_VALUE -> Int.MAX_VALUE
                value < Int.MIN_VALUE -> Int.MIN_VALUE
                else -> value.toInt()
            }
        }

        fun skipOptionalFields(reader: BitReader) {
            // Skips 3 + 8 fixed bits, then reads two presence flags before skipping the optional
            // 5-bit and 6-bit fields they announce, in that order.
            reader.skipBits(3)
            reader.skipBits(8)

            val hasField1 = reader.readBit()
            val hasField2 = reader.readBit()

            if (hasField1) {
                reader.skipBits(5)
            }

            if (hasField2) {
                reader.skipBits(6)
            }
        }

        fun skipBlockData(reader: BitReader) {
            // Type 0 has a fixed 6-bit body. Types 1 and 2 carry a counted list, and type 3 stops
            // after reading the count.
            val blockType = reader.readBits(2)

            if (blockType == 0) {
                reader.skipBits(6)
                return
            }

            // If readVarLengthCode runs out of bits it returns -1, so fcmCount becomes 0 and
            // nothing further is skipped.
            val fcmCount = readVarLengthCode(reader, 5, 8, 16) + 1

            when (blockType) {
                1 -> {
                    // Each type-1 entry is a fixed 7 bits.
                    reader.skipBits(7 * fcmCount)
                }
                2 -> {
                    val highPrecision = reader.readBit()

                    // The precision flag picks both the step and the field widths. High precision
                    // means step 1 with 7-bit runs and 8-bit values; low precision means step 5
                    // with 5-bit runs and 6-bit values.
                    val precision = if (highPrecision) 1 else 5
                    val precisionBits = if (highPrecision) 7 else 5
                    val utBits = if (highPrecision) 8 else 6

                    var i = 0
                    while (i < fcmCount) {
                        var u = 0
                        // An entry flagged here is a fixed 7 bits and leaves u at 0, so the
                        // pairing check below never fires for it.
                        val useIdct = reader.readBit()

                        if (useIdct) {
                            reader.skipBits(7)
                        } else {
                            val runType = reader.readBits(2)

                            if (runType == 3) {
                                // A run is read only when runType is 3, and it carries one extra
                                // bit only when it is non-zero.
                                val run = reader.readBits(precisionBits) * precision
                                if (run != 0) {
                                    reader.skipBit()
                                }
                            }

                            // With low precision a raw 36 gives u = 180, one of the two values
                            // that carry no extra bit.
                            u = reader.readBits(utBits) * precision
                            if (u != 0 && u != 180) {
                                reader.skipBit()
                            }

                            reader.skipBit()
                        }

                        // A set flag after a value other than 0 or 180 also covers the next entry
                        if (u != 0 && u != 180 && reader.readBit()) {
                            i++
                        }
                        i++
                    }
                }
            }
        }

        fun toIntArray(collection: Collection<Number>): IntArray {
            // An IntListView is copied straight from its backing array over its start to end
            // range. Any other collection goes through Number.toInt, which truncates fractions and
            // wraps large values.
            if (collection is IntListView) {
                return Arrays.copyOfRange(collection.array, collection.start, collection.end)
            }
            val array = collection.toTypedArray()
            val result = IntArray(array.size)
            for (i in array.indices) {
                val element = array[i]
                result[i] = element.toInt()
            }
            return result
        }

        fun cornerRadiusToString(packedValue: Long): String {
            // The high 32 bits hold x and the low 32 bits hold y, each as raw float bits, so
            // 0x3F800000_40000000 gives x = 1.0 and y = 2.0.
            val x = Float.fromBits((packedValue shr 32).toInt())
            val y = Float.fromBits((packedValue and 0xffffffffL).toInt())

            /** true if the corner radius has the same x and y values. */
            fun isCircular(): Boolean {
                return x == y
            }

            // Equal x and y print as a single circular value; anything else prints both numbers.
            return if (isCircular()) {
                "CornerRadius.circular(${formatOneDecimal(x)})"
            } else {
                "CornerRadius.elliptical(" +
                        "${formatOneDecimal(x)}, " +
                        "${formatOneDecimal(y)}" +
                        ")"
            }
        }

        fun parseIntOrNull(s: String): Int? {
            val parsed: Long? = run parse@{
                // Empty input, a lone "-" and any character the table does not map to 0..9 all
                // give null.
                if (s.isEmpty()) return@parse null
                val isNegative = s[0] == '-'
                var start = if (isNegative) 1 else 0
                if (start == s.length) return@parse null
                val first = digitOf(s[start++])
                if (first < 0 || first >= 10) return@parse null
                // Accumulated as a negative number so that Long.MIN_VALUE fits
                var result = -first.toLong()
                // Before each multiply, result must not be below Long.MIN_VALUE / 10, and after it
                // there must be room to subtract the digit; either failing means overflow and
                // gives null.
                val limit = Long.MIN_VALUE / 10
                while (start < s.length) {
                    val digit = digitOf(s[start++])
                    if (digit < 0 || digit >= 10 || result < limit) return@parse null
                    result *= 10
                    if (result < digit + Long.MIN_VALUE) return@parse null
                    result -= digit
                }
                if (isNegative) {
                    result
                } else {
                    // The positive form of Long.MIN_VALUE cannot be represented, so that case is
                    // rejected. Otherwise digit values 1 then 2 build -1, then -12, and are
                    // negated to 12.
                    if (result == Long.MIN_VALUE) null else -result
                }
            }
            // Values that fit in a Long but not an Int, such as 3000000000, are rejected here.
            return if (parsed != null && parsed == parsed.toInt().toLong()) parsed.toInt() else null
        }

        private fun digitOf(char: Char): Int =
            if (char < '\u0080') DigitTable.digits[char.code].toInt() else -1

        @Composable
        fun showQrErrorCode(qr: BLErrorQr) {
            // The bitmap is logged before it is drawn. The text below shows the Base64 of
            // qr.toString(), not of the image.
            Log.i("BitLabs.Offerwall", "BLErrorQr: ${qr.bitmap}")
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(40.dp),
            ) {
                Image(
                    bitmap = qr.bitmap.asImageBitmap(),
                    contentDescription = "QR Code",
                    modifier = Modifier
                        .height(75.dp),
                )
                BLText(
                    text = Base64.encodeToString(qr.toString().toByteArray(), Base64.DEFAULT),
                    modifier = Modifier.fillMaxWidth(),
                    style = TextStyles.body,
                )
            }
        }

        @Composable
        fun BackHandler(
            enabled: Boolean = true,
            onBack: () -> Unit,
        ) {
            // Holding onBack in updated state lets the callback, created once, always call the
            // latest lambda without being re-registered.
            val onBackHandler = rememberUpdatedState(onBack)
            val backCallback = remember {
                object : OnBackPressedCallback(enabled) {
                    override fun handleOnBackPressed() {
                        onBackHandler.value()
                    }
                }
            }
            // Runs after every successful recomposition, so a change to enabled reaches the
            // already-registered callback.
            SideEffect {
                backCallback.isEnabled = enabled
            }

            // Throws IllegalStateException when the composition has no dispatcher owner.
            val dispatcher = checkNotNull(LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher) {
                "No OnBackPressedDispatcherOwner was provided via LocalOnBackPressedDispatcherOwner"
            }
            val lifecycleOwner = LocalLifecycleOwner.current
            // Registration is tied to the lifecycle owner, so the dispatcher skips the callback
            // while that owner is not started. A new owner or dispatcher removes the callback and
            // adds it again.
            DisposableEffect(lifecycleOwner, dispatcher) {
                dispatcher.addCallback(lifecycleOwner, backCallback)

                onDispose {
                    backCallback.remove()
                }
            }
        }

        fun checkSessionStarted(adSession: AdSession) {
            // Checks started before not-finished, so an unstarted session reports that first. Both
            // failures throw IllegalStateException.
            check(adSession.isStarted) { "AdSession is not started" }
            checkSessionNotFinished(adSession)
        }

        fun requireNonNullArg(value: Any?, argName: String) {
            // Throws IllegalArgumentException whose message is only the argument name.
            requireNotNull(value) { argName }
        }

        fun requireNotEmptyArg(value: String?, name: String) {
            // TextUtils.isEmpty treats both null and "" as empty.
            require(!TextUtils.isEmpty(value)) { name }
        }

        fun isOmidNativeUrl(url: String?): Boolean {
            if (url == null || !url.startsWith("omid-native")) {
                return false
            }
            return try {
                val uri: Uri = Uri.parse(url)
                if ("omid-native" == uri.scheme) {
                    // A matching URL is handed off here as a side effect before true is returned.
                    // Any exception from parsing or handling turns into false.
                    SharedOps.handleNativeUri(uri)
                    true
                } else {
                    false
                }
            } catch (e: Exception) {
                false
            }
        }

        fun readParcelableValue(parcel: Parcel, creator: Parcelable.Creator<*>): Any? {
            // Expects the writer to have put a non-zero int before a present value and zero for
            // null. The flag is consumed either way, so the reads stay aligned.
            return if (parcel.readInt() != 0) {
                creator.createFromParcel(parcel)
            } else {
                null
            }
        }

        fun asIntList(vararg elements: Int): List<Int> {
            // An empty vararg returns the shared empty list; otherwise the list is an IntListView
            // over the whole elements array.
            return if (elements.isEmpty()) Collections.emptyList() else IntListView(elements, 0, elements.size)
        }

        fun checkSessionNotFinished(adSession: AdSession) {
            check(!adSession.isFinished) { "AdSession is finished" }
        }

        fun checkFiniteFloat(name: String, value: Float) {
            // NaN is tested first, so its message wins. Infinity of either sign fails the second
            // check.
            require(!value.isNaN()) { "$name must not be NaN" }
            require(!value.isInfinite()) { "$name must not be infinite" }
        }

        fun checkNotNullArg(value: Any?, message: String) {
            // Unlike requireNonNullArg, this throws NullPointerException with the caller's
            // message.
            if (value == null) {
                throw NullPointerException(message)
            }
        }

        fun toIntExact(value: Long): Int {
            val result = value.toInt()
            // The Int is narrowed first and then widened again to detect loss. For 4294967296 the
            // narrowed value is 0, which differs, so the check fails.
            Arguments.checkArgument(result.toLong() == value, "Out of range: %s", value)
            return result
        }

        fun applyViewTranslations(
            captureDelegate: ContentCaptureDelegate,
            response: LongSparseArray<ViewTranslationResponse>
        ) {
            val n = response.size()
            for (i in 0..<n) {
                // Response keys are virtual view ids. They are narrowed to Int to find the
                // matching semantics node.
                val virtualViewId: Long = response.keyAt(i)
                val r: ViewTranslationResponse? = response.get(virtualViewId)
                if (r != null) {
                    // Each missing piece (text value, text, node, underlying node, substitution
                    // action or its lambda) skips just this entry and moves on to the next.
                    val value = TranslationHelper.textValue(r) ?: continue
                    val translatedText = value.getText() ?: continue
                    val node = captureDelegate.currentSemanticsNodes().get(virtualViewId.toInt()) ?: continue
                    val semanticsNode = node.node ?: continue
                    val action = semanticsNode.config.props.get(Actions.setTextSubstitution) as LabeledAction? ?: continue

                    @Suppress("UNCHECKED_CAST")
                    val block = action.action as ((AnnotatedText) -> Boolean)? ?: continue
                    // Applies the translation through the node's text-substitution action; the
                    // Boolean it returns is ignored.
                    block.invoke(AnnotatedText(translatedText.toString()))
                }
            }
        }

        /**
         * Check whether this view is visible for impression recording.
         *
         * @param view The view to check.
         * @return null if no problem was found else a non-null string describing the problem.
         */
        fun getVisibilityProblem(view: View): String? {
            if (!view.isAttachedToWindow) {
                return "notAttached"
            }

            // Checks run in a fixed order: attachment, then visibility state, then alpha, so only
            // the first problem found is reported.
            when (view.visibility) {
                View.VISIBLE -> {}
                View.INVISIBLE -> return "viewInvisible"
                View.GONE -> return "viewGone"
                else -> return "viewNotVisible"
            }
            // Only an alpha of exactly 0 counts; 0.01 passes.
            return if (view.alpha == 0f) {
                "viewAlphaZero"
            } else {
                null
            }
        }

        fun equalLongs(
            a: Long,
            b: Long,
        ): Boolean = a == b

        fun parseGradientColors(value: String): IntArray {
            // For "linear-gradient(90deg, #ff0000 0%, #0000ff 100%)", group 2 is "#ff0000 0%,
            // #0000ff 100%". The angle is matched but never used.
            val pattern = Pattern.compile("linear-gradient\\((\\d+)deg,\\s*(.+)\\)")

            val matcher = pattern.matcher(value)

            val match = if (matcher.find(0)) matcher.toMatchResult() else null

            if (match != null) {
                val gradientValue = match.group(2)

                val colorTransitionPattern = Pattern.compile("([0-9]+)%")

                // Removing "N%" leaves "#ff0000 , #0000ff ", which the ", " split and trim below
                // turn into two colour strings.
                val gradientWithoutPercentages = colorTransitionPattern
                    .matcher(gradientValue)
                    .replaceAll("")

                val colorValuePattern = Pattern.compile(",\\s")
                val colorValues = gradientWithoutPercentages.split(colorValuePattern.toRegex())
                // Color.parseColor throws IllegalArgumentException for any entry it cannot read,
                // such as rgb() syntax.
                val colorCodeList = colorValues.map { colorValue ->
                    Color.parseColor(colorValue.trim())
                }

                return colorCodeList.toIntArray()
            } else {
                // Without a gradient, the first six-digit hex colour, including its '#', is
                // returned twice as a flat two-stop gradient.
                val hexColorPattern = Pattern.compile("#([0-9a-fA-F]{6})")

                val hexMatcher = hexColorPattern.matcher(value)
                val hexColorMatch = if (hexMatcher.find(0)) hexMatcher.toMatchResult() else null
                return if (hexColorMatch != null) {
                    intArrayOf(
                        Color.parseColor(hexColorMatch.group(0)),
                        Color.parseColor(hexColorMatch.group(0)),
                    )
                } else {
                    // An input with no gradient and no hex colour gives an empty array.
                    intArrayOf()
                }
            }
        }

        fun equalBytes(a: Byte, b: Byte, c: Byte, d: Byte): Int {
            // Packs the four bytes big-endian: 0x12, 0x34, 0x56, 0x78 give 0x12345678. Only a is
            // left unmasked, because the shift by 24 drops its sign-extended bits.
            return (a.toInt() shl 24) or
                    (b.toInt() and 0xFF shl 16) or
                    (c.toInt() and 0xFF shl 8) or
                    (d.toInt() and 0xFF)
        }

        /**
         * The plain name is tried first. Only when it is missing is the backtick-quoted form
         * tried, which throws IllegalArgumentException if that is absent too.
         */
        fun getColumnIndexSafe(cursor: Cursor, columnName: String): Int {
            val index = cursor.getColumnIndex(columnName)
            if (index >= 0) {
                return index
            }
            return cursor.getColumnIndexOrThrow(java.lang.StringBuilder().append('`').append(columnName).append('`').toString())
        }

        fun CompleterSource.startCoroutine(): CompleterFuture {
            // The completer and the returned future point at each other before attachCompleter
            // runs, so the source can complete the future during that call.
            val completer = FutureCompleter()
            completer.cancellationFuture = SettableResult()
            val deferred = CompleterFuture(completer).also { completer.future = it }
            // The tag defaults to the source's class and is replaced only by a non-null value from
            // attachCompleter.
            completer.tag = this::class.java
            try {
                val result = attachCompleter(completer)
                if (result != null) {
                    completer.tag = result
                }
            } catch (e: Exception) {
                // An exception thrown while attaching is stored on the returned future instead of
                // escaping to the caller.
                deferred.delegate.setException(e)
            }
            return deferred
        }

        fun ClassBasedDeclarationContainer.getJavaClass(): Class<*> = jClass

        fun KClass<*>.getBoxedClass(): Class<*> {
            // The cast throws ClassCastException for any KClass that is not a ClassReference.
            val jClass: Class<*> = (this as ClassReference).jClass
            // Primitive classes map to their wrappers, so Int::class gives java.lang.Integer and
            // "void" gives Void. Non-primitive classes are returned unchanged.
            if (jClass.isPrimitive) {
                when (jClass.name) {
                    "double" -> return Double::class.javaObjectType
                    "int" -> return Int::class.javaObjectType
                    "byte" -> return Byte::class.javaObjectType
                    "char" -> return Char::class.javaObjectType
                    "long" -> return Long::class.javaObjectType
                    "void" -> return Void::class.java
                    "boolean" -> return Boolean::class.javaObjectType
                    "float" -> return Float::class.javaObjectType
                    "short" -> return Short::class.javaObjectType
                }
            }
            return jClass
        }

        fun calculateLuminance(color: Int): Double {
            // Weights raw 0..255 channels, ignoring alpha. The weights sum to 1, so white gives
            // 255.0 and black gives 0.0.
            val red = Color.red(color) * 0.2126
            val green = Color.green(color) * 0.7152
            val blue = Color.blue(color) * 0.0722

            return red + green + blue
        }

        fun indexOfInRange(array: IntArray, value: Int, fromIndex: Int, endIndex: Int): Int {
            // fromIndex is inclusive and endIndex exclusive, with no bounds clamping; bounds
            // outside the array throw. -1 means the value was not found in the range.
            for (i in fromIndex until endIndex) {
                if (array[i] == value) {
                    return i
                }
            }
            return -1
        }
    }
}
