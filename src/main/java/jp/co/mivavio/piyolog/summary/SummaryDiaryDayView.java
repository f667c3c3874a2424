/*
 * Shows one day's diary entry: the date tinted by weekday, the diary text, and either the first
 * attached image or a camera button. setDate stores the date and runs loadDayLog. loadDayLog finds
 * the selected baby's non-deleted entry for that day, or builds a fresh in-memory one, then
 * refreshes the text, image and date label. The image comes from a locally stored thumbnail. When
 * that thumbnail is missing, a placeholder is shown and ImageLoader is asked for the image; its
 * callback re-checks the entry before swapping the thumbnail in.
 */
package jp.co.mivavio.piyolog.summary;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.common.DateUtils;
import app.common.Localizer;
import app.image.ImageFiles;
import app.image.ImageLoader;
import app.input.TouchFeedbackListener;
import app.model.Baby;
import app.model.DataManager;
import app.model.DiaryEntry;

import java.util.Calendar;
import java.util.Date;

import jp.co.mivavio.piyolog.R;
import jp.co.mivavio.piyolog.util.RoundImageView;

public class SummaryDiaryDayView extends LinearLayout {
    private Date date;
    private TextView dateTextView;
    private TextView weekdayTextView;
    private TextView diaryTextView;
    private ImageButton cameraButton;
    private RoundImageView diaryImageView;
    /**
     * Not null after loadDayLog; a day with no stored entry gets a new one carrying the date and
     * baby id.
     */
    private DiaryEntry dayLog;
    /**
     * True when dayLog was built here rather than found by the query.
     */
    private boolean isNewLog;

    public SummaryDiaryDayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SummaryDiaryDayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.isNewLog = false;
        initViews(context);
    }

    private void initViews(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View rootView = inflater.inflate(R.layout.view_summary_diary_day, this);
        this.dateTextView = rootView.findViewById(R.id.date_text_view);
        this.weekdayTextView = rootView.findViewById(R.id.weekday_text_view);
        this.diaryTextView = rootView.findViewById(R.id.diary_text_view);
        this.cameraButton = rootView.findViewById(R.id.camera_button);
        this.diaryImageView = rootView.findViewById(R.id.diary_image_view);
        cameraButton.setOnTouchListener(new TouchFeedbackListener());
        diaryImageView.setOnTouchListener(new TouchFeedbackListener());
    }

    private void updateDateText() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar months are zero-based, so January becomes 1.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DATE);
        DateUtils.Weekday weekday = DateUtils.Weekday.fromCalendarDay(calendar.get(Calendar.DAY_OF_WEEK));
        if (Localizer.getInstance().isJapanese) {
            this.dateTextView.setText(Localizer.getInstance().formatMonthDayShort(month, day));
        } else {
            this.dateTextView.setText(Localizer.getInstance().formatMonthDay(month, day));
        }
        this.dateTextView.setTextColor(weekday.getColor(getContext()));
        this.weekdayTextView.setText("(" + getContext().getString(weekday.getLabelRes()) + ")");
        weekdayTextView.setTextColor(weekday.getColor(getContext()));

    }

    private void updateDiaryImage() {
        if (dayLog == null) {
            return;
        }
        // With an image, the thumbnail replaces the camera button; INVISIBLE rather than GONE
        // keeps the hidden view's space in the layout.
        if (dayLog.hasImage()) {
            this.cameraButton.setVisibility(INVISIBLE);
            this.diaryImageView.setVisibility(VISIBLE);
            // Only the first URL of the entry's image list is shown.
            String imageUrl = dayLog.splitImageUrls()[0];
            final String thumbnailName = ImageFiles.thumbnailName(imageUrl);
            android.graphics.Bitmap crop = ImageFiles.loadBitmap(getContext(), thumbnailName);
            if (crop != null) {
                diaryImageView.setImageBitmap(crop);
            } else {
                diaryImageView.setImageResource(R.drawable.image_placeholder);

                // The placeholder stays until this callback succeeds; a failed load leaves it in
                // place.
                ImageLoader.getInstance().load(imageUrl, new ImageLoader.ImageLoadListener() {
                    @Override
                    public void onImageLoaded(String url, android.graphics.Bitmap bitmap) {
                        // 読み込み完了時点で日記と画像がまだ残っているか確認する
                        if (dayLog == null) {
                            return;
                        }
                        if (!dayLog.hasImage()) {
                            return;
                        }
                        // dayLog may have been replaced by a later loadDayLog for another date, so
                        // a result for a URL that is no longer the first image is ignored.
                        if (!url.equals(dayLog.splitImageUrls()[0])) {
                            Log.d("PiyoLogImageLoader", "different url");
                            return;
                        }
                        if (bitmap == null) {
                            Log.d("PiyoLogImageLoader", "no bitmap");
                            return;
                        }
                        // The bitmap passed in is only null-checked; what is shown is the
                        // thumbnail re-read from storage, and if that is still missing the
                        // placeholder remains.
                        android.graphics.Bitmap crop = ImageFiles.loadBitmap(getContext(), thumbnailName);
                        if (crop != null) {
                            if (diaryImageView != null) {
                                diaryImageView.setImageBitmap(crop);
                            }
                        } else {
                            Log.d("PiyoLogImageLoader", "no thumb");
                        }
                    }

                    @Override
                    public void onImageLoadFailed(String url) {

                    }
                });
            }
        } else {
            this.cameraButton.setVisibility(VISIBLE);
            this.diaryImageView.setVisibility(INVISIBLE);
        }
    }

    public void loadDayLog() {
        Baby baby = DataManager.getInstance().getSelectedBaby(getContext().getApplicationContext());
        // Assumes a selected baby exists; the lookup matches the day as an integer date, skips
        // deleted entries and takes the first match.
        dayLog = (DiaryEntry)baby.getDailyRecordList().where().equalTo("date", DateUtils.toDateInt(date)).equalTo("deleted", false).findFirst();
        if (dayLog == null) {
            isNewLog = true;
            // The new entry is only held in this field; nothing in this class stores it.
            dayLog = new DiaryEntry();
            dayLog.setDate(DateUtils.toDateInt(date));
            dayLog.setBabyId(baby.getBabyIdValue());
        } else {
            isNewLog = false;
        }
        String diaryText = dayLog.getDiary();
        this.diaryTextView.setText(diaryText);
        updateDiaryImage();
        updateDateText();
    }

    public ImageButton getCameraButton() {
        return cameraButton;
    }

    public RoundImageView getDiaryImageView() {
        return diaryImageView;
    }

    /**
     * Returns the found or newly built entry; null only before the first loadDayLog.
     */
    public DiaryEntry getDayLog() {
        return dayLog;
    }

    public void setDate(Date date) {
        this.date = date;
        // Loading runs at once, on the calling thread.
        loadDayLog();
    }
}
