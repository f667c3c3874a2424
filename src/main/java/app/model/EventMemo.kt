/*
 * Shows the note when it is set, otherwise falls back to the label.
 */
package app.model

class EventMemo(private val eventType: EventType) {
	val displayText: String get() = if (note.isEmpty()) { label } else { note }

	var label: String = ""
	var note: String = ""
}
