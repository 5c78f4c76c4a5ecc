/*
 * Root of the synced JSON that the widget renders: header texts, the week-numbering anchor and
 * every course for all weekdays.
 */
package uts.sdk.modules.cfCourseWidget

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class WidgetPayload(
    @JsonNotNull
    open var updatedText: String,

    @JsonNotNull
    open var semesterName: String,

    // 周数起点的 Unix 毫秒；不大于 0 时视为未知。
    @JsonNotNull
    open var weekAnchorMillis: Number,

    @JsonNotNull
    open var courses: UTSArray<WidgetCourse>,
) : UTSObject()
