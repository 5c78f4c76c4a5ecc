/*
 * Robolectric tests of what a placed widget shows, read view by view, for payloads built from
 * small JSON helpers, and of syncing, tapping and pinning. A fresh instance per test registers the
 * host app again and sets local time to midday, so course times around 12:00 fall the same way on
 * each run.
 */
package uts.sdk.modules.cfCourseWidget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.os.Build
import io.dcloud.uts.UTSAndroid
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

fun json(name: String, day: Int, start: String, end: String = "23:00", mask: String = "") =
    """{"name":"$name","room":"R","day":$day,"start":"$start","end":"$end","weekMask":"$mask"}"""

/**
 * Anchor 0 gives week -1 from weekNoOf, for which appliesInWeek keeps a masked course; an empty
 * semester name makes the title fall back to the app name.
 */
fun payload(vararg courses: String, semester: String = "", anchor: Long = 0) =
    """{"updatedText":"now","semesterName":"$semester","weekAnchorMillis":$anchor,"courses":[${courses.joinToString(",")}]}"""

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    val app = hostApp()
    val today = middayToday()
    val tomorrow = (today + 1) % 7

    fun prefs() = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    // The home screen places a widget after the app has stored the payload.
    fun placedWith(payload: String): Int {
        // The payload is stored first because the widget is drawn when it is placed.
        prefs().edit().putString(PREFS_KEY, payload).apply()
        return placeWidget(app)
    }

    fun lines(widget: Int, vararg names: String) = names.map { line(app, widget, it) }

    @Test
    fun noDataView() {
        val widget = placeWidget(app)
        assertEquals(
            listOf("还没有课表数据 [visible]", " [hidden]", " [hidden]", " [hidden]", " [hidden]"),
            lines(widget, "next_name", "row1", "row2", "row3", "empty"),
        )
    }

    @Test
    fun nextCourseAndThreeRows() {
        val widget = placedWith(payload(
            json("later", today, "16:00"), json("next", today, "14:00", "15:00"),
            json("running", today, "11:00", "13:00"), json("past", today, "09:00", "10:00"),
            semester = "Term",
        ))
        // At 12:00 the 14:00 course is shown over the running one; the rows hold the day's first
        // three by start time, which drops later and hides the empty note.
        assertEquals(
            listOf("Term [visible]", "now [visible]", "next [visible]", "14:00 - 15:00 · R [visible]",
                "09:00 past · R [visible]", "11:00 running · R [visible]", "14:00 next · R [visible]", " [hidden]"),
            lines(widget, "title", "updated", "next_name", "next_meta", "row1", "row2", "row3", "empty"),
        )
    }

    @Test
    fun runningCourse() {
        val widget = placedWith(payload(json("past", today, "09:00", "10:00"), json("running", today, "11:00", "13:00")))
        // With nothing starting later today, the course under way is shown and only two rows fill.
        assertEquals(
            listOf("正在上课 · running [visible]", "11:00 - 13:00 · R [visible]", " [hidden]"),
            lines(widget, "next_name", "next_meta", "row3"),
        )
    }

    @Test
    fun tomorrowsFirst() {
        val widget = placedWith(payload(
            json("past", today, "09:00", "10:00"), json("second", tomorrow, "10:00"), json("first", tomorrow, "08:00"),
        ))
        // Tomorrow's earliest course by start time is shown, though it is listed last.
        assertEquals(
            listOf("今天没有更多课程 [visible]", "明天 08:00 first · R [visible]"),
            lines(widget, "next_name", "next_meta"),
        )
    }

    @Test
    fun restWhenWeekMaskHidesToday() {
        // The anchor is now, so today is in week 1, which the mask leaves out.
        val widget = placedWith(payload(
            json("week2", today, "14:00", mask = "01"), json("other", (today + 3) % 7, "08:00"),
            anchor = System.currentTimeMillis() - 3600000,
        ))
        // An hour back keeps the anchor on today without putting it in the future, which weekNoOf
        // answers with -1; the other course is neither today nor tomorrow.
        assertEquals(
            listOf("今明两天没有课 [visible]", "好好休息 [visible]", " [hidden]", "今日无课 [visible]"),
            lines(widget, "next_name", "next_meta", "row1", "empty"),
        )
    }

    @Test
    fun titleFallsBackToAppName() {
        val appName = line(app, placeWidget(app), "title")
        assertEquals(appName, line(app, placedWith(payload(json("a", today, "14:00"))), "title"))
    }

    @Test
    fun tapOpensApp() {
        val widget = placeWidget(app)
        shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget).performClick()
        // This resolves through the launcher activity that hostApp registers.
        assertEquals(app.packageName + ".MainActivity", shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun syncStoresAndRedraws() {
        val widget = placeWidget(app)
        val text = payload(json("next", today, "14:00"))
        syncWidgetDataByJs(text)
        assertEquals(text, prefs().getString(PREFS_KEY, null))
        // Placing the widget before the sync checks both that syncing stores the text unchanged
        // and that it redraws the placed widget.
        assertEquals("next [visible]", line(app, widget, "next_name"))
    }

    @Test
    fun syncWithoutContextDrops() {
        UTSAndroid.hostContext = null
        syncWidgetDataByJs(payload(json("next", today, "14:00")))
        // prefs reads through app directly, so this check holds with the context cleared.
        assertEquals(null, prefs().getString(PREFS_KEY, null))
    }

    @Test
    fun pinAnswers() {
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        widgets.setRequestPinAppWidgetSupported(false)
        assertEquals("unsupported:launcher", requestPinWidgetByJs())
        widgets.setRequestPinAppWidgetSupported(true)
        assertEquals("requested", requestPinWidgetByJs())
        UTSAndroid.hostContext = null
        assertEquals("unsupported:launcher", requestPinWidgetByJs())
        UTSAndroid.hostContext = app
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 25)
        // Pinned widgets need API 26, so SDK 25 answers unsupported:sdk; this check runs last
        // because it changes the SDK for the rest of the test.
        assertEquals("unsupported:sdk", requestPinWidgetByJs())
    }
}
