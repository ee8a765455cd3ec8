package ixlavik

import eve.data.EveData
import eve.data.readEveData

/**
 * Reads the game data shipped with the program (the resource eve-data.json).
 */
fun loadEveData(): EveData =
    EveData::class.java.getResourceAsStream("/eve-data.json")!!.use(::readEveData)
