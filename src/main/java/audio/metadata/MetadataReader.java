package audio.metadata;

import extractor.StreamExtractor;

import java.io.InputStream;

import metadata.Metadata;

/**
 * A tool for reading metadata from an input stream.
 */
public abstract class MetadataReader {

    /**
     * Extracts metadata from the stream into a new container.
     *
     * @param inputStream the data to read
     * @return a populated {@link Metadata} object
     */
    public static Metadata parseStream(final InputStream inputStream) {
        // Each call fills a new container, so results from different streams never mix.
        final Metadata metaData = new Metadata();

        // This method does not close the stream itself.
        new StreamExtractor().extract(inputStream, metaData);

        return metaData;
    }
}
