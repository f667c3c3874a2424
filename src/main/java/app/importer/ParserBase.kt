package app.importer

import app.model.BabyEvent

/**
 * Base of the text importers: a parser reports through callback, once, either the events it read
 * or an error message.
 */
open class ParserBase {

    interface ParseCallback {
        fun onEventsParsed(events: List<BabyEvent>)
        fun onError(message: String)
    }

    var callback: ParseCallback? = null
}
