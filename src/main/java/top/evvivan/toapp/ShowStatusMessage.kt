package top.evvivan.toapp

/**
 * Replaces the whole status text; nothing earlier is kept.
 */
suspend fun CreateFragment.showStatusMessage(message: String) {
    tvStatus.text = message
}
