/*
 * Hosts a full-screen web page whose URL comes from preferences, gives it a JavaScript bridge,
 * binds the printer service and keeps the screen on. onCreate builds the web view and the hidden
 * settings button; each onStart checks the overlay grant, then the runtime permissions, then
 * reloads the page. Settings are reached by ten taps on the hidden button within ten seconds, or
 * by the menu or escape key, which open PasswordDialogFragment. Its callback loads the ringtone
 * list on the IO dispatcher into DataHelper, then starts SettingsActivity and finishes this
 * activity. Coroutines run in MainScope, which onDestroy cancels.
 */
package com.fenletor.goordercop

import android.Manifest
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.fenletor.goordercop.GoOrderCOP.Companion.appContext
import com.fenletor.goordercop.GoOrderCOP.Companion.getPreferenceAsBoolean
import com.fenletor.goordercop.GoOrderCOP.Companion.getPreferenceAsString
import com.fenletor.goordercop.settings.SettingsActivity
import com.fenletor.goordercop.widget.PasswordDialogFragment
import com.fenletor.goordercop.widget.SoundPlayer
import com.fenletor.sunmiprinter.PrinterService
import java.lang.ref.WeakReference
import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Delegating CoroutineScope to MainScope makes every launch here run on the main thread unless it
 * switches dispatcher.
 */
class MainActivity : AppCompatActivity(), CoroutineScope by MainScope() {
    //For access setting only
    private var clickCount = 0
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so the
     * reset runnable runs on that same thread as the click listener.
     */
    private val clickCountHandler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        //Setup web-view
        setupWebView()

        //connect printer-service only
        connectPrinterService()

        //Access Setting
        view_setting_button.setOnClickListener {
            // Only the first tap of a round schedules the reset, so the window counts from that
            // tap, not the last one. Example: a first tap at 0 s and nine more by 9.5 s reach 10
            // and open the dialog; only seven taps by 10 s resets the count to 0.
            if (clickCount == 0) {
                val runnable = Runnable {
                    clickCount = 0
                }
                //after 10-sec, reset click count
                clickCountHandler.postDelayed(runnable, 10000)
            }

            clickCount += 1
            if (clickCount >= 10) {
                clickCount = 0
                // Clears the pending reset so it cannot fire partway through a later round and
                // zero that round's count early.
                clickCountHandler.removeCallbacksAndMessages(null)
                openPasswordDialog()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        //Check ability to draw top of another apps
        requestDrawOverlays()

        //Load url form setting
        val url = getPreferenceAsString(R.string.pref_webServiceUrl_key, R.string.pref_webServiceUrl_def)
        // Loading in onStart reloads the page each time the activity returns from the background,
        // including after the settings screens shown by requestDrawOverlays.
        webView_main.loadUrl(url)
    }

    override fun onResume() {
        super.onResume()
        // Force system UI to hide Status- and Navigation-Bar
        val showFullScreen: Boolean = getPreferenceAsBoolean(R.string.pref_show_full_screen_key, false)
        // The flags are set on each resume, so full screen follows the preference as it stands
        // whenever the activity returns to the foreground.
        if (showFullScreen) {
            val decorView = window.decorView
            val uiOptions = (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
            decorView.systemUiVisibility = uiOptions
        }
    }

    override fun onStop() {
        super.onStop()
        SoundPlayer.shared.stopPlayer()
    }

    override fun onDestroy() {
        super.onDestroy()
        SoundPlayer.shared.destroy()
        clickCountHandler.removeCallbacksAndMessages(null)
        // Cancels MainScope, so a getRingtoneList coroutine still running cannot touch views or
        // start SettingsActivity after destruction.
        cancel()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // The key still reaches super afterwards, so its default handling is kept.
        if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_ESCAPE) {
            openPasswordDialog()
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Back needs confirmation; only the positive button runs the default back handling, and the
     * negative button just closes the dialog.
     */
    override fun onBackPressed() {
        val alertDialog = AlertDialog.Builder(this)
                .setTitle(getString(R.string.back_dialog_title))
                .setMessage(getString(R.string.back_dialog_message))
                .setPositiveButton(getString(R.string.positiveButton_title)) { _, _ ->
                    super.onBackPressed()
                }
                .setNegativeButton(getString(R.string.negativeButton_title), null)
        alertDialog.show()
    }

    /**
     * Ignores grantResults and rechecks every permission the manifest requests, so anything still
     * denied sends the user to the app details screen.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        val allPermissionGranted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //check if all permission is granted
            val packageInfo = appContext.packageManager.getPackageInfo(appContext.packageName, PackageManager.GET_PERMISSIONS)
            val requestedPermissions = packageInfo.requestedPermissions.toMutableList()
            // The overlay grant is not a runtime permission; requestDrawOverlays handles it.
            requestedPermissions.remove(Manifest.permission.SYSTEM_ALERT_WINDOW)

            //remove FOREGROUND_SERVICE, that api < 28
            if (requestedPermissions.contains(Manifest.permission.FOREGROUND_SERVICE) && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                requestedPermissions.remove(Manifest.permission.FOREGROUND_SERVICE)
            }

            //If permission is not granted, ask user to set
            val results = requestedPermissions.map { ContextCompat.checkSelfPermission(appContext, it) }
            // all() on an empty list is true, so a manifest with no other permissions counts as
            // granted.
            results.all { it == PackageManager.PERMISSION_GRANTED }
        } else true
        if (!allPermissionGranted) {
            val settingsIntent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", BuildConfig.APPLICATION_ID, null))
            settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(settingsIntent)
        }
    }

    //************************************************** private function **************************************************//
    private fun setupWebView() {
        // Autoplay without a user gesture lets the page play alert sounds without a tap.
        webView_main.settings.defaultTextEncodingName = "utf-8"
        webView_main.settings.javaScriptEnabled = true
        webView_main.settings.domStorageEnabled = true
        webView_main.settings.useWideViewPort = true
        webView_main.settings.mediaPlaybackRequiresUserGesture = false

        // The page reaches JsObject through the global name fenletor.
        webView_main.addJavascriptInterface(JsObject(), "fenletor")
        webView_main.webChromeClient = WebChromeClient()
        webView_main.webViewClient = CustomWebViewClient(webView_main)

        //debug html console log, in a debuggable build only
        WebView.setWebContentsDebuggingEnabled(0 != applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE)
    }

    private fun connectPrinterService() {
        // The application context is passed, not the activity.
        PrinterService.shared.binding(applicationContext)
    }

    private fun requestPermissionForExternalStorage() {
        // Uses the same filtered check as onRequestPermissionsResult. The request below asks with
        // code 1, and the answer arrives in onRequestPermissionsResult.
        val allPermissionGranted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //check if all permission is granted
            val packageInfo = appContext.packageManager.getPackageInfo(appContext.packageName, PackageManager.GET_PERMISSIONS)
            val requestedPermissions = packageInfo.requestedPermissions.toMutableList()
            requestedPermissions.remove(Manifest.permission.SYSTEM_ALERT_WINDOW)

            //remove FOREGROUND_SERVICE, that api < 28
            if (requestedPermissions.contains(Manifest.permission.FOREGROUND_SERVICE) && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                requestedPermissions.remove(Manifest.permission.FOREGROUND_SERVICE)
            }

            //If permission is not granted, ask user to set
            val results = requestedPermissions.map { ContextCompat.checkSelfPermission(appContext, it) }
            results.all { it == PackageManager.PERMISSION_GRANTED }
        } else true
        if (!allPermissionGranted) {
            val packageInfo = appContext.packageManager.getPackageInfo(appContext.packageName, PackageManager.GET_PERMISSIONS)
            val requestedPermissions: Array<String> = packageInfo.requestedPermissions
            ActivityCompat.requestPermissions(this, requestedPermissions, 1)
        }
    }

    /**
     * Runs on every onStart. Runtime permissions are asked only once overlays are allowed, so a
     * first launch opens the overlay screen, and the permission request follows on the next
     * onStart.
     */
    private fun requestDrawOverlays() {
        val canDraw = canDrawOverlays()
        if (!canDraw) {
            val settingsIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.fromParts("package", packageName, null)).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
            } else null

            settingsIntent?.let { startActivity(it) }
        } else if (canDraw) {
            requestPermissionForExternalStorage()
        }
    }

    private fun canDrawOverlays(): Boolean {
        // Below API 23 overlays need no separate grant, so true skips that step.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) Settings.canDrawOverlays(applicationContext)
        else true
    }

    private fun openPasswordDialog() {
        // The weak reference keeps the dialog callback from holding the activity; if the activity
        // is gone, the callback does nothing.
        val weakRef = WeakReference(this)
        PasswordDialogFragment.newInstance(null) {
            weakRef.get()?.getRingtoneList()
        }.show(supportFragmentManager.beginTransaction(), "PasswordDialog")
    }

    private fun getRingtoneList() {
        //show loading
        launch {
            // The progress bar is never hidden, because the activity finishes once the list is
            // ready.
            progressBar_mainActivity_main.visibility = View.VISIBLE

            //get list from system
            val bgTask = async {
                withContext(Dispatchers.IO) {
                    // This value sits at index 0 of the URI list, beside the Default name.
                    val defResourceId = resources.getIdentifier(R.raw.sdd.toString(), "raw", packageName).toString()

                    val ringtoneManager = RingtoneManager(this@MainActivity)
                    ringtoneManager.setType(RingtoneManager.TYPE_RINGTONE)

                    val cursor = ringtoneManager.cursor

                    //check if list change
                    val listNeedUpdate = (DataHelper.ringtoneNames.size != cursor.count + 1)

                    if (listNeedUpdate) {
                        val ringtoneNameList = arrayListOf("Default")
                        val ringtoneUriList = arrayListOf(defResourceId)
                        // moveToFirst returns false on an empty cursor, leaving only the Default
                        // entry.
                        if (cursor.count > 0 && cursor.moveToFirst()) {
                            do {
                                val position = cursor.position
                                val ringtone = ringtoneManager.getRingtone(position)
                                // A missing title becomes an empty name so names and URIs keep the
                                // same length and indices.
                                val name = ringtone.getTitle(this@MainActivity) ?: ""

                                ringtoneNameList.add(name)
                                ringtoneUriList.add(ringtoneManager.getRingtoneUri(position).toString())
                            } while (cursor.moveToNext())
                        }

                        cursor.close()
                        // Both lists are assigned together as parallel lists, so index n in each
                        // refers to the same ringtone.
                        DataHelper.ringtoneNames = ringtoneNameList
                        DataHelper.ringtoneUris = ringtoneUriList
                    }
                }
            }
            // Suspends on the main thread until the IO work ends, so SettingsActivity starts only
            // after DataHelper is filled.
            bgTask.await()

            //go to setting
            goToSetting()
        }
    }

    private fun goToSetting() {
        startActivity(Intent(this@MainActivity, SettingsActivity::class.java))
        // Finishing removes this activity from the back stack.
        finish()
    }
}
