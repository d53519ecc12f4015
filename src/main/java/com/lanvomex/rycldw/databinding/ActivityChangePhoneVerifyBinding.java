/*
 * View binding for the activity_change_phone_verify layout, rooted at a LinearLayout. It holds the
 * back and confirm buttons, the code input, the phone label and the resend text. inflate creates
 * the tree without attaching it, adds it to a parent on request, and hands it to bind. bind
 * resolves the five children in order and throws a NullPointerException naming the first missing
 * id. Its tvResend uses the same R.id.tvResend that BaseVerifyActivity.initBaseViews looks up, so
 * passing this root there binds the same view.
 */
package com.lanvomex.rycldw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.lanvomex.rycldw.R;

public final class ActivityChangePhoneVerifyBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final MaterialButton btnConfirm;

  @NonNull
  public final TextInputEditText etVerifyCode;

  @NonNull
  public final TextView tvPhone;

  /**
   * Same view the verify base class finds through initBaseViews when given getRoot().
   */
  @NonNull
  public final TextView tvResend;

  /**
   * Private; instances exist only once bind has found all five views.
   */
  private ActivityChangePhoneVerifyBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton btnBack, @NonNull MaterialButton btnConfirm,
      @NonNull TextInputEditText etVerifyCode, @NonNull TextView tvPhone,
      @NonNull TextView tvResend) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnConfirm = btnConfirm;
    this.etVerifyCode = etVerifyCode;
    this.tvPhone = tvPhone;
    this.tvResend = tvResend;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityChangePhoneVerifyBinding inflate(@NonNull LayoutInflater inflater) {
    // Detached result; the caller supplies it to setContentView or a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityChangePhoneVerifyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToRoot false, so the parent only provides layout params.
    View root = inflater.inflate(R.layout.activity_change_phone_verify, parent, false);
    if (attachToParent) {
      // parent must be non-null here, since attachToParent true leads straight to addView.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityChangePhoneVerifyBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // id always holds the most recent lookup, so a break reports exactly that view.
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

      id = R.id.etVerifyCode;
      TextInputEditText etVerifyCode = ViewBindings.findChildViewById(rootView, id);
      if (etVerifyCode == null) {
        break missingId;
      }

      id = R.id.tvPhone;
      TextView tvPhone = ViewBindings.findChildViewById(rootView, id);
      if (tvPhone == null) {
        break missingId;
      }

      id = R.id.tvResend;
      // Looked up last, so a layout missing both tvPhone and tvResend reports tvPhone.
      TextView tvResend = ViewBindings.findChildViewById(rootView, id);
      if (tvResend == null) {
        break missingId;
      }

      // Fails with ClassCastException if the layout root is not a LinearLayout.
      return new ActivityChangePhoneVerifyBinding((LinearLayout) rootView, btnBack, btnConfirm,
          etVerifyCode, tvPhone, tvResend);
    }
    // e.g. "com.lanvomex.rycldw:id/tvResend" when only that view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
