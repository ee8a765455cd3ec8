package ixlavik.ui.graphs

/**
 * Which charges the damage graph shows the damage of.
 */
enum class AmmoSelection {
    Loaded, All,
}
