/*
 * Unit tests for the module's schedule rules: parsing HH:MM into minutes, counting the teaching
 * week from an anchor, matching week masks, and picking and ordering one day's courses.
 * middayToday pins local time to midday so that the tests give the same results at any hour.
 */
package uts.sdk.modules.cfCourseWidget

import io.dcloud.uts._uA
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.SimpleTimeZone
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Test

// Sets the default time zone, without summer time, to one where it is midday now; gives today's day index.
fun middayToday(): Int {
    val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
    val minutes = utc.get(Calendar.HOUR_OF_DAY) * 60 + utc.get(Calendar.MINUTE)
    // The offset is midday minus the UTC time of day: at 15:30 UTC, which is 930 minutes, it is
    // -210 minutes, so local time reads 12:00.
    TimeZone.setDefault(SimpleTimeZone((12 * 60 - minutes) * 60000, "midday"))
    // DAY_OF_WEEK runs from Sunday 1 to Saturday 7, so Monday gives 0 and Sunday 6.
    return (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7
}

fun course(name: String, day: Int, start: String, end: String = "23:00", mask: String = "") =
    WidgetCourse(name, "R", day, start, end, mask)

class RulesTest {
    @Test
    fun toMinutes() {
        assertEquals(510, toMinutes("08:30"))
        assertEquals(-1, toMinutes("0830"))
        assertEquals(-1, toMinutes("08:xx"))
    }

    @Test
    fun weekNoOf() {
        middayToday()
        val now = Calendar.getInstance()
        val midnight = GregorianCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH))
        assertEquals(-1, weekNoOf(0, 0))
        assertEquals(-1, weekNoOf(midnight.timeInMillis + 86400000, 0))
        // The expected weeks equal whole days elapsed divided by 7, plus 1: 14 days gives 3 and 13
        // days gives 2.
        assertEquals(3, weekNoOf(midnight.timeInMillis - 14 * 86400000L, 0))
        assertEquals(2, weekNoOf(midnight.timeInMillis - 13 * 86400000L, 0))
        // Summer time began a week ago, between the anchor and today.
        now.add(Calendar.DATE, -7)
        val month = now.get(Calendar.MONTH)
        TimeZone.setDefault(SimpleTimeZone(0, "dst", month, now.get(Calendar.DATE), 0, 7200000, (month + 6) % 12, 1, 0, 0))
        val today = Calendar.getInstance()
        val anchor = GregorianCalendar(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DATE) - 14)
        // The hour lost to summer time makes anchor to today 14 days less one hour; dividing raw
        // milliseconds would give 13 days and week 2, so expecting 3 requires counting calendar
        // days.
        assertEquals(3, weekNoOf(anchor.timeInMillis, 0))
    }

    @Test
    fun appliesInWeek() {
        assertEquals(true, appliesInWeek(course("a", 0, "08:00", mask = "0"), -1))
        assertEquals(true, appliesInWeek(course("a", 0, "08:00"), 2))
        assertEquals(true, appliesInWeek(course("a", 0, "08:00", mask = "0"), 2))
        assertEquals(false, appliesInWeek(course("a", 0, "08:00", mask = "10"), 2))
        assertEquals(true, appliesInWeek(course("a", 0, "08:00", mask = "01"), 2))
    }

    @Test
    fun coursesOfDay() {
        val all = _uA(
            course("late", 1, "10:00"),
            course("otherDay", 2, "08:00"),
            course("otherWeek", 1, "08:00", mask = "01"),
            course("unparsed", 1, "8点"),
            course("early", 1, "08:00"),
            course("late2", 1, "10:00"),
        )
        // Other days, masked-out weeks and starts that don't parse are dropped; the rest sort by
        // start, and equal starts keep their input order.
        assertEquals(listOf("early", "late", "late2"), coursesOfDay(all, 1, 1).map { it.name })
    }
}
