/*
 * Binds twenty-three child views of the activity_payment_method layout to typed public fields
 * under a LinearLayout root. inflate builds the tree and delegates to bind, which looks every view
 * up in declaration order. The private constructor runs only after all lookups succeed, so callers
 * can use any field without a null check. The first view not found ends binding with a
 * NullPointerException naming its id, and the later lookups are skipped.
 */
package com.lanvomex.rycldw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.lanvomex.rycldw.R;

public final class ActivityPaymentMethodBinding implements ViewBinding {
  /**
   * Private and read only through getRoot. The constructor stores it after the cast in bind.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnAlipay;

  @NonNull
  public final ImageButton btnBack;

  /**
   * btnRechargeFromPayment is a MaterialButton like the first button field, while btnBack is a
   * plain ImageButton.
   */
  @NonNull
  public final MaterialButton btnRechargeFromPayment;

  /**
   * Both card fields are CardView. layoutExpirationCard below shares this type, while
   * layoutBalanceContent is a LinearLayout.
   */
  @NonNull
  public final CardView cardAlipay;

  @NonNull
  public final CardView cardBalance;

  /**
   * Typed as FrameLayout, so the layout must declare a FrameLayout or a subclass under this id, or
   * the lookup in bind fails with ClassCastException.
   */
  @NonNull
  public final FrameLayout iconContainerBalance;

  @NonNull
  public final ImageView ivMoneyBalance;

  @NonNull
  public final ImageView ivRingAlipay;

  @NonNull
  public final ImageView ivRingBalance;

  /**
   * ivSelected and ivSelectedBalance are separate ImageViews with their own ids, looked up one
   * after the other in bind.
   */
  @NonNull
  public final ImageView ivSelected;

  @NonNull
  public final ImageView ivSelectedBalance;

  @NonNull
  public final LinearLayout layoutBalanceContent;

  @NonNull
  public final CardView layoutExpirationCard;

  @NonNull
  public final FrameLayout radioBalance;

  @NonNull
  public final TextView tvAmount;

  @NonNull
  public final TextView tvBalanceSubtitle;

  @NonNull
  public final TextView tvBalanceTitle;

  @NonNull
  public final TextView tvBatchDeviceCount;

  @NonNull
  public final TextView tvBatchResultHint;

  /**
   * tvCurrentExpiration and tvNewExpiration are two distinct TextViews, and bind looks up
   * tvDeviceId between them.
   */
  @NonNull
  public final TextView tvCurrentExpiration;

  @NonNull
  public final TextView tvDeviceId;

  @NonNull
  public final TextView tvNewExpiration;

  @NonNull
  public final TextView tvPaymentType;

  private ActivityPaymentMethodBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnAlipay, @NonNull ImageButton btnBack,
      @NonNull MaterialButton btnRechargeFromPayment, @NonNull CardView cardAlipay,
      @NonNull CardView cardBalance, @NonNull FrameLayout iconContainerBalance,
      @NonNull ImageView ivMoneyBalance, @NonNull ImageView ivRingAlipay,
      @NonNull ImageView ivRingBalance, @NonNull ImageView ivSelected,
      @NonNull ImageView ivSelectedBalance, @NonNull LinearLayout layoutBalanceContent,
      @NonNull CardView layoutExpirationCard, @NonNull FrameLayout radioBalance,
      @NonNull TextView tvAmount, @NonNull TextView tvBalanceSubtitle,
      @NonNull TextView tvBalanceTitle, @NonNull TextView tvBatchDeviceCount,
      @NonNull TextView tvBatchResultHint, @NonNull TextView tvCurrentExpiration,
      @NonNull TextView tvDeviceId, @NonNull TextView tvNewExpiration,
      @NonNull TextView tvPaymentType) {
    this.rootView = rootView;
    this.btnAlipay = btnAlipay;
    this.btnBack = btnBack;
    this.btnRechargeFromPayment = btnRechargeFromPayment;
    this.cardAlipay = cardAlipay;
    this.cardBalance = cardBalance;
    this.iconContainerBalance = iconContainerBalance;
    this.ivMoneyBalance = ivMoneyBalance;
    this.ivRingAlipay = ivRingAlipay;
    this.ivRingBalance = ivRingBalance;
    this.ivSelected = ivSelected;
    this.ivSelectedBalance = ivSelectedBalance;
    this.layoutBalanceContent = layoutBalanceContent;
    this.layoutExpirationCard = layoutExpirationCard;
    this.radioBalance = radioBalance;
    this.tvAmount = tvAmount;
    this.tvBalanceSubtitle = tvBalanceSubtitle;
    this.tvBalanceTitle = tvBalanceTitle;
    this.tvBatchDeviceCount = tvBatchDeviceCount;
    this.tvBatchResultHint = tvBatchResultHint;
    this.tvCurrentExpiration = tvCurrentExpiration;
    this.tvDeviceId = tvDeviceId;
    this.tvNewExpiration = tvNewExpiration;
    this.tvPaymentType = tvPaymentType;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPaymentMethodBinding inflate(@NonNull LayoutInflater inflater) {
    // Null parent and no attaching, so the caller receives a detached tree to install itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPaymentMethodBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation itself never attaches. parent, when non-null, only supplies layout params, and the
    // addView below does the attaching. It throws if attachToParent is true but parent is null.
    View root = inflater.inflate(R.layout.activity_payment_method, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPaymentMethodBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    // Lookups follow the fields' alphabetical order. With cardAlipay and tvAmount both missing,
    // the message names cardAlipay, the fourth lookup, and the nineteen lookups after it never
    // run.
    missingId: {
      id = R.id.btnAlipay;
      MaterialButton btnAlipay = ViewBindings.findChildViewById(rootView, id);
      if (btnAlipay == null) {
        break missingId;
      }

      id = R.id.btnBack;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnRechargeFromPayment;
      MaterialButton btnRechargeFromPayment = ViewBindings.findChildViewById(rootView, id);
      if (btnRechargeFromPayment == null) {
        break missingId;
      }

      id = R.id.cardAlipay;
      CardView cardAlipay = ViewBindings.findChildViewById(rootView, id);
      if (cardAlipay == null) {
        break missingId;
      }

      id = R.id.cardBalance;
      CardView cardBalance = ViewBindings.findChildViewById(rootView, id);
      if (cardBalance == null) {
        break missingId;
      }

      id = R.id.iconContainerBalance;
      // The declared type comes from the variable, not from a check inside findChildViewById. A
      // view of another class under this id therefore throws ClassCastException here instead of
      // breaking out.
      FrameLayout iconContainerBalance = ViewBindings.findChildViewById(rootView, id);
      if (iconContainerBalance == null) {
        break missingId;
      }

      id = R.id.ivMoneyBalance;
      ImageView ivMoneyBalance = ViewBindings.findChildViewById(rootView, id);
      if (ivMoneyBalance == null) {
        break missingId;
      }

      id = R.id.ivRingAlipay;
      ImageView ivRingAlipay = ViewBindings.findChildViewById(rootView, id);
      if (ivRingAlipay == null) {
        break missingId;
      }

      id = R.id.ivRingBalance;
      ImageView ivRingBalance = ViewBindings.findChildViewById(rootView, id);
      if (ivRingBalance == null) {
        break missingId;
      }

      id = R.id.ivSelected;
      ImageView ivSelected = ViewBindings.findChildViewById(rootView, id);
      if (ivSelected == null) {
        break missingId;
      }

      id = R.id.ivSelectedBalance;
      ImageView ivSelectedBalance = ViewBindings.findChildViewById(rootView, id);
      if (ivSelectedBalance == null) {
        break missingId;
      }

      id = R.id.layoutBalanceContent;
      // The same id-to-type rule applies: this view must be a LinearLayout in the layout, the same
      // class as the root.
      LinearLayout layoutBalanceContent = ViewBindings.findChildViewById(rootView, id);
      if (layoutBalanceContent == null) {
        break missingId;
      }

      id = R.id.layoutExpirationCard;
      // layoutExpirationCard is looked up as a CardView, the third CardView after the two card
      // fields above.
      CardView layoutExpirationCard = ViewBindings.findChildViewById(rootView, id);
      if (layoutExpirationCard == null) {
        break missingId;
      }

      id = R.id.radioBalance;
      FrameLayout radioBalance = ViewBindings.findChildViewById(rootView, id);
      if (radioBalance == null) {
        break missingId;
      }

      id = R.id.tvAmount;
      // This lookup and the eight after it are all TextViews, and a missing one is reported by its
      // own id.
      TextView tvAmount = ViewBindings.findChildViewById(rootView, id);
      if (tvAmount == null) {
        break missingId;
      }

      id = R.id.tvBalanceSubtitle;
      TextView tvBalanceSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvBalanceSubtitle == null) {
        break missingId;
      }

      id = R.id.tvBalanceTitle;
      TextView tvBalanceTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvBalanceTitle == null) {
        break missingId;
      }

      id = R.id.tvBatchDeviceCount;
      TextView tvBatchDeviceCount = ViewBindings.findChildViewById(rootView, id);
      if (tvBatchDeviceCount == null) {
        break missingId;
      }

      id = R.id.tvBatchResultHint;
      TextView tvBatchResultHint = ViewBindings.findChildViewById(rootView, id);
      if (tvBatchResultHint == null) {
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

      id = R.id.tvPaymentType;
      TextView tvPaymentType = ViewBindings.findChildViewById(rootView, id);
      if (tvPaymentType == null) {
        break missingId;
      }

      // Reached only after all twenty-three lookups returned non-null. The root cast requires a
      // LinearLayout and throws ClassCastException otherwise.
      return new ActivityPaymentMethodBinding((LinearLayout) rootView, btnAlipay, btnBack,
          btnRechargeFromPayment, cardAlipay, cardBalance, iconContainerBalance, ivMoneyBalance,
          ivRingAlipay, ivRingBalance, ivSelected, ivSelectedBalance, layoutBalanceContent,
          layoutExpirationCard, radioBalance, tvAmount, tvBalanceSubtitle, tvBalanceTitle,
          tvBatchDeviceCount, tvBatchResultHint, tvCurrentExpiration, tvDeviceId, tvNewExpiration,
          tvPaymentType);
    }
    // The label and this String share the name missingId without clashing, since Java keeps labels
    // and variables apart. id holds the failed lookup: a missing tvPaymentType, the last one
    // checked, gives a message ending in id/tvPaymentType.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
