/*
 * Binds the recharge dialog layout to typed fields. inflate builds the view tree from
 * R.layout.dialog_recharge and hands it to bind. bind looks up the confirm button, six preset
 * amount views, the custom amount input with its layout, and the balance hint by id. An instance
 * only holds these references and returns the root through getRoot, so callers wire up the dialog
 * through the public fields. The constructor is private, so instances come only from inflate or
 * bind.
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

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.lanvomex.rycldw.R;

public final class DialogRechargeBinding implements ViewBinding {
  /**
   * Root of the inflated layout. bind casts the given view to LinearLayout, so a layout with any
   * other root type fails there with ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnConfirmRecharge;

  /**
   * The six preset amounts are typed as TextView rather than button classes, and bind has
   * confirmed that each of them is non-null.
   */
  @NonNull
  public final TextView btnPreset10;

  @NonNull
  public final TextView btnPreset100;

  @NonNull
  public final TextView btnPreset200;

  @NonNull
  public final TextView btnPreset30;

  @NonNull
  public final TextView btnPreset50;

  @NonNull
  public final TextView btnPreset500;

  @NonNull
  public final TextInputEditText etCustomAmount;

  @NonNull
  public final TextInputLayout tilCustomAmount;

  @NonNull
  public final TextView tvCurrentBalanceHint;

  private DialogRechargeBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnConfirmRecharge, @NonNull TextView btnPreset10,
      @NonNull TextView btnPreset100, @NonNull TextView btnPreset200, @NonNull TextView btnPreset30,
      @NonNull TextView btnPreset50, @NonNull TextView btnPreset500,
      @NonNull TextInputEditText etCustomAmount, @NonNull TextInputLayout tilCustomAmount,
      @NonNull TextView tvCurrentBalanceHint) {
    this.rootView = rootView;
    this.btnConfirmRecharge = btnConfirmRecharge;
    this.btnPreset10 = btnPreset10;
    this.btnPreset100 = btnPreset100;
    this.btnPreset200 = btnPreset200;
    this.btnPreset30 = btnPreset30;
    this.btnPreset50 = btnPreset50;
    this.btnPreset500 = btnPreset500;
    this.etCustomAmount = etCustomAmount;
    this.tilCustomAmount = tilCustomAmount;
    this.tvCurrentBalanceHint = tvCurrentBalanceHint;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogRechargeBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater has no container to build layout params from, and nothing is
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogRechargeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is passed as false even when attaching, so parent only supplies layout params
    // and the inflater returns the dialog's own root, which is what bind needs. Any attaching is
    // done by addView below.
    View root = inflater.inflate(R.layout.dialog_recharge, parent, false);
    // When attachToParent is true, parent must be non-null because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogRechargeBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // Each lookup stores its id before searching, so a break out of this labeled block leaves id
    // naming the view that was missing. Lookups run in the order below and stop at the first
    // failure.
    missingId: {
      id = R.id.btnConfirmRecharge;
      // ViewBindings.findChildViewById searches the children of rootView and returns null if the
      // id is absent or rootView is not a ViewGroup.
      MaterialButton btnConfirmRecharge = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirmRecharge == null) {
        break missingId;
      }

      id = R.id.btnPreset10;
      TextView btnPreset10 = ViewBindings.findChildViewById(rootView, id);
      if (btnPreset10 == null) {
        break missingId;
      }

      id = R.id.btnPreset100;
      TextView btnPreset100 = ViewBindings.findChildViewById(rootView, id);
      if (btnPreset100 == null) {
        break missingId;
      }

      id = R.id.btnPreset200;
      TextView btnPreset200 = ViewBindings.findChildViewById(rootView, id);
      if (btnPreset200 == null) {
        break missingId;
      }

      id = R.id.btnPreset30;
      TextView btnPreset30 = ViewBindings.findChildViewById(rootView, id);
      if (btnPreset30 == null) {
        break missingId;
      }

      id = R.id.btnPreset50;
      TextView btnPreset50 = ViewBindings.findChildViewById(rootView, id);
      if (btnPreset50 == null) {
        break missingId;
      }

      id = R.id.btnPreset500;
      TextView btnPreset500 = ViewBindings.findChildViewById(rootView, id);
      if (btnPreset500 == null) {
        break missingId;
      }

      id = R.id.etCustomAmount;
      TextInputEditText etCustomAmount = ViewBindings.findChildViewById(rootView, id);
      if (etCustomAmount == null) {
        break missingId;
      }

      id = R.id.tilCustomAmount;
      TextInputLayout tilCustomAmount = ViewBindings.findChildViewById(rootView, id);
      if (tilCustomAmount == null) {
        break missingId;
      }

      id = R.id.tvCurrentBalanceHint;
      TextView tvCurrentBalanceHint = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrentBalanceHint == null) {
        break missingId;
      }

      // Reached only when all ten lookups succeeded.
      return new DialogRechargeBinding((LinearLayout) rootView, btnConfirmRecharge, btnPreset10,
          btnPreset100, btnPreset200, btnPreset30, btnPreset50, btnPreset500, etCustomAmount,
          tilCustomAmount, tvCurrentBalanceHint);
    }
    // Example: if btnPreset100 is absent, the first two lookups succeed, id is left at
    // R.id.btnPreset100, and getResourceName turns it into its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // A layout lacking any required view fails here at bind time, so no binding with a null field
    // is ever built.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
