/*
 * Holds typed references to the views of the activity_user_center layout, whose root must be a
 * LinearLayout. The two inflate overloads create the layout and pass its root to bind, and a root
 * that is already inflated can be handed to bind directly. bind looks up eight child views by id
 * in a fixed order. It builds the binding only when all eight are found; otherwise it throws a
 * NullPointerException that names the first id it could not find.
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

import com.google.android.material.card.MaterialCardView;
import com.lanvomex.rycldw.R;

public final class ActivityUserCenterBinding implements ViewBinding {
  /**
   * The same view object bind received, cast to LinearLayout; getRoot hands it back so callers can
   * pass it to setContentView or add it to a container.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed as ImageButton, so the layout's btnBack must be an ImageButton or a subclass; the
   * generic lookup result is cast on assignment in bind, so any other type fails there with a
   * ClassCastException.
   */
  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final MaterialCardView cardFunctions;

  @NonNull
  public final LinearLayout layoutChangePhone;

  @NonNull
  public final LinearLayout layoutLogout;

  @NonNull
  public final LinearLayout layoutModifyPassword;

  @NonNull
  public final LinearLayout layoutPhoneHeader;

  @NonNull
  public final TextView tvCurrentPhoneHint;

  @NonNull
  public final TextView tvPhone;

  private ActivityUserCenterBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnBack,
      @NonNull MaterialCardView cardFunctions, @NonNull LinearLayout layoutChangePhone,
      @NonNull LinearLayout layoutLogout, @NonNull LinearLayout layoutModifyPassword,
      @NonNull LinearLayout layoutPhoneHeader, @NonNull TextView tvCurrentPhoneHint,
      @NonNull TextView tvPhone) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.cardFunctions = cardFunctions;
    this.layoutChangePhone = layoutChangePhone;
    this.layoutLogout = layoutLogout;
    this.layoutModifyPassword = layoutModifyPassword;
    this.layoutPhoneHeader = layoutPhoneHeader;
    this.tvCurrentPhoneHint = tvCurrentPhoneHint;
    this.tvPhone = tvPhone;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityUserCenterBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root gets no layout params from a container and is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityUserCenterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never asked to attach, so parent only supplies layout params; attaching is
    // done by addView below, and bind then reads from the same root in either case.
    View root = inflater.inflate(R.layout.activity_user_center, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityUserCenterBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Any failed lookup breaks out of this labeled block to the error path below, with id still
    // holding the id that was just searched for; only a full pass reaches the return.
    missingId: {
      id = R.id.btnBack;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.cardFunctions;
      MaterialCardView cardFunctions = ViewBindings.findChildViewById(rootView, id);
      if (cardFunctions == null) {
        break missingId;
      }

      id = R.id.layoutChangePhone;
      LinearLayout layoutChangePhone = ViewBindings.findChildViewById(rootView, id);
      if (layoutChangePhone == null) {
        break missingId;
      }

      id = R.id.layoutLogout;
      LinearLayout layoutLogout = ViewBindings.findChildViewById(rootView, id);
      if (layoutLogout == null) {
        break missingId;
      }

      id = R.id.layoutModifyPassword;
      LinearLayout layoutModifyPassword = ViewBindings.findChildViewById(rootView, id);
      if (layoutModifyPassword == null) {
        break missingId;
      }

      id = R.id.layoutPhoneHeader;
      LinearLayout layoutPhoneHeader = ViewBindings.findChildViewById(rootView, id);
      if (layoutPhoneHeader == null) {
        break missingId;
      }

      id = R.id.tvCurrentPhoneHint;
      TextView tvCurrentPhoneHint = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrentPhoneHint == null) {
        break missingId;
      }

      id = R.id.tvPhone;
      TextView tvPhone = ViewBindings.findChildViewById(rootView, id);
      if (tvPhone == null) {
        break missingId;
      }

      // The layout root itself must be a LinearLayout; another root type raises a
      // ClassCastException here, even after every child was found.
      return new ActivityUserCenterBinding((LinearLayout) rootView, btnBack, cardFunctions,
          layoutChangePhone, layoutLogout, layoutModifyPassword, layoutPhoneHeader,
          tvCurrentPhoneHint, tvPhone);
    }
    // Example: if every view except tvPhone is present, the last check breaks out with id equal to
    // R.id.tvPhone, and the message ends with its name in the package:type/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
