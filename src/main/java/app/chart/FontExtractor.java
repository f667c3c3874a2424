/*
 * Unpacks a font from the app's assets into its private files directory. If <fontName>.ttf already
 * exists there the method returns at once; otherwise every entry of the asset <fontName>.zip is
 * written to the files directory under its entry name.
 */
package app.chart;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FontExtractor {
    public void extractFont(
            final Context context,
            String fontName) {
        Log.d("Font", "expandFontFile");
        String fontFilepath = context.getFilesDir().getAbsolutePath()
                + "/" + fontName + ".ttf";
        Log.d("Font", "font path:" + fontFilepath);
        File fontFile = new File(fontFilepath);
        // The check looks only for <fontName>.ttf, so unless the zip holds an entry of that name,
        // extraction repeats on every call.
        if (fontFile.exists()) {
            Log.d("Font", "font exists");
            return;
        }
        Resources r = context.getApplicationContext().getResources();
        AssetManager am = r.getAssets();
        try {
            InputStream i = am.open(fontName + ".zip", 2);
            ZipInputStream z = new ZipInputStream(i);
            ZipEntry zipEntry = null;
            while ((zipEntry = z.getNextEntry()) != null) {
                String path = context.getFilesDir() + "/" + zipEntry.getName();
                Log.d("Font", "zip file path:" + path);
                FileOutputStream out = new FileOutputStream(path, false);
                int size;
                byte[] buffer = new byte[1024];
                // read returns -1 at the end of the current entry, which ends the copy for that
                // entry.
                while ((size = z.read(buffer, 0, buffer.length)) > -1) {
                    out.write(buffer, 0, size);
                }
                out.close();
                z.closeEntry();
            }
            z.closeEntry();
            i.close();
        } catch (IOException e) {
            e.printStackTrace();
            // On an I/O error the .ttf is removed so that a partly written file does not pass the
            // existence check on the next call.
            fontFile.delete();
        }
    }
}
