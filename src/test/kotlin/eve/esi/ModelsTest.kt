/*
 * Checks that a planet pin model decodes from JSON with snake_case keys, a nested contents list,
 * nested extractor details with heads, and a timestamp string, reading back one field from each
 * part.
 */
package eve.esi

import eve.esi.models.GetCharactersCharacterIdPlanetsPlanetIdPin
import kotlinx.serialization.json.Json
import kotlin.test.Test
import kotlin.test.assertEquals

class ModelsTest {
    @Test
    fun planetPinDecodesFromJson() {
        val pin = Json.decodeFromString<GetCharactersCharacterIdPlanetsPlanetIdPin>(
            """{"latitude": 1.5, "longitude": 0.25, "pin_id": 1000000017022, "type_id": 2848,
              "last_cycle_start": "2024-05-01T12:00:00Z",
              "contents": [{"amount": 120, "type_id": 2268}],
              "extractor_details": {"heads": [{"head_id": 0, "latitude": 1.6, "longitude": 0.3}],
                "cycle_time": 1800, "product_type_id": 2268, "qty_per_cycle": 600}}"""
        )
        // The nullable list and object are unwrapped with !! because this JSON supplies them.
        assertEquals(2268, pin.contents!!.single().typeId)
        assertEquals(600, pin.extractorDetails!!.qtyPerCycle)
        assertEquals(0.3f, pin.extractorDetails!!.heads.single().longitude)
        // The decoded timestamp's string form matches the input text exactly.
        assertEquals("2024-05-01T12:00:00Z", pin.lastCycleStart.toString())
    }
}
