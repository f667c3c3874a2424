/*
 * Tag descriptor for WebP that defines no names of its own; b passes every tag type to the
 * superclass.
 */
package app.webp;

import a5.g_2;

public class WebPInfo extends g_2 {
	public WebPInfo(WebPParser parser) {
		super(parser);
	}

	@Override
	public String b(int tagType) {
		switch (tagType) {
			default: return super.b(tagType);
		}
	}
}
