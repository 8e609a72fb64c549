/*
 * Builds the settings screen from an XML resource and fills the sound list with ringtone names and
 * URIs from DataHelper. Taps on certain rows play or stop a test sound, go back or end the
 * process. While resumed, the fragment listens for shared preference changes and shows the chosen
 * entry of a changed list preference as its summary. The shared SoundPlayer is stopped in onStop
 * and destroyed in onDestroy. QR code text preferences open their own dialog fragment in place of
 * the default one.
 */
package com.fenletor.goordercop.settings

import android.content.SharedPreferences
import android.os.Bundle
import android.view.KeyEvent
import androidx.fragment.app.DialogFragment
import androidx.preference.ListPreference
import androidx.preference.Preference
import com.elmolee.qrcodeedittext.QRCodeEditTextPreference
import com.elmolee.qrcodeedittext.QRCodePreferenceDialogFragmentCompat
import com.takisoft.preferencex.PreferenceFragmentCompat
import com.fenletor.goordercop.BuildConfig
import com.fenletor.goordercop.DataHelper
import com.fenletor.goordercop.R
import com.fenletor.goordercop.widget.SoundPlayer
import kotlin.system.exitProcess

class PreferencesFragment: PreferenceFragmentCompat(), SharedPreferences.OnSharedPreferenceChangeListener {

    override fun onCreatePreferencesFix(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.preferences, rootKey)

        val versionPref: Preference? = findPreference(getString(R.string.pref_version_key))
        versionPref?.summary = BuildConfig.VERSION_NAME

        // This must follow setPreferencesFromResource, because until then findPreference finds no
        // preference to fill.
        setListPreference(R.string.pref_sound_list_key)
    }

    override fun onResume() {
        super.onResume()
        // The handler reads only the key, so passing null preferences is fine here. This refreshes
        // the summary for a value changed while the listener was unregistered.
        onSharedPreferenceChanged(null, getString(R.string.pref_sound_list_key))
        preferenceScreen.sharedPreferences.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onPause() {
        super.onPause()
        preferenceScreen.sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun onStop() {
        super.onStop()

        // Playback stops as soon as the screen is no longer visible; the player itself is released
        // only in onDestroy.
        SoundPlayer.shared.stopPlayer()
    }

    override fun onDestroy() {
        super.onDestroy()

        SoundPlayer.shared.destroy()
    }

    override fun onPreferenceTreeClick(preference: Preference?): Boolean {
        if (preference?.key == getString(R.string.pref_play_sound_key)) {
            SoundPlayer.shared.testPlayer()
        }
        else if (preference?.key == getString(R.string.pref_play_sound_stop_key)) {
            SoundPlayer.shared.stopPlayer()
        }
        else if (preference?.key == getString(R.string.pref_back_key)) {
            // Only an ACTION_DOWN event is sent, which Activity turns into an onKeyDown call, so
            // SettingsActivity's back handling runs as if the key were pressed.
            activity?.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        }
        else if (preference?.key == getString(R.string.pref_exit_key)) {
            activity?.finish()
            // exitProcess ends the process at once, so for this key the super call below never
            // runs.
            exitProcess(0)
        }

        return super.onPreferenceTreeClick(preference)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        val pref = key?.let { findPreference<Preference>(it) }
        if (pref is ListPreference) {
            // entry is the label that belongs to the current value; if the value matches no entry,
            // it is null and the summary is cleared.
            pref.summary = pref.entry
        }
    }

    override fun onDisplayPreferenceDialog(preference: Preference) {

        var dialogFragment: DialogFragment? = null

        // Only QRCodeEditTextPreference gets a custom dialog; every other type falls through to
        // the default handling below.
        if (preference is QRCodeEditTextPreference) {
            dialogFragment = QRCodePreferenceDialogFragmentCompat.newInstance(preference.key, true)
        }

        if (dialogFragment != null) {
            dialogFragment.setTargetFragment(this, 0)
            // The !! throws if the fragment is no longer attached to a manager.
            dialogFragment.show(fragmentManager!!, null)
        }
        else {
            super.onDisplayPreferenceDialog(preference)
        }
    }

    /**
     * Fills the entries and values of the list preference found under the given string resource
     * key. Only the sound list key gets data; any other key leaves both arrays empty. A default is
     * stored only when no value exists yet.
     */
    private fun setListPreference(key: Int) {
        val pref = findPreference<ListPreference>(getString(key))
        if (pref != null) {

            var names: Array<String> = emptyArray()
            var values: Array<String> = emptyArray()
            var defaultSound: String? = ""

            if (pref.key == getString(R.string.pref_sound_list_key)) {
                names = DataHelper.ringtoneNames.toTypedArray()
                values = DataHelper.ringtoneUris.toTypedArray()
                defaultSound = activity!!.resources.getIdentifier(R.raw.sdd.toString(), "raw", activity!!.packageName).toString()
            }

            pref.entries = names
            pref.entryValues = values

            // The default applies only when nothing is stored, so an earlier user choice survives
            // re-creation of the screen.
            if (pref.value == null) {
                pref.value = defaultSound
            }
        }
    }
}
