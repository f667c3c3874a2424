package jp.co.ixdadex.healthcare.communicationlibrary.sonic.runtime.log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 *  FileOutputStream that is automatically log-rotated
 */

public class RotatingFileOutputStream extends OutputStream {
    private final String directory;
    private final String prefix;
    private final String suffix;
    private final int maxFiles;
    private final int maxFileSize;
    /**
     * Fixed once per stream, so all files of one stream share this timestamp and differ only by
     * index.
     */
    private final String timestamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date().getTime());

    private int currentSize;
    private int fileIndex;
    private String currentPath;
    private FileOutputStream stream;

    /**
     * Create output stream of rotated log
     * @param directory Path to directory where log files are stored
     * @param prefix Prefix of log file names
     * @param suffix Suffix (extension) of log file names
     * @param maxFiles Max number of files, or 0 to unlimited
     * @param maxFileSize Max size of a log file in bytes, or 0 to unlimited
     * @throws FileNotFoundException If new file cannot be opened
     */
    public RotatingFileOutputStream(String directory, String prefix, String suffix, int maxFiles, int maxFileSize) throws FileNotFoundException {
        super();
        this.directory = directory;
        this.prefix = prefix;
        this.suffix = suffix;
        this.maxFiles = maxFiles;
        this.maxFileSize = maxFileSize;

        currentSize = 0;
        fileIndex = 1;
        // The first file has no index, as in prefix_timestamp.log. Later ones are
        // prefix_timestamp_0002.log and so on.
        currentPath = directory + File.separator + prefix + "_" + timestamp + suffix;
        stream = new FileOutputStream(currentPath);

        // Runs after the new file exists, so that file counts toward maxFiles.
        pruneOldFiles();
    }

    /**
     * Delete the oldest files matching prefix/suffix so that no more than maxFiles of them
     * remain
     */
    private void pruneOldFiles() {
        if (maxFiles <= 0) {
            return;
        }

        File dir = new File(directory);
        final File[] files = dir.listFiles();
        if (files == null) {
            return;
        }

        List<File> files2 = new ArrayList<File>();
        for (File f : files) {
            if (f.isFile()) {
                String name = f.getName();
                // Every file matching the prefix and suffix counts, including files from earlier
                // streams.
                if (name.startsWith(prefix) && name.endsWith(suffix)) {
                    files2.add(f);
                }
            }
        }

        if (files2.size() <= maxFiles) {
            return;
        }
        // File names contain the timestamp, so sorting by name puts the oldest first
        final Object[] array = files2.toArray();
        Arrays.sort(array, new Comparator<Object>() {
            @Override
            public int compare(Object o1, Object o2) {
                final File f1 = (File)o1;
                final File f2 = (File)o2;
                // With a suffix starting with '.', which sorts before '_', a stream's unindexed
                // first file comes before its _0002 file.
                return f1.getName().compareTo(f2.getName());
            }
        });
        final int count = array.length;
        // For example, 12 matching files with maxFiles 10 delete the first two in name order.
        // Failed deletes are ignored.
        for (int i = 0; i < count - maxFiles; ++i) {
            ((File)array[i]).delete();
        }
    }

    /**
     * Rotate log if maxFileSize is exceeded
     * @throws IOException When I/O failed
     */
    private void rotateIfNeeded() throws IOException {
        // Checked after each write and only when strictly over the limit, so a file can exceed
        // maxFileSize by up to one write.
        if (maxFileSize > 0 && currentSize > maxFileSize) {
            String index = "000" + (fileIndex + 1);
            // Zero-pads to four digits, so 2 becomes "0002" and 12 becomes "0012". Only the last
            // four digits are kept.
            index = index.substring(index.length() - 4);
            String nextPath = directory + File.separator + prefix + "_" + timestamp + "_" + index + suffix;
            // open next file first, so the current one stays in use if this fails
            FileOutputStream next = new FileOutputStream(nextPath);
            FileOutputStream old = stream;
            stream = next;
            fileIndex++;
            currentSize = 0;
            currentPath = nextPath;
            // close previous file
            old.close();

            pruneOldFiles();
        }
    }

    /**
     * @return Path of file currently logged to
     */
    public String getCurrentPath() {
        return currentPath;
    }

    /* OutputStream implementation */

    @Override
    public void close() throws IOException {
        if (stream == null) {
            return;
        }
        stream.close();
        // After close, writes and flushes are silently ignored.
        stream = null;
    }

    @Override
    public void flush() throws IOException {
        if (stream == null) {
            return;
        }
        stream.flush();
    }

    @Override
    public void write(int i) throws IOException {
        if (stream == null) {
            return;
        }
        stream.write(i);
        currentSize++;
        rotateIfNeeded();
    }

    @Override
    public void write(byte[] bytes) throws IOException {
        if (stream == null) {
            return;
        }
        stream.write(bytes);
        currentSize += bytes.length;
        rotateIfNeeded();
    }

    @Override
    public void write(byte[] bytes, int i, int i1) throws IOException {
        if (stream == null) {
            return;
        }
        stream.write(bytes, i, i1);
        // Counts only the bytes in the range, not the array length.
        currentSize += i1;
        rotateIfNeeded();
    }
}
