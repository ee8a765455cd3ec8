package ixlavik.utils

import androidx.compose.runtime.MutableState
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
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

/**
 * A delegate to the state's value that calls [onSet] with each value set.
 */
fun <T> MutableState<T>.onSet(onSet: (T) -> Unit): ReadWriteProperty<Any?, T> = object : ReadWriteProperty<Any?, T> {
    override fun getValue(thisRef: Any?, property: KProperty<*>) = value

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        this@onSet.value = value
        onSet(value)
    }
}
