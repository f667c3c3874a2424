package jp.co.ixdadex.healthcare.communicationlibrary.sonic.util;

import android.content.Context;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * キャッシュ管理用の便利メソッドを集約したクラスです。
 */
public class CacheFiles {

    public static final String TAG = "b";

    /**
     * Builds the path of a file in a sub directory of the cache directory.
     *
     * @param context context providing the cache directory
     * @param subDirectory sub directory name
     * @param fileName file name
     * @return file path, or null if a name is null
     */
    public static String getFilePath(Context context, String subDirectory, String fileName) {
        // Either name being null yields null, which removeFile and writeFile take as "nothing to
        // do".
        if (null == subDirectory || null == fileName) {
            return null;
        }

        // Only the path is built and the sub directory is not created here. For example, sub
        // directory "a" and file "b.json" give <cacheDir>/a/b.json.
        return new File(context.getCacheDir(), subDirectory).getPath() + File.separator + fileName;
    }

    /**
     * Lists the names of the files (not directories) in a sub directory of the cache directory.
     *
     * @param context context providing the cache directory
     * @param subDirectory sub directory name
     * @return file name list
     */
    public static List<String> listFileNames(Context context, String subDirectory) {
        List<String> result = new ArrayList<String>();
        // A null sub directory gives an empty list, never null.
        if (null == subDirectory) {
            return result;
        }

        // listFiles returns null when the directory is missing or cannot be read, so the result
        // then stays empty.
        File[] listFiles = new File(context.getCacheDir(), subDirectory).listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                // Sub directories are left out, so only plain file names are returned.
                return !pathname.isDirectory();
            }
        });

        if (null != listFiles) {
            for (File f : listFiles) {
                result.add(f.getName());
            }
        }

        return result;
    }

    /**
     * Creates a sub directory of the cache directory if it does not exist.
     *
     * @param context context providing the cache directory
     * @param subDirectory sub directory name
     */
    public static void createDirectory(Context context, String subDirectory) {
    	String TAG_METHOD = "[createDirectory] ";
        if (null == subDirectory) {
            return;
        }
        File directory = new File(context.getCacheDir(), subDirectory);
        if (!directory.exists()) {
            // mkdir creates only the last level, so the name must not need missing parents. A
            // failure is only logged.
            if (!directory.mkdir()) {
                Log.e(TAG, TAG_METHOD + "directory is failed to create. path:" + directory.getPath());
            }
        }
    }

    /**
     * Deletes a file in a sub directory of the cache directory.
     *
     * @param context context providing the cache directory
     * @param subDirectory sub directory name
     * @param fileName file name
     */
    public static void removeFile(Context context, String subDirectory, String fileName) {
    	String TAG_METHOD = "[removeData] ";
        String filePath = getFilePath(context, subDirectory, fileName);
        if (null == filePath) {
            return;
        }

        File file = new File(filePath);
        if (file.exists()) {
            // A missing file is ignored, and a failed delete is only logged.
            if (!file.delete()) {
                Log.e(TAG, TAG_METHOD + "Failed to delete the file. file:"+fileName);
            }
        }
    }

    /**
     * write cache data file.
     *
     * @param context context providing the cache directory
     * @param subDirectory sub directory name
     * @param fileName file name
     * @param data text written as UTF-8
     */
    public static void writeFile(Context context, String subDirectory, String fileName, String data) {
        String filePath = getFilePath(context, subDirectory, fileName);
        if (null == filePath) {
            return;
        }

        OutputStream os = null;
        try {
            // FileOutputStream truncates an existing file, so it holds only the latest data.
            // Errors are printed and swallowed, and the caller gets no failure signal.
            os = new BufferedOutputStream(new FileOutputStream(filePath));
            os.write(data.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Close runs even after a failed write so the descriptor is released. Closing also
            // flushes the buffered bytes.
            try {
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
