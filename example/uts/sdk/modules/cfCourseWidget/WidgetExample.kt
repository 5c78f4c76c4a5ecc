/*
 * Runs the widget module as a hosting app would and prints what it shows. The app context and a
 * launcher activity are registered, one widget is placed, a JSON payload read from disk is synced,
 * and each text view is read back. Pin requests then run with launcher support off and on, and a
 * tap on the widget root prints the activity that starts.
 */
package uts.sdk.modules.cfCourseWidget

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.widget.TextView
import io.dcloud.uts.UTSAndroid
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// The hosting app's part, under Robolectric as Android:
// mvn -q test -Dtest=WidgetExample -Dpayload=example/payload.json
@RunWith(RobolectricTestRunner::class)
class WidgetExample {
    @Test
    fun run() {
        val app = hostApp()
        val widget = placeWidget(app)
        // The widget is placed first so that the sync's redraw reaches it, and the payload system
        // property must name a readable file.
        syncWidgetDataByJs(File(System.getProperty("payload")).readText())
        for (name in listOf("title", "updated", "next_name", "next_meta", "row1", "row2", "row3", "empty")) {
            println(name + ": " + line(app, widget, name))
        }
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        widgets.setRequestPinAppWidgetSupported(false)
        println("pin, launcher can't pin: " + requestPinWidgetByJs())
        widgets.setRequestPinAppWidgetSupported(true)
        println("pin, launcher can pin: " + requestPinWidgetByJs())
        widgets.getViewFor(widget).findViewById<View>(findId(app, "cf_widget_root", "id"))!!.performClick()
        println("tap started: " + shadowOf(app).nextStartedActivity)
    }
}

// The app hands its context to the runtime and has a launcher activity.
fun hostApp(): Application {
    val app = RuntimeEnvironment.getApplication()
    // Without this context a sync stores nothing and a pin request answers unsupported:launcher,
    // as WidgetTest checks.
    UTSAndroid.hostContext = app
    val launcher = ComponentName(app, app.packageName + ".MainActivity")
    val packages = shadowOf(app.packageManager)
    packages.addActivityIfNotPresent(launcher)
    val filter = IntentFilter(Intent.ACTION_MAIN)
    filter.addCategory(Intent.CATEGORY_LAUNCHER)
    packages.addIntentFilterForActivity(launcher, filter)
    return app
}

// The home screen places one widget through the provider.
fun placeWidget(app: Context): Int =
    shadowOf(AppWidgetManager.getInstance(app)).createWidget(CourseWidgetProvider::class.java, findId(app, "cf_widget", "layout"))

// What the placed widget shows in the view cf_widget_<name>, marked visible or hidden.
fun line(app: Context, widget: Int, name: String): String {
    val root = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget)
    val view = root.findViewById<TextView>(findId(app, "cf_widget_" + name, "id"))!!
    // A hidden view with empty text reads as a space followed by [hidden], which is the form
    // WidgetTest compares against.
    return view.text.toString() + if (view.visibility == View.VISIBLE) " [visible]" else " [hidden]"
}
