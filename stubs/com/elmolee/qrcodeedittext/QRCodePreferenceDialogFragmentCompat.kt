/*
 * Stand-in for the edit dialog of the QR code edit-text preference library (com.elmolee.qrcodeedittext),
 * which no registry serves: the text is typed and saved as in an EditTextPreference dialog. The flag that
 * would offer a scan button is kept in the arguments; there is no camera here, so no scan is offered.
 */
package com.elmolee.qrcodeedittext

import android.os.Bundle
import androidx.preference.EditTextPreferenceDialogFragmentCompat

class QRCodePreferenceDialogFragmentCompat : EditTextPreferenceDialogFragmentCompat() {
    companion object {
        fun newInstance(key: String, scanEnabled: Boolean) = QRCodePreferenceDialogFragmentCompat().apply {
            arguments = Bundle().apply {
                putString(ARG_KEY, key)
                putBoolean("scanEnabled", scanEnabled)
            }
        }
    }
}
