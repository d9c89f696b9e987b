package top.evvivan.toapp.update

/** A release offered by the update server. */
data class VersionInfo(
    val versionName: String,
    val updateMessage: String?,
    val forceUpdate: Boolean,
    val downloadUrl: String
)
