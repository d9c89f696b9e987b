package top.evvivan.toapp

suspend fun CreateFragment.showGenerateError(e: Exception) {
    // A null exception message becomes an empty string in the formatted status.
    tvStatus.text = getString(
        R.string.status_error_with_message,
        e.message ?: ""
    )
    btnGenerate.isEnabled = true
}
