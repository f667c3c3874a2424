/*
 * Stores the details of one decoded PDF417 segment that belongs to a symbol spread over several
 * barcodes, filled in through setters. The counts, size, line count and modified time start at -1
 * to mark them as not set. Of all the fields, only lastSegment has a getter here.
 */
package barcode.pdf417;

/**
 * Holds all of the information for a decoded PDF417 Symbol that may span multiple barcodes, as
 * well as optional auxiliary data.
 */
public final class PDF417ResultMetadata {

  /**
   * This defaults to 0, unlike the counters below, which use -1 as "not set".
   */
  private int segmentIndex;
  private String fileId;
  private boolean lastSegment;
  /**
   * -1 means the segment count is not set.
   */
  private int segmentCount = -1;
  private String fileName;
  private long fileSize = -1L;
  private String timestamp;
  /**
   * The setter stores the caller's array as given, without copying it.
   */
  private int[] segmentOffsets;
  private int lineCount = -1;
  private long modifiedTime = -1L;
  private String owner;

  public boolean isLastSegment() {
    return lastSegment;
  }

  public void setTimestamp(String timestamp) {
    this.timestamp = timestamp;
  }

  public void setLineCount(int lineCount) {
    this.lineCount = lineCount;
  }

  public void setFileId(String fileId) {
    this.fileId = fileId;
  }

  public void setOwner(String owner) {
    this.owner = owner;
  }

  public void setModifiedTime(long modifiedTime) {
    this.modifiedTime = modifiedTime;
  }

  public void setLastSegment(boolean lastSegment) {
    this.lastSegment = lastSegment;
  }

  public void setSegmentOffsets(int[] segmentOffsets) {
    this.segmentOffsets = segmentOffsets;
  }

  public void setSegmentCount(int segmentCount) {
    this.segmentCount = segmentCount;
  }

  public void setSegmentIndex(int segmentIndex) {
    this.segmentIndex = segmentIndex;
  }

  public void setFileName(String fileName) {
    this.fileName = fileName;
  }

  public void setFileSize(long fileSize) {
    this.fileSize = fileSize;
  }
}
