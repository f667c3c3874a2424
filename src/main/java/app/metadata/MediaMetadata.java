/*
 * Read-only accessors for a media item's URL, format, source and checksum.
 */
package app.metadata;

import source.MediaSource;

public interface MediaMetadata {
	String getUrl();
	String getFormat();
	public MediaSource getSource();
	public String getChecksum();
}
