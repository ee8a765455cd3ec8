/*
 * Runs a block and returns its result, printing to standard output how long it took.
 */
package ixlavik.utils

import kotlin.time.DurationUnit
import kotlin.time.measureTimedValue

inline fun <T> timeAction(
    actionName: String,
    unit: DurationUnit = DurationUnit.MILLISECONDS,
    decimals: Int = 0,
    block: () -> T,
): T {
    val (result, took) = measureTimedValue {
        block()
    }

    // With the defaults this prints whole milliseconds.
    println("$actionName took ${took.toString(unit, decimals)}")
    return result
}
