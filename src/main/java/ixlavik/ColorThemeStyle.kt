/*
 * Three color theme choices: System, Light and Dark.
 */
package ixlavik

enum class ColorThemeStyle {
    System, Light, Dark,
}
