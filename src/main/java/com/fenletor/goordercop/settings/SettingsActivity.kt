/*
 * Hosts PreferencesFragment in its layout and turns a back key press into a fresh start of
 * MainActivity. finishAffinity first closes this activity and those below it in the task, so back
 * does not return to an older screen.
 */
package com.fenletor.goordercop.settings

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import androidx.appcompat.app.AppCompatActivity
import com.fenletor.goordercop.MainActivity
import com.fenletor.goordercop.R
import java.lang.ref.WeakReference

class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        supportFragmentManager.beginTransaction().replace(R.id.activity_settings, PreferencesFragment()).commit()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK){
            WeakReference(this)?.get()?.apply {
                finishAffinity()
                startActivity(Intent(this, MainActivity::class.java))
            }
        }
        // The event still goes to the default handler, after the finish and restart have been
        // requested.
        return super.onKeyDown(keyCode, event)
    }
}
