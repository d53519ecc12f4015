/*
 * Binds the nine child views of the activity_modify_server_address layout to typed public fields
 * on a LinearLayout root. inflate creates the view tree and hands it to bind. bind looks the views
 * up in declaration order and builds the instance only when all are found, so every field is
 * non-null and fixed for the life of the binding. Callers that already hold the tree can call bind
 * directly.
 */
package com.lanvomex.rycldw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.lanvomex.rycldw.R;

public final class ActivityModifyServerAddressBinding implements ViewBinding {
  /**
   * Root of the inflated tree. It is private, so callers reach it only through getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final MaterialButton btnConfirm;

  /**
   * The paired 1 and 2 fields are distinct views with separate ids. bind checks all four text
   * fields before the spinners.
   */
  @NonNull
  public final TextInputEditText etServerAddress1;

  @NonNull
  public final TextInputEditText etServerAddress2;

  @NonNull
  public final TextInputEditText etServerPort1;

  @NonNull
  public final TextInputEditText etServerPort2;

  @NonNull
  public final Spinner spinnerServer1;

  @NonNull
  public final Spinner spinnerServer2;

  @NonNull
  public final TextView tvDeviceId;

  private ActivityModifyServerAddressBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton btnBack, @NonNull MaterialButton btnConfirm,
      @NonNull TextInputEditText etServerAddress1, @NonNull TextInputEditText etServerAddress2,
      @NonNull TextInputEditText etServerPort1, @NonNull TextInputEditText etServerPort2,
      @NonNull Spinner spinnerServer1, @NonNull Spinner spinnerServer2, @NonNull TextView tvDeviceId) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnConfirm = btnConfirm;
    this.etServerAddress1 = etServerAddress1;
    this.etServerAddress2 = etServerAddress2;
    this.etServerPort1 = etServerPort1;
    this.etServerPort2 = etServerPort2;
    this.spinnerServer1 = spinnerServer1;
    this.spinnerServer2 = spinnerServer2;
    this.tvDeviceId = tvDeviceId;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityModifyServerAddressBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflate(inflater, null, false): there is no parent and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityModifyServerAddressBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The third argument is false even when attachToParent is true, so inflation never attaches by
    // itself. The single addView below does it, and a null parent with attachToParent true throws
    // there.
    View root = inflater.inflate(R.layout.activity_modify_server_address, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityModifyServerAddressBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    // Lookup order decides which id is reported. If both etServerPort1 and tvDeviceId are missing,
    // only etServerPort1 is named, because the break happens at the first gap.
    missingId: {
      id = R.id.btnBack;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnConfirm;
      MaterialButton btnConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirm == null) {
        break missingId;
      }

      id = R.id.etServerAddress1;
      TextInputEditText etServerAddress1 = ViewBindings.findChildViewById(rootView, id);
      if (etServerAddress1 == null) {
        break missingId;
      }

      id = R.id.etServerAddress2;
      TextInputEditText etServerAddress2 = ViewBindings.findChildViewById(rootView, id);
      if (etServerAddress2 == null) {
        break missingId;
      }

      id = R.id.etServerPort1;
      TextInputEditText etServerPort1 = ViewBindings.findChildViewById(rootView, id);
      if (etServerPort1 == null) {
        break missingId;
      }

      id = R.id.etServerPort2;
      TextInputEditText etServerPort2 = ViewBindings.findChildViewById(rootView, id);
      if (etServerPort2 == null) {
        break missingId;
      }

      id = R.id.spinnerServer1;
      // findChildViewById searches the descendants of rootView by id and returns null when none
      // matches, which is the only path to the break. A view of another class under this id would
      // instead fail with ClassCastException at this assignment.
      Spinner spinnerServer1 = ViewBindings.findChildViewById(rootView, id);
      if (spinnerServer1 == null) {
        break missingId;
      }

      id = R.id.spinnerServer2;
      Spinner spinnerServer2 = ViewBindings.findChildViewById(rootView, id);
      if (spinnerServer2 == null) {
        break missingId;
      }

      id = R.id.tvDeviceId;
      TextView tvDeviceId = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceId == null) {
        break missingId;
      }

      // The root cast needs a LinearLayout root. The constructor only stores the references.
      return new ActivityModifyServerAddressBinding((LinearLayout) rootView, btnBack, btnConfirm,
          etServerAddress1, etServerAddress2, etServerPort1, etServerPort2, spinnerServer1,
          spinnerServer2, tvDeviceId);
    }
    // getResourceName turns the saved id into package:type/name text. For example, the message
    // ends in id/spinnerServer2 when that spinner is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
