/*
 * Collects the views of the dialog_communication_status layout. Two server rows each hold an
 * address text view and a status text view, separated by two divider Views, and a further text
 * view sits beside them. inflate builds the layout and gives its root to bind. bind finds nine ids
 * in sequence, then either returns a binding holding all nine or throws a NullPointerException
 * naming the first one that could not be found.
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

public final class DialogCommunicationStatusBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Declared only as View, so whatever element type carries divider1 in the layout is accepted.
   */
  @NonNull
  public final View divider1;

  @NonNull
  public final View divider2;

  /**
   * Row containers are bound as LinearLayout; each row's text views are also held in their own
   * fields, so callers need not search inside a row.
   */
  @NonNull
  public final LinearLayout layoutServerRow1;

  @NonNull
  public final LinearLayout layoutServerRow2;

  @NonNull
  public final TextView tvAddress1;

  @NonNull
  public final TextView tvAddress2;

  /**
   * tvStatus1 and tvAddress1 match the first row, and the fields ending in 2 match the second,
   * going by the order of the lookups in bind.
   */
  @NonNull
  public final TextView tvStatus1;

  @NonNull
  public final TextView tvStatus2;

  /**
   * Looked up last in bind, so it is found only if every one of the other eight views was present.
   */
  @NonNull
  public final TextView tvStatusMgmt;

  private DialogCommunicationStatusBinding(@NonNull LinearLayout rootView, @NonNull View divider1,
      @NonNull View divider2, @NonNull LinearLayout layoutServerRow1,
      @NonNull LinearLayout layoutServerRow2, @NonNull TextView tvAddress1,
      @NonNull TextView tvAddress2, @NonNull TextView tvStatus1, @NonNull TextView tvStatus2,
      @NonNull TextView tvStatusMgmt) {
    this.rootView = rootView;
    this.divider1 = divider1;
    this.divider2 = divider2;
    this.layoutServerRow1 = layoutServerRow1;
    this.layoutServerRow2 = layoutServerRow2;
    this.tvAddress1 = tvAddress1;
    this.tvAddress2 = tvAddress2;
    this.tvStatus1 = tvStatus1;
    this.tvStatus2 = tvStatus2;
    this.tvStatusMgmt = tvStatusMgmt;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogCommunicationStatusBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogCommunicationStatusBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the root itself; with attachToParent false and a parent given,
    // the root carries that parent's layout params but stays detached.
    View root = inflater.inflate(R.layout.dialog_communication_status, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogCommunicationStatusBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup sets id before it searches, so when a null result breaks out of this block, id
    // names exactly the view that was not found.
    missingId: {
      id = R.id.divider1;
      View divider1 = ViewBindings.findChildViewById(rootView, id);
      if (divider1 == null) {
        break missingId;
      }

      id = R.id.divider2;
      View divider2 = ViewBindings.findChildViewById(rootView, id);
      if (divider2 == null) {
        break missingId;
      }

      id = R.id.layoutServerRow1;
      LinearLayout layoutServerRow1 = ViewBindings.findChildViewById(rootView, id);
      if (layoutServerRow1 == null) {
        break missingId;
      }

      id = R.id.layoutServerRow2;
      LinearLayout layoutServerRow2 = ViewBindings.findChildViewById(rootView, id);
      if (layoutServerRow2 == null) {
        break missingId;
      }

      id = R.id.tvAddress1;
      TextView tvAddress1 = ViewBindings.findChildViewById(rootView, id);
      if (tvAddress1 == null) {
        break missingId;
      }

      id = R.id.tvAddress2;
      TextView tvAddress2 = ViewBindings.findChildViewById(rootView, id);
      if (tvAddress2 == null) {
        break missingId;
      }

      id = R.id.tvStatus1;
      TextView tvStatus1 = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus1 == null) {
        break missingId;
      }

      id = R.id.tvStatus2;
      TextView tvStatus2 = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus2 == null) {
        break missingId;
      }

      id = R.id.tvStatusMgmt;
      TextView tvStatusMgmt = ViewBindings.findChildViewById(rootView, id);
      if (tvStatusMgmt == null) {
        break missingId;
      }

      // The cast to LinearLayout is done only after all nine children were found, so a root of the
      // wrong type surfaces here as a ClassCastException, not as a missing-view error.
      return new DialogCommunicationStatusBinding((LinearLayout) rootView, divider1, divider2,
          layoutServerRow1, layoutServerRow2, tvAddress1, tvAddress2, tvStatus1, tvStatus2,
          tvStatusMgmt);
    }
    // Example: a layout without layoutServerRow2 passes the two divider checks and
    // layoutServerRow1, then breaks out with id equal to R.id.layoutServerRow2, which this line
    // turns into its resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
