/*
 * Lists the PDF files kept in the app's external "pdf" folder and in a "piyolog" folder under the
 * public Documents directory, newest first, in a two-line list of name and modified date. Tapping
 * a row opens the file in a chosen viewer through a FileProvider URI. Long-pressing shows a menu
 * whose single entry deletes the file and reloads the list. pdfFiles holds the files in row order,
 * so both handlers index it by list position.
 */
package jp.co.mivavio.piyolog.pdf;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FilenameFilter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import jp.co.mivavio.piyolog.BaseActivity;
import jp.co.mivavio.piyolog.R;

public class PdfFilerActivity extends BaseActivity {
    private Toolbar toolbar;
    private ListView fileListView;
    /**
     * Filled by loadPdfFiles in the same order as the adapter rows; it stays null until the first
     * load.
     */
    private File[] pdfFiles = null;
    private SimpleAdapter listAdapter;

    /*
     * PDF格納フォルダを得る
     */
    private File getDocumentsPdfDir() {
        // mkdirs creates the folder if it is missing; its result is not checked, and a missing
        // folder shows up later as a null listFiles result.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "piyolog");
        file.mkdirs();
        return file;
    }

    private File getPrivatePdfDir() {
        File file = getExternalFilesDir("pdf");
        file.mkdirs();
        return file;
    }

    /*
     * 外部ストレージが利用可能かどうかを確認
     */
    private boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED, so read-only or removed storage
        // counts as unavailable.
        if("mounted".equals(Environment.getExternalStorageState())) {
            return true;
        } else {
            return false;
        }
    }

    /*
     * PDFファイルリストを読み込む
     */
    private void loadPdfFiles() {
        Log.d("PdfFiler", "loadPdfFiles");
        File privateDir = getPrivatePdfDir();
        File externalDir = getDocumentsPdfDir();
        FilenameFilter ff = new FilenameFilter() {
            @Override
            public boolean accept(File file, String s) {
                boolean result = false;
                // Accepts any name containing ".pdf", not only names ending with it, and the match
                // is case-sensitive.
                if (s.indexOf(".pdf") != -1) {
                    result = true;
                }
                return result;
            }
        };
        File[] privateFiles = privateDir.listFiles(ff);
        File[] externalFiles = externalDir.listFiles(ff);
        // listFiles returns null when the folder is missing or cannot be read; an empty array
        // keeps the merge below working.
        if (privateFiles == null) {
            privateFiles = new File[] {};
        }
        if (externalFiles == null) {
            externalFiles = new File[] {};
        }
        // Private files come first and public ones after them; the sort below then reorders all of
        // them together.
        pdfFiles = new File[privateFiles.length + externalFiles.length];
        System.arraycopy(privateFiles, 0, pdfFiles, 0, privateFiles.length);
        System.arraycopy(externalFiles, 0, pdfFiles, privateFiles.length, externalFiles.length);
        Log.d("PdfFiler", "loadPdfFiles count = " + pdfFiles.length);

        // 更新日付の新しい順にソート
        Arrays.sort(pdfFiles, new Comparator() {
            public int compareByModified(File f1, File f2) {
                // The arguments are swapped so that larger timestamps, meaning newer files, come
                // first.
                return Long.compare(f2.lastModified(), f1.lastModified());
            }
            @Override
            public int compare(Object lhs, Object rhs) {
                return compareByModified((File)lhs, (File)rhs);
            }
        });

        // リスト表示
        ArrayList<Map<String, String>> rowItems = new ArrayList<>();
        // Dates use the short style of the default locale and follow the label string.
        java.text.DateFormat dateFormat = DateFormat.getDateInstance(java.text.DateFormat.SHORT);
        for (File file : pdfFiles) {
            Map<String, String> item = new HashMap<>();
            item.put("filename", file.getName());
            item.put("modified_at", getString(R.string.pdf_filer_modified_at)
                    + dateFormat.format(new Date(file.lastModified())));
            rowItems.add(item);
        }
        listAdapter = new SimpleAdapter(
                this,
                rowItems,
                android.R.layout.simple_list_item_2,
                new String[] { "filename", "modified_at"},
                new int[] { android.R.id.text1, android.R.id.text2 });
        // A new adapter is set on each load, so the rows always follow the current pdfFiles.
        fileListView.setAdapter(listAdapter);
    }

    private void openPdf(File file) {
        Log.d("Open Pdf", file.getAbsolutePath());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The authority must match a FileProvider declared for the app, and the file must lie in a
        // path it shares, or getUriForFile throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(this, "jp.co.mivavio.piyolog.fileProvider", file);
        intent.setDataAndType(uri, "application/pdf");
        // NO_HISTORY keeps the viewer out of the back stack, and the read grant lets the viewer
        // open the content URI.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(intent, getString(R.string.pdf_filer_open_pdf));
        try {
            startActivity(chooser);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, getString(R.string.pdf_filer_install_pdf_reader), Toast.LENGTH_LONG).show();
        }
    }

    private void deletePdf(File file) {
        String fileName = file.getName();
        boolean ret = file.delete();
        if (ret) {
            Toast.makeText(this, getString(R.string.pdf_filer_complete_delete), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, getString(R.string.pdf_filer_failed_to_delete), Toast.LENGTH_SHORT).show();
        }
        // Reloads so that pdfFiles and the rows match the folders again, whether or not the delete
        // succeeded.
        loadPdfFiles();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // Every context item is treated as delete, because onCreateContextMenu adds only that one.
        int pos = menuInfo.position;
        if (pos < pdfFiles.length) {
            File file = pdfFiles[pos];
            deletePdf(file);
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_filer);
        toolbar = (Toolbar)findViewById(R.id.top_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(R.string.activity_pdf_filer_title);

        fileListView = (ListView)findViewById(R.id.file_lise_view);

        // Returning here skips the load and the click and context-menu registration, so the list
        // stays empty and pdfFiles stays null.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.pdf_filer_cannot_access_external_storage), Toast.LENGTH_SHORT).show();
            return;
        }

        // Loaded before the handlers are attached, so pdfFiles is set when they run.
        loadPdfFiles();

        registerForContextMenu(fileListView);

        fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View v, int pos, long id) {
                if (pos < pdfFiles.length) {
                    File file = pdfFiles[pos];
                    openPdf(file);
                }
            }
        });
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (v.getId() == R.id.file_lise_view) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            int pos = info.position;
            // The header shows the long-pressed file's name, read from pdfFiles at the same
            // position.
            menu.setHeaderTitle(pdfFiles[pos].getName());
            menu.add(getString(R.string.pdf_filer_delete));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow in the toolbar closes the screen.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
