/*
 * Exposes the UtilityCounts::online reference under an internal file-level name.
 */
package ixlavik.ui.tournaments

internal val UtilitySummaryFitOnline = UtilityCounts::online
