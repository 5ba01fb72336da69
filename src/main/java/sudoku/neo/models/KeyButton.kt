package sudoku.neo.models

import android.graphics.drawable.Drawable
import sudoku.neo.enums.TypeButton

/**
 * An action button; vdc is its icon, and x and y the top-left corner of the icon square.
 */
class KeyButton(val typeButton: TypeButton, val vdc: Drawable?, var isActive: Boolean) {
    var x = 0f
    var y = 0f
}
