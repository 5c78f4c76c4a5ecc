/*
 * One timetable entry parsed from the synced JSON: name, room, weekday (0 = Monday), HH:mm start
 * and end, and a mask of the weeks it runs.
 */
package uts.sdk.modules.cfCourseWidget

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class WidgetCourse(
    @JsonNotNull
    open var name: String,

    @JsonNotNull
    open var room: String,

    @JsonNotNull
    open var day: Number,

    @JsonNotNull
    open var start: String,

    @JsonNotNull
    open var end: String,

    // 周数位掩码，索引 0 = 第 1 周；'1' 表示该周有课。第 N 周（1-based）查 weekMask[N-1]。
    @JsonNotNull
    open var weekMask: String,
) : UTSObject()
