/*
 * Builds a two-column stats table showing signature radius, capacitor, drone control range and fit
 * price. Signature, capacitor and drone values are read directly from the fit. The price comes
 * from fitPriceInfo, which returns null when no item prices are available, and each price category
 * is computed in its own derived state. Categories are summed into a total and turned into tooltip
 * rows, with a footnote added when the total is marked unknown or overridden.
 */
package ixlavik.ui.fitstats

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember

import eve.data.asCapacitorEnergy
import eve.data.asCapacitorEnergyPerSecond
import eve.data.asDistance
import eve.data.asIsk
import eve.data.asSignatureRadius
import eve.data.fractionAsPercentage
import eve.data.millisAsTime
import eve.data.resonanceAsResistancePercentageWithPrecisionAtMost

import ixlavik.EveItemPrices
import ixlavik.ItemsPriceInfo
import ixlavik.IxlavikContext
import ixlavik.chargesPrice
import ixlavik.fitting.CapacitorStability
import ixlavik.fitting.Fit
import ixlavik.priceInfo
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.widgets.ValueWithDescription

@Composable
fun MiscStats(fit: Fit) {
    val signatureRadius = fit.ship.signatureRadius.value.toDouble()
    val capacitorStability = fit.capacitor.stability
    val capacitorCapacity = fit.capacitor.capacity.value.toDouble()
    val capacitorPeakRechargeRate = fit.capacitor.peakRechargeRate
    val droneControlRange = fit.drones.controlRange.value.toDouble()

    val energyNeutralizationResonance = fit.electronicWarfare.energyNeutralizationResistance.value.toDouble()
    // A resonance of exactly 1.0 gets no tooltip row. The resulting null is then dropped by
    // listOfNotNull in the capacitor tooltips, while any other value is formatted with at most
    // zero decimal places.
    val energyNeutralizationTooltip = if (energyNeutralizationResonance != 1.0) {
        ValueWithDescription(
            value = resonanceAsResistancePercentageWithPrecisionAtMost(energyNeutralizationResonance, 0),
            description = "resistance to energy neutralization"
        )
    } else {
        null
    }

    val priceInfo = fitPriceInfo(fit)

    val signatureStat = Stat(
        label = "Signature Radius",
        value = signatureRadius.asSignatureRadius(true)
    )

    val capacitorStat = Stat(
        label = "Capacitor",
        value = capacitorStability.displayText(),
        tooltips = listOfNotNull(
            ValueWithDescription(capacitorCapacity.asCapacitorEnergy(), "capacity"),
            ValueWithDescription(asCapacitorEnergyPerSecond(capacitorStability.capGain + capacitorPeakRechargeRate), "peak gain"),
            ValueWithDescription(asCapacitorEnergyPerSecond(capacitorStability.capDrain), "average drain"),
            ValueWithDescription(asCapacitorEnergyPerSecond(capacitorPeakRechargeRate), "peak recharge rate"),
            energyNeutralizationTooltip
        )
    )

    val droneStat = Stat(
        label = "Drone Control",
        value = droneControlRange.asDistance(true)
    )
    
    val priceStat = Stat(
        label = "Fit Price",
        value = priceInfo?.total?.toDisplayString(true) ?: "Fetching…",
        tooltips = when (priceInfo) {
            // With no prices the stat shows "Fetching…" and has neither tooltip rows nor extra
            // content.
            null -> emptyList()
            else -> {
                // The subsystems row drops out when the fit has no subsystem map, because its
                // price info is then null.
                listOfNotNull(
                    priceInfo.ship.priceDescription("ship"),
                    priceInfo.subsystems?.priceDescription("subsystems"),
                    priceInfo.modules.priceDescription("modules and rigs"),
                    priceInfo.charges.priceDescription("charges and scripts"),
                    priceInfo.drones.priceDescription("drones"),
                    priceInfo.implants.priceDescription("implants"),
                    priceInfo.boosters.priceDescription("boosters"),
                    priceInfo.cargo.priceDescription("cargo")
                )
            }
        },
        tooltipsExtraContent = when (priceInfo) {
            null -> null
            else ->
                if (priceInfo.total.priceIsUnknown || priceInfo.total.priceIsOverride) {
                    {
                        Text(
                            text = buildString {
                                if (priceInfo.total.priceIsUnknown) appendLine("*some prices unknown")
                                if (priceInfo.total.priceIsOverride) appendLine("†some prices overridden")
                            }.trim(),
                            style = IxlavikTheme.textStyles.footnote
                        )
                    }
                } else {
                    null
                }
        }
    )

    // The argument order decides where each stat sits in the two-column table.
    StatsTable(columns = 2, signatureStat, capacitorStat, droneStat, priceStat)
}

/**
 * For stable capacitors, a minimum relative capacity of 0.45 is shown as a percentage with zero
 * decimals. For unstable ones, timeUntilDepleted is multiplied by 1000 because millisAsTime takes
 * milliseconds, so 90.5 becomes 90500.
 */
private fun CapacitorStability.displayText() =
    when (this) {
        is CapacitorStability.Stable -> "Stable at ${minCapacityRelative.fractionAsPercentage(0)}"
        is CapacitorStability.Unstable -> "Lasts ${(timeUntilDepleted * 1000.0).millisAsTime()}"
    }

@Composable
private fun fitPriceInfo(fit: Fit): FitPriceInfo? {
    // Without loaded item prices the whole price computation is skipped, and the caller shows the
    // fetching text.
    val prices = IxlavikContext.eveItemPrices ?: return null

    // The ship price is recomputed on every composition instead of being held in a remembered
    // derived state like the other categories.
    val shipPriceInfo = prices.priceInfo(fit.ship)

    val subsystemsPriceInfo by rememberDerivedPriceComputationState(fit, prices) {
        fit.subsystemByKind?.values?.let { prices.priceInfo(it) }
    }

    val modulesPriceInfo by rememberDerivedPriceComputationState(fit, prices) {
        prices.priceInfo(fit.modules)
    }

    val chargesPriceInfo by rememberDerivedPriceComputationState(fit, prices) {
        prices.chargesPrice(fit.modules)
    }

    val dronesPriceInfo by rememberDerivedPriceComputationState(fit, prices) {
        prices.priceInfo(fit.drones)
    }

    val implantsPriceInfo by rememberDerivedPriceComputationState(fit, prices) {
        prices.priceInfo(fit.implants)
    }

    val boostersPriceInfo by rememberDerivedPriceComputationState(fit, prices) {
        prices.priceInfo(fit.boosters)
    }

    val cargoPriceInfo by rememberDerivedPriceComputationState(fit, prices) {
        prices.priceInfo(fit.cargohold)
    }

    // The total is a chained sum of every category, so each one must be included here as well as
    // in FitPriceInfo.
    val totalPriceInfo = shipPriceInfo
        .plus(subsystemsPriceInfo)
        .plus(modulesPriceInfo)
        .plus(chargesPriceInfo)
        .plus(dronesPriceInfo)
        .plus(implantsPriceInfo)
        .plus(boostersPriceInfo)
        .plus(cargoPriceInfo)

    return FitPriceInfo(
        total = totalPriceInfo,
        ship = shipPriceInfo,
        subsystems = subsystemsPriceInfo,
        modules = modulesPriceInfo,
        charges = chargesPriceInfo,
        drones = dronesPriceInfo,
        implants = implantsPriceInfo,
        boosters = boostersPriceInfo,
        cargo = cargoPriceInfo
    )
}

/**
 * The price of a fit, in total and by the categories of its items.
 */
private class FitPriceInfo(
    val total: ItemsPriceInfo,
    val ship: ItemsPriceInfo,
    val subsystems: ItemsPriceInfo?,
    val modules: ItemsPriceInfo,
    val charges: ItemsPriceInfo,
    val drones: ItemsPriceInfo,
    val implants: ItemsPriceInfo,
    val boosters: ItemsPriceInfo,
    val cargo: ItemsPriceInfo,
)

/**
 * Remembers a derived state running [computation] with [prices]; the state is recreated when the fit or the prices
 * change.
 */
@Composable
private fun <T> rememberDerivedPriceComputationState(
    fit: Fit,
    prices: EveItemPrices,
    computation: EveItemPrices.() -> T
): State<T> {
    /**
     * Keying remember on both fit and prices discards the derived state whenever either changes.
     * Between such changes, derivedStateOf recomputes only when snapshot state read inside the
     * computation changes.
     */
    return remember(fit, prices) {
        derivedStateOf {
            prices.computation()
        }
    }
}

/**
 * The uncertainty suffix is appended directly to the description with no separator, so the marker
 * follows the category name in the tooltip text.
 */
private fun ItemsPriceInfo.priceDescription(description: String) =
    ValueWithDescription(asIsk(price, false), description + uncertaintySuffix)
