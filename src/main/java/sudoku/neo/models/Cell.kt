package sudoku.neo.models

/**
 * A cell of the board; value holds its digit.
 */
class Cell(var value: Int)
