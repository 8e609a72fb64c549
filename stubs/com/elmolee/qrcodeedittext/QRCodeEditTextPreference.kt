/*
 * Stand-in for the QR code edit-text preference library (com.elmolee.qrcodeedittext), which no registry
 * serves: a plain text preference whose value can be typed. There is no camera here to scan a code.
 */
package com.elmolee.qrcodeedittext

import android.content.Context
import android.util.AttributeSet
import androidx.preference.EditTextPreference

class QRCodeEditTextPreference(context: Context, attrs: AttributeSet?) : EditTextPreference(context, attrs)
