/*
 * The six action buttons, in the order the keyboard reports them.
 */
package sudoku.neo.enums

enum class TypeButton {
    Back, Restart, Share, Help, Draft, Clear
}
