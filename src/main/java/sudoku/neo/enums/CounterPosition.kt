/*
 * Eight spots around a key's edge where a digit's counter can sit.
 */
package sudoku.neo.enums

enum class CounterPosition {
    TopLeft, TopCenter, TopRight, MiddleLeft, MiddleRight, BottomLeft, BottomCenter, BottomRight
}
