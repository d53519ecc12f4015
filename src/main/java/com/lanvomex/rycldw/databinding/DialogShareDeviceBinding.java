/*
 * Binds the share-device dialog layout to typed fields. inflate builds the tree from
 * R.layout.dialog_share_device and passes it to bind. bind looks up the password input, its
 * layout, and the text views for the device id and download link by id. Instances hold only those
 * references plus the LinearLayout root that getRoot returns.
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

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.lanvomex.rycldw.R;

public final class DialogShareDeviceBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextInputEditText etSharePassword;

  @NonNull
  public final TextInputLayout tilSharePassword;

  @NonNull
  public final TextView tvShareDeviceId;

  @NonNull
  public final TextView tvShareDownloadUrl;

  private DialogShareDeviceBinding(@NonNull LinearLayout rootView,
      @NonNull TextInputEditText etSharePassword, @NonNull TextInputLayout tilSharePassword,
      @NonNull TextView tvShareDeviceId, @NonNull TextView tvShareDownloadUrl) {
    this.rootView = rootView;
    this.etSharePassword = etSharePassword;
    this.tilSharePassword = tilSharePassword;
    this.tvShareDeviceId = tvShareDeviceId;
    this.tvShareDownloadUrl = tvShareDownloadUrl;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogShareDeviceBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so no layout params are derived for the root and it is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogShareDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent, when given, only supplies layout params here. Attaching is left to addView so that
    // root, not parent, is what reaches bind.
    View root = inflater.inflate(R.layout.dialog_share_device, parent, false);
    // A non-null parent is required when attachToParent is true, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogShareDeviceBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // Lookups run in the order etSharePassword, tilSharePassword, tvShareDeviceId,
    // tvShareDownloadUrl. The first null leaves id at that view's id and jumps past the return to
    // the error path.
    missingId: {
      id = R.id.etSharePassword;
      TextInputEditText etSharePassword = ViewBindings.findChildViewById(rootView, id);
      if (etSharePassword == null) {
        break missingId;
      }

      id = R.id.tilSharePassword;
      TextInputLayout tilSharePassword = ViewBindings.findChildViewById(rootView, id);
      if (tilSharePassword == null) {
        break missingId;
      }

      id = R.id.tvShareDeviceId;
      TextView tvShareDeviceId = ViewBindings.findChildViewById(rootView, id);
      if (tvShareDeviceId == null) {
        break missingId;
      }

      id = R.id.tvShareDownloadUrl;
      TextView tvShareDownloadUrl = ViewBindings.findChildViewById(rootView, id);
      if (tvShareDownloadUrl == null) {
        break missingId;
      }

      // All four views were found. The cast requires the layout root to be a LinearLayout.
      return new DialogShareDeviceBinding((LinearLayout) rootView, etSharePassword,
          tilSharePassword, tvShareDeviceId, tvShareDownloadUrl);
    }
    // Example: a layout without tvShareDeviceId passes the first two checks, and the message
    // carries the resource name of R.id.tvShareDeviceId.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
