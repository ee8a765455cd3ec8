package ixlavik.ui.fiteditor.effects

import eve.data.MiningInfo

/**
 * Functions that compute the combined value of several identical modules from the value of a single one.
 */
internal object MultiModuleValueFunctions {
    private val NON_CUMULATIVE: (value: Any, moduleCount: Int) -> Any = { value, _ ->
        value
    }

    /**
     * One untyped lambda is shared for every T. The unchecked cast holds because the lambda only
     * returns its argument.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> NonCumulative(): (value: T, moduleCount: Int) -> T =
        NON_CUMULATIVE as (value: T, moduleCount: Int) -> T

    /**
     * For example, 2.5 with 3 modules gives 7.5.
     */
    val SummedDouble: (value: Double, moduleCount: Int) -> Double =
        { value, moduleCount -> value * moduleCount }

    val SummedMiningInfo: (miningInfo: MiningInfo, moduleCount: Int) -> MiningInfo =
        { miningInfo, moduleCount -> miningInfo * moduleCount }
}
