/*
 * Binds compositionExportOptions of one StoredSettings object for untyped access, where get reads
 * the value and set replaces it.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class CompositionExportOptionsReference(
    receiver: Any?,
) : MutablePropertyReference0Impl(
    receiver,
    StoredSettings::class.java,
    "compositionExportOptions",
    "getCompositionExportOptions()Ltheorycrafter/CompositionExportOptionSettings;",
    0,
) {
    public override fun get(): Any? = (receiver as StoredSettings).compositionExportOptions

    public override fun set(value: Any?) {
        (receiver as StoredSettings).compositionExportOptions = value as CompositionExportOptionSettings
    }
}
