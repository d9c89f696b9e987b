/*
 * Copies a picked zip into cache for currentProjectId; handlePickedZip stores the result as
 * localZipCachePath.
 */
package top.evvivan.toapp

import android.net.Uri

import top.evvivan.toapp.utils.LocalWebManager

fun CreateFragment.copyPickedZip(uri: Uri) = LocalWebManager.copyUriToCache(requireContext(), uri, currentProjectId)
