package sudoku.neo.units

import sudoku.neo.enums.CounterPosition

/**
 * The gameplay settings that the views read, kept in memory and set by the host.
 */
object GameplaySettingsManager {
    var counter = true
    var counterPosition = CounterPosition.TopRight
}
