/*
 * Holds the same UtilityCounts::offline reference as UtilitySummaryFitOffline, internally scoped.
 */
package ixlavik.ui.tournaments

internal val UtilitySummaryLinesOffline = UtilityCounts::offline
