/*
 * Looks up the views of the cover menu layout once and keeps them in final fields, so callers
 * reach each view without searching the tree again. inflate builds the view tree from the layout
 * resource, can attach it to a parent, and hands the root to bind. bind searches the tree for each
 * required ID in a fixed order and builds the binding only when every view is found; otherwise it
 * throws, naming the first ID that failed. The fields are set only in the private constructor, so
 * a binding is always complete and its references never change.
 */
package app.pdf.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import jp.co.mivavio.piyolog.R;

/**
 * Instances come only from inflate or bind, because the constructor is private.
 */
public final class CoverMenuBinding {
  /**
   * Root of the tree; bind casts the view it is given to ConstraintLayout, so the layout's top
   * element must be one or the cast fails.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Each public field below holds a view found under the root by its resource ID; the annotation
   * holds because bind throws before construction if any lookup returns null.
   */
  @NonNull
  public final TextView birthdayDefaultText;

  @NonNull
  public final LinearLayoutCompat birthdayEditLayout;

  @NonNull
  public final EditText birthdayEditText;

  @NonNull
  public final FrameLayout circlePhotoView;

  @NonNull
  public final FrameLayout squarePhotoView;

  @NonNull
  public final FrameLayout piyo1View;

  @NonNull
  public final FrameLayout piyo2View;

  /**
   * These are typed only as FrameLayout, so whatever they contain is reached through them rather
   * than through this binding.
   */
  @NonNull
  public final FrameLayout topDefaultView;

  @NonNull
  public final FrameLayout topLeafView;

  @NonNull
  public final FrameLayout topSpaceView;

  @NonNull
  public final TextView nameDefaultText;

  @NonNull
  public final LinearLayoutCompat nameEditLayout;

  @NonNull
  public final EditText nameEditText;

  @NonNull
  public final ImageView previewImage;

  @NonNull
  public final TextView subtitleDefaultText;

  @NonNull
  public final LinearLayoutCompat subtitleEditLayout;

  @NonNull
  public final EditText subtitleEditText;

  @NonNull
  public final TextView titleDefaultText;

  @NonNull
  public final LinearLayoutCompat titleEditLayout;

  @NonNull
  public final EditText titleEditText;

  @NonNull
  public final Toolbar topBar;

  /**
   * Stores views that bind has already checked. The parameter order must match the argument order
   * in bind: many parameters share a type, so a swap would still compile and would quietly bind
   * the wrong view.
   */
  private CoverMenuBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView birthdayDefaultText, @NonNull LinearLayoutCompat birthdayEditLayout,
      @NonNull EditText birthdayEditText, @NonNull FrameLayout circlePhotoView,
      @NonNull FrameLayout squarePhotoView, @NonNull FrameLayout piyo1View,
      @NonNull FrameLayout piyo2View, @NonNull FrameLayout topDefaultView,
      @NonNull FrameLayout topLeafView, @NonNull FrameLayout topSpaceView,
      @NonNull TextView nameDefaultText, @NonNull LinearLayoutCompat nameEditLayout,
      @NonNull EditText nameEditText, @NonNull ImageView previewImage,
      @NonNull TextView subtitleDefaultText, @NonNull LinearLayoutCompat subtitleEditLayout,
      @NonNull EditText subtitleEditText, @NonNull TextView titleDefaultText,
      @NonNull LinearLayoutCompat titleEditLayout, @NonNull EditText titleEditText,
      @NonNull Toolbar topBar) {
    this.rootView = rootView;
    this.birthdayDefaultText = birthdayDefaultText;
    this.birthdayEditLayout = birthdayEditLayout;
    this.birthdayEditText = birthdayEditText;
    this.circlePhotoView = circlePhotoView;
    this.squarePhotoView = squarePhotoView;
    this.piyo1View = piyo1View;
    this.piyo2View = piyo2View;
    this.topDefaultView = topDefaultView;
    this.topLeafView = topLeafView;
    this.topSpaceView = topSpaceView;
    this.nameDefaultText = nameDefaultText;
    this.nameEditLayout = nameEditLayout;
    this.nameEditText = nameEditText;
    this.previewImage = previewImage;
    this.subtitleDefaultText = subtitleDefaultText;
    this.subtitleEditLayout = subtitleEditLayout;
    this.subtitleEditText = subtitleEditText;
    this.titleDefaultText = titleDefaultText;
    this.titleEditLayout = titleEditLayout;
    this.titleEditText = titleEditText;
    this.topBar = topBar;
  }

  /**
   * Returns the same root that bind received, typed as ConstraintLayout.
   */
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent, so the root gets no layout parameters from a container, and
   * attaching is left to the caller.
   */
  @NonNull
  public static CoverMenuBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * A true attachToParent needs a non-null parent, because the parent is then used directly to add
   * the root.
   */
  @NonNull
  public static CoverMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes the inflater return the inflated root itself rather than the parent,
    // while a given parent still supplies layout parameters; attaching is done separately just
    // below.
    View root = inflater.inflate(R.layout.activity_pdf2_cover_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after attaching, so a missing view throws with the root already added to the
    // parent.
    return bind(root);
  }

  /**
   * Accepts any view whose tree holds every required ID; findViewById checks the view itself and
   * its descendants, so the root may carry one of the IDs.
   */
  @NonNull
  public static CoverMenuBinding bind(@NonNull View rootView) {
    // Holds the ID being searched; after the block it is read only when a search failed, to name
    // that ID.
    int id;
    // A failed lookup breaks out of this labeled block, which skips construction and falls through
    // to the throw; success returns from inside the block. Example: if name_edit_layout is absent,
    // every earlier lookup succeeds, id holds that ID when the break runs, and the message names
    // it.
    missingId: {
      id = R.id.birthday_default_text_view;
      TextView birthdayDefaultText = (TextView) rootView.findViewById(id);
      if (birthdayDefaultText == null) {
        break missingId;
      }

      id = R.id.birthday_edit_layout;
      LinearLayoutCompat birthdayEditLayout = (LinearLayoutCompat) rootView.findViewById(id);
      if (birthdayEditLayout == null) {
        break missingId;
      }

      id = R.id.birthday_edit_text;
      EditText birthdayEditText = (EditText) rootView.findViewById(id);
      if (birthdayEditText == null) {
        break missingId;
      }

      id = R.id.cover_center_photo_circle_view;
      FrameLayout circlePhotoView = (FrameLayout) rootView.findViewById(id);
      if (circlePhotoView == null) {
        break missingId;
      }

      id = R.id.cover_center_photo_square_view;
      FrameLayout squarePhotoView = (FrameLayout) rootView.findViewById(id);
      if (squarePhotoView == null) {
        break missingId;
      }

      id = R.id.cover_center_piyo1_view;
      FrameLayout piyo1View = (FrameLayout) rootView.findViewById(id);
      if (piyo1View == null) {
        break missingId;
      }

      id = R.id.cover_center_piyo2_view;
      FrameLayout piyo2View = (FrameLayout) rootView.findViewById(id);
      if (piyo2View == null) {
        break missingId;
      }

      id = R.id.cover_top_default_view;
      FrameLayout topDefaultView = (FrameLayout) rootView.findViewById(id);
      if (topDefaultView == null) {
        break missingId;
      }

      id = R.id.cover_top_leaf_view;
      FrameLayout topLeafView = (FrameLayout) rootView.findViewById(id);
      if (topLeafView == null) {
        break missingId;
      }

      id = R.id.cover_top_space_view;
      FrameLayout topSpaceView = (FrameLayout) rootView.findViewById(id);
      if (topSpaceView == null) {
        break missingId;
      }

      id = R.id.name_default_text_view;
      TextView nameDefaultText = (TextView) rootView.findViewById(id);
      if (nameDefaultText == null) {
        break missingId;
      }

      id = R.id.name_edit_layout;
      LinearLayoutCompat nameEditLayout = (LinearLayoutCompat) rootView.findViewById(id);
      if (nameEditLayout == null) {
        break missingId;
      }

      id = R.id.name_edit_text;
      EditText nameEditText = (EditText) rootView.findViewById(id);
      if (nameEditText == null) {
        break missingId;
      }

      id = R.id.preview_image_view;
      ImageView previewImage = (ImageView) rootView.findViewById(id);
      if (previewImage == null) {
        break missingId;
      }

      id = R.id.subtitle_default_text_view;
      TextView subtitleDefaultText = (TextView) rootView.findViewById(id);
      if (subtitleDefaultText == null) {
        break missingId;
      }

      id = R.id.subtitle_edit_layout;
      LinearLayoutCompat subtitleEditLayout = (LinearLayoutCompat) rootView.findViewById(id);
      if (subtitleEditLayout == null) {
        break missingId;
      }

      id = R.id.subtitle_edit_text;
      EditText subtitleEditText = (EditText) rootView.findViewById(id);
      if (subtitleEditText == null) {
        break missingId;
      }

      id = R.id.title_default_text_view;
      TextView titleDefaultText = (TextView) rootView.findViewById(id);
      if (titleDefaultText == null) {
        break missingId;
      }

      id = R.id.title_edit_layout;
      LinearLayoutCompat titleEditLayout = (LinearLayoutCompat) rootView.findViewById(id);
      if (titleEditLayout == null) {
        break missingId;
      }

      id = R.id.title_edit_text;
      EditText titleEditText = (EditText) rootView.findViewById(id);
      if (titleEditText == null) {
        break missingId;
      }

      id = R.id.top_bar;
      Toolbar topBar = (Toolbar) rootView.findViewById(id);
      if (topBar == null) {
        break missingId;
      }

      // Reached only when all twenty-one lookups found a view; the cast still fails if the root is
      // not a ConstraintLayout.
      return new CoverMenuBinding((ConstraintLayout) rootView, birthdayDefaultText,
          birthdayEditLayout, birthdayEditText, circlePhotoView, squarePhotoView, piyo1View,
          piyo2View, topDefaultView, topLeafView, topSpaceView, nameDefaultText, nameEditLayout,
          nameEditText, previewImage, subtitleDefaultText, subtitleEditLayout, subtitleEditText,
          titleDefaultText, titleEditLayout, titleEditText, topBar);
    }
    // getResourceName gives the package:type/entry form of the failed ID for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means callers never receive a partly filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
