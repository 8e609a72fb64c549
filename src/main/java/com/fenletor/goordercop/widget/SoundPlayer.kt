/*
 * Plays an alert sound through one shared MediaPlayer. The sound comes from a stored preference
 * URI when that URI is in the device's ringtone list, and otherwise from a bundled raw resource.
 * The shared instance builds its player when constructed. startPlayer rebuilds the player if
 * destroy has cleared it, and starts playback. stopPlayer pauses playback, while testPlayer tears
 * the player down and plays one non-looping pass. Toasts appear only if the developer-mode
 * preference was true at the last setup.
 */
package com.fenletor.goordercop.widget

import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.widget.Toast
import com.orhanobut.logger.Logger
import com.fenletor.goordercop.GoOrderCOP
import com.fenletor.goordercop.R

class SoundPlayer {

    private var mediaPlayer: MediaPlayer? = null
    private var isDevMode = false

    init {
        destroy()
        setMediaPlayer()
    }

    /**
     * Preferences are reread on every rebuild, so a new sound choice or dev-mode flag takes effect
     * then; soundId rendered as a string is the preference default.
     */
    private fun setMediaPlayer(looping:Boolean? = true) {
        Logger.d("Set Media Player")
        isDevMode = GoOrderCOP.getPreferenceAsBoolean(R.string.pref_dev_mode_key, false)
        val soundId = GoOrderCOP.appContext.resources.getIdentifier(R.raw.sdd.toString(), "raw", GoOrderCOP.appContext.packageName)
        val keyUri = GoOrderCOP.getPreferenceAsString(R.string.pref_sound_list_key, soundId.toString())

        val ringtoneManager = RingtoneManager(GoOrderCOP.appContext)
        ringtoneManager.setType(RingtoneManager.TYPE_RINGTONE)
        val uri = Uri.parse(keyUri)
        // getRingtonePosition gives -1 for a URI not among the ringtone-type entries, so the
        // default string or an unknown URI falls back to soundId.
        val ringtonePosition = ringtoneManager.getRingtonePosition(uri)
        mediaPlayer = if (ringtonePosition >= 0) {
            MediaPlayer.create(GoOrderCOP.appContext, uri)
        }else{
            MediaPlayer.create(GoOrderCOP.appContext, soundId)
        }
        // A null argument keeps MediaPlayer's default looping; the default true makes playback
        // repeat until paused.
        looping?.let { mediaPlayer!!.isLooping = it }
        mediaPlayer!!.setOnPreparedListener(object : MediaPlayer.OnPreparedListener {
            override fun onPrepared(mediaPlayer: MediaPlayer) {
                Logger.d("Media Player Prepared")
            }
        })
        // Returning true marks the error as handled, so no completion callback follows.
        mediaPlayer!!.setOnErrorListener { mp, what, extra ->
            Logger.e("Media Player Error: $what, Extra code: $extra")
            showToast("Media Player Error: $what, Extra code: $extra")
            true
        }
    }

    /**
     * A null player means destroy ran since the last setup, so the rebuild rereads the
     * preferences; start is skipped while already playing.
     */
    fun startPlayer() {
        if (mediaPlayer == null) {
            setMediaPlayer()
        }
        showToast( "Start Media Player")
        Logger.d("Start Media Player")
        if (!mediaPlayer!!.isPlaying) {
            mediaPlayer!!.start()
        }
    }

    /**
     * The rebuilt player stays non-looping and is reused by a later startPlayer until destroy
     * runs.
     */
    fun testPlayer() {
        stopPlayer()
        destroy()
        setMediaPlayer(false)
        if (!mediaPlayer!!.isPlaying){
            mediaPlayer!!.start()
        }
    }

    fun stopPlayer() {
        Logger.d("Pause Media Player")
        showToast("Pause Media Player")
        if (mediaPlayer != null && mediaPlayer!!.isPlaying) {
            mediaPlayer!!.pause()
        }
    }

    /**
     * Does nothing to a player that is already null; clearing the field makes the next startPlayer
     * build a new one.
     */
    fun destroy() {
        Logger.d("Destroy Media Player")
        if (mediaPlayer != null) {
            mediaPlayer!!.stop()
            mediaPlayer!!.reset()
            mediaPlayer!!.release()
        }
        mediaPlayer = null
    }

    fun showToast(msg:String){
        if (isDevMode) {
            Toast.makeText(GoOrderCOP.appContext, msg, Toast.LENGTH_SHORT).show()
        }
    }

    companion object {
        val shared:SoundPlayer by lazy { SoundPlayer() }
    }
}
