/*
 * Holds the same UtilityCounts::online reference as UtilitySummaryFitOnline, internally scoped.
 */
package ixlavik.ui.tournaments

internal val UtilitySummaryLinesOnline = UtilityCounts::online
