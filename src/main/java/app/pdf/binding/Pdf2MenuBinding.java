/*
 * Wraps the activity_pdf2_menu layout so callers get every named child as a typed final field
 * instead of calling findViewById themselves. Control flows from either inflate overload into
 * bind, which looks up each id under the root in a fixed order and then hands all results to the
 * private constructor in one call. If any lookup returns null, bind throws before any instance
 * exists, so a returned binding never has a null field. The object holds only these final
 * references and changes nothing after construction, so it can be kept for as long as its view
 * tree is in use.
 */
package app.pdf.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import jp.co.mivavio.piyolog.R;

/**
 * Final with a private constructor, so instances come only from inflate or bind, and each goes
 * through the null checks in bind.
 */
public final class Pdf2MenuBinding {
    /**
     * Private and reached only through getRoot. It is the same object bind was given, cast to
     * ConstraintLayout, so it is the top of the tree that every other field sits in.
     */
    private final ConstraintLayout root;
    /**
     * Each public field refers to a view inside root, found by the id whose snake_case name
     * matches the field name. The fields are final and bind checks each one for null, so callers
     * can use them without null checks.
     */
    public final SwitchCompat allSummarySwitch;
    public final ConstraintLayout backCoverLayout;
    public final ImageView backCoverPreviewView;
    public final SwitchCompat backCoverSwitch;
    public final AppCompatButton calculateButton;
    public final AppCompatButton cancelButton;
    public final ConstraintLayout coverLayout;
    public final ImageView coverPreviewView;
    public final SwitchCompat coverSwitch;
    public final AppCompatButton createPdfButton;
    public final SwitchCompat dailyDiaryPhotoSwitch;
    public final SwitchCompat dailyDiarySwitch;
    public final AppCompatButton dailyRecordPhotoButton;
    public final SwitchCompat dailyRecordSwitch;
    public final TextView dailyTextView;
    public final TextView diaryPhotoTitleTextView;
    public final TextView diaryTitleTextView;
    public final TextView emojiNotOutputTextView;
    public final ConstraintLayout foodListLayout;
    public final ImageView foodListPreviewView;
    public final SwitchCompat foodListSwitch;
    public final LinearLayoutCompat foodListTitleLayout;
    public final AppCompatButton fromButton;
    public final TextView growthFourTextView;
    public final TextView growthHeadTextView;
    public final ConstraintLayout growthLayout;
    public final TextView growthOneTextView;
    public final ImageView growthPreviewView;
    public final SwitchCompat growthSwitch;
    /**
     * growthSwitch0 through growthSwitch3 come from the separate ids growth_switch_0 to
     * growth_switch_3. They are distinct views from growthSwitch on the line above, which comes
     * from growth_switch.
     */
    public final SwitchCompat growthSwitch0;
    public final SwitchCompat growthSwitch1;
    public final SwitchCompat growthSwitch2;
    public final SwitchCompat growthSwitch3;
    public final TextView growthTwelveTextView;
    public final TextView growthTwoTextView;
    public final SwitchCompat headSwitch;
    public final TextView heightWeightTextView;
    public final SwitchCompat mealSummarySwitch;
    public final SwitchCompat napkinSummarySwitch;
    public final SwitchCompat onlyEatSwitch;
    public final LinearLayoutCompat periodLayout;
    /**
     * Typed as plain View, so bind stores the found view without a cast. Any view class declared
     * under period_separator is accepted, and recordSeparator is handled the same way.
     */
    public final View periodSeparator;
    public final ProgressBar progressBar;
    public final RelativeLayout progressLayout;
    public final TextView progressTextView;
    public final ConstraintLayout recordLayout;
    public final TextView recordPhotoTitleTextView;
    public final ImageView recordPreviewView;
    public final View recordSeparator;
    public final SwitchCompat recordSwitch;
    public final TextView recordTitleTextView;
    public final SwitchCompat sleepSummarySwitch;
    public final TextView summaryAllTextView;
    public final TextView summaryMealTextView;
    public final TextView summaryNapkinTextView;
    public final ImageView summaryPreviewView;
    public final TextView summarySleepTextView;
    public final TextView summaryTemperatureTextView;
    public final TextView summaryTitleTextView;
    public final SwitchCompat temperatureSummarySwitch;
    public final AppCompatButton toButton;
    public final Toolbar topBar;

    /**
     * Private and only called from bind, after every argument has been checked as non-null. The
     * parameters follow the field order exactly, so a new view must be added at the same position
     * here, in the field list, in the assignments and in the argument list in bind. If the types
     * do not match there, compilation fails; if two views of the same type swap places, they are
     * silently mis-bound.
     */
    private Pdf2MenuBinding(ConstraintLayout root, SwitchCompat allSummarySwitch, ConstraintLayout backCoverLayout,
                            ImageView backCoverPreviewView, SwitchCompat backCoverSwitch,
                            AppCompatButton calculateButton, AppCompatButton cancelButton,
                            ConstraintLayout coverLayout, ImageView coverPreviewView, SwitchCompat coverSwitch,
                            AppCompatButton createPdfButton, SwitchCompat dailyDiaryPhotoSwitch,
                            SwitchCompat dailyDiarySwitch, AppCompatButton dailyRecordPhotoButton,
                            SwitchCompat dailyRecordSwitch, TextView dailyTextView,
                            TextView diaryPhotoTitleTextView, TextView diaryTitleTextView,
                            TextView emojiNotOutputTextView, ConstraintLayout foodListLayout,
                            ImageView foodListPreviewView, SwitchCompat foodListSwitch,
                            LinearLayoutCompat foodListTitleLayout, AppCompatButton fromButton,
                            TextView growthFourTextView, TextView growthHeadTextView,
                            ConstraintLayout growthLayout, TextView growthOneTextView,
                            ImageView growthPreviewView, SwitchCompat growthSwitch, SwitchCompat growthSwitch0,
                            SwitchCompat growthSwitch1, SwitchCompat growthSwitch2, SwitchCompat growthSwitch3,
                            TextView growthTwelveTextView, TextView growthTwoTextView, SwitchCompat headSwitch,
                            TextView heightWeightTextView, SwitchCompat mealSummarySwitch,
                            SwitchCompat napkinSummarySwitch, SwitchCompat onlyEatSwitch,
                            LinearLayoutCompat periodLayout, View periodSeparator, ProgressBar progressBar,
                            RelativeLayout progressLayout, TextView progressTextView, ConstraintLayout recordLayout,
                            TextView recordPhotoTitleTextView, ImageView recordPreviewView, View recordSeparator,
                            SwitchCompat recordSwitch, TextView recordTitleTextView,
                            SwitchCompat sleepSummarySwitch, TextView summaryAllTextView,
                            TextView summaryMealTextView, TextView summaryNapkinTextView,
                            ImageView summaryPreviewView, TextView summarySleepTextView,
                            TextView summaryTemperatureTextView, TextView summaryTitleTextView,
                            SwitchCompat temperatureSummarySwitch, AppCompatButton toButton, Toolbar topBar) {
        // A plain reference copy. The views stay owned by the view hierarchy, and the binding only
        // holds pointers to them.
        this.root = root;
        this.allSummarySwitch = allSummarySwitch;
        this.backCoverLayout = backCoverLayout;
        this.backCoverPreviewView = backCoverPreviewView;
        this.backCoverSwitch = backCoverSwitch;
        this.calculateButton = calculateButton;
        this.cancelButton = cancelButton;
        this.coverLayout = coverLayout;
        this.coverPreviewView = coverPreviewView;
        this.coverSwitch = coverSwitch;
        this.createPdfButton = createPdfButton;
        this.dailyDiaryPhotoSwitch = dailyDiaryPhotoSwitch;
        this.dailyDiarySwitch = dailyDiarySwitch;
        this.dailyRecordPhotoButton = dailyRecordPhotoButton;
        this.dailyRecordSwitch = dailyRecordSwitch;
        this.dailyTextView = dailyTextView;
        this.diaryPhotoTitleTextView = diaryPhotoTitleTextView;
        this.diaryTitleTextView = diaryTitleTextView;
        this.emojiNotOutputTextView = emojiNotOutputTextView;
        this.foodListLayout = foodListLayout;
        this.foodListPreviewView = foodListPreviewView;
        this.foodListSwitch = foodListSwitch;
        this.foodListTitleLayout = foodListTitleLayout;
        this.fromButton = fromButton;
        this.growthFourTextView = growthFourTextView;
        this.growthHeadTextView = growthHeadTextView;
        this.growthLayout = growthLayout;
        this.growthOneTextView = growthOneTextView;
        this.growthPreviewView = growthPreviewView;
        this.growthSwitch = growthSwitch;
        this.growthSwitch0 = growthSwitch0;
        this.growthSwitch1 = growthSwitch1;
        this.growthSwitch2 = growthSwitch2;
        this.growthSwitch3 = growthSwitch3;
        this.growthTwelveTextView = growthTwelveTextView;
        this.growthTwoTextView = growthTwoTextView;
        this.headSwitch = headSwitch;
        this.heightWeightTextView = heightWeightTextView;
        this.mealSummarySwitch = mealSummarySwitch;
        this.napkinSummarySwitch = napkinSummarySwitch;
        this.onlyEatSwitch = onlyEatSwitch;
        this.periodLayout = periodLayout;
        this.periodSeparator = periodSeparator;
        this.progressBar = progressBar;
        this.progressLayout = progressLayout;
        this.progressTextView = progressTextView;
        this.recordLayout = recordLayout;
        this.recordPhotoTitleTextView = recordPhotoTitleTextView;
        this.recordPreviewView = recordPreviewView;
        this.recordSeparator = recordSeparator;
        this.recordSwitch = recordSwitch;
        this.recordTitleTextView = recordTitleTextView;
        this.sleepSummarySwitch = sleepSummarySwitch;
        this.summaryAllTextView = summaryAllTextView;
        this.summaryMealTextView = summaryMealTextView;
        this.summaryNapkinTextView = summaryNapkinTextView;
        this.summaryPreviewView = summaryPreviewView;
        this.summarySleepTextView = summarySleepTextView;
        this.summaryTemperatureTextView = summaryTemperatureTextView;
        this.summaryTitleTextView = summaryTitleTextView;
        this.temperatureSummarySwitch = temperatureSummarySwitch;
        this.toButton = toButton;
        this.topBar = topBar;
    }

    /**
     * Returns the root that bind received, with no lookup or copy. A caller that shows the layout,
     * or adds it to a container when inflate was called with attachToParent false, uses this view.
     */
    public ConstraintLayout getRoot() {
        return root;
    }

    /**
     * The short form passes no parent and no attach flag. The layout is inflated on its own
     * without a parent's layout params, and the caller attaches getRoot() later.
     */
    public static Pdf2MenuBinding inflate(LayoutInflater layoutInflater) {
        // Delegates to the three-argument overload, so lookup and validation run the same way for
        // both entry points.
        return inflate(layoutInflater, null, false);
    }

    /**
     * The parent is used for layout params during inflation. It must be non-null whenever
     * attachToParent is true, because parent.addView is called on it directly.
     */
    public static Pdf2MenuBinding inflate(LayoutInflater layoutInflater, ViewGroup parent,
                                          boolean attachToParent) {
        // Always passes false to the inflater so that the attach step is done below with addView.
        // A null parent means the inflated root has no layout params from a container.
        View root = layoutInflater.inflate(R.layout.activity_pdf2_menu, parent, false);
        // Attaching happens before bind. If bind then throws for a missing view, the partly usable
        // root is already in parent.
        if (attachToParent) {
            // Called only when attachToParent is true. With a null parent this line throws
            // NullPointerException before any view is looked up.
            parent.addView(root);
        }
        // Runs all the id checks on the freshly inflated tree. The result is either a full binding
        // or an exception naming the first missing id.
        return bind(root);
    }

    /**
     * Accepts any view, for example one already inflated elsewhere. It searches that view and its
     * descendants by id, and the root itself must be a ConstraintLayout or the cast at the
     * constructor call throws ClassCastException.
     */
    public static Pdf2MenuBinding bind(View rootView) {
        // Declared outside the labeled block so its last value is still readable after a break. On
        // a break it always holds the id that failed, because each step assigns id before looking
        // that id up.
        int id;
        // Leaves the block with the id of the first view that is not found
        missingId:
        {
            // The first lookup. Every step follows the same pattern: set id, find the view, cast
            // it to the field's type, break on null. Each cast is checked at runtime, so a view
            // under this id of another class throws ClassCastException rather than being reported
            // as missing.
            id = R.id.all_summary_switch;
            // findViewById also matches rootView itself if its id equals the requested one. A
            // duplicate id returns whichever matching view the tree search reaches first.
            SwitchCompat allSummarySwitch = (SwitchCompat) rootView.findViewById(id);
            if (allSummarySwitch == null) {
                break missingId;
            }

            // Overwrites id before looking it up. Example: if all_summary_switch is found but
            // back_cover_layout is not, id now holds R.id.back_cover_layout and the break carries
            // that value to the message built after the block.
            id = R.id.back_cover_layout;
            ConstraintLayout backCoverLayout = (ConstraintLayout) rootView.findViewById(id);
            if (backCoverLayout == null) {
                break missingId;
            }

            id = R.id.back_cover_preview_view;
            ImageView backCoverPreviewView = (ImageView) rootView.findViewById(id);
            if (backCoverPreviewView == null) {
                break missingId;
            }

            id = R.id.back_cover_switch;
            SwitchCompat backCoverSwitch = (SwitchCompat) rootView.findViewById(id);
            if (backCoverSwitch == null) {
                break missingId;
            }

            id = R.id.calculate_button;
            AppCompatButton calculateButton = (AppCompatButton) rootView.findViewById(id);
            if (calculateButton == null) {
                break missingId;
            }

            id = R.id.cancel_button;
            AppCompatButton cancelButton = (AppCompatButton) rootView.findViewById(id);
            if (cancelButton == null) {
                break missingId;
            }

            id = R.id.cover_layout;
            ConstraintLayout coverLayout = (ConstraintLayout) rootView.findViewById(id);
            if (coverLayout == null) {
                break missingId;
            }

            id = R.id.cover_preview_view;
            ImageView coverPreviewView = (ImageView) rootView.findViewById(id);
            if (coverPreviewView == null) {
                break missingId;
            }

            id = R.id.cover_switch;
            SwitchCompat coverSwitch = (SwitchCompat) rootView.findViewById(id);
            if (coverSwitch == null) {
                break missingId;
            }

            id = R.id.create_pdf_button;
            AppCompatButton createPdfButton = (AppCompatButton) rootView.findViewById(id);
            if (createPdfButton == null) {
                break missingId;
            }

            id = R.id.daily_diary_photo_switch;
            SwitchCompat dailyDiaryPhotoSwitch = (SwitchCompat) rootView.findViewById(id);
            if (dailyDiaryPhotoSwitch == null) {
                break missingId;
            }

            id = R.id.daily_diary_switch;
            SwitchCompat dailyDiarySwitch = (SwitchCompat) rootView.findViewById(id);
            if (dailyDiarySwitch == null) {
                break missingId;
            }

            id = R.id.daily_record_photo_button;
            AppCompatButton dailyRecordPhotoButton = (AppCompatButton) rootView.findViewById(id);
            if (dailyRecordPhotoButton == null) {
                break missingId;
            }

            id = R.id.daily_record_switch;
            SwitchCompat dailyRecordSwitch = (SwitchCompat) rootView.findViewById(id);
            if (dailyRecordSwitch == null) {
                break missingId;
            }

            id = R.id.daily_text_view;
            TextView dailyTextView = (TextView) rootView.findViewById(id);
            if (dailyTextView == null) {
                break missingId;
            }

            id = R.id.diary_photo_title_text_view;
            TextView diaryPhotoTitleTextView = (TextView) rootView.findViewById(id);
            if (diaryPhotoTitleTextView == null) {
                break missingId;
            }

            id = R.id.diary_title_text_view;
            TextView diaryTitleTextView = (TextView) rootView.findViewById(id);
            if (diaryTitleTextView == null) {
                break missingId;
            }

            id = R.id.emoji_not_output_text_view;
            TextView emojiNotOutputTextView = (TextView) rootView.findViewById(id);
            if (emojiNotOutputTextView == null) {
                break missingId;
            }

            id = R.id.food_list_layout;
            ConstraintLayout foodListLayout = (ConstraintLayout) rootView.findViewById(id);
            if (foodListLayout == null) {
                break missingId;
            }

            id = R.id.food_list_preview_view;
            ImageView foodListPreviewView = (ImageView) rootView.findViewById(id);
            if (foodListPreviewView == null) {
                break missingId;
            }

            id = R.id.food_list_switch;
            SwitchCompat foodListSwitch = (SwitchCompat) rootView.findViewById(id);
            if (foodListSwitch == null) {
                break missingId;
            }

            id = R.id.food_list_title_layout;
            LinearLayoutCompat foodListTitleLayout = (LinearLayoutCompat) rootView.findViewById(id);
            if (foodListTitleLayout == null) {
                break missingId;
            }

            id = R.id.from_button;
            AppCompatButton fromButton = (AppCompatButton) rootView.findViewById(id);
            if (fromButton == null) {
                break missingId;
            }

            id = R.id.growth_four_text_view;
            TextView growthFourTextView = (TextView) rootView.findViewById(id);
            if (growthFourTextView == null) {
                break missingId;
            }

            id = R.id.growth_head_text_view;
            TextView growthHeadTextView = (TextView) rootView.findViewById(id);
            if (growthHeadTextView == null) {
                break missingId;
            }

            id = R.id.growth_layout;
            ConstraintLayout growthLayout = (ConstraintLayout) rootView.findViewById(id);
            if (growthLayout == null) {
                break missingId;
            }

            id = R.id.growth_one_text_view;
            TextView growthOneTextView = (TextView) rootView.findViewById(id);
            if (growthOneTextView == null) {
                break missingId;
            }

            id = R.id.growth_preview_view;
            ImageView growthPreviewView = (ImageView) rootView.findViewById(id);
            if (growthPreviewView == null) {
                break missingId;
            }

            // Order matters only for error reporting. Checks run alphabetically by id name here,
            // so when growth_switch and growth_switch_1 are both absent, only growth_switch is
            // named in the exception.
            id = R.id.growth_switch;
            SwitchCompat growthSwitch = (SwitchCompat) rootView.findViewById(id);
            if (growthSwitch == null) {
                break missingId;
            }

            // growth_switch_0 is checked separately from growth_switch. Removing one of the
            // numbered switches from the layout breaks bind even if growthSwitch still resolves.
            id = R.id.growth_switch_0;
            SwitchCompat growthSwitch0 = (SwitchCompat) rootView.findViewById(id);
            if (growthSwitch0 == null) {
                break missingId;
            }

            id = R.id.growth_switch_1;
            SwitchCompat growthSwitch1 = (SwitchCompat) rootView.findViewById(id);
            if (growthSwitch1 == null) {
                break missingId;
            }

            id = R.id.growth_switch_2;
            SwitchCompat growthSwitch2 = (SwitchCompat) rootView.findViewById(id);
            if (growthSwitch2 == null) {
                break missingId;
            }

            id = R.id.growth_switch_3;
            SwitchCompat growthSwitch3 = (SwitchCompat) rootView.findViewById(id);
            if (growthSwitch3 == null) {
                break missingId;
            }

            id = R.id.growth_twelve_text_view;
            TextView growthTwelveTextView = (TextView) rootView.findViewById(id);
            if (growthTwelveTextView == null) {
                break missingId;
            }

            id = R.id.growth_two_text_view;
            TextView growthTwoTextView = (TextView) rootView.findViewById(id);
            if (growthTwoTextView == null) {
                break missingId;
            }

            id = R.id.head_switch;
            SwitchCompat headSwitch = (SwitchCompat) rootView.findViewById(id);
            if (headSwitch == null) {
                break missingId;
            }

            id = R.id.height_weight_text_view;
            TextView heightWeightTextView = (TextView) rootView.findViewById(id);
            if (heightWeightTextView == null) {
                break missingId;
            }

            id = R.id.meal_summary_switch;
            SwitchCompat mealSummarySwitch = (SwitchCompat) rootView.findViewById(id);
            if (mealSummarySwitch == null) {
                break missingId;
            }

            id = R.id.napkin_summary_switch;
            SwitchCompat napkinSummarySwitch = (SwitchCompat) rootView.findViewById(id);
            if (napkinSummarySwitch == null) {
                break missingId;
            }

            id = R.id.only_eat_switch;
            SwitchCompat onlyEatSwitch = (SwitchCompat) rootView.findViewById(id);
            if (onlyEatSwitch == null) {
                break missingId;
            }

            id = R.id.period_layout;
            LinearLayoutCompat periodLayout = (LinearLayoutCompat) rootView.findViewById(id);
            if (periodLayout == null) {
                break missingId;
            }

            id = R.id.period_separator;
            // No cast is needed because the field is a plain View. The null check still applies,
            // so this id must exist in the layout even though its class is free.
            View periodSeparator = rootView.findViewById(id);
            if (periodSeparator == null) {
                break missingId;
            }

            id = R.id.progress_bar;
            ProgressBar progressBar = (ProgressBar) rootView.findViewById(id);
            if (progressBar == null) {
                break missingId;
            }

            id = R.id.progress_layout;
            RelativeLayout progressLayout = (RelativeLayout) rootView.findViewById(id);
            if (progressLayout == null) {
                break missingId;
            }

            id = R.id.progress_text_view;
            TextView progressTextView = (TextView) rootView.findViewById(id);
            if (progressTextView == null) {
                break missingId;
            }

            id = R.id.record_layout;
            ConstraintLayout recordLayout = (ConstraintLayout) rootView.findViewById(id);
            if (recordLayout == null) {
                break missingId;
            }

            id = R.id.record_photo_title_text_view;
            TextView recordPhotoTitleTextView = (TextView) rootView.findViewById(id);
            if (recordPhotoTitleTextView == null) {
                break missingId;
            }

            id = R.id.record_preview_view;
            ImageView recordPreviewView = (ImageView) rootView.findViewById(id);
            if (recordPreviewView == null) {
                break missingId;
            }

            id = R.id.record_separator;
            // Same untyped lookup as periodSeparator. Changing the view class under
            // record_separator in XML needs no change here.
            View recordSeparator = rootView.findViewById(id);
            if (recordSeparator == null) {
                break missingId;
            }

            id = R.id.record_switch;
            SwitchCompat recordSwitch = (SwitchCompat) rootView.findViewById(id);
            if (recordSwitch == null) {
                break missingId;
            }

            id = R.id.record_title_text_view;
            TextView recordTitleTextView = (TextView) rootView.findViewById(id);
            if (recordTitleTextView == null) {
                break missingId;
            }

            id = R.id.sleep_summary_switch;
            SwitchCompat sleepSummarySwitch = (SwitchCompat) rootView.findViewById(id);
            if (sleepSummarySwitch == null) {
                break missingId;
            }

            id = R.id.summary_all_text_view;
            TextView summaryAllTextView = (TextView) rootView.findViewById(id);
            if (summaryAllTextView == null) {
                break missingId;
            }

            id = R.id.summary_meal_text_view;
            TextView summaryMealTextView = (TextView) rootView.findViewById(id);
            if (summaryMealTextView == null) {
                break missingId;
            }

            id = R.id.summary_napkin_text_view;
            TextView summaryNapkinTextView = (TextView) rootView.findViewById(id);
            if (summaryNapkinTextView == null) {
                break missingId;
            }

            id = R.id.summary_preview_view;
            ImageView summaryPreviewView = (ImageView) rootView.findViewById(id);
            if (summaryPreviewView == null) {
                break missingId;
            }

            id = R.id.summary_sleep_text_view;
            TextView summarySleepTextView = (TextView) rootView.findViewById(id);
            if (summarySleepTextView == null) {
                break missingId;
            }

            id = R.id.summary_temperature_text_view;
            TextView summaryTemperatureTextView = (TextView) rootView.findViewById(id);
            if (summaryTemperatureTextView == null) {
                break missingId;
            }

            id = R.id.summary_title_text_view;
            TextView summaryTitleTextView = (TextView) rootView.findViewById(id);
            if (summaryTitleTextView == null) {
                break missingId;
            }

            id = R.id.temperature_summary_switch;
            SwitchCompat temperatureSummarySwitch = (SwitchCompat) rootView.findViewById(id);
            if (temperatureSummarySwitch == null) {
                break missingId;
            }

            id = R.id.to_button;
            AppCompatButton toButton = (AppCompatButton) rootView.findViewById(id);
            if (toButton == null) {
                break missingId;
            }

            id = R.id.top_bar;
            // Last lookup in the chain. Reaching the return below means every earlier step found a
            // non-null view.
            Toolbar topBar = (Toolbar) rootView.findViewById(id);
            if (topBar == null) {
                break missingId;
            }

            // Casts rootView to ConstraintLayout, so binding a root of another class fails here
            // with ClassCastException even after every child was found. Arguments must stay in the
            // constructor's parameter order.
            return new Pdf2MenuBinding((ConstraintLayout) rootView, allSummarySwitch, backCoverLayout,
                    backCoverPreviewView, backCoverSwitch, calculateButton, cancelButton, coverLayout,
                    coverPreviewView, coverSwitch, createPdfButton, dailyDiaryPhotoSwitch, dailyDiarySwitch,
                    dailyRecordPhotoButton, dailyRecordSwitch, dailyTextView, diaryPhotoTitleTextView,
                    diaryTitleTextView, emojiNotOutputTextView, foodListLayout, foodListPreviewView,
                    foodListSwitch, foodListTitleLayout, fromButton, growthFourTextView, growthHeadTextView,
                    growthLayout, growthOneTextView, growthPreviewView, growthSwitch, growthSwitch0,
                    growthSwitch1, growthSwitch2, growthSwitch3, growthTwelveTextView, growthTwoTextView,
                    headSwitch, heightWeightTextView, mealSummarySwitch, napkinSummarySwitch, onlyEatSwitch,
                    periodLayout, periodSeparator, progressBar, progressLayout, progressTextView, recordLayout,
                    recordPhotoTitleTextView, recordPreviewView, recordSeparator, recordSwitch,
                    recordTitleTextView, sleepSummarySwitch, summaryAllTextView, summaryMealTextView,
                    summaryNapkinTextView, summaryPreviewView, summarySleepTextView, summaryTemperatureTextView,
                    summaryTitleTextView, temperatureSummarySwitch, toButton, topBar);
        }
        // Reached only by a break, so id is the first missing view's id. getResourceName turns it
        // into a full resource name, for example one ending in id/back_cover_layout, which makes
        // the message readable where the raw integer would not be.
        String missingId = rootView.getResources().getResourceName(id);
        // Thrown as a NullPointerException carrying the resource name, so a layout that lacks any
        // required id fails loudly when bound instead of leaving a null field.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
