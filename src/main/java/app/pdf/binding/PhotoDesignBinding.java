/*
 * Holds the four views of the photo design layout: a zoomable image view, circle and square mask
 * views and a toolbar. inflate creates the tree and passes it to bind, which looks up each ID in
 * order. bind builds the binding only if all four are found; otherwise it throws, naming the first
 * missing ID.
 */
package app.pdf.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import jp.co.mivavio.piyolog.R;
import jp.co.mivavio.piyolog.pdf.pdf2.PhotoCircleDesignMaskView;
import jp.co.mivavio.piyolog.pdf.pdf2.PhotoSquareDesignMaskView;
import jp.co.mivavio.piyolog.pdf.pdf2.ZoomageView;

public final class PhotoDesignBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final PhotoCircleDesignMaskView circleMaskView;

  @NonNull
  public final ZoomageView imageView;

  @NonNull
  public final PhotoSquareDesignMaskView squareMaskView;

  @NonNull
  public final Toolbar topBar;

  /**
   * Stores views that bind has already found; nothing here checks them again.
   */
  private PhotoDesignBinding(@NonNull ConstraintLayout rootView,
      @NonNull PhotoCircleDesignMaskView circleMaskView, @NonNull ZoomageView imageView,
      @NonNull PhotoSquareDesignMaskView squareMaskView, @NonNull Toolbar topBar) {
    this.rootView = rootView;
    this.circleMaskView = circleMaskView;
    this.imageView = imageView;
    this.squareMaskView = squareMaskView;
    this.topBar = topBar;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PhotoDesignBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates with attachToRoot false so the inflater returns the layout root, then adds that root
   * to the parent by hand; a true attachToParent needs a non-null parent.
   */
  @NonNull
  public static PhotoDesignBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_pdf2_photo_design, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PhotoDesignBinding bind(@NonNull View rootView) {
    int id;
    // A failed lookup breaks out with id still set to the ID last searched, so the message names
    // that one. For example, if square_mask_view is absent, circle_mask_view and image_view were
    // found and the throw reports square_mask_view.
    missingId: {
      id = R.id.circle_mask_view;
      PhotoCircleDesignMaskView circleMaskView = (PhotoCircleDesignMaskView) rootView.findViewById(id);
      if (circleMaskView == null) {
        break missingId;
      }

      id = R.id.image_view;
      ZoomageView imageView = (ZoomageView) rootView.findViewById(id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.square_mask_view;
      PhotoSquareDesignMaskView squareMaskView = (PhotoSquareDesignMaskView) rootView.findViewById(id);
      if (squareMaskView == null) {
        break missingId;
      }

      id = R.id.top_bar;
      Toolbar topBar = (Toolbar) rootView.findViewById(id);
      if (topBar == null) {
        break missingId;
      }

      // The root must itself be a ConstraintLayout, or this cast fails even when all four views
      // exist.
      return new PhotoDesignBinding((ConstraintLayout) rootView, circleMaskView, imageView,
          squareMaskView, topBar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
