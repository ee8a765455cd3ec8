package ixlavik.ui.fiteditor

import eve.data.EveData
import eve.data.types.ChargeType
import eve.data.types.ModuleType
import ixlavik.fitting.Fit
import ixlavik.fitting.items.Module

/**
 * The charge loaded into a module of [moduleType] newly fitted to [fit]: the charge of another such
 * module of the fit, or else the first of the module's charge grouping (which may be no charge).
 */
fun EveData.preloadedCharge(fit: Fit, moduleType: ModuleType): ChargeType? =
    fit.modules.all.firstNotNullOfOrNull { module -> module.loadedCharge?.type?.takeIf { module.type == moduleType } }
        ?: chargeGrouping(this, moduleType).flatten().firstOrNull()

/**
 * The charge loaded into a module of [moduleType] that replaces [replacedModule]: the replaced
 * module's charge if the new one can load it, or else the [preloadedCharge].
 */
fun EveData.preloadedChargeWhenReplacingModule(fit: Fit, moduleType: ModuleType, replacedModule: Module): ChargeType? =
    replacedModule.loadedCharge?.type?.takeIf { moduleType.canLoadCharge(it) } ?: preloadedCharge(fit, moduleType)
