/*
 * Small helpers for the views: loading a drawable by resource id, and testing a point against a
 * rectangle.
 */
package sudoku.neo.units

import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.view.View
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat

fun View.createVectorDrawable(@DrawableRes id: Int): Drawable? = ContextCompat.getDrawable(context, id)

fun RectF.hit(x: Float, y: Float): Boolean = contains(x, y)
