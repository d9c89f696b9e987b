package top.evvivan.toapp

import android.net.Uri

import top.evvivan.toapp.utils.LocalWebManager

/**
 * Checks the picked zip; handlePickedZip calls this on Dispatchers.IO and branches on the result.
 */
fun CreateFragment.validatePickedZip(uri: Uri) = LocalWebManager.validateZip(requireContext(), uri)
