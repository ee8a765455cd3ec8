/*
 * Computes a value for a module through a supplied function, formats it as display text, and
 * returns null when there is nothing to show. Nothing is shown when the module's state is below a
 * minimum or when the value is null. When a module count is present, the single-module value is
 * first combined through multiModuleValue before formatting. The secondary constructor and the
 * four fromProperty factories all end up in the primary constructor. They differ only in whether
 * the formatter takes the condensed flag and whether the property getter takes the fit.
 */
package ixlavik.ui.fiteditor.effects

import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.fitting.items.Module

/**
 * EffectSource for modules that displays a value computed from the module, formatted by [formatValue].
 * When the module info stands for several modules, the value is combined with [multiModuleValue].
 */
internal class ModulePropertyEffectSource<T>(
    val value: (fit: Fit, module: Module) -> T?,
    private val minModuleState: Module.State = Module.State.ACTIVE,
    description: String,
    private val multiModuleValue: ((T, moduleCount: Int) -> T)? = null,
    private val formatValue: (T, isCondensed: Boolean) -> String,
) : DisplayedEffectSource<ModuleInfo>(description) {
    /**
     * Accepts a formatter that ignores condensation and wraps it in a two-argument lambda that
     * discards the flag.
     */
    constructor(
        value: (fit: Fit, module: Module) -> T?,
        minModuleState: Module.State = Module.State.ACTIVE,
        description: String,
        multiModuleValue: ((T, moduleCount: Int) -> T)? = null,
        formatValue: (T) -> String,
    ) : this(
        value,
        minModuleState,
        description,
        multiModuleValue,
        { v, _ -> formatValue(v) },
    )

    override fun valueOrMissingText(
        fit: Fit,
        affectingItemInfo: ModuleInfo,
        isCondensedDesc: Boolean,
    ): ValueOrMissing? {
        val module = affectingItemInfo.module
        val moduleCount = affectingItemInfo.moduleCount

        // States are compared by their ordering, so any state ordered before minModuleState
        // (ACTIVE by default) hides the effect.
        if (module.state < minModuleState) {
            return null
        }

        val value =
            value(fit, module) ?: return null

        // A non-null moduleCount requires multiModuleValue to have been given, or the !! throws.
        // For example, with SummedDouble, a value of 5.0 and a count of 3 become 15.0, while
        // NonCumulative returns 5.0 unchanged.
        val multiValue =
            if (moduleCount != null) {
                multiModuleValue!!(value, moduleCount)
            } else {
                value
            }

        // The condensed flag reaches the formatter unchanged; the secondary constructor's adapter
        // simply drops it.
        return valueOr(formatValue(multiValue, isCondensedDesc), null)
    }

    /**
     * Each factory turns an AttributeProperty getter into a value function that reads the
     * property's value. A null property therefore yields a null value, and the effect is hidden.
     */
    companion object {
        fun <T> fromProperty(
            property: (fit: Fit, module: Module) -> AttributeProperty<T>?,
            minModuleState: Module.State = Module.State.ACTIVE,
            description: String,
            multiModuleValue: ((T, moduleCount: Int) -> T)? = null,
            formatValue: (T, isCondensed: Boolean) -> String,
        ) = ModulePropertyEffectSource(
            { fit, module -> property(fit, module)?.value },
            minModuleState,
            description,
            multiModuleValue,
            formatValue,
        )

        /**
         * Same as the previous overload, but the getter needs only the module, so the fit is
         * ignored.
         */
        fun <T> fromProperty(
            property: (module: Module) -> AttributeProperty<T>?,
            minModuleState: Module.State = Module.State.ACTIVE,
            description: String,
            multiModuleValue: ((T, moduleCount: Int) -> T)? = null,
            formatValue: (T, isCondensed: Boolean) -> String,
        ) = ModulePropertyEffectSource(
            { _, module -> property(module)?.value },
            minModuleState,
            description,
            multiModuleValue,
            formatValue,
        )

        /**
         * Takes a single-argument formatter; the call resolves to the secondary constructor, which
         * adapts it.
         */
        fun <T> fromProperty(
            property: (fit: Fit, module: Module) -> AttributeProperty<T>?,
            minModuleState: Module.State = Module.State.ACTIVE,
            description: String,
            multiModuleValue: ((T, moduleCount: Int) -> T)? = null,
            formatValue: (T) -> String,
        ) = ModulePropertyEffectSource(
            { fit, module -> property(fit, module)?.value },
            minModuleState,
            description,
            multiModuleValue,
            formatValue,
        )

        /**
         * Combines the module-only getter with the single-argument formatter.
         */
        fun <T> fromProperty(
            property: (module: Module) -> AttributeProperty<T>?,
            minModuleState: Module.State = Module.State.ACTIVE,
            description: String,
            multiModuleValue: ((T, moduleCount: Int) -> T)? = null,
            formatValue: (T) -> String,
        ) = ModulePropertyEffectSource(
            { _, module -> property(module)?.value },
            minModuleState,
            description,
            multiModuleValue,
            formatValue,
        )
    }
}
