package ixlavik.utils

/**
 * An item name with an amount, as typed by the user: "Amount x Item name", or just the amount when
 * only the amount of the current item changes ([hasAmountOnly]).
 */
class ItemWithAmountText(val itemName: String, val amount: Int, val hasAmountOnly: Boolean)

private val AmountAndName = Regex("""\s*(\d+)\s*(?:[xX]\s*(.*)|)""")

/**
 * Reads "Amount x Item name" (the amount is 1 if not given); a text with only an amount keeps
 * [currentItemName], if any.
 */
fun parseItemWithAmountText(currentItemName: String?, input: String): ItemWithAmountText {
    val match = AmountAndName.matchEntire(input) ?: return ItemWithAmountText(input.trim(), 1, false)
    val amount = match.groupValues[1].toIntOrNull() ?: Int.MAX_VALUE
    val itemName = match.groupValues[2].trim()
    return if (itemName.isEmpty() && (currentItemName != null))
        ItemWithAmountText(currentItemName, amount, true)
    else
        ItemWithAmountText(itemName, amount, false)
}

/**
 * The text of [amount] items named this, such as "10x Cap Booster 100".
 */
fun String.withAmount(amount: Int) = "${amount}x $this"

/**
 * The order of meta groups among an item's variations, by meta group id (no meta group first, then
 * Tech I, Tech II, Faction, Storyline, Deadspace, Officer and Tech III).
 */
val metaGroupOrder: Map<Int?, Int> = listOf(null, 1, 2, 4, 3, 6, 5, 14).withIndex().associate { (index, id) -> id to index }
