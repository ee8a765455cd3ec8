package ixlavik.ui.fiteditor

import eve.data.EveData
import eve.data.typeid.isTech1Item
import eve.data.types.ChargeType
import eve.data.types.ModuleType
import ixlavik.fitting.Fit
import ixlavik.fitting.items.Module

/**
 * The charge a module of [moduleType] newly fitted to [fit] is loaded with: the charge of a module of its group
 * already in the fit, if it can load it, else the largest Tech 1 charge it can load; null if it loads none.
 */
fun EveData.preloadedCharge(fit: Fit, moduleType: ModuleType): ChargeType? =
    fit.modules.all.firstNotNullOfOrNull { module ->
        module.loadedCharge?.type?.takeIf { (module.type.groupId == moduleType.groupId) && moduleType.canLoadCharge(it) }
    } ?: chargesForModule(moduleType).filter { isTech1Item(it) }.maxByOrNull { it.volume }

/**
 * The charge a module of [replacementModuleType] replacing [replacedModule] is loaded with: the replaced module's
 * charge if it can load it, else the [preloadedCharge].
 */
fun EveData.preloadedChargeWhenReplacingModule(fit: Fit, replacementModuleType: ModuleType, replacedModule: Module): ChargeType? =
    replacedModule.loadedCharge?.type?.takeIf { replacementModuleType.canLoadCharge(it) }
        ?: preloadedCharge(fit, replacementModuleType)
