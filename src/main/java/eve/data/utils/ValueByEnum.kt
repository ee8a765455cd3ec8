package eve.data.utils


/**
 * A value for each constant of an enum; [values] are in the order of the constants.
 */
class ValueByEnum<in K : Enum<*>, out V>(values: Array<out V>) {

    val values: List<V> = values.asList()

    operator fun get(key: K): V = values[key.ordinal]

}


/**
 * Returns a [ValueByEnum] with the values [init] gives for each constant of [K].
 */
inline fun <reified K : Enum<K>, V> valueByEnum(init: (K) -> V): ValueByEnum<K, V> {
    @Suppress("UNCHECKED_CAST")
    return ValueByEnum(enumValues<K>().map(init).toTypedArray<Any?>() as Array<out V>)
}
