/*
 * Binds the dialog_privacy_policy layout, a LinearLayout root with one text view. inflate builds
 * the layout and hands its root to bind, which returns the binding or throws a
 * NullPointerException if that view is missing.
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

public final class DialogPrivacyPolicyBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvPrivacyContent;

  private DialogPrivacyPolicyBinding(@NonNull LinearLayout rootView,
      @NonNull TextView tvPrivacyContent) {
    this.rootView = rootView;
    this.tvPrivacyContent = tvPrivacyContent;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPrivacyPolicyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPrivacyPolicyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // As in the other bindings, the inflater never attaches; addView below attaches the root only
    // when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_privacy_policy, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPrivacyPolicyBinding bind(@NonNull View rootView) {
    // With a single required view, there is no labeled block; the check throws directly, with a
    // message in the same form as the other bindings.
    int id = R.id.tvPrivacyContent;
    TextView tvPrivacyContent = ViewBindings.findChildViewById(rootView, id);
    if (tvPrivacyContent == null) {
      throw new NullPointerException("Missing required view with ID: ".concat(
          rootView.getResources().getResourceName(id)));
    }

    // The cast runs only after the text view was found, so a non-LinearLayout root fails here with
    // a ClassCastException.
    return new DialogPrivacyPolicyBinding((LinearLayout) rootView, tvPrivacyContent);
  }
}
