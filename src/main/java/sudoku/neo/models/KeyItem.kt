package sudoku.neo.models

import android.graphics.PointF
import android.graphics.RectF

/**
 * A digit key. rectF and pointF stay empty until the view is laid out, so nothing hits the key before.
 */
class KeyItem(val value: Int, val name: String, var isActive: Boolean) {
    var rectF = RectF()
    var pointF = PointF()
}
