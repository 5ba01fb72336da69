/*
 * Draws a number pad of nine keys, 1 to 9, next to a strip of six round action buttons, and turns
 * touches on them into callbacks. onMeasure forces a 2:1 box in portrait orientation and a 1:2 box
 * otherwise. onSizeChanged derives every key rectangle, text size, button position and badge
 * offset from that box. onDraw and onTouchEvent only read this stored geometry, so nothing lines
 * up before the first size change. Callers push state in through setCells, setSelected, isDraft,
 * isAdLoad and helpCount, each of which requests a redraw, and draft mode decides which callback a
 * key tap reaches.
 */
package sudoku.neo.ui.views

import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.text.TextPaint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import org.jetbrains.anko.dip
import sudoku.neo.R
import sudoku.neo.enums.CounterPosition
import sudoku.neo.enums.TypeButton
import sudoku.neo.models.Cell
import sudoku.neo.models.KeyButton
import sudoku.neo.models.KeyItem
import sudoku.neo.units.GameplaySettingsManager
import sudoku.neo.units.createVectorDrawable
import sudoku.neo.units.hit
import kotlin.math.max
import kotlin.math.min

class KeyboardView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    /**
     * Label drawn in the help button's badge while isAdLoad is set and helpCount is zero; its
     * bounds also centre that label vertically.
     */
    private val ad = "AD"
    private val colorButton = ContextCompat.getColor(context, R.color.keyButton)
    private val colorText = ContextCompat.getColor(context, R.color.keyText)
    private val colorTextDraft = ContextCompat.getColor(context, R.color.keyTextDraft)
    private val colorButtonActive = ContextCompat.getColor(context, R.color.keyButtonActive)
    private val colorTextActive = ContextCompat.getColor(context, R.color.keyTextActive)
    private val colorTextActiveDraft = ContextCompat.getColor(context, R.color.keyTextActiveDraft)
    private val colorHelpBackground = ContextCompat.getColor(context, R.color.cellHelpBackground)
    private val colorHelpFont = ContextCompat.getColor(context, R.color.cellHelpFontColor)
    /**
     * The four button paints share one stroke width of 0.8 × 2dp. FILL_AND_STROKE fills keys in
     * draft mode and the active action circle; STROKE gives the outlined look otherwise.
     */
    private val paintFull = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = colorButton
        style = Paint.Style.FILL_AND_STROKE
        strokeWidth = context.dip(2).toFloat() * 0.8f
    }
    private val paintFullActive = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = colorButtonActive
        style = Paint.Style.FILL_AND_STROKE
        strokeWidth = context.dip(2).toFloat() * 0.8f
    }
    private val paintStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = colorButton
        style = Paint.Style.STROKE
        strokeWidth = context.dip(2).toFloat() * 0.8f
    }
    private val paintStrokeActive = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = colorButtonActive
        style = Paint.Style.STROKE
        strokeWidth = context.dip(2).toFloat() * 0.8f
    }
    private val paintHelp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = colorHelpBackground
    }
    /**
     * All text paints centre horizontally, so drawText receives the key or badge centre x
     * directly. Sizes are assigned later in onSizeChanged.
     */
    private val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        color = colorText
        typeface = ResourcesCompat.getFont(context, R.font.light)
    }
    private val textPaintDraft = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        color = colorTextDraft
        typeface = ResourcesCompat.getFont(context, R.font.light)
    }
    private val textPaintActive = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        color = colorTextActive
        typeface = ResourcesCompat.getFont(context, R.font.light)
    }
    private val textPaintActiveDraft = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        color = colorTextActiveDraft
        typeface = ResourcesCompat.getFont(context, R.font.light)
    }
    private val textPaintHelp = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        color = colorHelpFont
        typeface = ResourcesCompat.getFont(context, R.font.regular)
    }
    private val textPaintHelpAd = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        color = colorHelpFont
        typeface = ResourcesCompat.getFont(context, R.font.light)
    }
    /**
     * Counter paints are slightly translucent through fixed alpha values. The key dimming in
     * onDraw only changes the key and label paints, not these.
     */
    private val textPaintCount = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        color = colorText
        alpha = 220
        typeface = ResourcesCompat.getFont(context, R.font.light)
    }
    private val textPaintDraftCount = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        color = colorTextDraft
        alpha = 220
        typeface = ResourcesCompat.getFont(context, R.font.light)
    }
    private val textPaintActiveCount = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        color = colorTextActive
        alpha = 200
        typeface = ResourcesCompat.getFont(context, R.font.light)
    }
    private val textPaintActiveDraftCount = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        color = colorTextActiveDraft
        alpha = 200
        typeface = ResourcesCompat.getFont(context, R.font.light)
    }
    /**
     * Icon drawables are nullable, and every use goes through ?., so a missing one is simply not
     * drawn or sized.
     */
    private val icButtonClear = createVectorDrawable(R.drawable.ic_button_clear)
    private val icButtonBack = createVectorDrawable(R.drawable.ic_button_back)
    private val icButtonShare = createVectorDrawable(R.drawable.ic_button_share)
    private val icButtonReload = createVectorDrawable(R.drawable.ic_button_reload)
    private val icButtonHelp = createVectorDrawable(R.drawable.ic_button_help)
    private val icButtonDraft = createVectorDrawable(R.drawable.ic_button_draft)

    /**
     * Size of one key slot along and across the key row. It stays 0 until onSizeChanged runs,
     * which also makes changeCountPosition give only its fixed offsets before layout.
     */
    private var inputSizeWidth = 0f
    private var inputSizeHeight = 0f
    /**
     * Nine keys with values 1..9 and labels "1".."9". Their rectF and pointF are filled by
     * onSizeChanged.
     */
    private var list: List<KeyItem> = List(9) { KeyItem(it + 1, (it + 1).toString(), false) }
    private var cells: List<Cell> = emptyList()
    private var onValueCallback: ((Int) -> Unit)? = null
    private var onDraftCallback: ((Int) -> Unit)? = null
    private val radius = context.dip(6).toFloat()
    /**
     * Key values to highlight; onDraw checks membership per key, so order and duplicates do not
     * matter.
     */
    private var active: List<Int> = emptyList()
    private var onButtonClickCallback: ((TypeButton) -> Unit)? = null
    private var buttons: List<KeyButton> = emptyList()
    /**
     * Diameter basis for the action buttons: the short side / 6 minus both offsets twice. The
     * drawn circle uses it as its radius.
     */
    private var buttonSize = 0f
    private var buttonSizeOffset = 0f
    /**
     * Badge centre and text anchors are relative to a button's origin, because onDraw translates
     * the canvas to button x/y before drawing them.
     */
    private var pointCenterHelp = PointF()
    private var pointTextHelp = PointF()
    private var pointTextHelpAd = PointF()
    private val marginOffset = context.dip(2).toFloat()
    private val innerOffset = context.dip(2).toFloat()
    private var buttonIconSize = 0
    private var buttonIconSizeOffset = 0f
    /**
     * Counter offset from a key's rectF top-left, computed by changeCountPosition.
     */
    private var countPosition = PointF()

    fun setCells(list: List<Cell>) {
        cells = list
        invalidate()
    }

    /**
     * Returns the view so onValue and onDraft can be chained. Key taps call this one only while
     * isDraft is false.
     */
    fun onValue(callback: (Int) -> Unit): KeyboardView {
        onValueCallback = callback
        return this
    }

    fun onDraft(callback: (Int) -> Unit): KeyboardView {
        onDraftCallback = callback
        return this
    }


    fun setSelected(list: List<Int>) {
        active = list
        invalidate()
    }

    fun onButtonClick(callback: (TypeButton) -> Unit) {
        onButtonClickCallback = callback
    }


    /**
     * Portrait example: 1080×800 available gives size min(540, 800) = 540, so the view is
     * 1080×540. Otherwise 700×1600 gives min(700, 800) = 700, so the view is 700×1400.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)
        if (context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            val size = min(widthSize / 2, heightSize)
            super.onMeasure(
                MeasureSpec.makeMeasureSpec(size * 2, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY)
            )
        } else {
            val size = min(widthSize, heightSize / 2)
            super.onMeasure(
                MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(size * 2, MeasureSpec.EXACTLY)
            )
        }
    }

    /**
     * Setting this, including from onSizeChanged, recomputes the counter offset from the current
     * key size before redrawing.
     */
    var counterPosition: CounterPosition? = null
        set(value) {
            field = value
            changeCountPosition()
            invalidate()
        }

    /**
     * Builds the counter anchor inside a key from the chosen corner or edge as fractions of the
     * key slot. Its y baseline is shifted by the "0" bounds so the digit is centred on that point.
     */
    private fun changeCountPosition() {
        val rectCount = Rect()
        textPaintCount.getTextBounds("0", 0, 1, rectCount)
        val centerOffsetYCount = rectCount.exactCenterY()
        var x = 0f
        var y = 0f
        // Pulls x back by innerOffset because rectF already starts innerOffset into the slot while
        // the fractions are of the full slot.
        x += -innerOffset
        y += -centerOffsetYCount

        // Example with a 118.2×240.8 slot and innerOffset 4: TopRight gives x = -4 + 94.56 = 90.56
        // and y = 48.16 minus the glyph centre. A null position falls to else and leaves the
        // counter at the key's top-left.
        when (counterPosition) {
            CounterPosition.TopLeft -> {
                x += inputSizeWidth * 0.2f
                y += inputSizeHeight * 0.2f
            }
            CounterPosition.TopCenter -> {
                x += inputSizeWidth / 2
                y += inputSizeHeight * 0.17f
            }
            CounterPosition.TopRight -> {
                x += inputSizeWidth * 0.8f
                y += inputSizeHeight * 0.2f
            }
            CounterPosition.MiddleLeft -> {
                x += inputSizeWidth * 0.17f
                y += inputSizeHeight / 2
            }
            CounterPosition.MiddleRight -> {
                x += inputSizeWidth * 0.82f
                y += inputSizeHeight / 2
            }
            CounterPosition.BottomLeft -> {
                x += inputSizeWidth * 0.2f
                y += inputSizeHeight * 0.8f
            }
            CounterPosition.BottomCenter -> {
                x += inputSizeWidth / 2
                y += inputSizeHeight * 0.82f
            }
            CounterPosition.BottomRight -> {
                x += inputSizeWidth * 0.8f
                y += inputSizeHeight * 0.8f
            }
            else -> {
            }
        }
        countPosition = PointF(x, y)
    }

    /**
     * Order matters: key sizes, then text sizes, then key rectangles, then buttons, then the help
     * badge, then counterPosition, because each later step reads values set by earlier ones.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Example with a 1080×540 view and 4px offsets: buttonSize = 540/6 - 16 = 74 and
        // buttonIconSize = 66.
        buttonSize = min(width, height) / 6F - innerOffset * 2 - marginOffset * 2
        buttonSizeOffset = max(width, height) / 6F - innerOffset * 2 - marginOffset * 2
        buttonIconSize = (buttonSize * 0.9f).toInt()
        buttonIconSizeOffset = buttonSize * 0.05f
        // True for a wider-than-tall view, which onMeasure produces in portrait orientation. In
        // that case keys run along the width and the buttons take a band of width/6 at the top.
        val isLandscape = w > h
        if (isLandscape) {
            // Example 1080×540: inputSizeWidth = (1080 - 16)/9 = 118.2 and inputSizeHeight = (524
            // - 180) × 0.7 = 240.8. width/6 is integer division.
            inputSizeWidth = (width - innerOffset * 2 - marginOffset * 2) / 9
            inputSizeHeight = ((height - innerOffset * 2 - marginOffset * 2) - (width / 6)) * 0.7f
        } else {
            inputSizeWidth = ((width - innerOffset * 2 - marginOffset * 2) - (height / 6)) * 0.7f
            inputSizeHeight = (height - innerOffset * 2 - marginOffset * 2) / 9
        }
        val startX: Float
        val startY: Float
        if (isLandscape) {
            // Centres the key row across, and centres it lengthwise in the space past the button
            // band. Example: startX = 8 and startY = 180 + (540 - 180 - 240.8)/2 = 239.6.
            startX = (width - (inputSizeWidth * 9)) / 2
            startY = (width / 6) + ((height - (width / 6) - inputSizeHeight) / 2)
        } else {
            startX = (height / 6) + ((width - (height / 6) - inputSizeWidth) / 2)
            startY = (height - (inputSizeHeight * 9)) / 2
        }
        // Labels take 70% and counters 33% of the smaller slot side. Example: 82.7 and 39.0 for a
        // 118.2-wide slot.
        val textSize = min(inputSizeWidth, inputSizeHeight) * 0.7f
        textPaint.textSize = textSize
        textPaintDraft.textSize = textSize
        textPaintActive.textSize = textSize
        textPaintActiveDraft.textSize = textSize
        val textSizeCount = min(inputSizeWidth, inputSizeHeight) * 0.33f
        textPaintCount.textSize = textSizeCount
        textPaintActiveCount.textSize = textSizeCount
        textPaintDraftCount.textSize = textSizeCount
        textPaintActiveDraftCount.textSize = textSizeCount
        // exactCenterY of the "0" bounds is negative because glyphs sit above the baseline.
        // Subtracting it moves the baseline down so labels look vertically centred.
        val rect = Rect()
        textPaint.getTextBounds("0", 0, 1, rect)
        val centerOffsetY = rect.exactCenterY()
        list.forEachIndexed { index, item ->
            val x = if (isLandscape) startX + (inputSizeWidth * (index % 9)) else startX
            val y = if (isLandscape) startY else startY + (inputSizeHeight * (index % 9))
            // The rectangle is inset by innerOffset on every side of the slot; the same rectangle
            // is drawn and hit-tested.
            item.rectF = RectF(
                x + innerOffset,
                y + innerOffset,
                x + innerOffset + inputSizeWidth - innerOffset * 2,
                y + innerOffset + inputSizeHeight - innerOffset * 2
            )
            item.pointF = PointF(
                x + (inputSizeWidth / 2),
                y + (inputSizeHeight / 2) - centerOffsetY
            )
        }

        icButtonBack?.setBounds(0, 0, buttonIconSize, buttonIconSize)
        icButtonReload?.setBounds(0, 0, buttonIconSize, buttonIconSize)
        icButtonShare?.setBounds(0, 0, buttonIconSize, buttonIconSize)
        icButtonHelp?.setBounds(0, 0, buttonIconSize, buttonIconSize)
        icButtonDraft?.setBounds(0, 0, buttonIconSize, buttonIconSize)
        icButtonClear?.setBounds(0, 0, buttonIconSize, buttonIconSize)

        // Rebuilt on every size change; list order sets each button's slot index. Draft's initial
        // highlight comes from isDraft.
        buttons = listOf(
            KeyButton(TypeButton.Back, icButtonBack, false),
            KeyButton(TypeButton.Restart, icButtonReload, false),
            KeyButton(TypeButton.Share, icButtonShare, false),
            KeyButton(TypeButton.Help, icButtonHelp, false),
            KeyButton(TypeButton.Draft, icButtonDraft, isDraft),
            KeyButton(TypeButton.Clear, icButtonClear, false),
        )
        // Each button gets a slot of short-side/6 along the band. Example: x = 180·i + (180 -
        // 74)/2 = 180·i + 53, with y fixed at 90.
        buttons.forEachIndexed { index, button ->
            if (isLandscape) {
                button.x = (width / 6) * index + ((width / 6).toFloat() - buttonSize) / 2
                button.y = (width / 6).toFloat() / 2
            } else {
                button.x = (height / 6).toFloat() / 2
                button.y = (height / 6) * index + ((height / 6).toFloat() - buttonSize) / 2
            }
        }

        textPaintHelp.textSize = buttonSize * 0.45f
        textPaintHelpAd.textSize = buttonSize * 0.4f
        // Places the badge to the right of and above the button origin. Example with buttonSize
        // 74: centre (88.8, -14.8) and radius 29.6.
        pointCenterHelp = PointF(buttonSize * 1.2f, -buttonSize * 0.2f)
        val x = pointCenterHelp.x
        val y = pointCenterHelp.y
        val rectHelp = Rect()
        textPaintHelp.getTextBounds("0", 0, 1, rectHelp)
        pointTextHelp = PointF(x, y - rectHelp.exactCenterY())
        val rectHelpAd = Rect()
        textPaintHelpAd.getTextBounds(ad, 0, ad.length, rectHelpAd)
        pointTextHelpAd = PointF(x, y - rectHelpAd.exactCenterY())
        // Reapplying the stored setting here runs changeCountPosition now that key sizes exist.
        counterPosition = GameplaySettingsManager.counterPosition
    }

    var isDraft: Boolean = false
        set(value) {
            field = value
            // The Draft button's highlight follows this flag, here and where onSizeChanged rebuilds
            // buttons.
            buttons.find { it.typeButton == TypeButton.Draft }?.isActive = value
            invalidate()
        }

    /**
     * Only affects drawing when helpCount is zero, since the count badge wins in onDraw.
     */
    var isAdLoad: Boolean = false
        set(value) {
            field = value
            invalidate()
        }

    var helpCount: Int = 0
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Only ACTION_DOWN is handled; other actions go straight to the default handling.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event != null) {
            if (event.action == MotionEvent.ACTION_DOWN) {
                // Keys are tested first; the button strip is checked only when no key contains the
                // touch.
                val item = list.find { it.rectF.hit(event.x, event.y) }
                if (item == null) {
                    buttons.forEach {
                        // The touch area reaches half a button beyond the icon on every side
                        val rectF = RectF(
                            it.x - buttonSize * 0.5f,
                            it.y - buttonSize * 0.5f,
                            it.x + buttonSize * 1.5f,
                            it.y + buttonSize * 1.5f,
                        )
                        if (rectF.hit(event.x, event.y)) {
                            // The first matching button fires and stops the search. Draft mode is
                            // not toggled here; the callback owner sets isDraft.
                            onButtonClickCallback?.invoke(it.typeButton)
                            return false
                        }
                    }
                    return false
                }
                // The same key tap goes to the draft callback or the value callback depending on
                // the current mode.
                if (isDraft) {
                    onDraftCallback?.invoke(item.value)
                } else {
                    onValueCallback?.invoke(item.value)
                }
                invalidate()
            }
        }
        return super.onTouchEvent(event)
    }

    override fun onDraw(canvas: Canvas) {
        list.forEach { buttonNumber ->
            val paint = if (active.contains(buttonNumber.value)) {
                if (isDraft) paintFullActive else paintStrokeActive
            } else {
                if (isDraft) paintFull else paintStroke
            }
            val textPaint = if (active.contains(buttonNumber.value)) {
                if (isDraft) textPaintActive else textPaintActiveDraft
            } else {
                if (isDraft) this.textPaint else textPaintDraft
            }
            val textPaintCount = if (active.contains(buttonNumber.value)) {
                if (isDraft) textPaintActiveCount else textPaintActiveDraftCount
            } else {
                if (isDraft) this.textPaintCount else textPaintDraftCount
            }
            // A value present 9 or more times in cells dims its key and label to alpha 160. Alpha
            // is reset for every key because these paint objects are shared across keys.
            if (cells.count { it.value == buttonNumber.value } < 9) {
                paint.alpha = 255
                textPaint.alpha = 255
            } else {
                paint.alpha = 160
                textPaint.alpha = 160
            }
            canvas.drawRoundRect(buttonNumber.rectF, radius, radius, paint)
            canvas.drawText(buttonNumber.name, buttonNumber.pointF.x, buttonNumber.pointF.y, textPaint)
            if (GameplaySettingsManager.counter) {
                val countNumber = cells.count { it.value == buttonNumber.value }
                // Remaining count: 9 minus occurrences, floored at 0. Nothing is drawn at 0. For
                // example, 6 placed cells show 3.
                val count = max(9 - countNumber, 0)
                if (count > 0) {
                    canvas.drawText(
                        count.toString(),
                        (buttonNumber.rectF.left + countPosition.x),
                        buttonNumber.rectF.top + countPosition.y,
                        textPaintCount
                    )
                }
            }
        }
        // The button circles share paintFull and paintStroke with the keys, so a dimmed last key
        // must not carry over to them.
        paintFull.alpha = 255
        paintStroke.alpha = 255
        buttons.forEach {
            canvas.save()
            canvas.translate(it.x, it.y)
            // After translating, the circle is centred half a button into the slot with radius
            // buttonSize, so it spans twice the icon size.
            canvas.drawCircle(
                buttonSize / 2,
                buttonSize / 2,
                buttonSize,
                if (it.isActive) paintFull else paintStroke
            )
            if (it.typeButton == TypeButton.Help) {
                // Badge priority: a positive helpCount shows the number; otherwise the ad label
                // shows if isAdLoad; otherwise there is no badge.
                when {
                    helpCount > 0 -> {
                        canvas.drawCircle(
                            pointCenterHelp.x,
                            pointCenterHelp.y,
                            buttonSize * 0.4f,
                            paintHelp
                        )
                        canvas.drawText(
                            "$helpCount",
                            pointTextHelp.x,
                            pointTextHelp.y,
                            textPaintHelp
                        )
                    }
                    isAdLoad -> {
                        canvas.drawCircle(
                            pointCenterHelp.x,
                            pointCenterHelp.y,
                            buttonSize * 0.4f,
                            paintHelp
                        )
                        canvas.drawText(
                            ad,
                            pointTextHelpAd.x,
                            pointTextHelpAd.y,
                            textPaintHelpAd
                        )
                    }
                }
            }
            // Shifts by 5% so the 90% icon sits centred within the buttonSize square.
            canvas.translate(buttonIconSizeOffset, buttonIconSizeOffset)
            // An active button's circle is filled with the button colour, so its icon is tinted
            // with the text colour to stay visible.
            it.vdc?.setTint(if (it.isActive) colorText else colorButton)
            it.vdc?.draw(canvas)
            canvas.restore()
        }
        super.onDraw(canvas)
    }
}
