/*
 * Binds colorThemeStyle of one StoredSettings object so get and set read and write it on that
 * receiver.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class ColorThemeStyleReference(
    receiver: Any?,
) : MutablePropertyReference0Impl(
    receiver,
    StoredSettings::class.java,
    "colorThemeStyle",
    "getColorThemeStyle()Ltheorycrafter/ColorThemeStyle;",
    0,
) {
    public override fun get(): Any? = (receiver as StoredSettings).colorThemeStyle

    public override fun set(value: Any?) {
        (receiver as StoredSettings).colorThemeStyle = value as ColorThemeStyle
    }
}
