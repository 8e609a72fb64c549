/*
 * Exercises the app's screens under Robolectric: the alarm sound, the password gate to the
 * settings, the back confirmation, and the settings screen's URL, sound list, version and play
 * buttons. Each test launches the main screen through Host and collects every MediaPlayer created
 * after that, so it can inspect the player a call or tap made. Settings are reached as a user
 * reaches them, by the menu key or the setting button followed by the password. The
 * SettingsActivity is then built from the intent the main screen started, and a fresh main screen
 * is built the same way to show that a changed preference takes effect.
 */
package com.fenletor.goordercop

import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.content.pm.ProviderInfo
import android.database.MatrixCursor
import android.media.MediaPlayer
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import com.elmolee.qrcodeedittext.QRCodeEditTextPreference
import com.elmolee.qrcodeedittext.QRCodePreferenceDialogFragmentCompat
import com.fenletor.goordercop.settings.PreferencesFragment
import com.fenletor.goordercop.settings.SettingsActivity
import com.fenletor.goordercop.widget.PasswordDialogFragment
import kotlinx.android.synthetic.main.activity_main.progressBar_mainActivity_main
import kotlinx.android.synthetic.main.activity_main.view_setting_button
import kotlinx.android.synthetic.main.activity_main.webView_main
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Filled by the create listener set in launch(); tests read the last or single entry as the
     * player their action made.
     */
    private val players = mutableListOf<MediaPlayer>()

    private fun launch() = Host.launch().also {
        // The listener is set after Host.launch() returns, so players created from this point on
        // are collected.
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
        ShadowLooper.idleMainLooper()
    }

    /**
     * Returns null while no PasswordDialog fragment exists, which lets a test assert that the
     * dialog has not opened yet.
     */
    private fun passwordDialog(activity: MainActivity) =
        (activity.supportFragmentManager.findFragmentByTag("PasswordDialog") as PasswordDialogFragment?)?.dialog as AlertDialog?

    private fun submit(dialog: AlertDialog, password: String) {
        dialog.findViewById<EditText>(R.id.editText_passwordDialogFragment_password)!!.setText(password)
        // The positive button submits the typed text; idling afterwards lets the app show its
        // answer, such as the incorrect-password alert.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
    }

    /**
     * Reads the message of the most recently shown dialog, which after a wrong password is the
     * app's alert.
     */
    private fun assertIncorrectPasswordAlert() = assertEquals("Incorrect password",
        ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())

    @Test
    fun alarmPlaysLoopingAndPauses() {
        val page = shadowOf(launch().webView_main).getJavascriptInterface("fenletor") as JsObject

        // true starts a looping alarm. false pauses the same player rather than releasing it, as
        // the PAUSED state below shows.
        page.playSound(true)
        val player = players.single()
        assertTrue(player.isPlaying && player.isLooping)
        page.playSound(false)
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).state)
    }

    @Test
    fun tenTapsAndThePasswordOpenTheSettings() {
        val activity = launch()
        // Nine taps do not open the dialog; the tenth does, which the next assertions check.
        repeat(9) { activity.view_setting_button.performClick() }
        ShadowLooper.idleMainLooper()
        assertNull(passwordDialog(activity))
        activity.view_setting_button.performClick()
        ShadowLooper.idleMainLooper()
        val dialog = passwordDialog(activity)!!

        submit(dialog, "1234")
        assertIncorrectPasswordAlert()
        // A wrong password keeps the dialog open for another try, while the right one closes it.
        assertTrue(dialog.isShowing)
        submit(dialog, "5889")

        assertFalse(dialog.isShowing)
        // The progress bar shows and the main screen finishes while the settings screen is
        // started.
        assertEquals(View.VISIBLE, activity.progressBar_mainActivity_main.visibility)
        // The settings screen is started by the app's background work, so this polls the looper
        // until the start appears instead of reading it once.
        Host.startedActivity(SettingsActivity::class.java)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun menuKeyOpensThePasswordDialogWhichRefusesAnEmptyPassword() {
        val activity = launch()
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU))
        ShadowLooper.idleMainLooper()

        // An empty password counts as incorrect and is answered like any wrong one.
        submit(passwordDialog(activity)!!, "")
        assertIncorrectPasswordAlert()
        assertTrue(passwordDialog(activity)!!.isShowing)
    }

    @Test
    fun backAsksBeforeLeavingTheMainScreen() {
        val activity = launch()
        activity.onBackPressed()
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Do you want to leave the ordering page?", confirm.findViewById<TextView>(android.R.id.message)!!.text)
        // The negative button keeps the main screen; the positive button below finishes it.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertFalse(activity.isFinishing)

        activity.onBackPressed()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(activity.isFinishing)
    }

    private fun openSettings(): PreferencesFragment {
        val main = launch()
        main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU))
        ShadowLooper.idleMainLooper()
        submit(passwordDialog(main)!!, "5889")
        // Robolectric does not start activities by itself, so the settings screen is built from
        // the intent the app started.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, Host.startedActivity(SettingsActivity::class.java)).setup().get()
        ShadowLooper.idleMainLooper()
        // The preferences fragment sits in the settings activity's container
        // R.id.activity_settings.
        return settings.supportFragmentManager.findFragmentById(R.id.activity_settings) as PreferencesFragment
    }

    @Test
    fun aUrlChangedInTheSettingsIsLoadedByTheFreshMainScreenThatBackStarts() {
        val settings = openSettings()
        // Clicking the URL preference opens its edit dialog fragment, which is then looked up in
        // the parent fragment manager.
        settings.findPreference<QRCodeEditTextPreference>(app.getString(R.string.pref_webServiceUrl_key))!!.performClick()
        ShadowLooper.idleMainLooper()
        val edit = settings.parentFragmentManager.fragments.filterIsInstance<QRCodePreferenceDialogFragmentCompat>().single()
        val dialog = edit.dialog as AlertDialog
        dialog.findViewById<EditText>(android.R.id.edit)!!.setText("http://localhost:9001/menu")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()

        // The back preference finishes the settings screen and starts the main screen. Building
        // that activity from its intent shows the new URL being read on creation.
        settings.findPreference<Preference>(app.getString(R.string.pref_back_key))!!.performClick()
        assertTrue(settings.requireActivity().isFinishing)
        val main = Robolectric.buildActivity(MainActivity::class.java, Host.startedActivity(MainActivity::class.java)).setup().get()
        assertEquals("http://localhost:9001/menu", shadowOf(main.webView_main).lastLoadedUrl)
    }

    /** The device's ringtones, as the media provider lists its internal audio: ids 1, 2, ... */
    private fun ringtones(vararg titles: String) = ShadowContentResolver.registerProviderInternal("media", object : ContentProvider() {
        // Rows are returned only for internal URIs. A last segment of "media" lists every title,
        // while a number n returns only the nth title. For example, with ringtones("Bell",
        // "Chime") a URI ending in 2 gives one row with _id 2 and "Chime" in every other requested
        // column.
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
            MatrixCursor(projection).apply {
                if (uri.pathSegments[0] == "internal") titles.forEachIndexed { index, title ->
                    if (uri.lastPathSegment in listOf("media", "${index + 1}")) addRow(projection!!.map { if (it == "_id") index + 1 else title })
                }
            }
        override fun onCreate() = true
        // Only queries are answered; the write methods change nothing and report nothing changed.
        override fun getType(uri: Uri) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }.apply { attachInfo(app, ProviderInfo().apply { authority = "media" }) })

    @Test
    fun theSoundListHoldsEveryRingtoneAndDefaultsToTheBundledSoundWhichPlaysOnceAndStops() {
        // Registered before the settings open, so the sound list is built from these two titles.
        ringtones("Bell", "Chime")
        val settings = openSettings()
        val soundList = settings.findPreference<ListPreference>(app.getString(R.string.pref_sound_list_key))!!
        // "Default" comes first, followed by the ringtones in id order.
        assertEquals(listOf("Default", "Bell", "Chime"), soundList.entries.map { it.toString() })
        assertEquals("Default", soundList.summary)
        // The stored default is the bundled raw resource's id written as a string.
        assertEquals(R.raw.sdd.toString(), PreferenceManager.getDefaultSharedPreferences(app)
            .getString(app.getString(R.string.pref_sound_list_key), null))
        assertEquals("1.1.6", settings.findPreference<Preference>(app.getString(R.string.pref_version_key))!!.summary)

        settings.findPreference<Preference>(app.getString(R.string.pref_play_sound_key))!!.performClick()
        val player = players.last()
        // The preview plays once rather than looping, unlike the page's alarm, and the stop
        // preference ends it.
        assertTrue(player.isPlaying && !player.isLooping)
        settings.findPreference<Preference>(app.getString(R.string.pref_play_sound_stop_key))!!.performClick()
        assertFalse(player.isPlaying)

        // entryValues[1] is the first ringtone, "Bell". Playing then uses that value, parsed as a
        // Uri, as the player's data source.
        soundList.value = soundList.entryValues[1].toString()
        settings.findPreference<Preference>(app.getString(R.string.pref_play_sound_key))!!.performClick()
        assertEquals(DataSource.toDataSource(app, Uri.parse(soundList.value)), shadowOf(players.last()).dataSource)
    }
}
