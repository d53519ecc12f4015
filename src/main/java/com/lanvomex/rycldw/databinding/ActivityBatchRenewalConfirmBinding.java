/*
 * View binding for the activity_batch_renewal_confirm layout, whose root is a LinearLayout. It
 * holds typed, final references to the back and confirm buttons, the monthly and yearly cards and
 * radio buttons, and three text views. inflate builds the view tree and hands it to bind. bind
 * looks up each required child by id in a fixed order and stops at the first one that is absent
 * with a NullPointerException naming that resource. The constructor is private, so instances come
 * only from inflate or bind.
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

public final class ActivityBatchRenewalConfirmBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final MaterialButton btnConfirm;

  @NonNull
  public final MaterialCardView cardMonthlyContainer;

  @NonNull
  public final MaterialCardView cardYearlyContainer;

  @NonNull
  public final RadioButton rbMonthly;

  @NonNull
  public final RadioButton rbYearly;

  @NonNull
  public final TextView tvDeviceCount;

  @NonNull
  public final TextView tvDeviceIdList;

  @NonNull
  public final TextView tvTotalAmount;

  private ActivityBatchRenewalConfirmBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton btnBack, @NonNull MaterialButton btnConfirm,
      @NonNull MaterialCardView cardMonthlyContainer, @NonNull MaterialCardView cardYearlyContainer,
      @NonNull RadioButton rbMonthly, @NonNull RadioButton rbYearly,
      @NonNull TextView tvDeviceCount, @NonNull TextView tvDeviceIdList,
      @NonNull TextView tvTotalAmount) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnConfirm = btnConfirm;
    this.cardMonthlyContainer = cardMonthlyContainer;
    this.cardYearlyContainer = cardYearlyContainer;
    this.rbMonthly = rbMonthly;
    this.rbYearly = rbYearly;
    this.tvDeviceCount = tvDeviceCount;
    this.tvDeviceIdList = tvDeviceIdList;
    this.tvTotalAmount = tvTotalAmount;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBatchRenewalConfirmBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attach; the caller places getRoot() itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBatchRenewalConfirmBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflated with attachToRoot false; the parent, if any, only supplies layout params.
    View root = inflater.inflate(R.layout.activity_batch_renewal_confirm, parent, false);
    if (attachToParent) {
      // attachToParent true with a null parent throws here, so a parent is required in that case.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBatchRenewalConfirmBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Every failed lookup breaks out of this labeled block with id still holding the id it was
    // looking for, so the error path knows which view was missing.
    missingId: {
      id = R.id.btnBack;
      // findChildViewById searches the descendants of rootView for this id.
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnConfirm;
      MaterialButton btnConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirm == null) {
        break missingId;
      }

      id = R.id.cardMonthlyContainer;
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
      RadioButton rbMonthly = ViewBindings.findChildViewById(rootView, id);
      if (rbMonthly == null) {
        break missingId;
      }

      id = R.id.rbYearly;
      RadioButton rbYearly = ViewBindings.findChildViewById(rootView, id);
      if (rbYearly == null) {
        break missingId;
      }

      id = R.id.tvDeviceCount;
      TextView tvDeviceCount = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceCount == null) {
        break missingId;
      }

      id = R.id.tvDeviceIdList;
      TextView tvDeviceIdList = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceIdList == null) {
        break missingId;
      }

      id = R.id.tvTotalAmount;
      TextView tvTotalAmount = ViewBindings.findChildViewById(rootView, id);
      if (tvTotalAmount == null) {
        break missingId;
      }

      // The cast assumes the layout root is a LinearLayout; any other root type fails with
      // ClassCastException.
      return new ActivityBatchRenewalConfirmBinding((LinearLayout) rootView, btnBack, btnConfirm,
          cardMonthlyContainer, cardYearlyContainer, rbMonthly, rbYearly, tvDeviceCount,
          tvDeviceIdList, tvTotalAmount);
    }
    // getResourceName yields the package:type/entry form, e.g. "com.lanvomex.rycldw:id/rbYearly"
    // when that lookup failed first.
    String missingId = rootView.getResources().getResourceName(id);
    // Only the first missing id in lookup order is reported, even if several are absent.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
