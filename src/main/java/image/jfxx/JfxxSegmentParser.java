package image.jfxx;

import bytes.ByteArrayReader;
import bytes.IndexedReader;

import java.io.IOException;
import java.util.Collections;

import jpeg.SegmentMetadataReader;
import jpeg.SegmentType;

import metadata.Directory;
import metadata.Metadata;

/**
 * Reads JFXX data from APP0 segments.
 */
public class JfxxSegmentParser implements SegmentMetadataReader {

    /**
     * {@inheritDoc}
     * @param segments The application segments to process
     * @param metadata The metadata directories into which extracted values will be placed
     * @param segmentType Application segment type to analyze
     */
    @Override
    public void readSegments(Iterable segments, Metadata metadata, SegmentType segmentType) {
        for (byte[] segmentBytes : (Iterable<byte[]>) segments) {
            // Only segments that start with the four-character JFXX signature are parsed. The
            // length check keeps the string read inside shorter arrays.
            if (segmentBytes.length >= 4 && "JFXX".equals(new String(segmentBytes, 0, 4))) {
                processSegment(new ByteArrayReader(segmentBytes), metadata);
            }
        }
    }

    @Override
    public Iterable<SegmentType> getSegmentTypes() {
        return Collections.singletonList(SegmentType.APP0);
    }

    public void processSegment(IndexedReader segmentBytes, Metadata metadata) {
        // The directory is added before the read, so a failed read still leaves it in the
        // metadata, holding the error.
        Directory directory = new JfxxSegment();
        metadata.addDirectory(directory);
        try {
            // The unsigned byte at offset 5 gives a value from 0 to 255.
            directory.setInt(5, segmentBytes.getUInt8(5));
        } catch (IOException me) {
            directory.addError(me.getMessage());
        }
    }
}
