/*
 * Turns a JSON article string into an ordered list of ContentBlock values for display. parse()
 * reads the title, the HTML content and two GMT timestamps, and adds a heading block for the
 * title. It then calls parseContent(), which walks the HTML with a pull parser and appends
 * subheading, paragraph and image blocks in document order. The blocks list and pendingText are
 * state shared across these steps, so call parse() before getBlocks().
 */
package app.article

import android.util.Log
import android.util.Xml
import java.io.StringReader
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONException
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

class ArticleParser(private val jsonString: String) {

    private val blocks = ArrayList<ContentBlock>()

    private var title: String? = null
    private var content: String? = null
    private var date: Date? = null
    private var modifiedDate: Date? = null
    /**
     * Text gathered since the last opening p or h2 tag. Text events inside nested inline tags are
     * appended here too.
     */
    private var pendingText: String = ""

    private fun parseContent() {
        fun next(name:String?)
        {
            val s:String? = name
            when(s)
            {
                "p" -> { pendingText = "" }
                "h2" -> { pendingText = "" }
                "img" -> { }
            }
        }
        // Wrapping the content in one root element lets a fragment with several top-level tags
        // parse as a single XML document.
        val htmlString = "<contents>$content</contents>"
        val parser = Xml.newPullParser()
        val reader = StringReader(htmlString)
        parser.setInput(reader)

        var eventType = parser.eventType
        while (eventType != XmlPullParser.END_DOCUMENT) {
            val name: String?
            when (eventType) {
                XmlPullParser.START_DOCUMENT -> {}
                XmlPullParser.START_TAG -> {
                    name = parser.name
                    next(name)
                    if (name == "img") {
                        val imageUrl = parser.getAttributeValue(null, "src")
                        blocks.add(ContentBlock.image(imageUrl))
                    }
                }
                XmlPullParser.TEXT -> {
                    val s = parser.text
                    // For <p>Hi <b>there</b></p>, the b tags do not reset this value, so the
                    // paragraph becomes Hi there.
                    pendingText += s
                }
                XmlPullParser.END_TAG -> {
                    name = parser.name
                    if (name == "h2") {
                        blocks.add(ContentBlock.subheading(pendingText))
                    } else if (name == "p") {
                        blocks.add(ContentBlock.paragraph(pendingText))
                    }
                }
            }
            eventType = parser.next()
        }
    }

    /**
     * Returns the same list the parser fills, so a later parse() clears what callers already hold.
     */
    fun getBlocks(): ArrayList<ContentBlock> {
        return blocks
    }

    fun parse() {
        blocks.clear()
        try {
            val json = JSONObject(jsonString)
            title = json.getString("title")
            content = json.getString("content")
            val dateString = json.getString("date_gmt")
            val modifiedDateString = json.getString("modified_gmt")

            val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
            sdf.timeZone = TimeZone.getTimeZone("UTC")
            date = sdf.parse(dateString)
            modifiedDate = sdf.parse(modifiedDateString)

            // The title heading always comes first. If any of the four JSON fields is missing,
            // getString throws before this line and the list stays empty.
            blocks.add(ContentBlock.heading(title))
            if (content != null) parseContent()
        } catch (e: JSONException) {
            Log.d("Article", e.message ?: "json parse error")
        } catch (e: XmlPullParserException) {
            // Blocks appended before a content parse error stay in the list.
            Log.d("Article", e.message ?: "content parse error")
        }
    }

}
