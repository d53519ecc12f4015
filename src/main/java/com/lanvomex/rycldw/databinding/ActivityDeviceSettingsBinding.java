/*
 * Binds the views of the activity_device_settings layout, mostly LinearLayout rows plus an
 * ImageButton and two Material buttons. inflate creates the tree from that layout and sends its
 * root to bind, which may also be given an existing tree. bind checks ten ids in sequence and
 * constructs the binding only if every view is present; on the first absence it throws with that
 * view's resource name.
 */
package com.lanvomex.rycldw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.lanvomex.rycldw.R;

/**
 * Each instance is fixed to one view tree through final fields set once in the constructor.
 */
public final class ActivityDeviceSettingsBinding implements ViewBinding {
  /**
   * The tree's root, stored after bind casts it to LinearLayout and returned by getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each public field is the descendant whose id shares its name, resolved once during bind.
   */
  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final MaterialButton btnDeleteDevice;

  @NonNull
  public final MaterialButton btnForceLogout;

  @NonNull
  public final LinearLayout layoutLoginStrategy;

  @NonNull
  public final LinearLayout layoutModifyDeviceGroup;

  @NonNull
  public final LinearLayout layoutModifyDevicePassword;

  @NonNull
  public final LinearLayout layoutModifyDeviceType;

  @NonNull
  public final LinearLayout layoutModifyLocationInterval;

  @NonNull
  public final LinearLayout layoutModifyServerAddress;

  @NonNull
  public final LinearLayout layoutModifyVehicleInfo;

  /**
   * Kept private so instances come only from bind, after each argument has passed its null check.
   */
  private ActivityDeviceSettingsBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton btnBack, @NonNull MaterialButton btnDeleteDevice,
      @NonNull MaterialButton btnForceLogout, @NonNull LinearLayout layoutLoginStrategy,
      @NonNull LinearLayout layoutModifyDeviceGroup,
      @NonNull LinearLayout layoutModifyDevicePassword,
      @NonNull LinearLayout layoutModifyDeviceType,
      @NonNull LinearLayout layoutModifyLocationInterval,
      @NonNull LinearLayout layoutModifyServerAddress,
      @NonNull LinearLayout layoutModifyVehicleInfo) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnDeleteDevice = btnDeleteDevice;
    this.btnForceLogout = btnForceLogout;
    this.layoutLoginStrategy = layoutLoginStrategy;
    this.layoutModifyDeviceGroup = layoutModifyDeviceGroup;
    this.layoutModifyDevicePassword = layoutModifyDevicePassword;
    this.layoutModifyDeviceType = layoutModifyDeviceType;
    this.layoutModifyLocationInterval = layoutModifyLocationInterval;
    this.layoutModifyServerAddress = layoutModifyServerAddress;
    this.layoutModifyVehicleInfo = layoutModifyVehicleInfo;
  }

  /**
   * Hands back the root the other fields belong to, which the caller must add to a parent unless
   * inflate attached it.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent and without attaching, leaving placement of the root to the caller.
   */
  @NonNull
  public static ActivityDeviceSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDeviceSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is never delegated to the inflater, so this call always returns the layout's own
    // root; a given parent only supplies layout parameters.
    View root = inflater.inflate(R.layout.activity_device_settings, parent, false);
    // Attaching happens here instead; a null parent together with attachToParent true makes
    // addView throw a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDeviceSettingsBinding bind(@NonNull View rootView) {
    // Tracks the id being resolved so the error path can name the view whose lookup failed.
    int id;
    // Breaking out of this labeled block abandons the remaining lookups and goes straight to the
    // exception.
    missingId: {
      id = R.id.btnBack;
      // Null here means no descendant of rootView has this id.
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      // Order matters only for reporting: the first id not found is the one named, however many
      // others are missing.
      id = R.id.btnDeleteDevice;
      MaterialButton btnDeleteDevice = ViewBindings.findChildViewById(rootView, id);
      if (btnDeleteDevice == null) {
        break missingId;
      }

      id = R.id.btnForceLogout;
      MaterialButton btnForceLogout = ViewBindings.findChildViewById(rootView, id);
      if (btnForceLogout == null) {
        break missingId;
      }

      id = R.id.layoutLoginStrategy;
      LinearLayout layoutLoginStrategy = ViewBindings.findChildViewById(rootView, id);
      if (layoutLoginStrategy == null) {
        break missingId;
      }

      id = R.id.layoutModifyDeviceGroup;
      LinearLayout layoutModifyDeviceGroup = ViewBindings.findChildViewById(rootView, id);
      if (layoutModifyDeviceGroup == null) {
        break missingId;
      }

      id = R.id.layoutModifyDevicePassword;
      LinearLayout layoutModifyDevicePassword = ViewBindings.findChildViewById(rootView, id);
      if (layoutModifyDevicePassword == null) {
        break missingId;
      }

      id = R.id.layoutModifyDeviceType;
      LinearLayout layoutModifyDeviceType = ViewBindings.findChildViewById(rootView, id);
      if (layoutModifyDeviceType == null) {
        break missingId;
      }

      id = R.id.layoutModifyLocationInterval;
      LinearLayout layoutModifyLocationInterval = ViewBindings.findChildViewById(rootView, id);
      if (layoutModifyLocationInterval == null) {
        break missingId;
      }

      id = R.id.layoutModifyServerAddress;
      LinearLayout layoutModifyServerAddress = ViewBindings.findChildViewById(rootView, id);
      if (layoutModifyServerAddress == null) {
        break missingId;
      }

      id = R.id.layoutModifyVehicleInfo;
      LinearLayout layoutModifyVehicleInfo = ViewBindings.findChildViewById(rootView, id);
      if (layoutModifyVehicleInfo == null) {
        break missingId;
      }

      // Reached only when all ten lookups returned views; the cast throws a ClassCastException if
      // the root is not a LinearLayout.
      return new ActivityDeviceSettingsBinding((LinearLayout) rootView, btnBack, btnDeleteDevice,
          btnForceLogout, layoutLoginStrategy, layoutModifyDeviceGroup, layoutModifyDevicePassword,
          layoutModifyDeviceType, layoutModifyLocationInterval, layoutModifyServerAddress,
          layoutModifyVehicleInfo);
    }
    // Example: if btnBack, btnDeleteDevice and btnForceLogout are found but layoutLoginStrategy is
    // not, id is R.id.layoutLoginStrategy and getResourceName returns a package:type/entry name
    // ending in id/layoutLoginStrategy.
    String missingId = rootView.getResources().getResourceName(id);
    // Failing loudly here means callers never hold a settings binding with an unset field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
