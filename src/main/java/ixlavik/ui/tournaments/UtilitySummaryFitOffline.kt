/*
 * Exposes the UtilityCounts::offline reference under an internal file-level name.
 */
package ixlavik.ui.tournaments

internal val UtilitySummaryFitOffline = UtilityCounts::offline
