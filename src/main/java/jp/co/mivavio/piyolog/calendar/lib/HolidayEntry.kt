/*
 * Holds one day's holiday details; every field is optional and defaults to null.
 */
package jp.co.mivavio.piyolog.calendar.lib

data class HolidayEntry(
    val isFlagHoliday: Boolean? = null,
    val isHoliday: Boolean? = null,
    val holidayName: String? = null,
    val sekki: String? = null
)
