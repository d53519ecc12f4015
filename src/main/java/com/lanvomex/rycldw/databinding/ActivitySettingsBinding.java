/*
 * Binds the activity_settings layout to seventeen typed child-view fields and its LinearLayout
 * root. The two inflate methods create the view tree and then call bind. bind can also wrap a tree
 * that already exists. bind looks the children up one at a time in a fixed order, and the first id
 * with no matching view ends the search with a NullPointerException naming that id. The private
 * constructor runs only when all seventeen lookups succeed, so a returned instance never holds a
 * null field.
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
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.lanvomex.rycldw.R;

/**
 * Instances hold references only, and every field is final, so the views an instance points to
 * never change after bind returns.
 */
public final class ActivitySettingsBinding implements ViewBinding {
  /**
   * Private root, reached through getRoot, which returns it typed as LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final MaterialButton btnLogout;

  /**
   * cardDeveloperMode and cardPermissionStatus are typed as androidx CardView, so bind needs the
   * views with those ids to be that class or a subclass of it.
   */
  @NonNull
  public final CardView cardDeveloperMode;

  @NonNull
  public final CardView cardPermissionStatus;

  /**
   * The five layout fields are typed as LinearLayout. The generic lookup in bind casts to that
   * type on assignment, so a view of another type under one of these ids makes bind throw
   * ClassCastException instead of the missing-view exception.
   */
  @NonNull
  public final LinearLayout layoutCheckUpdate;

  @NonNull
  public final LinearLayout layoutClearCache;

  @NonNull
  public final LinearLayout layoutExportLog;

  @NonNull
  public final LinearLayout layoutKeepAliveGuide;

  @NonNull
  public final LinearLayout layoutSystemSettings;

  /**
   * Both switches are MaterialSwitch fields, and each is found by its own id in bind.
   */
  @NonNull
  public final MaterialSwitch switchIndoorPositioning;

  @NonNull
  public final MaterialSwitch switchKalmanFilter;

  /**
   * The six TextView fields are found by id in bind like the other views, and the order they are
   * checked in decides which id a failure reports.
   */
  @NonNull
  public final TextView tvBackgroundPermission;

  @NonNull
  public final TextView tvBatteryPermission;

  @NonNull
  public final TextView tvDeveloperModeUnlocked;

  @NonNull
  public final TextView tvForegroundPermission;

  @NonNull
  public final TextView tvLocationPermission;

  @NonNull
  public final TextView tvPermissionStatusTitle;

  /**
   * Private, so the only way to get an instance is through bind, which passes the views in the
   * same order as the fields.
   */
  private ActivitySettingsBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnBack,
      @NonNull MaterialButton btnLogout, @NonNull CardView cardDeveloperMode,
      @NonNull CardView cardPermissionStatus, @NonNull LinearLayout layoutCheckUpdate,
      @NonNull LinearLayout layoutClearCache, @NonNull LinearLayout layoutExportLog,
      @NonNull LinearLayout layoutKeepAliveGuide, @NonNull LinearLayout layoutSystemSettings,
      @NonNull MaterialSwitch switchIndoorPositioning, @NonNull MaterialSwitch switchKalmanFilter,
      @NonNull TextView tvBackgroundPermission, @NonNull TextView tvBatteryPermission,
      @NonNull TextView tvDeveloperModeUnlocked, @NonNull TextView tvForegroundPermission,
      @NonNull TextView tvLocationPermission, @NonNull TextView tvPermissionStatusTitle) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnLogout = btnLogout;
    this.cardDeveloperMode = cardDeveloperMode;
    this.cardPermissionStatus = cardPermissionStatus;
    this.layoutCheckUpdate = layoutCheckUpdate;
    this.layoutClearCache = layoutClearCache;
    this.layoutExportLog = layoutExportLog;
    this.layoutKeepAliveGuide = layoutKeepAliveGuide;
    this.layoutSystemSettings = layoutSystemSettings;
    this.switchIndoorPositioning = switchIndoorPositioning;
    this.switchKalmanFilter = switchKalmanFilter;
    this.tvBackgroundPermission = tvBackgroundPermission;
    this.tvBatteryPermission = tvBatteryPermission;
    this.tvDeveloperModeUnlocked = tvDeveloperModeUnlocked;
    this.tvForegroundPermission = tvForegroundPermission;
    this.tvLocationPermission = tvLocationPermission;
    this.tvPermissionStatusTitle = tvPermissionStatusTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the root that bind received, cast to LinearLayout.
    return rootView;
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and false, so the root is created without parent layout params
    // and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater always gets false for attaching. A non-null parent only lets the root's layout
    // params be built. addView below attaches when asked, and it needs parent to be non-null when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    int id;
    // Setting id before each lookup is what lets the exception report the right view. A break out
    // of this labeled block skips the constructor with id still pointing at the lookup that
    // returned null.
    missingId: {
      id = R.id.btnBack;
      // findChildViewById walks the children of rootView, so a match on rootView's own id does not
      // count, and a rootView that is not a ViewGroup makes every lookup return null.
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnLogout;
      // Checked in the order the constructor takes its arguments. If btnBack is found but
      // btnLogout is not, the break happens here and no later view is looked up.
      MaterialButton btnLogout = ViewBindings.findChildViewById(rootView, id);
      if (btnLogout == null) {
        break missingId;
      }

      id = R.id.cardDeveloperMode;
      CardView cardDeveloperMode = ViewBindings.findChildViewById(rootView, id);
      if (cardDeveloperMode == null) {
        break missingId;
      }

      id = R.id.cardPermissionStatus;
      CardView cardPermissionStatus = ViewBindings.findChildViewById(rootView, id);
      if (cardPermissionStatus == null) {
        break missingId;
      }

      id = R.id.layoutCheckUpdate;
      LinearLayout layoutCheckUpdate = ViewBindings.findChildViewById(rootView, id);
      if (layoutCheckUpdate == null) {
        break missingId;
      }

      id = R.id.layoutClearCache;
      LinearLayout layoutClearCache = ViewBindings.findChildViewById(rootView, id);
      if (layoutClearCache == null) {
        break missingId;
      }

      id = R.id.layoutExportLog;
      LinearLayout layoutExportLog = ViewBindings.findChildViewById(rootView, id);
      if (layoutExportLog == null) {
        break missingId;
      }

      id = R.id.layoutKeepAliveGuide;
      LinearLayout layoutKeepAliveGuide = ViewBindings.findChildViewById(rootView, id);
      if (layoutKeepAliveGuide == null) {
        break missingId;
      }

      id = R.id.layoutSystemSettings;
      LinearLayout layoutSystemSettings = ViewBindings.findChildViewById(rootView, id);
      if (layoutSystemSettings == null) {
        break missingId;
      }

      id = R.id.switchIndoorPositioning;
      MaterialSwitch switchIndoorPositioning = ViewBindings.findChildViewById(rootView, id);
      if (switchIndoorPositioning == null) {
        break missingId;
      }

      id = R.id.switchKalmanFilter;
      MaterialSwitch switchKalmanFilter = ViewBindings.findChildViewById(rootView, id);
      if (switchKalmanFilter == null) {
        break missingId;
      }

      id = R.id.tvBackgroundPermission;
      TextView tvBackgroundPermission = ViewBindings.findChildViewById(rootView, id);
      if (tvBackgroundPermission == null) {
        break missingId;
      }

      id = R.id.tvBatteryPermission;
      TextView tvBatteryPermission = ViewBindings.findChildViewById(rootView, id);
      if (tvBatteryPermission == null) {
        break missingId;
      }

      id = R.id.tvDeveloperModeUnlocked;
      TextView tvDeveloperModeUnlocked = ViewBindings.findChildViewById(rootView, id);
      if (tvDeveloperModeUnlocked == null) {
        break missingId;
      }

      id = R.id.tvForegroundPermission;
      TextView tvForegroundPermission = ViewBindings.findChildViewById(rootView, id);
      if (tvForegroundPermission == null) {
        break missingId;
      }

      id = R.id.tvLocationPermission;
      TextView tvLocationPermission = ViewBindings.findChildViewById(rootView, id);
      if (tvLocationPermission == null) {
        break missingId;
      }

      // Last of the seventeen lookups. Reaching the return below means every local is non-null.
      id = R.id.tvPermissionStatusTitle;
      TextView tvPermissionStatusTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvPermissionStatusTitle == null) {
        break missingId;
      }

      // The cast needs the layout root to be a LinearLayout. Any other root type throws
      // ClassCastException.
      return new ActivitySettingsBinding((LinearLayout) rootView, btnBack, btnLogout,
          cardDeveloperMode, cardPermissionStatus, layoutCheckUpdate, layoutClearCache,
          layoutExportLog, layoutKeepAliveGuide, layoutSystemSettings, switchIndoorPositioning,
          switchKalmanFilter, tvBackgroundPermission, tvBatteryPermission,
          tvDeveloperModeUnlocked, tvForegroundPermission, tvLocationPermission,
          tvPermissionStatusTitle);
    }
    // getResourceName turns the failing numeric id into its package:type/entry name, which is
    // added to the end of the message. For example, if only tvLocationPermission is absent,
    // sixteen lookups succeed and the message names tvLocationPermission.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
