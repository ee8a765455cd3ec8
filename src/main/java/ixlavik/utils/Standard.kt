package ixlavik.utils

import kotlin.time.Clock
import kotlin.time.ExperimentalTime

/**
 * When condition is false, the receiver itself is returned, typed as R.
 */
inline fun <T: R, R> T.applyIf(condition: Boolean, block: T.() -> R): R {
    return if (condition) {
        this.block()
    } else {
        this
    }
}

@OptIn(ExperimentalTime::class)
fun currentTimeMillis() = Clock.System.now().toEpochMilliseconds()

/**
 * The average of [a] and [b], where [a] weighs [weightOfA] and [b] the rest of 1.
 */
fun weightedAverage(a: Double, b: Double, weightOfA: Double) = a * weightOfA + b * (1 - weightOfA)
