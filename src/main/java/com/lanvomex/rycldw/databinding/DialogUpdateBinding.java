/*
 * Binds the update dialog layout to typed fields. inflate builds the tree from
 * R.layout.dialog_update, and bind resolves four MaterialButtons (cancel, close, download,
 * install), a ProgressBar and two text views by id. The binding holds no behavior beyond these
 * references and the LinearLayout root from getRoot. The constructor is private, so an instance
 * exists only after every view has been found.
 */
package com.lanvomex.rycldw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.lanvomex.rycldw.R;

public final class DialogUpdateBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * All four buttons are bound as MaterialButton, and bind checks that each one is present before
   * any instance exists.
   */
  @NonNull
  public final MaterialButton btnCancel;

  @NonNull
  public final MaterialButton btnClose;

  @NonNull
  public final MaterialButton btnDownload;

  @NonNull
  public final MaterialButton btnInstall;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView tvDownloadStatus;

  @NonNull
  public final TextView tvVersionInfo;

  private DialogUpdateBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnCancel,
      @NonNull MaterialButton btnClose, @NonNull MaterialButton btnDownload,
      @NonNull MaterialButton btnInstall, @NonNull ProgressBar progressBar,
      @NonNull TextView tvDownloadStatus, @NonNull TextView tvVersionInfo) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnClose = btnClose;
    this.btnDownload = btnDownload;
    this.btnInstall = btnInstall;
    this.progressBar = progressBar;
    this.tvDownloadStatus = tvDownloadStatus;
    this.tvVersionInfo = tvVersionInfo;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogUpdateBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent means no layout params are derived for the root at inflate time, and nothing is
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogUpdateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the inflater returns the dialog's own root rather than parent.
    // parent, if given, only shapes the root's layout params.
    View root = inflater.inflate(R.layout.dialog_update, parent, false);
    // When attaching, parent must be non-null because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogUpdateBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // Seven lookups run in the order below. id always holds the id currently being checked, so a
    // break reports exactly the first view that was not found.
    missingId: {
      id = R.id.btnCancel;
      MaterialButton btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btnClose;
      MaterialButton btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btnDownload;
      MaterialButton btnDownload = ViewBindings.findChildViewById(rootView, id);
      if (btnDownload == null) {
        break missingId;
      }

      id = R.id.btnInstall;
      MaterialButton btnInstall = ViewBindings.findChildViewById(rootView, id);
      if (btnInstall == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.tvDownloadStatus;
      TextView tvDownloadStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvDownloadStatus == null) {
        break missingId;
      }

      id = R.id.tvVersionInfo;
      TextView tvVersionInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvVersionInfo == null) {
        break missingId;
      }

      // Reached only with all seven views non-null. A root that is not a LinearLayout throws
      // ClassCastException at this cast.
      return new DialogUpdateBinding((LinearLayout) rootView, btnCancel, btnClose, btnDownload,
          btnInstall, progressBar, tvDownloadStatus, tvVersionInfo);
    }
    // Example: a layout with every view but progressBar gets past the four button checks and
    // breaks with id equal to R.id.progressBar, so the message ends with that id's full resource
    // name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
