/*
 * Builds a PDF report of the selected baby's records from the options on this screen and saves it
 * to a document the user picks. Pressing output first fills each day of the chosen range with an
 * empty diary entry when records are included. It then queues the image URLs of diary entries and
 * events that are not yet stored locally and loads them one at a time. Only when that queue is
 * empty does createPdf configure a PdfBuilder, save the options to preferences and start the
 * build. When the build finishes, its temporary file is copied to the location chosen in a
 * create-document picker and opened in a viewer, and the screen closes. Two fields mark the phase:
 * generating is true while photos load and pdfGenerator is set while the PDF is built, and the
 * cancel button and back key use them to stop whichever phase is running.
 */
package jp.co.mivavio.piyolog.pdf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.google.firebase.analytics.FirebaseAnalytics;

import app.common.DateUtils;
import app.common.Localizer;
import app.image.ImageFiles;
import app.image.ImageLoader;
import app.model.Baby;
import app.model.BabyEvent;
import app.model.DataManager;
import app.model.DiaryEntry;

import io.realm.RealmResults;

import jp.co.mivavio.piyolog.BaseActivity;
import jp.co.mivavio.piyolog.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The request code 3001 links the save picker opened in createPdf's onFinished callback to the
 * copy step in onActivityResult.
 */
public class PdfMenuActivity extends BaseActivity {

    private Toolbar toolbar;

    private SwitchCompat coverSwitch;
    private SwitchCompat recordSwitch;
    private RadioButton recordModeAllButton;
    private RadioButton recordModeDiaryButton;
    private Button dateFromButton;
    private Button dateUntilButton;
    private Button periodAllButton;
    private Button periodMonthButton;
    private Button periodWeekButton;
    private Button periodYesterdayButton;
    private SwitchCompat growthSwitch0;
    private SwitchCompat growthSwitch1;
    private SwitchCompat growthSwitch2;
    private RadioButton a4Button;
    private RadioButton a5Button;
    private Button outputButton;

    private RelativeLayout progressLayout;
    private TextView progressTextView;
    private Button cancelButton;

    /**
     * Inclusive date range for the PDF. Both start as the moment the activity is built and are
     * replaced in onCreate by selectAllPeriod, then by the period buttons or the date pickers.
     */
    private Date fromDate = new Date();
    private Date untilDate = new Date();

    /**
     * Set while a PDF build runs. createPdf refuses to start a second build while it is set, and
     * the failure, finish and cancel paths set it back to null.
     */
    private PdfBuilder pdfGenerator;
    /**
     * Queue of image URLs still to be fetched. The head is loaded and removed on success, so its
     * size is the count shown as remaining photos.
     */
    private List photoUrls = new ArrayList();
    /**
     * True only during the photo loading phase. Load callbacks that arrive after it turns false
     * are ignored, which is how cancelling stops the chain.
     */
    private boolean generating = false;
    /**
     * Failure count for the photo at the head of the queue, reset to zero when loading starts and
     * whenever a photo loads.
     */
    private int photoIndex = 0;
    /**
     * Path of the finished temporary PDF, kept until the save picker returns so that
     * onActivityResult can copy it.
     */
    private String tempPdfPath = null;

    // テンポラリファイルからファイラーで選択したファイルにコピーする

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {

        super.onActivityResult(requestCode, resultCode, resultData);

        // Only 3001, the code used when asking where to save, is handled; other request codes do
        // nothing here.
        switch (requestCode) {
            case 3001:
                if (resultCode == Activity.RESULT_OK) {
                    // Any missing piece (no temporary file, no result or no target URI) ends the
                    // handler without copying and without deleting the temporary file.
                    if (tempPdfPath == null) {
                        return;
                    }

                    if (resultData == null) {
                        return;
                    }

                    if (resultData.getData() == null) {
                        return;
                    }
                    Uri pdfUri = resultData.getData();

                    try {
                        // The temporary file is streamed into the chosen document in 1024-byte
                        // chunks, and the nested finally blocks close the output before the input
                        // even when a write throws.
                        InputStream input = new FileInputStream(tempPdfPath);
                        try {
                            OutputStream output = getContentResolver().openOutputStream(pdfUri);
                            try {
                                byte[] data = new byte[1024];
                                int read;
                                // read returns -1 at end of file, which ends the loop.
                                while ((read = input.read(data)) > 0) {
                                    output.write(data, 0, read);
                                }

                                Toast.makeText(
                                        getApplicationContext(),
                                        getString(R.string.pdf_generate_complete),
                                        Toast.LENGTH_LONG).show();
                            } finally {
                                if (output != null) {
                                    output.close();
                                }
                            }
                        } finally {
                            input.close();
                        }
                    } catch (FileNotFoundException e) {
                        // On a failed copy the handler returns before openPdf and finish, so the
                        // screen stays open and the temporary file is not deleted.
                        e.printStackTrace();
                        Toast.makeText(this, "failed", Toast.LENGTH_LONG).show();
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(this, "failed", Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The viewer is given the temporary file, not the copied document, through the
                    // FileProvider URI built in openPdf; finish then closes the menu.
                    openPdf(new File(tempPdfPath));
                    finish();

                } else {
                    // When the user backs out of the picker nothing is saved, so the temporary
                    // file is deleted.
                    if (tempPdfPath != null) {
                        File tempFile = new File(tempPdfPath);
                        tempFile.delete();
                    }
                    return;
                }
                break;
        }
    }


    // 記録がない日に空の日記を追加する

    private void insertMissingDiaries() {
        // Filling runs only when records are included in the PDF; with the switch off it goes
        // straight to photo loading.
        Date currentDate;

        if (recordSwitch.isChecked()) {
            // The loop works on a copy of fromDate so that stepping through the days leaves the
            // selected start untouched.
            currentDate = (Date) fromDate.clone();
            Baby baby = DataManager.getInstance().getSelectedBaby(getApplicationContext());

            // All inserts for the range happen inside one Realm write transaction, which Realm
            // requires for adding to a managed list.
            DataManager.getInstance().getRealm().beginTransaction();
            int endDate = DateUtils.toDateInt(untilDate);
            // Days compare as DateUtils integers, so the time of day is ignored. A three-day range
            // runs three times, and a start later than the end runs none.
            while (DateUtils.toDateInt(currentDate) <= endDate) {
                // A day counts as missing only when it has no entry that is not deleted, so a day
                // whose only entry is deleted gets a new empty one.
                long diaryCount = baby.getDailyRecordList().where()
                        .equalTo("date", DateUtils.toDateInt(currentDate))
                        .equalTo("deleted", false)
                        .count();
                if (diaryCount == 0L) {
                    insertDiary(baby, currentDate);
                }

                currentDate = DateUtils.addDays(currentDate, 1);
            }
            DataManager.getInstance().getRealm().commitTransaction();
        }

        // 画像の準備処理

        preparePhotoLoading();
    }


    // 指定日の空の日記を追加する

    private void insertDiary(Baby baby, Date date) {
        // The new entry carries only the day, the baby id and a modification time. Adding it to
        // the baby's list is what stores it, so the caller must already hold a write transaction.
        DiaryEntry diaryEntry = new DiaryEntry();
        diaryEntry.setDate(DateUtils.toDateInt(date));
        diaryEntry.setBabyId(baby.getBabyIdValue());
        diaryEntry.resetModifiedAt(System.currentTimeMillis());
        baby.getDailyRecordList().add(diaryEntry);
    }


    // PDFに使用する写真のURLをリストにまとめる

    private void collectPhotoUrls() {
        // The list is rebuilt on each output, so URLs left over from an earlier failed or
        // cancelled run are dropped.
        photoUrls = new ArrayList<String>();
        Baby baby = DataManager.getInstance().getSelectedBaby(getApplicationContext());

        // 記録のうち写真をリストアップする

        Iterable<DiaryEntry> diaryResult = (Iterable<DiaryEntry>) baby.getDailyRecordList().where()
                .equalTo("deleted", false)
                .notEqualTo("imageUrl", "")
                .findAll();
        for (DiaryEntry r : diaryResult) {
            if (r.hasImage()) {
                String url = r.getFirstImageUrl();
                if (url != null) {
                    // Images already stored as local files are skipped, so the queue holds only
                    // photos that still have to be fetched.
                    if (!ImageFiles.hasImageFile(getApplicationContext(), url)) {
                        photoUrls.add(url);
                    }
                }
            }
        }

        // イベントのうち写真をリストアップする

        Iterable<BabyEvent> eventResult = (Iterable<BabyEvent>) baby.getEventList().where()
                .equalTo("deleted", false)
                .notEqualTo("imageUrl", "")
                .findAll();
        for (BabyEvent r : eventResult) {
            if (r.hasImage()) {
                String[] imageUrls = r.getImageUrlParts();
                for (String url : imageUrls) {
                    if (!ImageFiles.hasImageFile(getApplicationContext(), url)) {
                        photoUrls.add(url);
                    }
                }
            }
        }
    }


    // 写真データを取得する準備を行う

    private void preparePhotoLoading() {
        // With an empty queue the PDF starts at once; otherwise the overlay shows the remaining
        // count and loading begins.
        collectPhotoUrls();

        if (photoUrls.size() == 0) {
            skipPhotosAndCreate();
            return;
        }

        // 画像の読み込み処理を開始する

        showPhotoProgress();
        showProgressLayout();
        startPhotoLoad();
    }


    // 画像の読み込み処理を開始する

    private void startPhotoLoad() {
        // Setting generating before the first load lets the cancel button and back key stop the
        // photo phase.
        generating = true;
        photoIndex = 0;
        loadPhotoFromQueue();
    }


    // リストにある写真を読み込む

    private void loadPhotoFromQueue() {

        // 処理する写真がない場合、PDFの出力処理に移る

        if (photoUrls.size() == 0) {
            skipPhotosAndCreate();
            return;
        }

        // 写真の読み込みを指示する
        // 最大3回まではリトライする

        String url = (String)photoUrls.get(0);

        // Only the head of the queue is loaded at a time. Each success or retry calls this method
        // again, so photos are fetched one after another rather than in parallel.
        ImageLoader.getInstance().load(url, new ImageLoader.ImageLoadListener() {
            @Override
            public void onImageLoaded(String url, Bitmap bitmap) {
                if (!generating) {
                    return;
                }

                // The failure count is reset for the next head, and the loaded URL is removed by
                // value, which drops one matching element from the queue.
                photoIndex = 0;
                photoUrls.remove(url);

                // The progress text is refreshed after removal so it shows the photos still left.
                showPhotoProgress();

                if (photoUrls.size() > 0) {
                    loadPhotoFromQueue();
                } else {
                    skipPhotosAndCreate();
                }
            }

            @Override
            public void onImageLoadFailed(String url) {
                // Each photo is tried at most four times, the first try plus three retries,
                // because photoIndex counts failures 0, 1, 2 and gives up when it reaches 3. A
                // failure that arrives after a cancel is dropped.
                if (!generating) {
                    return;
                }
                if (photoIndex == 3) {
                    onPhotoFailed();
                } else {
                    photoIndex ++;
                    loadPhotoFromQueue();
                }
            }
        });
    }


    // PDFを生成する

    private void createPdf() {

        // Guards against a second build while one is running, for example from a repeated output
        // press.
        if (pdfGenerator != null) {
            return;
        }

        // Without mounted external storage nothing is built, and the overlay, which photo loading
        // may have shown, is hidden again.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    R.string.pdf_filer_cannot_access_external_storage,
                    Toast.LENGTH_SHORT).show();
            hideProgress();
            return;
        }

        // Progress starts at 0 and the overlay is shown here too, because this path is also
        // reached directly when there are no photos to load.
        showPdfProgress(0);
        showProgressLayout();

        // PDFファイルのファイル名を生成する

        final Baby baby = DataManager.getInstance().getSelectedBaby(getApplicationContext());
        final String pdfFileName = createFileName();

        // The builder gets the timestamp file name and the selected baby's id. Every option is set
        // on it below, and start is called last.
        pdfGenerator = new PdfBuilder(this, pdfFileName, baby.getBabyIdValue());
        pdfGenerator.setListener(new PdfBuilder.Listener() {
            @Override
            public void onFailure() {
                // A failure clears pdfGenerator so another output press can start a new build.
                Toast.makeText(PdfMenuActivity.this,
                        "failed",
                        Toast.LENGTH_SHORT).show();

                hideProgress();
                pdfGenerator = null;
            }

            @Override
            public void onProgress(int progress) {
                showPdfProgress(progress);
            }

            @Override
            public void onFinished(String pdfPath, int pageCount) {

                // On success the builder is released before the picker opens, and its output path
                // is kept in tempPdfPath for onActivityResult.
                hideProgress();
                pdfGenerator = null;

                tempPdfPath = pdfPath;

                // PDFファイルの保存先をユーザーに選択させる

                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("application/pdf");
                intent.putExtra(Intent.EXTRA_TITLE, pdfFileName);
                startActivityForResult(intent, 3001);

            }
        });

        pdfGenerator.setIncludeSummary(coverSwitch.isChecked());
        pdfGenerator.setIncludeDiary(recordSwitch.isChecked());
        // The diary-only radio button turns split diary output on; the all-records button leaves
        // it off.
        if (recordModeDiaryButton.isChecked()) {
            pdfGenerator.setSplitDiary(true);
        } else {
            pdfGenerator.setSplitDiary(false);
        }

        pdfGenerator.setIncludeGraph1(growthSwitch0.isChecked());
        pdfGenerator.setIncludeGraph2(growthSwitch1.isChecked());
        pdfGenerator.setIncludeGraph3(growthSwitch2.isChecked());

        PdfDrawer.PageSize paperSize;
        // Any state other than A4 being checked gives A5.
        if (a4Button.isChecked()) {
            paperSize = PdfDrawer.PageSize.A4;
        } else {
            paperSize = PdfDrawer.PageSize.A5;
        }

        // The options are saved under the same keys that onCreate reads back. Record mode is
        // stored as 0 for all and 1 for diary, and paper size as its PageSize code.
        SharedPreferences pref = getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean("pdf_enable_cover", coverSwitch.isChecked());
        edit.putBoolean("pdf_enable_record", recordSwitch.isChecked());
        edit.putInt("pdf_record_mode", recordModeAllButton.isChecked()?0:1);
        edit.putBoolean("pdf_growth1", growthSwitch0.isChecked());
        edit.putBoolean("pdf_growth2", growthSwitch1.isChecked());
        edit.putBoolean("pdf_growth4", growthSwitch2.isChecked());
        edit.putInt("pdf_document_size", paperSize.getCode());
        edit.apply();

        // The analytics type is no_record when records are off, otherwise all or diary; the size
        // is the enum name, such as A4.
        logPdfCreation(
                paperSize.name(),
                recordSwitch.isChecked() ?
                        (recordModeAllButton.isChecked() ? "all" : "diary") :
                        "no_record"
        );

        pdfGenerator.setPaperSize(paperSize);
        pdfGenerator.setStartDate(fromDate);
        pdfGenerator.setEndDate(untilDate);

        // chooseFont and copyResources run before start. tempPdfPath is cleared so that
        // onActivityResult has no path to copy while this build is still running.
        pdfGenerator.chooseFont();
        pdfGenerator.copyResources();
        tempPdfPath = null;

        pdfGenerator.start();
    }


    // 発行ログを記録する

    private void logPdfCreation(String documentSize, String documentType) {

        // Logs one create_pdf event with document_size and document_type parameters through
        // Firebase Analytics.
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(
            getApplicationContext()
        );
        Bundle bundle = new Bundle();
        bundle.putString("document_size", documentSize);
        bundle.putString("document_type", documentType);
        firebaseAnalytics.logEvent("create_pdf", bundle);

    }


    // 外部ストレージが使用可能か調べる

    private boolean isExternalStorageMounted() {
        // Only the MEDIA_MOUNTED state counts as available, so read-only or removed storage
        // returns false.
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            return true;
        }
        return false;
    }


    // PDFファイルのファイル名を作成する

    private String createFileName() {
        // The name is piyolog- followed by the current time as 14 digits (year, month, day, hour,
        // minute, second) in the default time zone, then .pdf.
        Date now = new Date();
        String name = "piyolog-" + new SimpleDateFormat("yyyyMMddHHmmss").format(now)
                + ".pdf";
        return name;
    }


    // 生成したPDFファイルを開く

    private void openPdf(File pdfFile) {
        Log.d("Open Pdf", pdfFile.getAbsolutePath());

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The file is exposed through the app's FileProvider authority, and the read grant lets
        // the chosen viewer open the content URI.
        Uri uriPdfPath = FileProvider.getUriForFile(this, "jp.co.mivavio.piyolog.fileProvider", pdfFile);
        intent.setDataAndType(uriPdfPath, "application/pdf");
        // NO_HISTORY keeps the viewer out of the back stack once the user leaves it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent intentChooser = Intent.createChooser(intent, getString(R.string.pdf_filer_open_pdf));
        try {
            startActivity(intentChooser);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this,
                    getString(R.string.pdf_filer_install_pdf_reader),
                    Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Stops a running build and hides the overlay. With no build running it does nothing, so
     * onDestroy can call it every time.
     */
    private void cancelPdf() {
        if (pdfGenerator != null) {
            pdfGenerator.cancel();
            pdfGenerator = null;
            hideProgress();
        }
    }


    /**
     * Only clears the flag and hides the overlay. The load already in flight is not stopped, but
     * its callback returns early once generating is false.
     */
    private void cancelPhotoLoad() {
        generating = false;
        hideProgress();
    }


    private void showProgressLayout() {
        progressLayout.setVisibility(View.VISIBLE);
    }


    private void hideProgress() {
        progressLayout.setVisibility(View.GONE);
    }


    /**
     * Shows the number of photos still in the queue.
     */
    private void showPhotoProgress() {
        String format = getString(R.string.activity_pdf_menu_photo_progress_format);
        progressTextView.setText(String.format(format, photoUrls.size()));
    }


    /**
     * progress is the value the builder reports through onProgress, inserted into the format
     * string.
     */
    private void showPdfProgress(int progress) {
        String format = getString(R.string.activity_pdf_menu_progress_format);
        progressTextView.setText(String.format(format, progress));
    }


    /**
     * Clears generating before building, so the cancel button and back key now act on pdfGenerator
     * instead of the photo phase.
     */
    private void skipPhotosAndCreate() {
        generating = false;
        createPdf();
    }


    /**
     * A photo that fails its last retry abandons the whole run: no PDF is built and the overlay is
     * hidden. The next output press rebuilds the queue.
     */
    private void onPhotoFailed() {
        generating = false;
        hideProgress();
        Toast.makeText(this,
                getString(R.string.activity_pdf_menu_failed_to_get_photo),
                Toast.LENGTH_LONG).show();
    }



    ////////////////////////////////////////////////////////////////////////////
    // UIイベント

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pdf_menu);

        toolbar = (Toolbar) findViewById(R.id.top_bar);
        setSupportActionBar(toolbar);
        // The up arrow shown here is handled in onOptionsItemSelected, which closes the screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(R.string.activity_pdf_menu_title);

        coverSwitch = (SwitchCompat) findViewById(R.id.cover_switch);
        recordSwitch = (SwitchCompat) findViewById(R.id.record_switch);
        recordModeAllButton = (RadioButton) findViewById(R.id.record_mode_all_button);
        recordModeDiaryButton = (RadioButton) findViewById(R.id.record_mode_diary_button);
        dateFromButton = (Button) findViewById(R.id.date_from_button);
        dateUntilButton = (Button) findViewById(R.id.date_until_button);
        periodAllButton = (Button) findViewById(R.id.period_all_button);
        periodMonthButton = (Button) findViewById(R.id.period_month_button);
        periodWeekButton = (Button) findViewById(R.id.period_week_button);
        periodYesterdayButton = (Button) findViewById(R.id.period_yesterday_button);
        growthSwitch0 = (SwitchCompat) findViewById(R.id.growth_switch_0);
        growthSwitch1 = (SwitchCompat) findViewById(R.id.growth_switch_1);
        growthSwitch2 = (SwitchCompat) findViewById(R.id.growth_switch_2);
        a4Button = (RadioButton) findViewById(R.id.a4_button);
        a5Button = (RadioButton) findViewById(R.id.a5_button);
        outputButton = (Button) findViewById(R.id.output_button);

        progressLayout = (RelativeLayout) findViewById(R.id.progress_layout);
        progressTextView = (TextView) findViewById(R.id.progress_text_view);
        cancelButton = (Button) findViewById(R.id.cancel_button);

        // 出力ボタンをクリックしたとき

        outputButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each press runs the chain from the beginning, starting with the empty diary
                // fill.
                insertMissingDiaries();
           }
        });

        // 期間を全てとしてPDFメニューを開く

        selectAllPeriod();

        // 期間の開始日を表示し、クリックしたら変更できるようにする

        dateFromButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on the current start date. Calendar months are 0-based, which
                // is why onDateSet adds 1 before calling createDate.
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(fromDate);
                // 期間の開始日をクリックしたらDatePickerを表示する
                DatePickerDialog dialog = new DatePickerDialog(PdfMenuActivity.this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(
                                    DatePicker view,
                                    int year,
                                    int month,
                                    int day
                            ) {
                                // Choosing a date by hand deselects every period button, since the
                                // range no longer matches a preset.
                                fromDate = DateUtils.createDate(year, month + 1, day, 0, 0);
                                periodAllButton.setSelected(false);
                                periodMonthButton.setSelected(false);
                                periodWeekButton.setSelected(false);
                                periodYesterdayButton.setSelected(false);
                                updateDateButtons();
                            }
                        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE)
                );
                dialog.show();
            }
        });

        // 期間の終了日を表示し、クリックしたら変更できるようにする

        dateUntilButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                // Same as the start picker, but it reads and writes untilDate.
                calendar.setTime(untilDate);
                // 期間の終了日をクリックしたらDatePickerを表示する
                DatePickerDialog dialog = new DatePickerDialog(PdfMenuActivity.this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(
                                    DatePicker view,
                                    int year,
                                    int month,
                                    int day
                            ) {
                                untilDate = DateUtils.createDate(year, month + 1, day, 0, 0);
                                periodAllButton.setSelected(false);
                                periodMonthButton.setSelected(false);
                                periodWeekButton.setSelected(false);
                                periodYesterdayButton.setSelected(false);
                                updateDateButtons();
                            }
                        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE)
                );
                dialog.show();
            }
        });

        // 期間ボタンをクリックし、期間全てを選択する

        periodAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectAllPeriod();
            }
        });

        // 期間ボタンをクリックし、前月を選択する

        periodMonthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectMonthPeriod();
            }
        });

        // 期間ボタンをクリックし、前週を選択する

        periodWeekButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectWeekPeriod();
            }
        });

        // 期間ボタンをクリックし、昨日だけを選択する

        periodYesterdayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectYesterdayPeriod();
            }
        });

        // プログレスビューの裏のダイアログは触れないようにする

        progressLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // true を戻すことで、他のイベントを処理させない
                return true;
            }
        });

        // キャンセルボタンをクリックしたときの処理

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The photo phase is checked first; a running build is cancelled only when no
                // photos are loading.
                if (generating) {
                    cancelPhotoLoad();
                    return;
                }
                if (pdfGenerator != null) {
                    cancelPdf();
                }
            }
        });

        // 設定値の復元

        SharedPreferences pref = getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE);
        // Each option defaults to on when it has never been saved, and record mode defaults to
        // all.
        coverSwitch.setChecked(pref.getBoolean("pdf_enable_cover", true));
        recordSwitch.setChecked(pref.getBoolean("pdf_enable_record", true));
        growthSwitch0.setChecked(pref.getBoolean("pdf_growth1", true));
        growthSwitch1.setChecked(pref.getBoolean("pdf_growth2", true));
        growthSwitch2.setChecked(pref.getBoolean("pdf_growth4", true));

        if (pref.getInt("pdf_record_mode", 0) == 0) {
            recordModeAllButton.setChecked(true);
        } else {
            recordModeDiaryButton.setChecked(true);
        }

        // The stored paper size code defaults to 0 and is converted by PageSize.fromCode; any size
        // other than A4 checks the A5 button.
        PdfDrawer.PageSize paperSize = PdfDrawer.PageSize.fromCode(
                pref.getInt("pdf_document_size", 0)
        );
        if (paperSize == PdfDrawer.PageSize.A4) {
            a4Button.setChecked(true);
        } else {
            a5Button.setChecked(true);
        }
    }


    @Override
    protected void onDestroy() {

        // Listeners are cleared and any running build is cancelled before the activity goes away.
        dateFromButton.setOnClickListener(null);
        dateUntilButton.setOnClickListener(null);
        periodAllButton.setOnClickListener(null);
        periodMonthButton.setOnClickListener(null);
        periodWeekButton.setOnClickListener(null);
        periodYesterdayButton.setOnClickListener(null);
        cancelButton.setOnClickListener(null);
        outputButton.setOnClickListener(null);

        cancelPdf();

        super.onDestroy();
    }


    ////////////////////////////////////////////////////////////////////////////
    // 期間の選択

    // 期間全てを選択する

    private void selectAllPeriod() {
        // The range starts at the earliest non-deleted diary entry with a date above 1, found by
        // sorting ascending and taking the first. With no such entry, fromDate keeps its previous
        // value.
        Baby baby = DataManager.getInstance().getSelectedBaby(getApplicationContext());
        RealmResults diaryEntries = baby.getDailyRecordList().where()
            .equalTo(
                    "deleted",
                    false
            )
            .greaterThan("date", 1)
            .sort("date")
            .findAll()
            ;
        if (diaryEntries.size() > 0) {
            fromDate = DateUtils.dateFromInt(((DiaryEntry) diaryEntries.first()).getDate());
        }

        // The end of the full range is always the current moment.
        untilDate = new Date();

        periodAllButton.setSelected(true);
        periodMonthButton.setSelected(false);
        periodWeekButton.setSelected(false);
        periodYesterdayButton.setSelected(false);

        updateDateButtons();
    }


    // 期間の日付をボタンに表示する

    private void updateDateButtons() {
        // Called after every range change so that both buttons show the current fromDate and
        // untilDate.
        dateFromButton.setText(Localizer.getInstance().formatDate(
                fromDate,
                true
        ));
        dateUntilButton.setText(Localizer.getInstance().formatDate(
                untilDate,
                true
        ));
    }


    // 前月を選択する

    private void selectMonthPeriod() {
        // Counting from the first day of this month, the range is the previous month: it starts
        // one month earlier and ends the day before this month began.
        Date today = DateUtils.startOfMonth(new Date());
        fromDate = DateUtils.addMonths(today, -1);
        untilDate = DateUtils.addDays(today, -1);

        periodAllButton.setSelected(false);
        periodMonthButton.setSelected(true);
        periodWeekButton.setSelected(false);
        periodYesterdayButton.setSelected(false);

        updateDateButtons();
    }


    // 前週を選択する

    private void selectWeekPeriod() {
        // Counting from the start of the current week as DateUtils computes it for this context,
        // the range covers the seven days before it: it starts 7 days earlier and ends 1 day
        // earlier.
        Date today = DateUtils.startOfWeek(this, new Date());
        fromDate = DateUtils.addDays(today, -7);
        untilDate = DateUtils.addDays(today, -1);

        periodAllButton.setSelected(false);
        periodMonthButton.setSelected(false);
        periodWeekButton.setSelected(true);
        periodYesterdayButton.setSelected(false);

        updateDateButtons();
    }


    // 昨日のみ選択する

    private void selectYesterdayPeriod() {
        Date today = new Date();
        // Start and end are set to the same date, so the range is the single day before today.
        untilDate = fromDate = DateUtils.addDays(today, -1);

        periodAllButton.setSelected(false);
        periodMonthButton.setSelected(false);
        periodWeekButton.setSelected(false);
        periodYesterdayButton.setSelected(true);

        updateDateButtons();
    }


    ////////////////////////////////////////////////////////////////////////////
    // その他

    // バックキーを捕まえる

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back first cancels the photo phase, then a running build, and is consumed in either
        // case; with nothing running it falls through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            if (generating) {
                cancelPhotoLoad();
                return true;
            }

            if (pdfGenerator != null) {
                cancelPdf();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The toolbar's up arrow just closes the screen.
            case android.R.id.home:
                finish();
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }


    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String permissions[],
            int[] grantResults
    ) {

        // Permission results are not handled here and go straight to the superclass.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    }

}
