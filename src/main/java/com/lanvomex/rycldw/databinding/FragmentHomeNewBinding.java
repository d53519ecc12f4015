/*
 * Wraps a view tree inflated from R.layout.fragment_home_new, whose root must be a FrameLayout,
 * and gives callers a typed, non-null reference to each of its 35 named child views so they need
 * no lookups of their own. Both inflate overloads build the tree and hand it to bind. bind looks
 * up every child by id in a fixed order and calls the private constructor only once all lookups
 * have succeeded. The first id that is not found ends binding with a NullPointerException naming
 * that resource, so a caller never gets a partly filled instance.
 */
package com.lanvomex.rycldw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.lanvomex.rycldw.R;

/**
 * Final, and instances come only from bind through the private constructor, so each instance's
 * fields all point into the one view tree that bind was given.
 */
public final class FragmentHomeNewBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot; it is the exact view passed to bind, cast to
   * FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * The public fields are final and assigned once in the constructor; they hold references to the
   * live views, so later changes made through them show up in the displayed layout.
   */
  @NonNull
  public final TextView badgeLocationServer1;

  @NonNull
  public final TextView badgeLocationServer2;

  @NonNull
  public final MaterialButton btnDeviceLogin;

  @NonNull
  public final MaterialButton btnDeviceManage;

  /**
   * Declared as LinearLayout, so the view with this id in the layout must be a LinearLayout or its
   * lookup in bind fails with a ClassCastException.
   */
  @NonNull
  public final LinearLayout btnExit;

  @NonNull
  public final MaterialButton btnPhoneLogin;

  @NonNull
  public final MaterialButton btnUploadLocation;

  @NonNull
  public final MaterialButton btnViewLastLocation;

  @NonNull
  public final FrameLayout chipLocationServer1;

  @NonNull
  public final FrameLayout chipLocationServer2;

  @NonNull
  public final FrameLayout chipManagementServer;

  @NonNull
  public final ImageView ivLocationServer1;

  @NonNull
  public final ImageView ivLocationServer2;

  @NonNull
  public final ImageView ivManagementServer;

  @NonNull
  public final LinearLayout ivSettings;

  @NonNull
  public final LinearLayout layoutCommunicationStatus;

  @NonNull
  public final LinearLayout layoutDeviceId;

  @NonNull
  public final LinearLayout layoutDeviceInfo;

  @NonNull
  public final FrameLayout layoutDeviceOverlay;

  @NonNull
  public final LinearLayout layoutLoginButtons;

  @NonNull
  public final LinearLayout layoutPermission;

  @NonNull
  public final FrameLayout layoutShiftSwitch;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView tvDeviceId;

  @NonNull
  public final TextView tvGpsStatus;

  @NonNull
  public final TextView tvLocationInterval;

  @NonNull
  public final TextView tvLocationStatus;

  @NonNull
  public final TextView tvOnlineStatus;

  @NonNull
  public final TextView tvOverlayTitle;

  @NonNull
  public final TextView tvPermissionStatus;

  @NonNull
  public final TextView tvProgressHint;

  @NonNull
  public final TextView tvShiftSwitchText;

  @NonNull
  public final TextView tvSwitch;

  /**
   * Typed as plain View, so any view class with this id can bind here.
   */
  @NonNull
  public final View viewOnlineStatus;

  @NonNull
  public final View viewShiftKnob;

  private FragmentHomeNewBinding(@NonNull FrameLayout rootView, @NonNull TextView badgeLocationServer1,
      @NonNull TextView badgeLocationServer2, @NonNull MaterialButton btnDeviceLogin,
      @NonNull MaterialButton btnDeviceManage, @NonNull LinearLayout btnExit,
      @NonNull MaterialButton btnPhoneLogin, @NonNull MaterialButton btnUploadLocation,
      @NonNull MaterialButton btnViewLastLocation, @NonNull FrameLayout chipLocationServer1,
      @NonNull FrameLayout chipLocationServer2, @NonNull FrameLayout chipManagementServer,
      @NonNull ImageView ivLocationServer1, @NonNull ImageView ivLocationServer2,
      @NonNull ImageView ivManagementServer, @NonNull LinearLayout ivSettings,
      @NonNull LinearLayout layoutCommunicationStatus, @NonNull LinearLayout layoutDeviceId,
      @NonNull LinearLayout layoutDeviceInfo, @NonNull FrameLayout layoutDeviceOverlay,
      @NonNull LinearLayout layoutLoginButtons, @NonNull LinearLayout layoutPermission,
      @NonNull FrameLayout layoutShiftSwitch, @NonNull ProgressBar progressBar,
      @NonNull TextView tvDeviceId, @NonNull TextView tvGpsStatus,
      @NonNull TextView tvLocationInterval, @NonNull TextView tvLocationStatus,
      @NonNull TextView tvOnlineStatus, @NonNull TextView tvOverlayTitle,
      @NonNull TextView tvPermissionStatus, @NonNull TextView tvProgressHint,
      @NonNull TextView tvShiftSwitchText, @NonNull TextView tvSwitch,
      @NonNull View viewOnlineStatus, @NonNull View viewShiftKnob) {
    // Plain reference stores with no checks. The argument order in bind must match this parameter
    // list exactly, because many parameters share a type (12 TextViews, 5 MaterialButtons), and a
    // swap would still compile but put the wrong view in a field.
    this.rootView = rootView;
    this.badgeLocationServer1 = badgeLocationServer1;
    this.badgeLocationServer2 = badgeLocationServer2;
    this.btnDeviceLogin = btnDeviceLogin;
    this.btnDeviceManage = btnDeviceManage;
    this.btnExit = btnExit;
    this.btnPhoneLogin = btnPhoneLogin;
    this.btnUploadLocation = btnUploadLocation;
    this.btnViewLastLocation = btnViewLastLocation;
    this.chipLocationServer1 = chipLocationServer1;
    this.chipLocationServer2 = chipLocationServer2;
    this.chipManagementServer = chipManagementServer;
    this.ivLocationServer1 = ivLocationServer1;
    this.ivLocationServer2 = ivLocationServer2;
    this.ivManagementServer = ivManagementServer;
    this.ivSettings = ivSettings;
    this.layoutCommunicationStatus = layoutCommunicationStatus;
    this.layoutDeviceId = layoutDeviceId;
    this.layoutDeviceInfo = layoutDeviceInfo;
    this.layoutDeviceOverlay = layoutDeviceOverlay;
    this.layoutLoginButtons = layoutLoginButtons;
    this.layoutPermission = layoutPermission;
    this.layoutShiftSwitch = layoutShiftSwitch;
    this.progressBar = progressBar;
    this.tvDeviceId = tvDeviceId;
    this.tvGpsStatus = tvGpsStatus;
    this.tvLocationInterval = tvLocationInterval;
    this.tvLocationStatus = tvLocationStatus;
    this.tvOnlineStatus = tvOnlineStatus;
    this.tvOverlayTitle = tvOverlayTitle;
    this.tvPermissionStatus = tvPermissionStatus;
    this.tvProgressHint = tvProgressHint;
    this.tvShiftSwitchText = tvShiftSwitchText;
    this.tvSwitch = tvSwitch;
    this.viewOnlineStatus = viewOnlineStatus;
    this.viewShiftKnob = viewShiftKnob;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    // Returns the covariant FrameLayout type for the ViewBinding method, so callers get the root
    // without casting.
    return rootView;
  }

  @NonNull
  public static FragmentHomeNewBinding inflate(@NonNull LayoutInflater inflater) {
    // Produces a detached tree. With a null parent, LayoutInflater has no parent type from which
    // to build LayoutParams for the root, so the caller must attach it later and let that
    // container's params apply.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHomeNewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater build the root's LayoutParams from the parent's type, while
    // false makes inflate return the new root rather than parent; attaching is then done by hand
    // below.
    View root = inflater.inflate(R.layout.fragment_home_new, parent, false);
    // When attachToParent is true, parent must be non-null because addView is called on it. The
    // view is added before bind runs, so if a lookup then fails, the view stays attached even
    // though the exception propagates.
    if (attachToParent) {
      parent.addView(root);
    }
    // Both inflate overloads and any caller holding an already inflated view share this one lookup
    // and error path.
    return bind(root);
  }

  @NonNull
  public static FragmentHomeNewBinding bind(@NonNull View rootView) {
    // Each lookup sets id first so a missing view can be reported by name.
    int id;
    // The labelled block is the single failure exit. Each break skips the remaining lookups and
    // the constructor call and lands after the block, where id still holds the id that was not
    // found.
    missingId: {
      id = R.id.badgeLocationServer1;
      // findChildViewById returns null when no view below rootView has this id. Its generic result
      // is cast to the local's declared type on assignment, so a view of another class throws a
      // ClassCastException here instead of giving null.
      TextView badgeLocationServer1 = ViewBindings.findChildViewById(rootView, id);
      if (badgeLocationServer1 == null) {
        break missingId;
      }

      id = R.id.badgeLocationServer2;
      TextView badgeLocationServer2 = ViewBindings.findChildViewById(rootView, id);
      if (badgeLocationServer2 == null) {
        break missingId;
      }

      id = R.id.btnDeviceLogin;
      MaterialButton btnDeviceLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnDeviceLogin == null) {
        break missingId;
      }

      id = R.id.btnDeviceManage;
      MaterialButton btnDeviceManage = ViewBindings.findChildViewById(rootView, id);
      if (btnDeviceManage == null) {
        break missingId;
      }

      id = R.id.btnExit;
      LinearLayout btnExit = ViewBindings.findChildViewById(rootView, id);
      if (btnExit == null) {
        break missingId;
      }

      id = R.id.btnPhoneLogin;
      MaterialButton btnPhoneLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnPhoneLogin == null) {
        break missingId;
      }

      id = R.id.btnUploadLocation;
      MaterialButton btnUploadLocation = ViewBindings.findChildViewById(rootView, id);
      if (btnUploadLocation == null) {
        break missingId;
      }

      id = R.id.btnViewLastLocation;
      MaterialButton btnViewLastLocation = ViewBindings.findChildViewById(rootView, id);
      if (btnViewLastLocation == null) {
        break missingId;
      }

      id = R.id.chipLocationServer1;
      FrameLayout chipLocationServer1 = ViewBindings.findChildViewById(rootView, id);
      if (chipLocationServer1 == null) {
        break missingId;
      }

      id = R.id.chipLocationServer2;
      FrameLayout chipLocationServer2 = ViewBindings.findChildViewById(rootView, id);
      if (chipLocationServer2 == null) {
        break missingId;
      }

      id = R.id.chipManagementServer;
      FrameLayout chipManagementServer = ViewBindings.findChildViewById(rootView, id);
      if (chipManagementServer == null) {
        break missingId;
      }

      id = R.id.ivLocationServer1;
      ImageView ivLocationServer1 = ViewBindings.findChildViewById(rootView, id);
      if (ivLocationServer1 == null) {
        break missingId;
      }

      id = R.id.ivLocationServer2;
      ImageView ivLocationServer2 = ViewBindings.findChildViewById(rootView, id);
      if (ivLocationServer2 == null) {
        break missingId;
      }

      id = R.id.ivManagementServer;
      ImageView ivManagementServer = ViewBindings.findChildViewById(rootView, id);
      if (ivManagementServer == null) {
        break missingId;
      }

      id = R.id.ivSettings;
      LinearLayout ivSettings = ViewBindings.findChildViewById(rootView, id);
      if (ivSettings == null) {
        break missingId;
      }

      id = R.id.layoutCommunicationStatus;
      LinearLayout layoutCommunicationStatus = ViewBindings.findChildViewById(rootView, id);
      if (layoutCommunicationStatus == null) {
        break missingId;
      }

      id = R.id.layoutDeviceId;
      LinearLayout layoutDeviceId = ViewBindings.findChildViewById(rootView, id);
      if (layoutDeviceId == null) {
        break missingId;
      }

      id = R.id.layoutDeviceInfo;
      LinearLayout layoutDeviceInfo = ViewBindings.findChildViewById(rootView, id);
      if (layoutDeviceInfo == null) {
        break missingId;
      }

      id = R.id.layoutDeviceOverlay;
      FrameLayout layoutDeviceOverlay = ViewBindings.findChildViewById(rootView, id);
      if (layoutDeviceOverlay == null) {
        break missingId;
      }

      id = R.id.layoutLoginButtons;
      LinearLayout layoutLoginButtons = ViewBindings.findChildViewById(rootView, id);
      if (layoutLoginButtons == null) {
        break missingId;
      }

      id = R.id.layoutPermission;
      LinearLayout layoutPermission = ViewBindings.findChildViewById(rootView, id);
      if (layoutPermission == null) {
        break missingId;
      }

      id = R.id.layoutShiftSwitch;
      FrameLayout layoutShiftSwitch = ViewBindings.findChildViewById(rootView, id);
      if (layoutShiftSwitch == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      // Lookup order only decides which missing id is reported: if both tvDeviceId and tvGpsStatus
      // were absent, the message would name tvDeviceId, since it is checked first.
      id = R.id.tvDeviceId;
      TextView tvDeviceId = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceId == null) {
        break missingId;
      }

      id = R.id.tvGpsStatus;
      TextView tvGpsStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvGpsStatus == null) {
        break missingId;
      }

      id = R.id.tvLocationInterval;
      TextView tvLocationInterval = ViewBindings.findChildViewById(rootView, id);
      if (tvLocationInterval == null) {
        break missingId;
      }

      id = R.id.tvLocationStatus;
      TextView tvLocationStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvLocationStatus == null) {
        break missingId;
      }

      id = R.id.tvOnlineStatus;
      TextView tvOnlineStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvOnlineStatus == null) {
        break missingId;
      }

      id = R.id.tvOverlayTitle;
      TextView tvOverlayTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvOverlayTitle == null) {
        break missingId;
      }

      id = R.id.tvPermissionStatus;
      TextView tvPermissionStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvPermissionStatus == null) {
        break missingId;
      }

      id = R.id.tvProgressHint;
      TextView tvProgressHint = ViewBindings.findChildViewById(rootView, id);
      if (tvProgressHint == null) {
        break missingId;
      }

      id = R.id.tvShiftSwitchText;
      TextView tvShiftSwitchText = ViewBindings.findChildViewById(rootView, id);
      if (tvShiftSwitchText == null) {
        break missingId;
      }

      id = R.id.tvSwitch;
      TextView tvSwitch = ViewBindings.findChildViewById(rootView, id);
      if (tvSwitch == null) {
        break missingId;
      }

      id = R.id.viewOnlineStatus;
      // This and the next lookup store a plain View, so unlike the typed lookups above they can
      // fail only because the id is absent, never because of the view's class.
      View viewOnlineStatus = ViewBindings.findChildViewById(rootView, id);
      if (viewOnlineStatus == null) {
        break missingId;
      }

      id = R.id.viewShiftKnob;
      View viewShiftKnob = ViewBindings.findChildViewById(rootView, id);
      if (viewShiftKnob == null) {
        break missingId;
      }

      // Reached only after all 35 lookups returned non-null. The cast of rootView happens here,
      // last, so a root of the wrong type is detected only after every child has been found.
      return new FragmentHomeNewBinding((FrameLayout) rootView, badgeLocationServer1,
          badgeLocationServer2, btnDeviceLogin, btnDeviceManage, btnExit, btnPhoneLogin,
          btnUploadLocation, btnViewLastLocation, chipLocationServer1, chipLocationServer2,
          chipManagementServer, ivLocationServer1, ivLocationServer2, ivManagementServer,
          ivSettings, layoutCommunicationStatus, layoutDeviceId, layoutDeviceInfo,
          layoutDeviceOverlay, layoutLoginButtons, layoutPermission, layoutShiftSwitch,
          progressBar, tvDeviceId, tvGpsStatus, tvLocationInterval, tvLocationStatus,
          tvOnlineStatus, tvOverlayTitle, tvPermissionStatus, tvProgressHint, tvShiftSwitchText,
          tvSwitch, viewOnlineStatus, viewShiftKnob);
    }
    // getResourceName turns the numeric id into its full resource name; for example, if the
    // tvGpsStatus lookup broke out, this is a string ending in id/tvGpsStatus.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view is raised as an exception rather than returned as null, so callers never
    // null-check the result of bind or inflate.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
