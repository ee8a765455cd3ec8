/*
 * Defines named scoring goals that a fit optimizer evaluates, each bundling a score function over
 * a Fit, an optional module filter, flags for offering active-module and RAH inclusion choices,
 * optional extra Compose UI and a temperature range derived from a fit. The companion object
 * provides single EHP and resistance goals and combines two goals through dualOptimizationGoal.
 * That function scales each goal's score by the other goal's score on the original fit and
 * averages the two with a weight held in Compose state. The combined score, slider text and
 * temperature range all read that one weight, so moving the slider changes all three together.
 */
package ixlavik.optimizer

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import compose.utils.LocalEnabled
import eve.data.DamageType
import eve.data.EveData
import eve.data.asHitPoints
import eve.data.toDecimalWithSignificantDigitsAtMost
import eve.data.types.ModuleType
import ixlavik.fitting.Fit
import ixlavik.fitting.resistFactor
import ixlavik.utils.weightedAverage
import kotlin.math.log10
import kotlin.math.pow

/**
 * Describes an optimization goal.
 *
 * @property defaultTempRange The temperature range that provides good results for this goal. If this goal is combined with another goal, this
 * goal's default temperature range will produce the default temperature range for the combined goal.
 */
class OptimizationGoal(
    val name: String,
    val score: (Fit) -> Double,
    val moduleFilter: (context(EveData) (ModuleType) -> Boolean)? = null,
    val activeModulesInclusionChoice: Boolean = false,
    val rahInclusionChoice: Boolean = false,
    val extraUi: (@Composable ColumnScope.() -> Unit)? = null,
    val defaultTempRange: (Fit) -> ClosedFloatingPointRange<Double>,
) : ScoreFunction {

    /**
     * Creates a goal which always has the given default temperature range.
     */
    constructor(
        name: String,
        score: (Fit) -> Double,
        moduleFilter: (context(EveData) (ModuleType) -> Boolean)? = null,
        activeModulesInclusionChoice: Boolean = false,
        rahInclusionChoice: Boolean = false,
        extraUi: (@Composable ColumnScope.() -> Unit)? = null,
        defaultTempRange: ClosedFloatingPointRange<Double>
    ) : this(name, score, moduleFilter, activeModulesInclusionChoice, rahInclusionChoice, extraUi, { defaultTempRange })

    /**
     * Delegates to the score lambda, so callers that only know ScoreFunction evaluate combined
     * goals and simple goals the same way.
     */
    override fun eval(fit: Fit) = score(fit)

    /**
     * Shield and armor variants share names such as "Lowest resistance", so the text alone does
     * not tell them apart.
     */
    override fun toString() = name

    companion object {

        /**
         * Fixed range shared by the four resistance goals; unlike the EHP goals, it does not
         * depend on the fit.
         */
        private val ResistanceOptimizationDefaultTempRange = 0.01..100.0

        /**
         * Weighted combination of total (or shield) EHP and average (or lowest) shield resistance factor.
         */
        fun ehpAndShieldResistance(originalFit: Fit, useLowestResistance: Boolean, useShieldEhp: Boolean): OptimizationGoal =
            ehpAndResistance(
                originalFit,
                "${if (useShieldEhp) "Shield EHP" else "Total EHP"} & ${if (useLowestResistance) "lowest" else "average"} resistance",
                if (useLowestResistance) LowestShieldResistance else ShieldResistanceFactor,
                if (useShieldEhp) ShieldEhp else TotalEhp
            )

        /**
         * Weighted combination of total (or armor) EHP and average (or lowest) armor resistance factor.
         */
        fun ehpAndArmorResistance(originalFit: Fit, useLowestResistance: Boolean, useArmorEhp: Boolean): OptimizationGoal =
            ehpAndResistance(
                originalFit,
                "${if (useArmorEhp) "Armor EHP" else "Total EHP"} & ${if (useLowestResistance) "lowest" else "average"} resistance",
                if (useLowestResistance) LowestArmorResistance else ArmorResistanceFactor,
                if (useArmorEhp) ArmorEhp else TotalEhp
            )

        /**
         * EHP is passed as goal 1 and resistance as goal 2, so the ratio given to the balance text
         * is resistance relative to EHP, each term already scaled by the other's original score.
         */
        private fun ehpAndResistance(
            originalFit: Fit,
            name: String,
            resistanceGoal: OptimizationGoal,
            ehpGoal: OptimizationGoal
        ): OptimizationGoal =
            dualOptimizationGoal(originalFit, name, ehpGoal, "EHP", resistanceGoal, "Resistance") { ehpToResistance ->
                when {
                    // The ratio is infinite when the weight is 1.0, because the denominator (1 -
                    // weight) * goal1Scale becomes zero.
                    ehpToResistance.isInfinite() -> "EHP only"
                    // The ratio is zero when the weight is 0.0 or when the original resistance
                    // score is zero.
                    ehpToResistance == 0.0 -> "Resistance only"
                    else -> {
                        // Takes the power of ten at or below the original EHP; for example, EHP
                        // 45,000 gives log10 ≈ 4.65, truncated to 4, so 10,000, and a ratio of
                        // 0.00003 then equates 10,000 HP with 0.3 of resistance factor.
                        val ehpScale = 10.0.pow(log10(ehpGoal.eval(originalFit)).toInt())
                        "${ehpScale.asHitPoints(true)} = ${toDecimalWithSignificantDigitsAtMost(ehpScale * ehpToResistance, 2)} " +
                                "of resistance factor"
                    }
                }
            }

        /**
         * Weighted combination of two other goals.
         *
         * @param balanceText A function that gets the ratio of goal 2 to goal 1, and returns text describing the balance.
         */
        fun dualOptimizationGoal(
            originalFit: Fit,
            name: String,
            goal1: OptimizationGoal,
            goal1Label: String,
            goal2: OptimizationGoal,
            goal2Label: String,
            defaultWeight: Double = 0.5,
            balanceText: (Double) -> String
        ): OptimizationGoal {
            // Each goal's score on the original fit scales the other goal, so both averaged terms
            // start equal. With EHP 50,000 and resist factor 2, both terms are 100,000 on the
            // original fit. The weight therefore balances relative change rather than raw
            // magnitude. If either scale is zero, the other goal's term stays zero for every fit.
            val goal1Scale = goal1.eval(originalFit)
            val goal2Scale = goal2.eval(originalFit)
            // The score, UI and temperature lambdas capture this state and the slider writes to
            // it, so each evaluation uses whatever weight is current at call time.
            val weight = mutableStateOf(defaultWeight)

            return OptimizationGoal(
                name,
                { fit ->
                    weightedAverage(goal1.eval(fit) * goal2Scale, goal2.eval(fit) * goal1Scale, weight.value)
                },
                goal1.moduleFilter.let { filter1 ->
                    val filter2 = goal2.moduleFilter
                    // When only one goal has a filter, that filter is used unchanged. When neither
                    // has one, the result is null. When both have filters, a module passes if
                    // either filter accepts it.
                    when {
                        filter1 == null -> filter2
                        filter2 == null -> filter1
                        else -> { moduleType -> filter1(moduleType) || filter2(moduleType) }
                    }
                },
                goal1.activeModulesInclusionChoice || goal2.activeModulesInclusionChoice,
                goal1.rahInclusionChoice || goal2.rahInclusionChoice,
                extraUi = {
                    BiWeightSlider(
                        weight, defaultWeight,
                        goal1Label, goal2Label,
                        balanceText(weight.value * goal2Scale / ((1.0 - weight.value) * goal1Scale)),
                        LocalEnabled.current
                    )
                },
                defaultTempRange = { fit ->
                    val t1 = goal1.defaultTempRange(fit)
                    val t2 = goal2.defaultTempRange(fit)
                    weightedAverage(t1.start * goal2Scale, t2.start * goal1Scale, weight.value)..
                            weightedAverage(t1.endInclusive * goal2Scale, t2.endInclusive * goal1Scale, weight.value)
                }
            )
        }

        /**
         * Total EHP
         */
        val TotalEhp = OptimizationGoal(
            name = "Total EHP",
            score = { it.defenses.ehp },
            moduleFilter = { canImproveEhp(it) },
            activeModulesInclusionChoice = true,
            rahInclusionChoice = true
        ) { fit ->
            val ehpVal = fit.defenses.ehp
            // The range spans two orders of magnitude each way around the given fit's EHP; for
            // example, 20,000 EHP gives 200..2,000,000.
            ehpVal / 100..ehpVal * 100
        }

        /**
         * Shield EHP
         */
        val ShieldEhp = OptimizationGoal(
            name = "Shield EHP",
            score = { it.defenses.shield.ehp },
            moduleFilter = { canImproveShieldEhp(it) },
            activeModulesInclusionChoice = true
        ) { fit ->
            val ehpVal = fit.defenses.shield.ehp
            // Uses the same hundredfold spread as the total EHP goal, but based on shield EHP
            // only.
            ehpVal / 100..ehpVal * 100
        }

        /**
         * Armor EHP
         */
        val ArmorEhp = OptimizationGoal(
            name = "Armor EHP",
            score = { it.defenses.armor.ehp },
            moduleFilter = { canImproveArmorEhp(it) },
            activeModulesInclusionChoice = true,
            rahInclusionChoice = true
        ) { fit ->
            val ehpVal = fit.defenses.armor.ehp
            // Uses the same hundredfold spread, based on armor EHP only.
            ehpVal / 100..ehpVal * 100
        }

        /**
         * Shield resistance (minimum factor over all damage types)
         */
        val LowestShieldResistance = OptimizationGoal(
            name = "Lowest resistance",
            score = { fit -> DamageType.entries.minOf { resistFactor(fit.defenses.shield.resonances[it].doubleValue) } },
            moduleFilter = { canImproveShieldResists(it) },
            activeModulesInclusionChoice = true,
            defaultTempRange = ResistanceOptimizationDefaultTempRange
        )

        /**
         * Armor resistance (minimum factor over all damage types)
         */
        val LowestArmorResistance = OptimizationGoal(
            name = "Lowest resistance",
            score = { fit -> DamageType.entries.minOf { resistFactor(fit.defenses.armor.resonances[it].doubleValue) } },
            moduleFilter = { canImproveArmorResists(it) },
            activeModulesInclusionChoice = true,
            rahInclusionChoice = true,
            defaultTempRange = ResistanceOptimizationDefaultTempRange
        )

        /**
         * Shield resistance (average factor over all damage types)
         */
        val ShieldResistanceFactor = OptimizationGoal(
            name = "Average resistance",
            score = { it.defenses.shield.resistFactor },
            moduleFilter = { canImproveShieldResists(it) },
            activeModulesInclusionChoice = true,
            defaultTempRange = ResistanceOptimizationDefaultTempRange
        )

        /**
         * Armor resistance (average factor over all damage types)
         */
        val ArmorResistanceFactor = OptimizationGoal(
            name = "Average resistance",
            score = { it.defenses.armor.resistFactor },
            moduleFilter = { canImproveArmorResists(it) },
            activeModulesInclusionChoice = true,
            rahInclusionChoice = true,
            defaultTempRange = ResistanceOptimizationDefaultTempRange
        )
    }
}
