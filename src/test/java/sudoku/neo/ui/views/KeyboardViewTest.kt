/*
 * Robolectric tests for KeyboardView that lay the view out at a set size, draw it onto a recording
 * Canvas and tap it with touch-down events. Recorder turns each draw call into an Op in view
 * coordinates by following translate, save and restore. It then finds keys, labels, counters and
 * button circles by the order in which they were drawn. So the tests rely on each digit key being
 * drawn as a round rect, followed at once by its label and, when shown, its counter.
 * GameplaySettingsManager is a shared singleton, so resetSettings restores its fields after every
 * test.
 */
package sudoku.neo.ui.views

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View.MeasureSpec
import androidx.core.content.ContextCompat
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import sudoku.neo.R
import sudoku.neo.enums.CounterPosition
import sudoku.neo.enums.TypeButton
import sudoku.neo.models.Cell
import sudoku.neo.units.GameplaySettingsManager

@RunWith(RobolectricTestRunner::class)
class KeyboardViewTest {
    private val context = RuntimeEnvironment.getApplication()

    /** One thing onDraw drew, in the view's coordinates. */
    class Op(val kind: String, val rect: RectF, val paint: Paint, val text: String = "")

    /** Records what the view draws, following translate, save and restore. */
    class Recorder : Canvas() {
        val ops = mutableListOf<Op>()
        // Running offset from translate, added to every recorded coordinate.
        private var dx = 0f
        private var dy = 0f
        // Offsets pushed by save and popped by restore, so a translate inside a save block is
        // undone afterwards.
        private val saved = ArrayDeque<Pair<Float, Float>>()

        // Returns the depth before the push. Restore pairs with save by order only, and removeLast
        // throws if restore outnumbers save.
        override fun save(): Int = saved.size.also { saved.addLast(dx to dy) }
        override fun restore() = saved.removeLast().let { dx = it.first; dy = it.second }
        override fun translate(x: Float, y: Float) { dx += x; dy += y }

        private fun add(kind: String, l: Float, t: Float, r: Float, b: Float, paint: Paint?, text: String = "") {
            // Copies the paint so that a later change to the same Paint object does not alter ops
            // already recorded. A null paint is stored as a default Paint.
            ops += Op(kind, RectF(l + dx, t + dy, r + dx, b + dy), Paint(paint ?: Paint()), text)
        }

        // Round rects are the only ops recorded as keys, and every digit lookup below counts them.
        override fun drawRoundRect(rect: RectF, rx: Float, ry: Float, paint: Paint) =
            add("key", rect.left, rect.top, rect.right, rect.bottom, paint)
        // Text becomes a zero-size rect at its origin, so left and top are the baseline x and y,
        // not the glyph bounds.
        override fun drawText(text: String, x: Float, y: Float, paint: Paint) = add("text", x, y, x, y, paint, text)
        // Stored as the circle's bounding box; for example, centre (100, 50) with radius 20
        // becomes 80, 30, 120, 70.
        override fun drawCircle(cx: Float, cy: Float, radius: Float, paint: Paint) =
            add("circle", cx - radius, cy - radius, cx + radius, cy + radius, paint)
        // Only this drawBitmap overload is recorded, as a zero-size rect at the bitmap's top-left
        // corner.
        override fun drawBitmap(bitmap: Bitmap, left: Float, top: Float, paint: Paint?) =
            add("icon", left, top, left, top, paint)

        // The digit-th round rect in draw order, so digit 1 is the first key. It throws if fewer
        // keys were drawn.
        private fun keyIndex(digit: Int) = ops.indices.filter { ops[it].kind == "key" }[digit - 1]
        fun key(digit: Int) = ops[keyIndex(digit)]
        fun label(digit: Int) = ops[keyIndex(digit) + 1]
        // The second op after the key counts as the counter only if it is text. A following key, a
        // circle or the end of the list gives null.
        fun counter(digit: Int) = ops.getOrNull(keyIndex(digit) + 2)?.takeIf { it.kind == "text" }
        fun circles() = ops.filter { it.kind == "circle" }
        // Takes the single text drawn from the first circle onwards, and null when there are none
        // or several. This needs at least one circle, because drop rejects the -1 that
        // indexOfFirst returns otherwise.
        fun badgeText() = ops.drop(ops.indexOfFirst { it.kind == "circle" }).singleOrNull { it.kind == "text" }?.text
    }

    /**
     * Setup runs on the fresh view before any measure or layout.
     */
    private fun view(setup: KeyboardView.() -> Unit = {}) = KeyboardView(context, null).apply(setup)

    /**
     * AT_MOST lets the view choose its own size within these bounds.
     */
    private fun KeyboardView.laidOut(width: Int = 1080, height: Int = 700) = apply {
        measure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST)
        )
        // Laid out at the origin, so view coordinates match the recorder's and the tap
        // coordinates.
        layout(0, 0, measuredWidth, measuredHeight)
    }

    /**
     * View.draw runs onDraw against the recorder.
     */
    private fun KeyboardView.drawn() = Recorder().also { draw(it) }

    private fun KeyboardView.tap(x: Float, y: Float) {
        // Only a down event is sent, with no up, so the tests expect the view to react on the down
        // event.
        dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
    }

    private fun KeyboardView.tap(rect: RectF) = tap(rect.centerX(), rect.centerY())

    private fun color(id: Int) = ContextCompat.getColor(context, id)

    /** Where the counter of a digit sits within its key, as fractions of the key's width and height. */
    private fun Recorder.counterAt(digit: Int): Pair<Float, Float> {
        val key = key(digit).rect
        val counter = counter(digit)!!.rect
        return (counter.left - key.left) / key.width() to (counter.top - key.top) / key.height()
    }

    @After
    fun resetSettings() {
        GameplaySettingsManager.counter = true
        GameplaySettingsManager.counterPosition = CounterPosition.TopRight
    }

    @Test
    fun portraitMeasuresTwiceAsWideAsTall() {
        val view = view().laidOut(1080, 700)
        // Width 1080 gives height 540.
        assertEquals(1080 to 540, view.width to view.height)
    }

    @Test
    @Config(qualifiers = "land")
    fun landscapeMeasuresTwiceAsTallAsWide() {
        val view = view().laidOut(1080, 700)
        // Height 700 gives width 350.
        assertEquals(350 to 700, view.width to view.height)
    }

    @Test
    fun wideViewDrawsARowOfKeysUnderAStripOfButtonsWithIcons() {
        val drawn = view().laidOut().drawn()
        val keys = (1..9).map { drawn.key(it).rect }
        assertEquals((1..9).map { "$it" }, (1..9).map { drawn.label(it).text })
        // Keys share one top edge and leave a strict gap between neighbours.
        assertTrue(keys.all { it.top == keys[0].top } && keys.zipWithNext().all { (a, b) -> a.right < b.left })
        val circles = drawn.circles().map { it.rect }
        assertEquals(6, circles.size)
        // Circles lie above the key row and may touch but not overlap.
        assertTrue(circles.all { it.centerY() < keys[0].top } && circles.zipWithNext().all { (a, b) -> a.right <= b.left })
        val icons = drawn.ops.filter { it.kind == "icon" }.map { it.rect }
        assertEquals(6, icons.size)
        // Icons come in the same order as the circles, each inside its circle's bounds.
        assertTrue(icons.zip(circles).all { (icon, circle) -> circle.contains(icon) })
    }

    @Test
    @Config(qualifiers = "land")
    fun tallViewDrawsAColumnOfKeysBesideAColumnOfButtons() {
        val drawn = view().laidOut().drawn()
        val keys = (1..9).map { drawn.key(it).rect }
        assertTrue(keys.all { it.left == keys[0].left } && keys.zipWithNext().all { (a, b) -> a.bottom < b.top })
        val circles = drawn.circles().map { it.rect }
        assertEquals(6, circles.size)
        // Circles lie left of the key column and are stacked top to bottom.
        assertTrue(circles.all { it.centerX() < keys[0].left } && circles.zipWithNext().all { (a, b) -> a.bottom <= b.top })
        assertEquals(6, drawn.ops.count { it.kind == "icon" })
    }

    @Test
    fun tapOnADigitKeyReportsItsValue() {
        val values = mutableListOf<Int>()
        val view = view { onValue { values += it } }.laidOut()
        val drawn = view.drawn()
        (1..9).forEach { view.tap(drawn.key(it).rect) }
        assertEquals((1..9).toList(), values)
    }

    @Test
    fun draftModeReportsThroughOnDraftWithFilledKeysAndTheDraftButtonLit() {
        val values = mutableListOf<Int>()
        val drafts = mutableListOf<Int>()
        // onValue returns an object that has onDraft, so the two registrations chain.
        val view = view { onValue { values += it }.onDraft { drafts += it } }.laidOut()
        view.isDraft = true
        val drawn = view.drawn()
        view.tap(drawn.key(5).rect)
        // In draft mode a tap goes only to onDraft.
        assertEquals(listOf(5) to emptyList<Int>(), drafts to values)
        assertTrue((1..9).all { drawn.key(it).paint.style == Paint.Style.FILL_AND_STROKE })
        // The fifth entry is Draft, the fifth TypeButton, so only its circle is expected filled.
        val lit = listOf(false, false, false, false, true, false)
        assertEquals(lit, drawn.circles().map { it.paint.style == Paint.Style.FILL_AND_STROKE })
        // A saved game restored before the first layout
        assertEquals(lit, view { isDraft = true }.laidOut().drawn().circles().map { it.paint.style == Paint.Style.FILL_AND_STROKE })
    }

    @Test
    fun tapWithinAButtonsCircleReportsThatButtonAndEmptySpaceNothing() {
        val clicks = mutableListOf<Any>()
        val view = view { onValue { clicks += it } }.laidOut()
        view.onButtonClick { clicks += it }
        // Tapping circle centres in draw order should yield TypeButton.entries in order, with
        // nothing sent to onValue.
        view.drawn().circles().forEach { view.tap(it.rect) }
        assertEquals(TypeButton.entries, clicks)
        clicks.clear()
        // Bottom-left corner, 2 pixels in, is expected to be empty space.
        view.tap(2f, view.height - 2f)
        // Before layout the key rects are empty, so a tap at the origin should hit nothing.
        view { onValue { clicks += it }; onButtonClick { clicks += it } }.tap(0f, 0f)
        assertEquals(emptyList<Any>(), clicks)
    }

    @Test
    fun countersShowDigitsLeftToPlaceAndFullDigitsAreDimmed() {
        val view = view().laidOut()
        // Cleared first, so the next assertion shows that setCells itself invalidates.
        shadowOf(view).clearWasInvalidated()
        // Three 1s, nine 2s, ten 4s, and no 3s.
        view.setCells(List(3) { Cell(1) } + List(9) { Cell(2) } + List(10) { Cell(4) })
        assertTrue(shadowOf(view).wasInvalidated())
        val drawn = view.drawn()
        // 9 − 3 = 6 left for digit 1; digit 3 has 9 left. Digit 2 at nine and digit 4 past nine
        // show no counter.
        assertEquals(listOf("6", null, "9", null), (1..4).map { drawn.counter(it)?.text })
        // Full digits 2 and 4 are dimmed to alpha 160.
        assertEquals(listOf(255, 160, 255, 160), (1..4).map { drawn.label(it).paint.alpha })
        GameplaySettingsManager.counter = false
        // The setting is changed without a new setCells, so the next draw is expected to read it.
        assertNull(view.drawn().counter(1))
    }

    @Test
    fun counterSitsWhereTheSettingOrTheHostPutsIt() {
        GameplaySettingsManager.counterPosition = CounterPosition.TopLeft
        val view = view().laidOut()
        val (x, y) = view.drawn().counterAt(1)
        // The counter's text origin should fall in the key's top-left quadrant.
        assertTrue(x in 0f..0.5f && y in 0f..0.5f)
        // A value set by the host is expected to replace the setting.
        view.counterPosition = CounterPosition.BottomRight
        val (x2, y2) = view.drawn().counterAt(1)
        assertTrue(x2 in 0.5f..1f && y2 in 0.5f..1f)
    }

    @Test
    fun counterFollowsItsKeyOnEveryLayout() {
        GameplaySettingsManager.counterPosition = CounterPosition.BottomRight
        // Laid out a second time at width 600, after a first layout at 1080.
        val relaidOut = view().laidOut().laidOut(600, 700)
        // The position is set before the first layout has placed any key.
        val presetBeforeLayout = view { counterPosition = CounterPosition.BottomRight }.laidOut()
        listOf(relaidOut, presetBeforeLayout).forEach {
            val (x, y) = it.drawn().counterAt(1)
            assertTrue(x in 0.5f..1f && y in 0.5f..1f)
        }
    }

    @Test
    fun selectedDigitsAreDrawnInTheActiveColours() {
        val view = view().laidOut()
        // Digits 3 and 7 are selected.
        view.setSelected(listOf(3, 7))
        val drawn = view.drawn()
        val active = listOf(3, 7)
        (1..9).forEach {
            val selected = it in active
            assertEquals(color(if (selected) R.color.keyButtonActive else R.color.keyButton), drawn.key(it).paint.color)
            // Labels use the draft text colours even outside draft mode.
            assertEquals(color(if (selected) R.color.keyTextActiveDraft else R.color.keyTextDraft), drawn.label(it).paint.color)
        }
    }

    @Test
    fun helpBadgeShowsTheCountBeforeTheAdAndNothingWithNeither() {
        val view = view().laidOut()
        view.helpCount = 2
        view.isAdLoad = true
        // A help count of 2 is shown even while an ad is loaded.
        assertEquals("2", view.drawn().badgeText())
        view.helpCount = 0
        assertEquals("AD", view.drawn().badgeText())
        view.isAdLoad = false
        // With no count and no ad, the six circles remain and no badge text is drawn.
        assertEquals(6 to null, view.drawn().let { it.circles().size to it.badgeText() })
    }
}
