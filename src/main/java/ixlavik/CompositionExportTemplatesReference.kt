/*
 * Binds compositionExportTemplates of one StoredSettings object, letting generic code read it with
 * get and replace it with set.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class CompositionExportTemplatesReference(
    receiver: Any?,
) : MutablePropertyReference0Impl(
    receiver,
    StoredSettings::class.java,
    "compositionExportTemplates",
    "getCompositionExportTemplates()Ltheorycrafter/CompositionExportTemplatesSettings;",
    0,
) {
    public override fun get(): Any? = (receiver as StoredSettings).compositionExportTemplates

    public override fun set(value: Any?) {
        (receiver as StoredSettings).compositionExportTemplates = value as CompositionExportTemplatesSettings
    }
}
