/*
 * Stores a timetable JSON sent from the JS side in shared preferences and renders it into
 * home-screen widget views. syncWidgetData writes the string, then refreshAll builds one
 * RemoteViews with buildViews and pushes it to every placed widget of the provider. buildViews
 * reads the payload back and resolves layout and view ids by name at runtime. It derives today's
 * weekday and teaching week, then filters and orders courses through coursesOfDay, appliesInWeek
 * and toMinutes. It shows a headline with the next, ongoing or tomorrow's first course and up to
 * three rows of today's courses, while requestPinWidget separately asks the launcher to pin the
 * provider.
 */
package uts.sdk.modules.cfCourseWidget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.text.format.DateUtils
import android.view.View
import android.widget.RemoteViews

import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts._uA
import io.dcloud.uts.compareTo
import io.dcloud.uts.inc
import io.dcloud.uts.isNaN
import io.dcloud.uts.parseInt
import io.dcloud.uts.plus
import io.dcloud.uts.times
import io.dcloud.uts.split
import io.dcloud.uts.substring

import java.util.Calendar

// 共享存储命名空间：App 同步、UTS widget 只读
val PREFS_NAME = "cf_widget"
val PREFS_KEY = "payload"

// App Widget Provider 的完整类名，仅作为运行时定位 Provider component 的字符串
val PROVIDER_CLASS = "uts.sdk.modules.cfCourseWidget.CourseWidgetProvider"

// 写入 JS 侧传来的课表数据，并刷新所有已添加的 widget。
val syncWidgetData: (payloadJson: String) -> Unit = fun(payloadJson: String) {
    val ctx = UTSAndroid.getAppContext()
    if (ctx == null) {
        return
    }
    ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        .edit()
        .putString(PREFS_KEY, payloadJson)
        .apply()
    refreshAll(ctx)
}

// 立即请求系统 pin 当前 widget 到桌面。Android 8+ 才支持；不支持时返回明确原因。
val requestPinWidget: () -> String = fun(): String {
    val ctx = UTSAndroid.getAppContext()
    if (ctx == null) {
        return "unsupported:launcher"
    }
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        return "unsupported:sdk"
    }
    val manager = AppWidgetManager.getInstance(ctx)
    if (!manager.isRequestPinAppWidgetSupported) {
        return "unsupported:launcher"
    }
    // Extras and callback are null, so the result only says whether the launcher accepted the
    // request; false is reported with the launcher reason too.
    val provider = ComponentName(ctx.packageName, PROVIDER_CLASS)
    val requested = manager.requestPinAppWidget(provider, null, null)
    return if (requested) "requested" else "unsupported:launcher"
}

// 供 JS 调用的入口。
fun syncWidgetDataByJs(payload: String) {
    syncWidgetData(payload)
}

fun requestPinWidgetByJs(): String {
    return requestPinWidget()
}

/**
 * Null means nothing was synced yet or an empty string was stored; otherwise the stored JSON is
 * parsed straight into a WidgetPayload.
 */
fun readPayload(ctx: Context): WidgetPayload? {
    val raw = ctx
        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        .getString(PREFS_KEY, null)
    if (raw == null || raw == "") {
        return null
    }
    return JSON.parse<WidgetPayload>(raw)
}

/**
 * Minutes since midnight, e.g. "08:30" gives 8*60+30 = 510; text without exactly one colon, or
 * with a non-numeric part, gives -1.
 */
fun toMinutes(hhmm: String): Int {
    val parts = hhmm.split(":")
    if (parts.length != 2) {
        return -1
    }
    val h = parseInt(parts[0])
    val m = parseInt(parts[1])
    if (isNaN(h) || isNaN(m)) {
        return -1
    }
    return (h * 60 + m).toInt()
}

/**
 * 1-based week of the day dayOffset days from today, counted from the anchor; -1 when the anchor
 * is not above 0 or the day is a full day or more before it.
 */
fun weekNoOf(anchorMillis: Number, dayOffset: Int): Int {
    if (anchorMillis <= 0) {
        return -1
    }
    val target = Calendar.getInstance()
    target.set(Calendar.HOUR_OF_DAY, 0)
    target.set(Calendar.MINUTE, 0)
    target.set(Calendar.SECOND, 0)
    target.set(Calendar.MILLISECOND, 0)
    target.add(Calendar.DAY_OF_YEAR, dayOffset)
    // Shifting each instant by its own zone offset makes the difference count local calendar days,
    // even across a daylight-saving change.
    val tz = target.getTimeZone()
    val delta = target.getTimeInMillis() + tz.getOffset(target.getTimeInMillis()) - anchorMillis.toLong() - tz.getOffset(anchorMillis.toLong())
    // Whole days of local time from the anchor to midnight of the target day, truncated. For
    // example, 15 days gives week 15/7+1 = 3.
    val days = (delta / DateUtils.DAY_IN_MILLIS).toInt()
    if (days < 0) {
        return -1
    }
    return days / 7 + 1
}

/**
 * A week below 1, an empty mask or a week past the mask's end counts as active; otherwise week 3
 * with mask "1101" reads "0" and the course is skipped.
 */
fun appliesInWeek(course: WidgetCourse, weekNo: Int): Boolean {
    if (weekNo < 1) return true
    val mask = course.weekMask
    if (mask == "" || weekNo > mask.length) return true
    return mask.substring(weekNo - 1, weekNo) == "1"
}

// 取出某天（0 = 周一）在该周有效的课程，按开始时间升序插入
fun coursesOfDay(all: UTSArray<WidgetCourse>, day: Int, weekNo: Int): UTSArray<WidgetCourse> {
    val result: UTSArray<WidgetCourse> = UTSArray()
    var i: Number = 0
    while (i < all.length) {
        val c = all[i]
        // Courses with an unparsable start are dropped here, so every start compared below is
        // non-negative.
        if (c.day.toInt() == day && toMinutes(c.start) >= 0 && appliesInWeek(c, weekNo)) {
            var inserted = false
            var j: Number = 0
            while (j < result.length) {
                // Strict less-than puts a course after those already kept with the same start, so
                // ties keep their order from all.
                if (toMinutes(c.start) < toMinutes(result[j].start)) {
                    result.splice(j, 0, c)
                    inserted = true
                    break
                }
                j++
            }
            if (!inserted) {
                result.push(c)
            }
        }
        i++
    }
    return result
}

/**
 * getIdentifier returns 0 when the name does not exist in the app package.
 */
fun findId(ctx: Context, name: String, type: String): Int {
    return ctx.getResources().getIdentifier(name, type, ctx.getPackageName())
}

fun buildViews(ctx: Context): RemoteViews {
    val views = RemoteViews(ctx.getPackageName(), findId(ctx, "cf_widget", "layout"))
    val titleId = findId(ctx, "cf_widget_title", "id")
    val updatedId = findId(ctx, "cf_widget_updated", "id")
    val nextNameId = findId(ctx, "cf_widget_next_name", "id")
    val nextMetaId = findId(ctx, "cf_widget_next_meta", "id")
    val emptyId = findId(ctx, "cf_widget_empty", "id")
    val rowIds: UTSArray<Int> = _uA(
        findId(ctx, "cf_widget_row1", "id"),
        findId(ctx, "cf_widget_row2", "id"),
        findId(ctx, "cf_widget_row3", "id"),
    )

    // Tapping the widget root opens the launch activity; request code 0 with FLAG_UPDATE_CURRENT
    // reuses one PendingIntent across refreshes, and no click is set without a launch intent.
    val launchIntent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName())
    if (launchIntent != null) {
        val pendingIntent = PendingIntent.getActivity(
            ctx,
            0,
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        views.setOnClickPendingIntent(findId(ctx, "cf_widget_root", "id"), pendingIntent)
    }

    val payload = readPayload(ctx)
    // Placeholder state: the headline asks the user to sync, and all rows and the empty label are
    // hidden.
    if (payload == null || payload.courses.length == 0) {
        views.setTextViewText(titleId, "CourseFlow")
        views.setTextViewText(updatedId, "")
        views.setTextViewText(nextNameId, "还没有课表数据")
        views.setTextViewText(nextMetaId, "打开 CourseFlow 登录并同步课表")
        var i: Number = 0
        while (i < rowIds.length) {
            views.setViewVisibility(rowIds[i], View.GONE)
            i++
        }
        views.setViewVisibility(emptyId, View.GONE)
        return views
    }

    val now = Calendar.getInstance()
    // 周一 = 0 … 周日 = 6
    val dayIndex = (now.get(Calendar.DAY_OF_WEEK) + 5) % 7
    val nowMinutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)

    views.setTextViewText(titleId, if (payload.semesterName != "") payload.semesterName else "CourseFlow")
    views.setTextViewText(updatedId, payload.updatedText)

    val todayWeek = weekNoOf(payload.weekAnchorMillis, 0)
    val todays = coursesOfDay(payload.courses, dayIndex, todayWeek)
    // The scan stops at the first course starting after now; ongoing keeps the last earlier one
    // whose span holds now. Since next wins below, at 10:00 with 09:50-11:30 and 14:00 courses the
    // headline shows 14:00.
    var next: WidgetCourse? = null
    var ongoing: WidgetCourse? = null
    var i: Number = 0
    while (i < todays.length) {
        val c = todays[i]
        if (toMinutes(c.start) > nowMinutes) {
            next = c
            break
        }
        if (toMinutes(c.start) <= nowMinutes && nowMinutes < toMinutes(c.end)) {
            ongoing = c
        }
        i++
    }

    if (next != null) {
        views.setTextViewText(nextNameId, next.name)
        views.setTextViewText(nextMetaId, next.start + " - " + next.end + " · " + next.room)
    } else if (ongoing != null) {
        views.setTextViewText(nextNameId, "正在上课 · " + ongoing.name)
        views.setTextViewText(nextMetaId, ongoing.start + " - " + ongoing.end + " · " + ongoing.room)
    } else {
        // Tomorrow gets its own week number because it may begin a new week; Sunday's index 6
        // wraps to Monday's 0.
        val tomorrowIndex = (dayIndex + 1) % 7
        val tomorrowWeek = weekNoOf(payload.weekAnchorMillis, 1)
        val tomorrows = coursesOfDay(payload.courses, tomorrowIndex, tomorrowWeek)
        if (tomorrows.length > 0) {
            val first = tomorrows[0]
            views.setTextViewText(nextNameId, "今天没有更多课程")
            views.setTextViewText(nextMetaId, "明天 " + first.start + " " + first.name + " · " + first.room)
        } else {
            views.setTextViewText(nextNameId, "今明两天没有课")
            views.setTextViewText(nextMetaId, "好好休息")
        }
    }

    // The first three of today's courses fill the rows in start order, finished ones included;
    // unused rows are hidden.
    var row: Number = 0
    while (row < rowIds.length) {
        if (row < todays.length) {
            val course = todays[row]
            views.setTextViewText(rowIds[row], course.start + " " + course.name + " · " + course.room)
            views.setViewVisibility(rowIds[row], View.VISIBLE)
        } else {
            views.setViewVisibility(rowIds[row], View.GONE)
        }
        row++
    }

    if (todays.length == 0) {
        views.setTextViewText(emptyId, "今日无课")
        views.setViewVisibility(emptyId, View.VISIBLE)
    } else {
        views.setViewVisibility(emptyId, View.GONE)
    }

    return views
}

/**
 * Every placed instance gets the same views; with none placed, the payload is not read.
 */
fun refreshAll(ctx: Context) {
    val manager = AppWidgetManager.getInstance(ctx)
    val provider = ComponentName(ctx.getPackageName(), PROVIDER_CLASS)
    val ids = manager.getAppWidgetIds(provider)
    if (ids == null || ids.size == 0) {
        return
    }
    manager.updateAppWidget(ids, buildViews(ctx))
}
