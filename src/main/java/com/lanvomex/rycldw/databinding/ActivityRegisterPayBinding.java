/*
 * Binds the activity_register_pay layout to eleven typed child-view fields plus its LinearLayout
 * root. inflate builds the tree from R.layout.activity_register_pay and hands it to bind. bind can
 * also be called alone on a tree inflated elsewhere. bind checks the children in a fixed order and
 * stops at the first absent id, throwing a NullPointerException that names it. Otherwise it passes
 * all of them to the private constructor, so every field of a returned instance refers to a live
 * view inside getRoot().
 */
package com.lanvomex.rycldw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.lanvomex.rycldw.R;

public final class ActivityRegisterPayBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, which returns it as a LinearLayout rather than
   * a plain View.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final MaterialButton btnNext;

  @NonNull
  public final MaterialCardView cardMonthlyContainer;

  @NonNull
  public final MaterialCardView cardYearlyContainer;

  @NonNull
  public final RadioButton rbMonthly;

  @NonNull
  public final RadioButton rbYearly;

  @NonNull
  public final TextView tvBatchDeviceCount;

  @NonNull
  public final TextView tvCurrentExpiration;

  @NonNull
  public final TextView tvDeviceId;

  @NonNull
  public final TextView tvNewExpiration;

  @NonNull
  public final TextView tvPlateNumber;

  /**
   * Private, and only bind calls it. Its argument order matches the field order, which is also the
   * order bind checks the ids in.
   */
  private ActivityRegisterPayBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnBack,
      @NonNull MaterialButton btnNext, @NonNull MaterialCardView cardMonthlyContainer,
      @NonNull MaterialCardView cardYearlyContainer, @NonNull RadioButton rbMonthly,
      @NonNull RadioButton rbYearly, @NonNull TextView tvBatchDeviceCount,
      @NonNull TextView tvCurrentExpiration, @NonNull TextView tvDeviceId,
      @NonNull TextView tvNewExpiration, @NonNull TextView tvPlateNumber) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnNext = btnNext;
    this.cardMonthlyContainer = cardMonthlyContainer;
    this.cardYearlyContainer = cardYearlyContainer;
    this.rbMonthly = rbMonthly;
    this.rbYearly = rbYearly;
    this.tvBatchDeviceCount = tvBatchDeviceCount;
    this.tvCurrentExpiration = tvCurrentExpiration;
    this.tvDeviceId = tvDeviceId;
    this.tvNewExpiration = tvNewExpiration;
    this.tvPlateNumber = tvPlateNumber;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the same root object on every call, the view that was passed to bind.
    return rootView;
  }

  @NonNull
  public static ActivityRegisterPayBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating with no parent: the root gets no parent layout params and stays
    // detached until the caller adds it, for example with setContentView.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRegisterPayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is not forwarded to the inflater. The parent only supplies layout params, and
    // addView below does the attaching, so passing true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.activity_register_pay, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityRegisterPayBinding bind(@NonNull View rootView) {
    int id;
    // Labeled block: a break from any lookup skips the constructor call and falls through to the
    // exception code after the block, with id left at the id that failed.
    missingId: {
      id = R.id.btnBack;
      // ViewBindings.findChildViewById searches the children of rootView, not rootView itself, and
      // returns null when rootView is not a ViewGroup. In that case the first check fails and the
      // message names btnBack.
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnNext;
      MaterialButton btnNext = ViewBindings.findChildViewById(rootView, id);
      if (btnNext == null) {
        break missingId;
      }

      id = R.id.cardMonthlyContainer;
      // The lookup is generic, so the cast to MaterialCardView happens on assignment. A view of
      // another type under this id throws ClassCastException rather than reaching the null check.
      MaterialCardView cardMonthlyContainer = ViewBindings.findChildViewById(rootView, id);
      if (cardMonthlyContainer == null) {
        break missingId;
      }

      id = R.id.cardYearlyContainer;
      MaterialCardView cardYearlyContainer = ViewBindings.findChildViewById(rootView, id);
      if (cardYearlyContainer == null) {
        break missingId;
      }

      id = R.id.rbMonthly;
      // Both radio buttons are required. If rbMonthly is found but rbYearly is not, the break
      // happens at rbYearly and the message names rbYearly.
      RadioButton rbMonthly = ViewBindings.findChildViewById(rootView, id);
      if (rbMonthly == null) {
        break missingId;
      }

      id = R.id.rbYearly;
      RadioButton rbYearly = ViewBindings.findChildViewById(rootView, id);
      if (rbYearly == null) {
        break missingId;
      }

      id = R.id.tvBatchDeviceCount;
      TextView tvBatchDeviceCount = ViewBindings.findChildViewById(rootView, id);
      if (tvBatchDeviceCount == null) {
        break missingId;
      }

      id = R.id.tvCurrentExpiration;
      TextView tvCurrentExpiration = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrentExpiration == null) {
        break missingId;
      }

      id = R.id.tvDeviceId;
      TextView tvDeviceId = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceId == null) {
        break missingId;
      }

      id = R.id.tvNewExpiration;
      TextView tvNewExpiration = ViewBindings.findChildViewById(rootView, id);
      if (tvNewExpiration == null) {
        break missingId;
      }

      id = R.id.tvPlateNumber;
      // Last of the eleven checks; passing it means every local is non-null.
      TextView tvPlateNumber = ViewBindings.findChildViewById(rootView, id);
      if (tvPlateNumber == null) {
        break missingId;
      }

      // The cast requires the layout's top-level element to be a LinearLayout. Any other root type
      // throws ClassCastException instead of returning a binding.
      return new ActivityRegisterPayBinding((LinearLayout) rootView, btnBack, btnNext,
          cardMonthlyContainer, cardYearlyContainer, rbMonthly, rbYearly, tvBatchDeviceCount,
          tvCurrentExpiration, tvDeviceId, tvNewExpiration, tvPlateNumber);
    }
    // Only reached through a break. id is the first absent view, and getResourceName gives its
    // full package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
