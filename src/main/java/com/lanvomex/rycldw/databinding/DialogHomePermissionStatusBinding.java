/*
 * Gives typed access to the six text views of the dialog_home_permission_status layout: a title, a
 * hint and four permission lines. inflate builds the layout and passes its root to bind. bind
 * looks the views up in the order of the fields and returns the binding when all six are found. If
 * one is missing, it throws a NullPointerException that names the first missing id.
 */
package com.lanvomex.rycldw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanvomex.rycldw.R;

public final class DialogHomePermissionStatusBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * All six fields are TextViews, so the layout can use any TextView subclass for these ids; text
   * and colours are set by whoever uses the binding.
   */
  @NonNull
  public final TextView tvBackgroundPermission;

  @NonNull
  public final TextView tvBatteryPermission;

  /**
   * Bound like the permission lines, even though it is the title; bind makes no difference between
   * required and decorative views, so removing it from the layout breaks bind.
   */
  @NonNull
  public final TextView tvDialogTitle;

  @NonNull
  public final TextView tvForegroundPermission;

  @NonNull
  public final TextView tvHint;

  @NonNull
  public final TextView tvLocationPermission;

  private DialogHomePermissionStatusBinding(@NonNull LinearLayout rootView,
      @NonNull TextView tvBackgroundPermission, @NonNull TextView tvBatteryPermission,
      @NonNull TextView tvDialogTitle, @NonNull TextView tvForegroundPermission,
      @NonNull TextView tvHint, @NonNull TextView tvLocationPermission) {
    this.rootView = rootView;
    this.tvBackgroundPermission = tvBackgroundPermission;
    this.tvBatteryPermission = tvBatteryPermission;
    this.tvDialogTitle = tvDialogTitle;
    this.tvForegroundPermission = tvForegroundPermission;
    this.tvHint = tvHint;
    this.tvLocationPermission = tvLocationPermission;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogHomePermissionStatusBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogHomePermissionStatusBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout params to the inflater; whether the root is attached depends
    // only on attachToParent and the addView call below.
    View root = inflater.inflate(R.layout.dialog_home_permission_status, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogHomePermissionStatusBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The lookups stop at the first null result, so a layout that lacks both tvHint and
    // tvLocationPermission reports tvHint, which is checked earlier.
    missingId: {
      id = R.id.tvBackgroundPermission;
      TextView tvBackgroundPermission = ViewBindings.findChildViewById(rootView, id);
      if (tvBackgroundPermission == null) {
        break missingId;
      }

      id = R.id.tvBatteryPermission;
      TextView tvBatteryPermission = ViewBindings.findChildViewById(rootView, id);
      if (tvBatteryPermission == null) {
        break missingId;
      }

      id = R.id.tvDialogTitle;
      TextView tvDialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvDialogTitle == null) {
        break missingId;
      }

      id = R.id.tvForegroundPermission;
      TextView tvForegroundPermission = ViewBindings.findChildViewById(rootView, id);
      if (tvForegroundPermission == null) {
        break missingId;
      }

      id = R.id.tvHint;
      TextView tvHint = ViewBindings.findChildViewById(rootView, id);
      if (tvHint == null) {
        break missingId;
      }

      id = R.id.tvLocationPermission;
      TextView tvLocationPermission = ViewBindings.findChildViewById(rootView, id);
      if (tvLocationPermission == null) {
        break missingId;
      }

      // Reached only after all six lookups succeeded, so every final field of the new binding is
      // non-null, as its annotations say.
      return new DialogHomePermissionStatusBinding((LinearLayout) rootView, tvBackgroundPermission,
          tvBatteryPermission, tvDialogTitle, tvForegroundPermission, tvHint, tvLocationPermission);
    }
    // id still holds the value set before the failed lookup, and getResourceName turns it into a
    // readable package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
