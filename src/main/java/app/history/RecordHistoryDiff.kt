/*
 * Holds one rendered history line: title, detail text and highlight flag.
 */
package app.history

class RecordHistoryDiff(val title: String, val detail: String, val isHighlighted: Boolean) {
}
