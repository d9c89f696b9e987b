package top.evvivan.toapp

/**
 * Replaces the status line with the message, overwriting any earlier status.
 */
fun CreateFragment.showStatusMessage(message: String) {
    tvStatus.text = message
}
