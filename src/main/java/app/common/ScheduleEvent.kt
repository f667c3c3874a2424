/*
 * Holds one schedule event's id, language, title, optional description, begin and end dates, and a
 * link tagged with a LinkType.
 */
package app.common

import java.util.Date

/**
 * スケジュールイベントを表すクラス
 */
class ScheduleEvent(
	val eventId:Int,
	val lang:Language,
	val title:String,
	private val description:String?,
	val begin:Date,
	val end:Date,
	val link:String,
	val type:LinkType
) {
	enum class LinkType {
		EMBED,
		BROWSER;
	}
}
