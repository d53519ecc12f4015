/*
 * Holds direct references to the views of the activity_device_detail layout so callers can reach
 * them without repeated lookups. A caller either calls inflate, which inflates that layout and
 * hands its root to bind, or calls bind on a tree already inflated from it. bind looks up each
 * required view by id in a fixed order and creates the instance through the private constructor
 * only when every lookup succeeds, so each public field of a returned binding is non-null. If any
 * view is absent, bind throws instead of returning a partial binding.
 */
package com.lanvomex.rycldw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanvomex.rycldw.R;

/**
 * All fields are final and set once in the constructor, so a binding stays tied to the one view
 * tree it was built from; inflating again yields a new binding over new views.
 */
public final class ActivityDeviceDetailBinding implements ViewBinding {
  /**
   * Root of the bound tree, the same object passed to bind, typed as LinearLayout because bind
   * casts it; reachable from outside only through getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each public field holds the descendant of the root whose id has the same name, found once in
   * bind; reading a field does no further lookup.
   */
  @NonNull
  public final LinearLayout actionTrack;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final ImageButton btnEdit;

  @NonNull
  public final TextView btnRenewDevice;

  @NonNull
  public final LinearLayout btnShare;

  @NonNull
  public final FrameLayout layoutHeroIcon;

  @NonNull
  public final NestedScrollView scrollDetail;

  @NonNull
  public final TextView tvBasicDeviceId;

  @NonNull
  public final TextView tvHeroIcon;

  @NonNull
  public final TextView tvHeroTitle;

  @NonNull
  public final TextView tvOnlineBadge;

  @NonNull
  public final TextView tvSpecCreate;

  @NonNull
  public final TextView tvSpecDeviceType;

  @NonNull
  public final TextView tvSpecExpire;

  @NonNull
  public final TextView tvSpecGroup;

  @NonNull
  public final TextView tvSpecProtocol;

  @NonNull
  public final TextView tvStatusCurrentLocation;

  @NonNull
  public final TextView tvStatusLastOnline;

  /**
   * Private so that bind is the only way to create an instance, which is what lets every parameter
   * rely on the null checks made there.
   */
  private ActivityDeviceDetailBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout actionTrack, @NonNull ImageButton btnBack,
      @NonNull ImageButton btnEdit, @NonNull TextView btnRenewDevice,
      @NonNull LinearLayout btnShare, @NonNull FrameLayout layoutHeroIcon,
      @NonNull NestedScrollView scrollDetail, @NonNull TextView tvBasicDeviceId,
      @NonNull TextView tvHeroIcon, @NonNull TextView tvHeroTitle, @NonNull TextView tvOnlineBadge,
      @NonNull TextView tvSpecCreate, @NonNull TextView tvSpecDeviceType,
      @NonNull TextView tvSpecExpire, @NonNull TextView tvSpecGroup,
      @NonNull TextView tvSpecProtocol, @NonNull TextView tvStatusCurrentLocation,
      @NonNull TextView tvStatusLastOnline) {
    this.rootView = rootView;
    this.actionTrack = actionTrack;
    this.btnBack = btnBack;
    this.btnEdit = btnEdit;
    this.btnRenewDevice = btnRenewDevice;
    this.btnShare = btnShare;
    this.layoutHeroIcon = layoutHeroIcon;
    this.scrollDetail = scrollDetail;
    this.tvBasicDeviceId = tvBasicDeviceId;
    this.tvHeroIcon = tvHeroIcon;
    this.tvHeroTitle = tvHeroTitle;
    this.tvOnlineBadge = tvOnlineBadge;
    this.tvSpecCreate = tvSpecCreate;
    this.tvSpecDeviceType = tvSpecDeviceType;
    this.tvSpecExpire = tvSpecExpire;
    this.tvSpecGroup = tvSpecGroup;
    this.tvSpecProtocol = tvSpecProtocol;
    this.tvStatusCurrentLocation = tvStatusCurrentLocation;
    this.tvStatusLastOnline = tvStatusLastOnline;
  }

  /**
   * Returns the root the other fields were found under; when inflate was called with
   * attachToParent false, the caller still has to add this view to a parent.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Uses no parent and no attaching, so the root gets no layout parameters from a parent and the
   * caller must place it itself.
   */
  @NonNull
  public static ActivityDeviceDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDeviceDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false for attaching, even when attachToParent is true, so the inflater returns
    // the layout's own root rather than the parent; a non-null parent is still used to build
    // layout parameters for that root.
    View root = inflater.inflate(R.layout.activity_device_detail, parent, false);
    // Attaching after inflation keeps root pointing at the layout root that bind expects; with
    // attachToParent true, parent must be non-null or addView throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDeviceDetailBinding bind(@NonNull View rootView) {
    // Holds the id of the lookup in progress; after an early exit from the block it still names
    // the view that was not found, which the error path below reads.
    int id;
    // The labeled block lets any failed lookup jump straight to the error path with a single
    // break, skipping the remaining lookups and the constructor.
    missingId: {
      id = R.id.actionTrack;
      // findChildViewById searches the descendants of rootView and returns null when none carries
      // the id; the result is then cast to the declared type.
      LinearLayout actionTrack = ViewBindings.findChildViewById(rootView, id);
      if (actionTrack == null) {
        break missingId;
      }

      // Lookups run in constructor-parameter order and the first miss ends the search, so an error
      // names only one view even when several are absent.
      id = R.id.btnBack;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnEdit;
      ImageButton btnEdit = ViewBindings.findChildViewById(rootView, id);
      if (btnEdit == null) {
        break missingId;
      }

      id = R.id.btnRenewDevice;
      TextView btnRenewDevice = ViewBindings.findChildViewById(rootView, id);
      if (btnRenewDevice == null) {
        break missingId;
      }

      id = R.id.btnShare;
      LinearLayout btnShare = ViewBindings.findChildViewById(rootView, id);
      if (btnShare == null) {
        break missingId;
      }

      id = R.id.layoutHeroIcon;
      FrameLayout layoutHeroIcon = ViewBindings.findChildViewById(rootView, id);
      if (layoutHeroIcon == null) {
        break missingId;
      }

      id = R.id.scrollDetail;
      NestedScrollView scrollDetail = ViewBindings.findChildViewById(rootView, id);
      if (scrollDetail == null) {
        break missingId;
      }

      id = R.id.tvBasicDeviceId;
      TextView tvBasicDeviceId = ViewBindings.findChildViewById(rootView, id);
      if (tvBasicDeviceId == null) {
        break missingId;
      }

      id = R.id.tvHeroIcon;
      TextView tvHeroIcon = ViewBindings.findChildViewById(rootView, id);
      if (tvHeroIcon == null) {
        break missingId;
      }

      id = R.id.tvHeroTitle;
      TextView tvHeroTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvHeroTitle == null) {
        break missingId;
      }

      id = R.id.tvOnlineBadge;
      TextView tvOnlineBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvOnlineBadge == null) {
        break missingId;
      }

      id = R.id.tvSpecCreate;
      TextView tvSpecCreate = ViewBindings.findChildViewById(rootView, id);
      if (tvSpecCreate == null) {
        break missingId;
      }

      id = R.id.tvSpecDeviceType;
      TextView tvSpecDeviceType = ViewBindings.findChildViewById(rootView, id);
      if (tvSpecDeviceType == null) {
        break missingId;
      }

      id = R.id.tvSpecExpire;
      TextView tvSpecExpire = ViewBindings.findChildViewById(rootView, id);
      if (tvSpecExpire == null) {
        break missingId;
      }

      id = R.id.tvSpecGroup;
      TextView tvSpecGroup = ViewBindings.findChildViewById(rootView, id);
      if (tvSpecGroup == null) {
        break missingId;
      }

      id = R.id.tvSpecProtocol;
      TextView tvSpecProtocol = ViewBindings.findChildViewById(rootView, id);
      if (tvSpecProtocol == null) {
        break missingId;
      }

      id = R.id.tvStatusCurrentLocation;
      TextView tvStatusCurrentLocation = ViewBindings.findChildViewById(rootView, id);
      if (tvStatusCurrentLocation == null) {
        break missingId;
      }

      id = R.id.tvStatusLastOnline;
      TextView tvStatusLastOnline = ViewBindings.findChildViewById(rootView, id);
      if (tvStatusLastOnline == null) {
        break missingId;
      }

      // Reached only after all eighteen lookups succeed; rootView itself must be a LinearLayout,
      // otherwise this cast throws a ClassCastException even though every child was found.
      return new ActivityDeviceDetailBinding((LinearLayout) rootView, actionTrack, btnBack, btnEdit,
          btnRenewDevice, btnShare, layoutHeroIcon, scrollDetail, tvBasicDeviceId, tvHeroIcon,
          tvHeroTitle, tvOnlineBadge, tvSpecCreate, tvSpecDeviceType, tvSpecExpire, tvSpecGroup,
          tvSpecProtocol, tvStatusCurrentLocation, tvStatusLastOnline);
    }
    // Reached only through a break; getResourceName turns the id into a name of the form
    // package:type/entry. Example: if actionTrack and btnBack are found but btnEdit is not, id is
    // R.id.btnEdit here and the message ends with its resource name, ending in id/btnEdit.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing rather than returning null means no caller ever receives a binding with an unset
    // view field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
