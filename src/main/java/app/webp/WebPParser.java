/*
 * Parser subclass for WebP. It supplies a static label map for tags 1 to 4, and on construction it
 * registers a WebPInfo bound to itself. l reports "WebP" as its name.
 */
package app.webp;

import java.util.HashMap;

public class WebPParser extends a5.a_2 {
	private static final HashMap LABELS = new HashMap();

	static {
		LABELS.put(1, "Image Height");
		LABELS.put(2, "Image Width");
		LABELS.put(3, "Has Alpha");
		LABELS.put(4, "Is Animation");
	}

	@Override
	protected HashMap s() {
		return LABELS;
	}

	public WebPParser() {
		z(new WebPInfo(this));
	}

	@Override
	public String l() {
		return "WebP";
	}
}
