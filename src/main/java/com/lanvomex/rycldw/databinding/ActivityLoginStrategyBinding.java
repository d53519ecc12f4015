/*
 * View binding for the login-strategy layout: inflate inflates the layout without attaching it,
 * optionally adds it to a parent by hand, and passes it to bind. bind looks up the four child
 * views by id in a fixed order and either builds the binding or throws naming the first id it
 * could not find. The root and all views are final fields set once in the private constructor.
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
import com.google.android.material.materialswitch.MaterialSwitch;
import com.lanvomex.rycldw.R;

/**
 * Binds activity_login_strategy: back button, device label, the multi-login switch and the save
 * button. Instances come only from bind, so all four views and the root are non-null.
 */
public final class ActivityLoginStrategyBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final MaterialButton btnSave;

  @NonNull
  public final MaterialSwitch switchAllowMultiLogin;

  @NonNull
  public final TextView tvDeviceId;

  private ActivityLoginStrategyBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton btnBack, @NonNull MaterialButton btnSave,
      @NonNull MaterialSwitch switchAllowMultiLogin, @NonNull TextView tvDeviceId) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnSave = btnSave;
    this.switchAllowMultiLogin = switchAllowMultiLogin;
    this.tvDeviceId = tvDeviceId;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the LinearLayout given to bind, which is the inflated layout root itself, not a
    // container around it.
    return rootView;
  }

  @NonNull
  public static ActivityLoginStrategyBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflating with no parent means the root's layout params are not resolved against any parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginStrategyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the returned view is the root of the layout, which bind expects.
    // Attaching is done by hand below.
    View root = inflater.inflate(R.layout.activity_login_strategy, parent, false);
    // Requires a non-null parent when attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginStrategyBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    // The block either returns a binding at its end or is left by a break, so the code after it
    // runs only when a view is missing.
    missingId: {
      id = R.id.btnBack;
      // Only descendants of rootView are searched, never rootView itself.
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      // id is overwritten before each lookup, so at a break it always holds the id of the view
      // that was being searched.
      id = R.id.btnSave;
      MaterialButton btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.switchAllowMultiLogin;
      MaterialSwitch switchAllowMultiLogin = ViewBindings.findChildViewById(rootView, id);
      if (switchAllowMultiLogin == null) {
        break missingId;
      }

      id = R.id.tvDeviceId;
      TextView tvDeviceId = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceId == null) {
        break missingId;
      }

      // Throws ClassCastException if the root of the layout is not a LinearLayout.
      return new ActivityLoginStrategyBinding((LinearLayout) rootView, btnBack, btnSave,
          switchAllowMultiLogin, tvDeviceId);
    }
    // Names only the first view, in lookup order, that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    // Example: if switchAllowMultiLogin is absent, btnBack and btnSave are found, the break leaves
    // id at R.id.switchAllowMultiLogin, and the message names that resource.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
