/*
 * Wraps the views of the activity_wallet layout: a LinearLayout root holding a back image, a
 * recharge button and three text views. inflate creates the layout and passes its root to bind.
 * bind checks five ids in turn and returns a binding with all of them set, or throws a
 * NullPointerException that names the first id it could not find.
 */
package com.lanvomex.rycldw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.lanvomex.rycldw.R;

public final class ActivityWalletBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * An ImageView here, unlike the ImageButton bound to the same id in the user center binding;
   * this layout's btnBack must be an ImageView or a subclass.
   */
  @NonNull
  public final ImageView btnBack;

  /**
   * Requires a MaterialButton from the Material Components library; a plain Button with this id
   * would fail with a ClassCastException in bind.
   */
  @NonNull
  public final MaterialButton btnRecharge;

  @NonNull
  public final TextView tvBalance;

  @NonNull
  public final TextView tvBillEntry;

  @NonNull
  public final TextView tvMonthlySpending;

  private ActivityWalletBinding(@NonNull LinearLayout rootView, @NonNull ImageView btnBack,
      @NonNull MaterialButton btnRecharge, @NonNull TextView tvBalance,
      @NonNull TextView tvBillEntry, @NonNull TextView tvMonthlySpending) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnRecharge = btnRecharge;
    this.tvBalance = tvBalance;
    this.tvBillEntry = tvBillEntry;
    this.tvMonthlySpending = tvMonthlySpending;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityWalletBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWalletBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Only the branch below attaches the root, so parent shapes the layout params alone; when
    // attachToParent is true, addView places the root as the parent's last child.
    View root = inflater.inflate(R.layout.activity_wallet, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityWalletBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Checks run in field order, and tvMonthlySpending is looked up only after the four views
    // before it were found, so the reported id is the earliest one missing.
    missingId: {
      id = R.id.btnBack;
      ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnRecharge;
      MaterialButton btnRecharge = ViewBindings.findChildViewById(rootView, id);
      if (btnRecharge == null) {
        break missingId;
      }

      id = R.id.tvBalance;
      TextView tvBalance = ViewBindings.findChildViewById(rootView, id);
      if (tvBalance == null) {
        break missingId;
      }

      id = R.id.tvBillEntry;
      TextView tvBillEntry = ViewBindings.findChildViewById(rootView, id);
      if (tvBillEntry == null) {
        break missingId;
      }

      id = R.id.tvMonthlySpending;
      TextView tvMonthlySpending = ViewBindings.findChildViewById(rootView, id);
      if (tvMonthlySpending == null) {
        break missingId;
      }

      return new ActivityWalletBinding((LinearLayout) rootView, btnBack, btnRecharge, tvBalance,
          tvBillEntry, tvMonthlySpending);
    }
    // id still holds the failing lookup's id, so the name comes from the exact check that broke
    // out of the block.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
