/*
 * Stand-in for the views that the Kotlin Android Extensions plugin makes from layout/activity_main.xml;
 * that plugin cannot run under kotlin-maven-plugin. Each property finds its view by id, as the plugin does.
 */
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import android.view.View
import android.webkit.WebView
import android.widget.ProgressBar
import com.fenletor.goordercop.R

val Activity.webView_main: WebView
    get() = findViewById(R.id.webView_main)

val Activity.view_setting_button: View
    get() = findViewById(R.id.view_setting_button)

val Activity.progressBar_mainActivity_main: ProgressBar
    get() = findViewById(R.id.progressBar_mainActivity_main)
