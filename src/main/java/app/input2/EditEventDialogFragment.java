/*
 * Shows one recorded baby event as a dialog of tappable rows and writes each change straight back
 * to the Realm-backed event. EventFieldAdapter builds the rows from the event type: date and time
 * come first, memo and photo come last, and the type's value rows sit in between. onItemClicked
 * uses the same positions to open the matching input dialog. Each dialog's listener changes the
 * shared event inside a Realm transaction and then refreshes the adapter. The photo row runs a
 * permission check, then a camera capture or gallery pick, an upload, local caching, and finally
 * stores the image URL on the event. The event comes from setEvent before the view is built, or is
 * looked up again by id after recreation.
 */
package app.input2;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

import com.drew.metadata.exif.ExifIFD0Directory;

import io.realm.Realm;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import app.common.AppSettings;
import app.common.DateUtils;
import app.common.Localizer;
import app.common.RealmQueries;
import app.image.ImageFiles;
import app.image.ImageLoader;
import app.input.TouchFeedbackListener;
import app.model.BabyEvent;
import app.model.DataManager;
import app.model.EventType;
import app.model.PooAmount;
import app.model.PooColor;
import app.model.PooHardness;
import app.model.TextDirection;
import app.model.Vaccination;
import app.model.VaccinationRecord;
import app.model.VaccineGroup;

import jp.co.mivavio.piyolog.AppController;
import jp.co.mivavio.piyolog.BaseActivity;
import jp.co.mivavio.piyolog.ExternalStoragePermitActivity;
import jp.co.mivavio.piyolog.PhotoViewActivity;
import jp.co.mivavio.piyolog.R;
import jp.co.mivavio.piyolog.history.HistoryActivity;

public class EditEventDialogFragment extends androidx.fragment.app.DialogFragment {
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate, so the same event and
     * any pending camera URI survive recreation.
     */
    private static final String STATE_EVENT_ID = "EventId";
    private static final String STATE_CAPTURED_IMAGE_URI = "CaptureUri";
    private static final String TAG = "PiyoLogImage";
    /**
     * Permission request codes, matched in onRequestPermissionsResult to retry the action that
     * asked for the permission.
     */
    private static final int REQUEST_CAMERA = 2001;
    private static final int REQUEST_EXTERNAL_STORAGE = 2002;
    /**
     * Activity result codes passed to startActivityForResult and matched in onActivityResult.
     * REQUEST_PICK_IMAGE is the ACTION_PICK gallery path and REQUEST_PICK_IMAGES is the system
     * photo picker; onActivityResult treats both the same way.
     */
    private static final int REQUEST_TAKE_PICTURE = 1001;
    private static final int REQUEST_PICK_IMAGE = 1002;
    private static final int REQUEST_PICK_IMAGES = 1006;

    private TextView titleView;
    private ListView listView;
    private ImageButton deleteButton;
    private Button closeButton;
    private Button doneButton;
    private ImageButton historyButton;
    private ImageButton infoButton;
    /**
     * Set in onAttach and cleared in onDetach.
     */
    private Context context;
    /**
     * The event being edited. Each row text and each input listener reads or writes this one
     * object. The adapter holds the same reference through setEvent, so a write here shows in the
     * rows after notifyDataSetChanged.
     */
    private BabyEvent event;
    /**
     * Created in onCreateView only when event is not null; otherwise it stays null.
     */
    private EventFieldAdapter eventAdapter;
    /**
     * MediaStore entry the camera writes into. launchCamera sets it, onCreate restores it, and
     * onActivityResult deletes the entry when the capture is cancelled.
     */
    private Uri captureUri;

    /**
     * Maps list positions to the event's fields. The row count depends on the event type (see
     * getCount), and the first two and last two positions are fixed. For that reason getTitleText,
     * getSummaryText and onItemClicked all test date, time, memo and photo before the
     * type-specific positions 2 to 5.
     */
    private class EventFieldAdapter extends BaseAdapter {
        private BabyEvent event;

        /**
         * The context argument is not kept. Cells inflate from the parent view's context, and
         * strings come from the fragment or the application's wrapped context.
         */
        public EventFieldAdapter(Context context) {
        }

        /**
         * Only month and day are shown in the date row; the year is not part of the text.
         */
        private String formatDate() {
            return Localizer.getInstance().formatMonthDay(event.getMonthPart(), event.getDayPart());
        }

        /**
         * Reads valueAmount as seconds and shows hours, minutes or both. The hour is truncated;
         * the remainder is cast to int and then divided by 60 with integer division. Example: 5400
         * gives hour 1 and minute 30, so format_time is used. 3600 gives hour 1 and minute 0, the
         * hour-only string. 1800 gives hour 0 and minute 30, the minute-only string. Zero returns
         * an empty string.
         */
        private String formatDuration() {
            if (event.getValueAmount() == 0.0) {
                return "";
            }
            int hour = (int) (event.getValueAmount() / 3600.0);
            int minute = (int)(event.getValueAmount() - hour * 3600) / 60;
            // The minute test comes first. A value under one minute, such as 30 seconds, therefore
            // gives hour 0 and minute 0 and is shown with the hour-only format.
            if (minute == 0) {
                return AppController.getInstance().getWrappedContext().getString(R.string.format_time_duration_hour, hour);
            } else if (hour == 0) {
                return AppController.getInstance().getWrappedContext().getString(R.string.format_time_duration_minute, minute);
            } else {
                return AppController.getInstance().getWrappedContext().getString(R.string.format_time, hour, minute);
            }
        }

        /**
         * Builds the right-hand text of a row. With no context (the fragment is detached) it
         * returns an empty string before any formatting. The context is later needed for the poo
         * color label.
         */
        private String getSummaryText(int position) {
            Context context = EditEventDialogFragment.this.getContext();
            if (context == null) {
                return "";
            }

            if (position == 0) {  // Date
                return formatDate();
            }
            if (position == 1) {  // Time
                return formatTime();
            }
            // Memo and photo are tested before the numbered value rows. For four-row types,
            // position 2 is the memo and position 3 is the photo. Testing position 2 first would
            // put a value under the memo title.
            if (position == getCount() - 2) {  // Memo
                return event.getMemoValue();
            }
            if (position == getCount() - 1) {  // Photo
                // The photo row has no summary text. When the event has an image, getView draws a
                // thumbnail cell for this position and does not call this method.
                return "";
            }

            if (position == 2) {  // left milk / quantity / body height / weight / temperature
                switch (event.getEventType()) {
                    case MOTHERS_MILK:  // left milk time
                        // The left duration is divided by 60 and rounded to whole minutes. For
                        // example, 150 gives 2.5, which Math.round turns into 3.
                        return EditEventDialogFragment.this.getString(R.string.format_time_duration_minute, (int)Math.round(event.getLeftDuration() / 60.0));
                    case MILK:
                    case MILKING:
                    case PUMPING:
                    case DRINK:
                        // For these types the quantity is the integer amount field, formatted by
                        // Localizer in the user's capacity unit.
                        return Localizer.getInstance().formatCapacity(event.getAmountInt());
                    case POO:  // poo amount
                        // Poo reuses the amount field to hold a PooAmount code.
                        return PooAmount.fromCode(event.getAmountInt()).getDisplayName();
                    case BODY_WEIGHT:
                        return Localizer.getInstance().formatWeight(event.getValueAmount());
                    case BODY_HEIGHT:
                    case HEAD:
                    case CHEST:
                        return Localizer.getInstance().formatLength(event.getValueAmount());
                    case BODY_TEMPERATURE:
                        // Temperature uses the event's own display text instead of formatting
                        // valueAmount here.
                        return event.getDisplayText();
                    case WALKING:  // walking
                        return formatDuration();
                    case VACCINE: {  // vaccine
                        VaccinationRecord vaccine = event.getVaccine();
                        // A vaccine event may not have a record yet, and the row is then blank.
                        if (vaccine == null) {
                            return "";
                        }
                        return vaccine.getSummary();
                    }
                    default:
                        return "";
                }
            }
            if (position == 3) {
                if (event.getEventType() == EventType.POO) {  // hardness
                    // Poo keeps hardness in valueAmount and color in leftDuration, so the same
                    // fields mean different things for different types. showPooInput writes them
                    // in the same places.
                    return PooHardness.fromValue(event.getValueAmount()).getLabel();
                } else {  // right milk duration
                    return EditEventDialogFragment.this.getString(R.string.format_time_duration_minute, (int)Math.round(event.getRightDuration() / 60.0));
                }
            }
            if (position == 4) {
                if (event.getEventType() == EventType.POO) {  // color
                    return PooColor.fromValue(event.getLeftDuration()).getLabel(context);
                } else {  // direction
                    // Breast milk keeps the feeding order in valueAmount, converted through
                    // TextDirection. A value that matches none of the listed cases falls through
                    // to the no-order text.
                    TextDirection number = TextDirection.fromValue(event.getValueAmount());
                    switch (number) {
                        case NONE_DIRECTION: return EditEventDialogFragment.this.getString(R.string.fragment_input_mothers_milk_dialog_no_order);
                        case LEFT_TO_RIGHT: return EditEventDialogFragment.this.getString(R.string.fragment_input_mothers_milk_dialog_ltor);
                        case RIGHT_TO_LEFT: return EditEventDialogFragment.this.getString(R.string.fragment_input_mothers_milk_dialog_rtol);
                    }
                    return EditEventDialogFragment.this.getString(R.string.fragment_input_mothers_milk_dialog_no_order);
                }
            }
            // Only breast milk has a sixth row (getCount returns 8), so this is its quantity from
            // the amount field. An amount of zero shows blank instead of a zero amount.
            if (position == 5) {
                if (event.getAmountInt() == 0) {
                    return "";
                }
                return Localizer.getInstance().formatCapacity(event.getAmountInt());
            }
            return "";
        }

        private String formatTime() {
            return Localizer.getInstance().formatTimeLocale(event.getHourPart(), event.getMinutePart());
        }

        /**
         * Left-hand label of a row. It uses the same position rules as getSummaryText so that
         * titles and values line up row by row.
         */
        private String getTitleText(int position) {
            if (position == 0) {  // Date
                return EditEventDialogFragment.this.getString(R.string.fragment_edit_event_dialog_date_title);
            }
            if (position == 1) {  // Time
                return EditEventDialogFragment.this.getString(R.string.fragment_edit_event_dialog_time_title);
            }
            if (position == getCount() - 2) {  // Memo
                return EditEventDialogFragment.this.getString(R.string.memo);
            }
            if (position == getCount() - 1) {  // Photo
                return EditEventDialogFragment.this.getString(R.string.fragment_edit_event_dialog_photo_title);
            }
            if (position == 2) {  // left milk / quantity / body height / weight / temperature
                switch (event.getEventType()) {
                    case MOTHERS_MILK:  // left milk time
                        return EditEventDialogFragment.this.getString(R.string.fragment_edit_event_dialog_left_milk_title);
                    case MILK:
                    case MILKING:
                    case BODY_WEIGHT:
                    case BODY_HEIGHT:
                    case BODY_TEMPERATURE:
                    case HEAD:
                    case CHEST:
                    case PUMPING:
                    case DRINK:
                        // These types use their own type label as the row title.
                        return event.getEventType().getLabel();
                    case POO:  // poo amount
                        return EditEventDialogFragment.this.getString(R.string.fragment_edit_event_dialog_amount_title);
                    case WALKING:  // walking
                        return EditEventDialogFragment.this.getString(R.string.fragment_input_walking_duration_dialog_title);
                    case VACCINE:  // vaccine
                        // A fixed literal title, not taken from string resources like the other
                        // titles.
                        return "ワクチン";
                    default:
                        return "";
                }
            }
            if (position == 3) {
                if (event.getEventType() == EventType.POO) {  // hardness
                    return EditEventDialogFragment.this.getString(R.string.fragment_edit_event_dialog_hardness_title);
                } else {  // right milk duration
                    return EditEventDialogFragment.this.getString(R.string.fragment_edit_event_dialog_right_milk_title);
                }
            }
            if (position == 4) {
                if (event.getEventType() == EventType.POO) {  // color
                    return EditEventDialogFragment.this.getString(R.string.color);
                } else {  // direction
                    return EditEventDialogFragment.this.getString(R.string.fragment_edit_event_dialog_milk_order_title);
                }
            }
            if (position == 5) {
                // The breast milk amount row uses the general amount title, wrapped in
                // parentheses.
                return "(" + EditEventDialogFragment.this.getString(R.string.fragment_edit_event_dialog_amount_title) + ")";
            }
            return "";
        }

        /**
         * Must be called before the list gets the adapter, since getCount reads the event's type.
         */
        public void setEvent(BabyEvent event) {
            this.event = event;
        }

        @Override
        public int getCount() {
            // Rows are date, time, the type's value rows, memo, photo. Breast milk has 8 rows (left,
            // right, order, amount), poo has 7 (amount, hardness, color), and the five-row
            // types have one value row. Every other type has only date, time, memo and photo.
            switch (event.getEventType()) {
                case MOTHERS_MILK:
                    return 8;
                case POO:
                    return 7;
                case MILK:
                case MILKING:
                case BODY_WEIGHT:
                case BODY_HEIGHT:
                case BODY_TEMPERATURE:
                case HEAD:
                case CHEST:
                case PUMPING:
                case DRINK:
                case WALKING:
                    return 5;
                case VACCINE:
                    // Vaccine gets a value row only when Localizer reports Japanese. Otherwise it
                    // breaks out to the four-row default. onCreateView tests the same condition
                    // before showing the done button.
                    if (Localizer.getInstance().isJapanese) {
                        return 5;
                    }
                    break;
            }
            return 4;
        }

        @Override
        public Object getItem(int position) {
            // Each position returns the whole event. Rows are told apart by position, not by item.
            return event;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is not reused, so a new cell is inflated on every call.
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            // The thumbnail cell takes the last position only when the event has an image.
            // Otherwise the last row is the plain text cell with the photo title and an empty
            // summary.
            if (event.hasImage() && position == getCount() - 1) {
                View cell = inflater.inflate(R.layout.cell_photo, parent, false);
                ImageView imageView = cell.findViewById(R.id.image_view);

                // Only the first part of the image URL list is used. The thumbnail is looked up as
                // a local file under the name ImageFiles derives from that URL.
                final String url = event.getImageUrlParts()[0];
                final String thumbName = ImageFiles.thumbnailName(url);
                Bitmap bitmap = ImageFiles.loadBitmap(parent.getContext(), thumbName);
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                } else {
                    // With no local thumbnail, a stretched placeholder is shown and ImageLoader is
                    // asked to fetch the URL.
                    imageView.setImageResource(R.drawable.image_placeholder);
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    ImageLoader.getInstance().load(url, new ImageLoader.ImageLoadListener() {
                        @Override
                        public void onImageLoadFailed(String url2) {
                        }

                        @Override
                        public void onImageLoaded(String loadedUrl, Bitmap bitmap) {
                            // The listener captures url and thumbName from this getView call, so a
                            // result for another URL is ignored.
                            if (!loadedUrl.equals(url)) {
                                Log.d("PiyoLogImageLoader", "different url");
                                return;
                            }
                            if (bitmap == null) {
                                Log.d("PiyoLogImageLoader", "no bitmap");
                                return;
                            }
                            // The delivered bitmap is only checked for null. The cell then reloads
                            // the thumbnail file by name, and keeps the placeholder if that file
                            // still cannot be read.
                            Bitmap bitmap2 = ImageFiles.loadBitmap(parent.getContext(), thumbName);
                            if (bitmap2 == null) {
                                Log.d("PiyoLogImageLoader", "no thumb");
                                return;
                            }
                            imageView.setImageBitmap(bitmap2);
                            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        }
                    });
                }
                return cell;
            } else {
                View cell = inflater.inflate(R.layout.cell_edit_event_list, parent, false);
                TextView titleTextView = cell.findViewById(R.id.title_text_view);
                titleTextView.setText(getTitleText(position));
                TextView summaryTextView = cell.findViewById(R.id.summary_text_view);
                summaryTextView.setText(getSummaryText(position));

                return cell;
            }
        }
    }

    /**
     * Short toast that explains the history feature, shown from the info button.
     */
    private void showHistoryInfo() {
        Toast.makeText(requireContext(), R.string.history_info, Toast.LENGTH_SHORT).show();
    }

    private void showProgress() {
        // The object returned by getActivity() must implement BaseActivity.Listener, or this cast throws
        // ClassCastException.
        BaseActivity.Listener listener = (BaseActivity.Listener)getActivity();
        // getActivity is null once the fragment is detached, and then nothing is signalled.
        if (listener != null) {
            listener.onConfirm();
        }
    }

    /**
     * Confirmation dialog shown before a delete. The positive button runs the listener passed to
     * newInstance. The negative button has no listener and only closes the dialog.
     */
    public static class ConfirmDeleteDialog extends androidx.fragment.app.DialogFragment {
        private String title;
        private String message;
        private DialogInterface.OnClickListener listener;

        public static ConfirmDeleteDialog newInstance(String title, String message, DialogInterface.OnClickListener listener) {
            ConfirmDeleteDialog fragment = new ConfirmDeleteDialog();
            fragment.title = title;
            fragment.message = message;
            fragment.listener = listener;
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(R.string.fragment_edit_event_dialog_delete_button, listener);
            builder.setNegativeButton(R.string.cancel, null);
            return builder.create();
        }

        /**
         * Drops the listener on detach so this dialog no longer holds the click handler from the
         * edit fragment.
         */
        @Override
        public void onDetach() {
            super.onDetach();
            listener = null;
        }
    }

    /**
     * Does nothing when the event has no image or its first URL part is empty. The event type
     * label becomes the viewer title, and source_type 1 is passed on unchanged to
     * PhotoViewActivity.
     */
    private void openPhotoView() {
        if (!event.hasImage()) {
            return;
        }
        String imageUrl = event.getImageUrlParts()[0];
        if (imageUrl.length() > 0) {
            Intent intent = new Intent(getActivity().getApplicationContext(), PhotoViewActivity.class);
            intent.putExtra("title", event.getEventType().getLabel());
            intent.putExtra("image_url", imageUrl);
            intent.putExtra("source_type", 1);
            getActivity().startActivity(intent);
        }
    }

    /**
     * Turns a picked or captured image URI into an uploaded photo. It decodes the full bitmap,
     * works out the rotation, resizes to the photo-quality maximum and makes a thumbnail, then
     * uploads the resized image. Only after the upload returns a URL are the image and thumbnail
     * written to local files and the URL saved on the event, so a failed upload leaves the event
     * unchanged.
     */
    private void handleSelectedImage(Uri imageUri) {
        final Uri uri = imageUri;

        try {
            InputStream in = getActivity().getContentResolver().openInputStream(uri);
            Bitmap bitmap;
            try {
                bitmap = BitmapFactory.decodeStream(new BufferedInputStream(in));
            } finally {
                // openInputStream may return null, so the close is guarded. The finally block
                // closes the stream whether or not decoding succeeded.
                if (in != null) {
                    in.close();
                }
            }
            if (bitmap == null) {
                showSendImageError();
                return;
            }
            int rotation = 0;
            // readExifOrientation returns the EXIF tag, which defaults to ORIENTATION_NORMAL (1)
            // when the tag is absent, and returns 0 only when reading throws. The metadata
            // fallback in the else branch therefore runs only after a read failure.
            int orientation = readExifOrientation(getContext(), uri);
            if (orientation != 0) {
                // EXIF values 3, 6 and 8 are the standard rotate-180, rotate-90 and rotate-270
                // orientations. Any other value, including 1 and the mirrored ones, leaves
                // rotation at 0.
                switch (orientation) {
                    case 3:
                        rotation = 180;
                        break;
                    case 6:
                        rotation = 90;
                        break;
                    case 8:
                        rotation = 270;
                        break;
                }
            } else {
                rotation = readOrientation(uri);
            }
            // Resizing and rotation happen in one step, capped at the maximum size of the chosen
            // photo quality. The thumbnail is then made from the already rotated and resized
            // image.
            final Bitmap resized = ImageFiles.resizeAndRotate(bitmap, AppSettings.getPhotoQuality(getActivity()).getMaxSize(), rotation);

            final Bitmap thumbnail = ImageFiles.createThumbnail(resized);

            final String userId = DataManager.getInstance().getUserId();
            // Each upload gets a new file name. The thumbnail name is derived from it, so the two
            // local files are saved under matching names.
            final String fileName = ImageFiles.createFileName();
            final String thumbName = ImageFiles.thumbnailName(fileName);

            Log.d(TAG, "thumb : " + thumbName);
            // Progress is shown before the upload starts. It is hidden in both callbacks, on
            // completion and on server error.
            showProgress();

            ImageFiles.getUploader().uploadImage(userId, resized, fileName, new ImageFiles.ImageUploadListener() {
                @Override
                public void onComplete(String imageUrl) {
                    hideProgress();

                    // The upload can finish after the dialog is gone. With no activity, nothing is
                    // saved locally or on the event.
                    Context context = EditEventDialogFragment.this.getActivity();
                    if (context == null) {
                        return;
                    }
                    if (imageUrl == null) {
                        showSendImageError();
                        return;
                    }
                    Log.d(TAG, "on complete : " + imageUrl);

                    // Local copies are written only after a successful upload, and then the URL is
                    // stored on the event.
                    ImageFiles.saveImage(context, resized, fileName);
                    ImageFiles.saveImage(context, thumbnail, thumbName);

                    saveImageUrl(imageUrl);
                }

                @Override
                public void onServerError() {
                    Log.d(TAG, "on server error");
                    hideProgress();
                    showSendImageError();
                }
            });
        } catch (FileNotFoundException e) {
            // An unreadable URI ends in the same error toast as a failed upload.
            e.printStackTrace();
            showSendImageError();
        } catch (IOException e2) {
            e2.printStackTrace();
            showSendImageError();
        }
    }

    /**
     * Stores the uploaded URL on the event and refreshes the rows, which turns the last row into
     * the thumbnail cell. A null URL is ignored.
     */
    private void saveImageUrl(String imageUrl) {
        if (imageUrl == null) {
            return;
        }

        Realm realm = DataManager.getInstance().getRealm();

        // Every edit in this class follows the same order. First beginTransaction, then modifiedAt
        // is set to now and the minor version is reset to 0, then the new values are written.
        // commitTransaction follows, and finally notifyDataSetChanged so the rows re-read the event.
        realm.beginTransaction();
        event.assignImageUrl(imageUrl);
        event.bumpModifiedAt(new Date().getTime());
        event.assignMinorVersion(0);
        realm.commitTransaction();

        eventAdapter.notifyDataSetChanged();
    }

    /**
     * Skips the toast when the fragment is detached, since upload callbacks can arrive after the
     * dialog closes.
     */
    private void showSendImageError() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        Toast.makeText(activity, R.string.piyolog_image_failed_to_send_image, Toast.LENGTH_SHORT).show();
    }

    /**
     * Creates an empty fragment. setEvent must be called before it is shown, because nothing here
     * supplies the event.
     */
    public static EditEventDialogFragment newInstance() {
        EditEventDialogFragment fragment = new EditEventDialogFragment();
        return fragment;
    }
    
    private void showEditTimeDialog() {
        // Path of the done button for a vaccine. onCreateView shows that button only when the vaccine record
        // exists and is not done, so getVaccine is not null here.
        TimeInputFragment fragment = TimeInputFragment.newInstanceFromEvent(event.getHourPart(), event.getMinutePart(), event.getEventType(), false, null);
        fragment.setListener(new TimeInputFragment.TimeListener() {
            @Override
            public void onTimeConfirmed(int hour, int minute, List stocks) {
                // Marks the record done and stores it back with updateMeta. The event's date is
                // kept and only hour and minute are replaced. Unlike the other editors, this one
                // also closes the whole edit dialog after refreshing.
                VaccinationRecord vaccine = event.getVaccine();
                vaccine.setDone(true);
                Realm realm = DataManager.getInstance().getRealm();
                realm.beginTransaction();
                event.setVaccine(vaccine);
                event.updateMeta();
                event.bumpModifiedAt(new Date().getTime());
                event.assignMinorVersion(0);

                // toDateInt keeps the event's current date; only hour and minute come from the
                // picker.
                event.setTimeParts(RealmQueries.getInstance().toDateInt(event.getDateTime2Value()), hour, minute);
                realm.commitTransaction();

                eventAdapter.notifyDataSetChanged();
                EditEventDialogFragment.this.dismiss();
            }

            @Override
            public void onSonicThermoSelected() {

            }
        });
        fragment.show(getParentFragmentManager(), "edit_time");
    }

    /**
     * Chooses a height input from the number_input_mode preference, which defaults to 1. Mode 0
     * opens a picker seeded with the current value. Any other mode chooses by length unit, CM or
     * INCH. For any other unit the fragment stays null and nothing is shown. Each branch writes
     * the result to valueAmount.
     */
    private void showEditBodyHeight() {
        androidx.fragment.app.DialogFragment fragment = null;
        SharedPreferences preferences = getActivity().getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE);
        int mode = preferences.getInt("number_input_mode", 1);
        if (mode == 0) {
            HeightInputDialog2 fragment2 = HeightInputDialog2.newInstance(event.getValueAmount());
            fragment2.setListener(new HeightInputDialog2.HeightListener() {
                @Override
                public void onHeightSelected(double height) {
                    Realm realm = DataManager.getInstance().getRealm();
                    realm.beginTransaction();
                    event.bumpModifiedAt(new Date().getTime());
                    event.assignMinorVersion(0);

                    event.assignValue(height);
                    realm.commitTransaction();

                    eventAdapter.notifyDataSetChanged();
                }
            });
            fragment = fragment2;
        } else {
            if (Localizer.getInstance().lengthUnit == Localizer.LengthUnit.CM) {
                HeightInputDialog fragment3 = HeightInputDialog.newInstance();
                fragment3.setListener(new HeightInputDialog.OnHeightInputListener() {
                    public void onHeight(double height) {
                        Realm realm = DataManager.getInstance().getRealm();
                        realm.beginTransaction();
                        event.bumpModifiedAt(new Date().getTime());
                        event.assignMinorVersion(0);

                        event.assignValue(height);
                        realm.commitTransaction();

                        eventAdapter.notifyDataSetChanged();
                    }
                });
                fragment = fragment3;
            } else if (Localizer.getInstance().lengthUnit == Localizer.LengthUnit.INCH) {
                HeightInputFragment fragment4 = HeightInputFragment.newInstance();
                fragment4.setListener(new HeightInputFragment.HeightListener() {
                    public void onHeightSelected(double height) {
                        Realm realm = DataManager.getInstance().getRealm();

                        realm.beginTransaction();
                        event.bumpModifiedAt(new Date().getTime());
                        event.assignMinorVersion(0);

                        event.assignValue(height);
                        realm.commitTransaction();

                        eventAdapter.notifyDataSetChanged();
                    }
                });
                fragment = fragment4;
            }
        }
        if (fragment != null) {
            fragment.show(getParentFragmentManager(), "EditBodyHeight");
        }
    }

    /**
     * The temperature dialog starts at the current value, and the result goes to valueAmount.
     */
    private void showEditBodyTemperature() {
        TemperatureInputFragment fragment = TemperatureInputFragment.newInstance(event.getValueAmount());
        fragment.setListener(new TemperatureInputFragment.TemperatureListener() {
            @Override
            public void onTemperatureSelected(double temperature) {
                Realm realm = DataManager.getInstance().getRealm();
                realm.beginTransaction();
                event.bumpModifiedAt(new Date().getTime());
                event.assignMinorVersion(0);

                event.assignValue(temperature);
                realm.commitTransaction();

                eventAdapter.notifyDataSetChanged();
            }
        });
        fragment.show(getParentFragmentManager(), "EditBodyTemperature");
    }

    /**
     * Uses the same mode and unit choice as height, keyed on weight unit. The weight goes to
     * valueAmount, and the amount field records a gram flag: 1 when the dialog reported gram mode,
     * 0 otherwise.
     */
    private void showEditBodyWeight() {
        androidx.fragment.app.DialogFragment fragment = null;
        SharedPreferences preferences = getActivity().getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE);
        int mode = preferences.getInt("number_input_mode", 1);
        if (mode == 0) {
            WeightPickerDialog fragment2 = WeightPickerDialog.newInstance(event.getValueAmount());
            fragment2.setListener(new WeightPickerDialog.OnWeightSelectedListener() {
                @Override
                public void onWeightSelected(double weight, boolean gramMode) {
                    Realm realm = DataManager.getInstance().getRealm();

                    realm.beginTransaction();
                    event.bumpModifiedAt(new Date().getTime());
                    event.assignMinorVersion(0);

                    event.assignValue(weight);
                    if (gramMode) {
                        event.assignAmount(1);
                    } else {
                        event.assignAmount(0);
                    }
                    realm.commitTransaction();

                    eventAdapter.notifyDataSetChanged();
                }
            });
            fragment = fragment2;
        } else {
            if (Localizer.getInstance().weightUnit == Localizer.WeightUnit.KG) {
                WeightInputDialog fragment3 = WeightInputDialog.newInstance();
                // extendedIntegerMode is on when the event date is more than 365 days after the
                // selected baby's birthday. For example, a 400-day gap sets it and a 365-day gap
                // does not.
                fragment3.extendedIntegerMode = DateUtils.daysBetween(DataManager.getInstance().getSelectedBaby(getActivity()).getBirthdayDate(), event.getDateTime2Date()) > 365;
                fragment3.setWeightListener(new WeightInputDialog.WeightListener() {
                    @Override
                    public void onWeightChanged(double weight, boolean gramMode) {
                        Realm realm = DataManager.getInstance().getRealm();
                        realm.beginTransaction();
                        event.bumpModifiedAt(new Date().getTime());
                        event.assignMinorVersion(0);

                        event.assignValue(weight);
                        if (gramMode) {
                            event.assignAmount(1);
                        } else {
                            event.assignAmount(0);
                        }
                        realm.commitTransaction();

                        eventAdapter.notifyDataSetChanged();
                    }
                });
                fragment = fragment3;
            } else if (Localizer.getInstance().weightUnit == Localizer.WeightUnit.LBS) {
                NumberPadDialog fragment4 = NumberPadDialog.newInstance();
                fragment4.setListener(new NumberPadDialog.OnValueSetListener() {
                    @Override
                    public void onValueSet(double value) {
                        Realm realm = DataManager.getInstance().getRealm();

                        realm.beginTransaction();
                        event.bumpModifiedAt(new Date().getTime());
                        event.assignMinorVersion(0);

                        event.assignValue(value);
                        // The pound path has no gram mode, so the flag is cleared to 0.
                        event.assignAmount(0);
                        realm.commitTransaction();

                        eventAdapter.notifyDataSetChanged();
                    }
                });
                fragment = fragment4;
            }
        }
        if (fragment != null) {
            fragment.show(getParentFragmentManager(), "EditBodyWeight");
        }
    }

    /**
     * Chest uses the same choice as height: a picker seeded with the current value in mode 0,
     * otherwise an input chosen by length unit. The result goes to valueAmount.
     */
    private void showEditChest() {
        androidx.fragment.app.DialogFragment fragment = null;
        SharedPreferences preferences = getActivity().getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE);
        int mode = preferences.getInt("number_input_mode", 1);
        if (mode == 0) {
            final ChestListDialogFragment fragment2 = ChestListDialogFragment.newInstance(event.getValueAmount());
            fragment2.setListener(new ChestListDialogFragment.OnChestSelectedListener() {
                @Override
                public void onValueSelected(double length) {
                    Realm realm = DataManager.getInstance().getRealm();
                    realm.beginTransaction();
                    event.bumpModifiedAt(new Date().getTime());
                    event.assignMinorVersion(0);

                    event.assignValue(length);
                    realm.commitTransaction();

                    eventAdapter.notifyDataSetChanged();
                }
            });
            fragment = fragment2;
        } else {
            if (Localizer.getInstance().lengthUnit == Localizer.LengthUnit.CM) {
                NumberInputDialogFragment fragment3 = NumberInputDialogFragment.newInstance();
                fragment3.setListener(new NumberInputDialogFragment.OnNumberConfirmedListener() {
                    @Override
                    public void onNumberConfirmed(double value) {
                        Realm realm = DataManager.getInstance().getRealm();
                        realm.beginTransaction();
                        event.bumpModifiedAt(new Date().getTime());
                        event.assignMinorVersion(0);

                        event.assignValue(value);
                        realm.commitTransaction();

                        eventAdapter.notifyDataSetChanged();
                    }
                });
                fragment = fragment3;
            } else if (Localizer.getInstance().lengthUnit == Localizer.LengthUnit.INCH) {
                NumberPadDialogFragment fragment4 = NumberPadDialogFragment.newInstance();
                fragment4.setListener(new NumberPadDialogFragment.OnHeightSetListener() {
                    @Override
                    public void onHeightSet(double value) {
                        Realm realm = DataManager.getInstance().getRealm();
                        realm.beginTransaction();
                        event.bumpModifiedAt(new Date().getTime());
                        event.assignMinorVersion(0);

                        event.assignValue(value);
                        realm.commitTransaction();

                        eventAdapter.notifyDataSetChanged();
                    }
                });
                fragment = fragment4;
            }
        }
        if (fragment != null) {
            fragment.show(getParentFragmentManager(), "EditChest");
        }
    }

    /**
     * Seeds the picker from the event's date. Calendar.MONTH is zero-based, so onDateSet adds 1
     * before calling createDate.
     */
    private void showDatePicker() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(event.getDateTime2Date());

        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog dialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int y, int m, int d) {
                // Example: picking March 5 gives m = 2, so createDate gets month 3. Hour and
                // minute are kept from the event and only the date part changes.
                Date date = DateUtils.createDate(y, m + 1, d, 0, 0);
                Realm realm = DataManager.getInstance().getRealm();
                realm.beginTransaction();
                event.bumpModifiedAt(new Date().getTime());
                event.assignMinorVersion(0);

                event.setTimeParts(DateUtils.toDateInt(date), event.getHourPart(), event.getMinutePart());
                realm.commitTransaction();

                eventAdapter.notifyDataSetChanged();
            }
        }, year, month, day);
        // Dates after now cannot be chosen.
        dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        dialog.show();
    }

    /**
     * Drink, milk, milking, pumping and breast milk quantity all share showQuantityInput. The type
     * only sets the dialog's milk type or title, and each branch there writes the result to the
     * amount field.
     */
    private void showDrinkInput() {
        showQuantityInput(EventType.DRINK, event.getAmountInt());
    }

    /**
     * The picker is given the event's date and time as its start. The chosen duration is written
     * to valueAmount, which formatDuration reads as seconds.
     */
    private void showEditDuration() {
        DurationPickerDialog fragment = DurationPickerDialog.newInstance();

        GregorianCalendar startCal = new GregorianCalendar();
        startCal.setTime(event.getDateTime2Date());
        fragment.setStartTime(startCal);

        fragment.setListener(new DurationPickerDialog.DurationListener() {
            @Override
            public void onDurationSelected(double duration) {
                Realm realm = DataManager.getInstance().getRealm();

                realm.beginTransaction();
                event.bumpModifiedAt(new Date().getTime());
                event.assignMinorVersion(0);

                event.assignValue(duration);
                realm.commitTransaction();

                eventAdapter.notifyDataSetChanged();
            }
        });
        fragment.show(getParentFragmentManager(), "EditDuration");
    }

    /**
     * Head circumference uses a picker seeded with the current value in mode 0, ValueInputDialog
     * for CM, and DecimalKeypadDialog for INCH. For any other unit nothing is shown. Each branch
     * writes valueAmount.
     */
    private void showEditHead() {
        androidx.fragment.app.DialogFragment fragment = null;
        SharedPreferences preferences = getActivity().getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE);
        int mode = preferences.getInt("number_input_mode", 1);
        if (mode == 0) {
            ValuePickerDialog fragment2 = ValuePickerDialog.newInstance(event.getValueAmount());
            fragment2.setListener(new ValuePickerDialog.PickerListener() {
                @Override
                public void onValueSelected(double length) {
                    Realm realm = DataManager.getInstance().getRealm();

                    realm.beginTransaction();
                    event.bumpModifiedAt(new Date().getTime());
                    event.assignMinorVersion(0);

                    event.assignValue(length);
                    realm.commitTransaction();

                    eventAdapter.notifyDataSetChanged();
                }
            });
            fragment = fragment2;
        } else if (Localizer.getInstance().lengthUnit == Localizer.LengthUnit.CM) {
            ValueInputDialog fragment3 = ValueInputDialog.newInstance();
            fragment3.setListener(new ValueInputDialog.ValueListener() {
                @Override
                public void onValueSelected(double length) {
                    Realm realm = DataManager.getInstance().getRealm();
                    realm.beginTransaction();
                    event.bumpModifiedAt(new Date().getTime());
                    event.assignMinorVersion(0);

                    event.assignValue(length);
                    realm.commitTransaction();

                    eventAdapter.notifyDataSetChanged();
                }
            });
            fragment = fragment3;
        } else if (Localizer.getInstance().lengthUnit == Localizer.LengthUnit.INCH) {
            DecimalKeypadDialog fragment4 = DecimalKeypadDialog.newInstance();
            fragment4.setListener(new DecimalKeypadDialog.KeypadListener() {
                @Override
                public void onValueEntered(double value) {
                    Realm realm = DataManager.getInstance().getRealm();
                    realm.beginTransaction();
                    event.bumpModifiedAt(new Date().getTime());
                    event.assignMinorVersion(0);

                    event.assignValue(value);
                    realm.commitTransaction();

                    eventAdapter.notifyDataSetChanged();
                }
            });
            fragment = fragment4;
        }
        if (fragment != null) {
            fragment.show(getParentFragmentManager(), "EditHead");
        }
    }

    /**
     * The memo dialog gets the event type and the current text. The saved text replaces the memo.
     */
    private void showEditMemo() {
        MemoInputDialog fragment = MemoInputDialog.newInstance(event.getEventType(), event.getMemoValue());
        fragment.setListener(new MemoInputDialog.MemoListener() {
            @Override
            public void onMemoSaved(String text) {
                Realm realm = DataManager.getInstance().getRealm();
                realm.beginTransaction();
                event.bumpModifiedAt(new Date().getTime());
                event.assignMinorVersion(0);

                event.assignMemo(text);
                realm.commitTransaction();

                eventAdapter.notifyDataSetChanged();
            }
        });
        fragment.show(getParentFragmentManager(), "EditMemo");
    }

    private void showMilkInput() {
        showQuantityInput(EventType.MILK, event.getAmountInt());
    }

    private void showMilkingInput() {
        showQuantityInput(EventType.MILKING, event.getAmountInt());
    }

    /**
     * Seeds the combined dialog with left duration, right duration and order. All three are
     * written back together, which is why rows 2, 3 and 4 all open this same dialog.
     */
    private void showMothersMilkInput() {
        BreastfeedingDialogFragment fragment = BreastfeedingDialogFragment.newInstance(event.getLeftDuration(), event.getRightDuration(), event.getValueAmount());
        fragment.setListener(new BreastfeedingDialogFragment.OnBreastfeedingConfirmedListener() {
            @Override
            public void onBreastfeedingConfirmed(double leftDuration, double rightDuration, double startDirection) {
                Realm realm = DataManager.getInstance().getRealm();
                realm.beginTransaction();
                event.bumpModifiedAt(new Date().getTime());
                event.assignMinorVersion(0);

                event.assignLeftTime(leftDuration);
                event.assignRightTime(rightDuration);
                event.assignValue(startDirection);
                realm.commitTransaction();

                eventAdapter.notifyDataSetChanged();
            }
        });
        fragment.show(getParentFragmentManager(), "EditMothersMilk");
    }

    private void showMothersMilkQuantity() {
        showQuantityInput(EventType.MOTHERS_MILK, event.getAmountInt());
    }

    /**
     * With an image, the row opens the full-size viewer. Without one, it offers the camera or the
     * photo library.
     */
    private void onPhotoButtonClicked(View view) {
        if (event.hasImage()) {
            openPhotoView();
        } else {
            showPhotoMenu(view);
        }
    }

    /**
     * The poo dialog edits amount, hardness and color together. They are stored in amount,
     * valueAmount and leftDuration, the same fields getSummaryText reads.
     */
    private void showPooInput() {
        PooInputDialog fragment = PooInputDialog.newInstance(event.getAmountInt(), event.getValueAmount(), event.getLeftDuration());
        fragment.setListener(new PooInputDialog.OnPooInputListener() {
            @Override
            public void onInput(PooAmount amount, PooHardness hardness, PooColor color) {
                Realm realm = DataManager.getInstance().getRealm();
                realm.beginTransaction();
                event.bumpModifiedAt(new Date().getTime());
                event.assignMinorVersion(0);

                event.assignAmount(amount.getCode());
                event.assignValue(hardness.getValue());
                event.assignLeftTime(color.getValue());
                realm.commitTransaction();

                eventAdapter.notifyDataSetChanged();
            }
        });
        fragment.show(getParentFragmentManager(), "EditPoo");
    }

    private void showPumpingInput() {
        showQuantityInput(EventType.PUMPING, event.getAmountInt());
    }

    /**
     * Reads drink_input_mode, which defaults to 0. Mode 0 opens MilkInputDialogFragment seeded
     * with the current amount. Otherwise the ML unit uses NumberInputDialogFragment2 and any other
     * capacity unit uses MilkInputDialog; both are titled with the type label and are not given
     * the current amount.
     */
    private void showQuantityInput(final EventType type, int amount) {
        androidx.fragment.app.DialogFragment fragment;
        SharedPreferences preferences = getActivity().getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE);
        int mode = preferences.getInt("drink_input_mode", 0);
        if (mode == 0) {
            final MilkInputDialogFragment fragment2 = MilkInputDialogFragment.newInstance(amount);
            fragment2.setMilkType(type);
            fragment2.setListener(new MilkInputDialogFragment.OnAmountSelectedListener() {
                @Override
                public void onAmountSelected(int amount) {
                    Realm realm = DataManager.getInstance().getRealm();

                    realm.beginTransaction();
                    event.bumpModifiedAt(new Date().getTime());
                    event.assignMinorVersion(0);

                    event.assignAmount(amount);
                    realm.commitTransaction();

                    eventAdapter.notifyDataSetChanged();
                }
            });
            // Mode 0 shows its dialog here and returns, so the shared show call at the end serves
            // only the other two branches.
            fragment2.show(getParentFragmentManager(), "EditQuantity");
            return;
        } else {
            if (Localizer.getInstance().capacityUnit == Localizer.CapacityUnit.ML) {
                final NumberInputDialogFragment2 fragment3 = NumberInputDialogFragment2.Factory.create();
                fragment3.setTitle(type.getLabel());
                fragment3.setOnNumberSetListener(new NumberInputDialogFragment2.OnNumberSetListener() {
                    @Override
                    public void onNumberSet(int number) {
                        Realm realm = DataManager.getInstance().getRealm();
                        realm.beginTransaction();
                        event.bumpModifiedAt(new Date().getTime());
                        event.assignMinorVersion(0);

                        event.assignAmount(number);
                        realm.commitTransaction();

                        eventAdapter.notifyDataSetChanged();
                    }
                });
                fragment = fragment3;
            } else {
                final MilkInputDialog fragment4 = MilkInputDialog.Factory.create();
                fragment4.setTitle(type.getLabel());
                fragment4.setOnValueSelectedListener(new MilkInputDialog.OnValueSelectedListener() {
                    @Override
                    public void onValueSelected(int count) {
                        Realm realm = DataManager.getInstance().getRealm();
                        realm.beginTransaction();
                        event.bumpModifiedAt(new Date().getTime());
                        event.assignMinorVersion(0);

                        event.assignAmount(count);
                        realm.commitTransaction();

                        eventAdapter.notifyDataSetChanged();
                    }
                });
                fragment = fragment4;
            }
        }
        androidx.fragment.app.FragmentManager fm = getParentFragmentManager();
        if (fm != null) {
            fragment.show(fm, "inputQuantity");
        }
    }

    /**
     * Changes only hour and minute. The date part comes from the event through
     * RealmQueries.toDateInt, while the date picker builds its date int with DateUtils.toDateInt.
     */
    private void showTimeInput() {
        TimeInputFragment fragment = TimeInputFragment.newInstanceFromEvent(event.getHourPart(), event.getMinutePart(), event.getEventType(), false, null);
        fragment.setListener(new TimeInputFragment.TimeListener() {
            @Override
            public void onTimeConfirmed(int hour, int minute, List stocks) {
                Realm realm = DataManager.getInstance().getRealm();

                realm.beginTransaction();
                event.bumpModifiedAt(new Date().getTime());
                event.assignMinorVersion(0);

                event.setTimeParts(RealmQueries.getInstance().toDateInt(event.getDateTime2Value()), hour, minute);
                realm.commitTransaction();

                eventAdapter.notifyDataSetChanged();
            }

            @Override
            public void onSonicThermoSelected() {

            }
        });
        fragment.show(getParentFragmentManager(), "edit_time");
    }

    /**
     * Opens the vaccine chooser with this event's id and its year and month.
     */
    private void showVaccineInput() {
        String vaccineId = event.getEventIdValue();
        InputVaccineDialogFragment fragment = InputVaccineDialogFragment.newInstance(vaccineId, event.getYearPart(), event.getMonthPart());
        fragment.setListener(new InputVaccineDialogFragment.OnVaccinesSelectedListener() {
            @Override
            public void onVaccinesSelected(List groups) {
                VaccinationRecord vaccine = event.getVaccine();
                // With no existing record, a new one comes from createDone. An existing record
                // keeps its done state, and only its vaccination list is replaced.
                if (vaccine == null) {
                    vaccine = VaccinationRecord.createDone();
                }

                List<Vaccination> vaccinations = new ArrayList<>();
                // The listener delivers a raw List. Each element is cast to VaccineGroup and
                // wrapped in a new Vaccination.
                for (VaccineGroup vaccineGroup : (List<VaccineGroup>) groups) {
                    vaccinations.add(new Vaccination(vaccineGroup));
                }
                vaccine.setVaccinations(vaccinations);

                Realm realm = DataManager.getInstance().getRealm();
                realm.beginTransaction();
                event.bumpModifiedAt(new Date().getTime());
                event.assignMinorVersion(0);

                event.setVaccine(vaccine);
                event.updateMeta();

                realm.commitTransaction();

                eventAdapter.notifyDataSetChanged();
            }
        });
        fragment.show(getParentFragmentManager(), "EditVaccine");
    }

    /**
     * Second source of orientation, used when readExifOrientation failed. It opens the URI again
     * and reads metadata with the metadata-extractor library. A failed open leaves the stream
     * null, any read exception leaves metadata null and is only logged, and the stream is closed
     * in finally.
     */
    private int readOrientation(Uri uri) {
        Log.d(TAG, "get orientation by metadata");

        InputStream in = null;
        try {
            in = getActivity().getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        int orientation = 0;
        com.drew.metadata.Metadata metadata = null;
        try {
            metadata = com.drew.imaging.ImageMetadataReader.readMetadata(new BufferedInputStream(in));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        String message = "no metadata";
        if (metadata != null) {
            metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
            message = "orientation from metadata : " + orientation;
        }
        Log.d(TAG, message);
        return orientation;
    }

    /**
     * Counterpart of showProgress, called from both upload callbacks. The activity has the same
     * cast requirement.
     */
    private void hideProgress() {
        BaseActivity.Listener listener = (BaseActivity.Listener)getActivity();
        if (listener != null) {
            listener.onCancel();
        }
    }

    /**
     * Dispatches a row tap using the adapter's position layout. Date and time come first, then
     * memo and photo counted from the end, then the type-specific rows.
     */
    private void onItemClicked(int position, View view) {
        if (position == 0) {
            showDatePicker();
        } else if (position == 1) {
            showTimeInput();
        } else if (position == eventAdapter.getCount() - 2) {
            showEditMemo();
        } else if (position == eventAdapter.getCount() - 1) {
            onPhotoButtonClicked(view);
        } else if (position == 2) {
                switch (event.getEventType()) {
                    case MILK:
                        showMilkInput();
                        break;
                    case MILKING:
                        showMilkingInput();
                        break;
                    case DRINK:
                        showDrinkInput();
                        break;
                    case PUMPING:
                        showPumpingInput();
                        break;
                    case POO:
                        showPooInput();
                        break;
                    case WALKING:
                        showEditDuration();
                        break;
                    case MOTHERS_MILK:
                        showMothersMilkInput();
                        break;
                    case BODY_HEIGHT:
                        showEditBodyHeight();
                        break;
                    case HEAD:
                        showEditHead();
                        break;
                    case CHEST:
                        showEditChest();
                        break;
                    case BODY_WEIGHT:
                        showEditBodyWeight();
                        break;
                    case BODY_TEMPERATURE:
                        showEditBodyTemperature();
                        break;
                    case VACCINE:
                        showVaccineInput();
                        break;
                }
        } else if (position == 3) {  // right duration / color
            // Rows 3 and 4 exist only for breast milk and poo. They reopen the combined poo or
            // breastfeeding dialog, which edits all of that group's values at once.
            if (event.getEventType() == EventType.POO) {
                showPooInput();
            } else {
                showMothersMilkInput();
            }
        } else if (position == 4) {
            if (event.getEventType() == EventType.POO) {
                showPooInput();
            } else {
                showMothersMilkInput();
            }
        } else if (position == 5) {
                // Position 5 exists only when getCount returns 8 (breast milk). It edits the amount
                // as MOTHERS_MILK.
                showMothersMilkQuantity();
        }
    }

    /**
     * Each camera start goes through the permission check, and launchCamera runs only once the
     * permission is granted.
     */
    private void openCamera() {
        requestCameraPermission();
    }

    private void launchCamera() {
        // captureUri is kept in a field and saved in onSaveInstanceState, so onActivityResult can still find the file after the
        // fragment is recreated.
        captureUri = createImageUri();
        if (captureUri != null) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
            startActivityForResult(intent, REQUEST_TAKE_PICTURE);
        } else {
            Toast.makeText(requireContext(), "Failed to create URI", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Inserts an empty JPEG entry under DCIM/Camera, named from the current time, and returns its
     * URI. The camera app writes the picture into this entry. insert returns null when the entry
     * cannot be created, and launchCamera then shows a toast.
     */
    private Uri createImageUri() {
        ContentValues values = new ContentValues();

        String fileName = "photo_" + System.currentTimeMillis() + ".jpg";
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/Camera");

        return requireContext().getContentResolver().insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                values
        );
    }

    /**
     * Both this method and openStoragePermitActivity open ExternalStoragePermitActivity.
     */
    private void openCameraPermitActivity() {
        Intent intent = new Intent(getActivity().getApplicationContext(), ExternalStoragePermitActivity.class);
        startActivity(intent);
    }

    private void openStoragePermitActivity() {
        Intent intent = new Intent(getActivity().getApplicationContext(), ExternalStoragePermitActivity.class);
        startActivity(intent);
    }

    /**
     * On Android 13 and later, the default is the system photo picker (ACTION_PICK_IMAGES), which
     * asks for no permission here. The use_external_photo_picker preference switches to
     * ACTION_PICK, which first needs READ_MEDIA_IMAGES. Older versions use ACTION_PICK after
     * READ_EXTERNAL_STORAGE.
     */
    private void pickImage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            SharedPreferences preferences = requireContext().getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE);
            boolean useExternal = preferences.getBoolean("use_external_photo_picker", false);
            if (useExternal) {
                // On false this returns; onRequestPermissionsResult calls pickImage again once REQUEST_EXTERNAL_STORAGE is
                // granted.
                if (!checkPermission(Manifest.permission.READ_MEDIA_IMAGES, REQUEST_EXTERNAL_STORAGE)) {
                    return;
                }
                Intent galleryIntent = new Intent(android.content.Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(galleryIntent, REQUEST_PICK_IMAGE);
            } else {
                Intent intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
                intent.setType("image/*");
                startActivityForResult(intent, REQUEST_PICK_IMAGES);
            }
        } else {
            if (!checkStoragePermission(REQUEST_EXTERNAL_STORAGE)) {
                return;
            }
            Intent galleryIntent = new Intent(android.content.Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(galleryIntent, REQUEST_PICK_IMAGE);
        }
    }

    /**
     * Returns the EXIF orientation tag, or ORIENTATION_NORMAL when the tag is missing. It returns
     * 0 when opening or parsing throws. Try-with-resources closes the stream.
     */
    private int readExifOrientation(Context context, Uri uri) {
        int exifOrientation = 0;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            ExifInterface exifInterface = new ExifInterface(new BufferedInputStream(in));
            exifOrientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return exifOrientation;
    }

    /**
     * When the permission is granted, the camera launches at once. When it is denied and a
     * rationale should be shown, the explanation activity opens instead of a request. When it is
     * denied without rationale, the system is asked, and the answer arrives in
     * onRequestPermissionsResult.
     */
    private void requestCameraPermission() {
        int permissionCheck = getActivity().checkSelfPermission(Manifest.permission.CAMERA);
        switch (permissionCheck) {
            case PackageManager.PERMISSION_DENIED:
            case PackageManager.PERMISSION_GRANTED:
                if (permissionCheck == PackageManager.PERMISSION_DENIED) {
                    if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                        openCameraPermitActivity();
                    } else {
                        // REQUEST_CAMERA is the code onRequestPermissionsResult checks before calling launchCamera.
                        requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
                    }
                } else {
                    launchCamera();
                }
                break;
            default:
                requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
                break;
        }
    }

    /**
     * Returns true only when the permission is already granted. When it is denied, either
     * ExternalStoragePermitActivity is opened (shouldShowRequestPermissionRationale true) or requestPermissions is called with requestCode; either
     * way the caller must stop and wait.
     */
    private boolean checkStoragePermission(int requestCode) {
        int permissionCheck = getContext().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
        switch (permissionCheck) {
            case PackageManager.PERMISSION_DENIED:
            case PackageManager.PERMISSION_GRANTED:
                if (permissionCheck == PackageManager.PERMISSION_DENIED) {
                    if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        openStoragePermitActivity();
                    } else {
                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode);
                    }
                } else {
                    return true;
                }
                break;
            default:
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode);
                break;
        }
        return false;
    }

    /**
     * Same flow as checkStoragePermission, but for any permission name passed in. pickImage uses
     * it for READ_MEDIA_IMAGES.
     */
    private boolean checkPermission(String permission, int requestCode) {
        int permissionCheck = getContext().checkSelfPermission(permission);
        switch (permissionCheck) {
            case PackageManager.PERMISSION_DENIED:
            case PackageManager.PERMISSION_GRANTED:
                if (permissionCheck == PackageManager.PERMISSION_DENIED) {
                    if (shouldShowRequestPermissionRationale(permission)) {
                        openStoragePermitActivity();
                    } else {
                        requestPermissions(new String[]{permission}, requestCode);
                    }
                } else {
                    return true;
                }
                break;
            default:
                requestPermissions(new String[]{permission}, requestCode);
                break;
        }
        return false;
    }

    /**
     * Builds the camera-or-library menu. The first item is a disabled label showing the current
     * photo quality. It is added before the menu resource is inflated, so it sits at index 0,
     * which is where getItem(0) disables it.
     */
    private void showPhotoMenu(View view) {
        PopupMenu popup = new PopupMenu(getActivity(), view);
        popup.getMenu().add(Menu.NONE, -1, Menu.NONE, AppSettings.getPhotoQuality(requireContext()).getLabel(getContext()));
        popup.getMenu().getItem(0).setEnabled(false);
        popup.getMenuInflater().inflate(R.menu.camera_menu, popup.getMenu());
        popup.show();
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int itemId = item.getItemId();
                if (itemId == R.id.menu_photo_library) {
                    pickImage();
                } else if (itemId == R.id.menu_camera) {
                    openCamera();
                }
                // Returns true for any item, so every click counts as handled.
                return true;
            }
        });
    }

    /**
     * Logs an analytics event, then opens the history screen for this event's id.
     */
    private void showEventHistory() {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(requireContext());
        firebaseAnalytics.logEvent("show_event_history", null);

        Intent intent = new Intent(getActivity(), HistoryActivity.class);
        intent.putExtra("event_id", event.getEventIdValue());
        startActivity(intent);
    }

    /**
     * Both pick codes take the URI from the result data. For the camera, the URI comes from
     * captureUri, the entry that createImageUri made before the capture.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Uri uri = null;
        switch (requestCode) {
            case REQUEST_PICK_IMAGE:
            case REQUEST_PICK_IMAGES:
                if (resultCode != Activity.RESULT_OK) {
                    break;
                }
                uri = data.getData();
                if (uri != null) {
                    handleSelectedImage(uri);
                    break;
                }
                break;
            case REQUEST_TAKE_PICTURE:
                uri = captureUri;
                if (resultCode != Activity.RESULT_OK) {
                    // A cancelled capture deletes the empty MediaStore entry made by
                    // createImageUri and clears its URI.
                    if (uri != null) {
                        requireContext().getContentResolver().delete(uri, null, null);
                        captureUri = null;
                    }
                } else {
                    if (uri != null) {
                        handleSelectedImage(uri);
                    }
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    /**
     * After recreation, the event is looked up again by its saved id, along with any pending
     * camera URI. On first creation, the event comes from setEvent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            String eventId = savedInstanceState.getString(STATE_EVENT_ID);
            event = DataManager.getInstance().findEvent(eventId);
            captureUri = savedInstanceState.getParcelable(STATE_CAPTURED_IMAGE_URI);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_event_dialog, container, false);
        titleView = view.findViewById(R.id.title_text_view);
        listView = view.findViewById(R.id.list_view);
        deleteButton = view.findViewById(R.id.delete_button);
        closeButton = view.findViewById(R.id.close_button);
        doneButton = view.findViewById(R.id.done_button);
        historyButton = view.findViewById(R.id.history_button);
        infoButton = view.findViewById(R.id.info_button);

        // With no event, only the error title is set and no adapter or listeners are wired.
        // eventAdapter stays null, which is why onResume checks it.
        if (event == null) {
            titleView.setText("エラー");
            return view;
        }

        titleView.setText(event.getEventType().getLabel());

        // The adapter gets the same event object, so edits made through the field show after
        // notifyDataSetChanged.
        eventAdapter = new EventFieldAdapter(AppController.getInstance().getApplicationContext());
        eventAdapter.setEvent(event);
        listView.setAdapter(eventAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                EditEventDialogFragment.this.onItemClicked(position, view);
            }
        });
        deleteButton.setOnTouchListener(new TouchFeedbackListener());
        deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
        // Deletion first asks for confirmation in ConfirmDeleteDialog.
        EditEventDialogFragment.ConfirmDeleteDialog.newInstance(getString(R.string.confirm), getString(R.string.fragment_edit_event_dialog_confirm_delete),
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Realm realm = DataManager.getInstance().getRealm();
                        realm.beginTransaction();
                        // Deletion only sets the deleted flag and updates modifiedAt and the minor
                        // version inside a transaction, so the record stays in Realm. The edit
                        // dialog then closes.
                        event.assignDeleted(true);
                        event.bumpModifiedAt(new Date().getTime());
                        event.assignMinorVersion(0);
                        realm.commitTransaction();

                        EditEventDialogFragment.this.dismiss();
                    }
                }).show(EditEventDialogFragment.this.getParentFragmentManager(), "DELETE_CONFIRM");
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditEventDialogFragment.this.dismiss();
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showEditTimeDialog();
            }
        });

        historyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showEventHistory();
            }
        });

        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showHistoryInfo();
            }
        });

        // The done button is shown only for an unfinished vaccine record when Localizer reports
        // Japanese. Otherwise it keeps the visibility set in the layout.
        if (event.getEventType() == EventType.VACCINE && Localizer.getInstance().isJapanese) {
            VaccinationRecord vaccine = event.getVaccine();
            if (vaccine != null && !vaccine.isDone()) {
                doneButton.setVisibility(View.VISIBLE);
            }
        }
        return view;
    }

    /**
     * Removes the touch and click listeners set in onCreateView.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        deleteButton.setOnTouchListener(null);
        deleteButton.setOnClickListener(null);
        closeButton.setOnClickListener(null);
        historyButton.setOnClickListener(null);
        infoButton.setOnClickListener(null);
    }

    /**
     * Clears the context saved in onAttach.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        context = null;
    }

    /**
     * Each granted request retries the action that asked for it: launchCamera for REQUEST_CAMERA
     * and pickImage for REQUEST_EXTERNAL_STORAGE. A denial, or an empty result array from a
     * cancelled request, shows a toast instead.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CAMERA) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchCamera();
            } else {
                Toast.makeText(getActivity(), R.string.permit_camera_toast, Toast.LENGTH_SHORT).show();
            }
        }
        if (requestCode == REQUEST_EXTERNAL_STORAGE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pickImage();
            } else {
                Toast.makeText(getActivity(), R.string.permit_external_storage_toast, Toast.LENGTH_SHORT).show();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Refreshes the rows on return, since edits or other screens may have changed the event while
     * the dialog was paused. The null check covers the case where onCreateView had no event.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (eventAdapter != null) {
            eventAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Saves only the event id, not the event itself. onCreate looks the event up again from that
     * id.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (event != null) {
            outState.putString(STATE_EVENT_ID, event.getEventIdValue());
        }
        if (captureUri != null) {
            outState.putParcelable(STATE_CAPTURED_IMAGE_URI, captureUri);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Builds a plain Dialog with a window feature request and sets the same layout resource that
     * onCreateView inflates.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(1);
        dialog.setContentView(R.layout.fragment_edit_event_dialog);
        return dialog;
    }

    /**
     * Must be called before the fragment is shown. onCreate replaces the event only when restoring
     * from saved state.
     */
    public void setEvent(BabyEvent event) {
        this.event = event;
    }
}
