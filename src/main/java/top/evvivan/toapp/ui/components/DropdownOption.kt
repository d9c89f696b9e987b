/*
 * Holds one option as its text paired with an integer id.
 */
package top.evvivan.toapp.ui.components

data class DropdownOption(
    val text: String,
    val id: Int
)
