/*
 * Shows a modal password prompt and runs a caller-given callback only when the typed text equals a
 * fixed password held in the companion object. The positive button, the keyboard's done or search
 * action and the enter key all lead to onPositiveButtonClick. That method clears the field, then
 * either dismisses and calls the pass callback, or shows a separate error alert while the prompt
 * stays open. The cancel button hides the soft keyboard and calls the optional cancel callback.
 * Callbacks are set only through newInstance.
 */
package com.fenletor.goordercop.widget

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.fenletor.goordercop.R
import java.lang.ref.WeakReference

class PasswordDialogFragment : DialogFragment() {

    /**
     * The callbacks live in plain fields, not in arguments, so they are lost when the system
     * re-creates the fragment.
     */
    private var onCancelCompletion: (() -> Unit)? = null
    private var onPassCompletion: (() -> Unit)? = null

    private lateinit var passwordField: EditText

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // With no activity attached, the default dialog from the superclass is returned instead.
        return activity?.let {
            // Listeners reach the fragment through this weak reference and do nothing once it has
            // been collected.
            val weakSelf: WeakReference<PasswordDialogFragment>? = WeakReference(this)

            val builder = AlertDialog.Builder(it)
            val inflater = it.layoutInflater
            val view = inflater.inflate(R.layout.fragment_password_dialog, null)
            passwordField = view.findViewById(R.id.editText_passwordDialogFragment_password)
            passwordField.setOnEditorActionListener { _: TextView, actionId: Int, _: KeyEvent? ->

                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
                    weakSelf?.get()?.onPositiveButtonClick()
                    true
                }
                else {
                    false
                }
            }
            passwordField.setOnKeyListener { _: View?, keyCode: Int, event: KeyEvent? ->
                if (event != null && event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    weakSelf?.get()?.onPositiveButtonClick()
                    true
                }
                else {
                    false
                }
            }

            // The positive button gets a null listener here; its real handler is attached in the
            // show listener below.
            builder.setView(view)
                .setNegativeButton(R.string.passwordDialogFragment_negativeButton_title) { _, _ ->
                    weakSelf?.get()?.onNegativeButtonClick()
                }
                .setPositiveButton(R.string.passwordDialogFragment_positiveButton_title, null)

            // common button text size
            val buttonTextSize = it.resources.getDimension(R.dimen.passwordDialogFragment_button_textSize)


            return@let builder.create().also {

                val weakDialog: WeakReference<AlertDialog>? = WeakReference(it)

                // Touches outside the dialog do not close it, so only the buttons, or back, end
                // the prompt.
                it.setCanceledOnTouchOutside(false)
                it.setOnShowListener {

                    // getButton returns the buttons only after the dialog is shown, which is why
                    // sizing and wiring happen in this listener.
                    val dialog = weakDialog?.get() ?: return@setOnShowListener

                    val negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                    negativeButton.textSize = buttonTextSize

                    // the positive button is wired here so that a wrong password does not close the dialog
                    val positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    positiveButton.textSize = buttonTextSize
                    positiveButton.setOnClickListener {

                        weakSelf?.get()?.onPositiveButtonClick()
                    }
                }
            }
        } ?: super.onCreateDialog(savedInstanceState)
    }

    override fun onStart() {
        super.onStart()

        // With no pass callback, for example after system re-creation, the prompt would be
        // useless, so it closes itself.
        if (onPassCompletion == null) {
            dismiss()
        }
    }

    override fun onPause() {
        super.onPause()

        hidePasswordFieldKeyboard()
    }

    internal fun onNegativeButtonClick() {
        hidePasswordFieldKeyboard()
        // The negative button of an AlertDialog dismisses the dialog by itself, so no dismiss call
        // is needed here.
        onCancelCompletion?.invoke()
    }

    internal fun onPositiveButtonClick() {

        val inputtedPassword = passwordField.text.toString()
        // The field is cleared before the comparison, so each attempt, right or wrong, starts with
        // an empty field.
        passwordField.text.clear()

        if (inputtedPassword == ADMIN_PASSWORD) {
            onPasswordMatchAdminPassword()
        }
        else if (inputtedPassword != ADMIN_PASSWORD) {
            onPasswordIsNotMatch()
        }
    }

    private fun onPasswordMatchAdminPassword() {
        // The prompt is dismissed before the callback runs, so the callback never sees it still on
        // screen.
        dismiss()
        onPassCompletion?.invoke()
    }

    /**
     * The error is a second alert drawn on top of the prompt, which stays open for another try.
     * The expression yields the activity, or null when detached, in which case nothing is shown.
     */
    private fun onPasswordIsNotMatch() = activity?.also {
        val builder = AlertDialog.Builder(it)
        builder.setMessage(R.string.passwordDialogFragment_incorrectPassword_message)
            .setPositiveButton(R.string.passwordDialogFragment_positiveButton_title, null)

        val alertDialog = builder.create()
        val weakAlertDialog: WeakReference<AlertDialog> = WeakReference(alertDialog)
        val common_textSize: Float = it.resources.getDimension(R.dimen.passwordDialogFragment_button_textSize)

        alertDialog.setOnShowListener {

            // The message and button views exist only once the alert is shown, so their text size
            // is set in this listener.
            val dialog = weakAlertDialog.get() ?: return@setOnShowListener

            val message = dialog.findViewById<View>(android.R.id.message) as TextView
            message.textSize = common_textSize

            val button: Button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            button.textSize = common_textSize
        }

        alertDialog.show()
    }

    private fun hidePasswordFieldKeyboard() =
        (context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).run {
            // The keyboard is hidden only when it is currently taking text input for a view.
            if (isAcceptingText) {
                hideSoftInputFromWindow(passwordField.windowToken, 0)
            }
        }

    companion object {
        private const val ADMIN_PASSWORD = "5889"

        /**
         * onCancel may be null, but onPass is required, since onStart dismisses any instance that
         * has no pass callback.
         */
        fun newInstance(onCancel: (() -> Unit)?, onPass: () -> Unit) =
            PasswordDialogFragment().apply {
                onCancelCompletion = onCancel
                onPassCompletion = onPass
            }
    }
}
