/*
 * Handles a thrown fetch error. The status shows the failure text, a toast appears and the fetch
 * button can be tapped again.
 */
package top.evvivan.toapp

import android.widget.Toast

/**
 * Runs for thrown exceptions; the caller has already logged them.
 */
internal fun CreateFragment.onFetchIconFailed() {
    tvStatus.text = getString(R.string.fetch_icon_failed)
    btnFetchIcon.isEnabled = true
    Toast.makeText(requireContext(), getString(R.string.fetch_icon_failed), Toast.LENGTH_SHORT).show()
}
