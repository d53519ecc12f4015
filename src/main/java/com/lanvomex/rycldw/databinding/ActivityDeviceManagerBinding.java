/*
 * Gives typed access to the views of the activity_device_manager layout, including a RecyclerView,
 * a Material TabLayout and Material buttons. inflate creates the view tree from that layout and
 * passes its root to bind; bind can also be called directly on a tree inflated elsewhere. bind
 * resolves fourteen views by id one after another and builds a binding only when all exist,
 * otherwise it throws a NullPointerException naming the first missing id.
 */
package com.lanvomex.rycldw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.tabs.TabLayout;
import com.lanvomex.rycldw.R;

/**
 * Fields are final and assigned once, so each instance describes exactly one inflated tree; a
 * fresh inflate gives a separate binding.
 */
public final class ActivityDeviceManagerBinding implements ViewBinding {
  /**
   * The bound root, kept private and handed out by getRoot; bind casts it to LinearLayout before
   * storing it.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Public view fields mirror the ids of the same names and are filled once in bind, so reading
   * them is a plain field access.
   */
  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final MaterialButton btnBatchRenewal;

  @NonNull
  public final MaterialButton btnBatchSelect;

  @NonNull
  public final CheckBox cbSelectAll;

  @NonNull
  public final EditText etSearchDevice;

  @NonNull
  public final LinearLayout layoutAddDevice;

  @NonNull
  public final LinearLayout layoutBatchActionBar;

  @NonNull
  public final LinearLayout layoutTimeWindowFilter;

  @NonNull
  public final RecyclerView recyclerDevices;

  @NonNull
  public final TabLayout tabDeviceFilter;

  @NonNull
  public final TextView tvSelectedCount;

  @NonNull
  public final TextView tvWindowOneMonth;

  @NonNull
  public final TextView tvWindowSevenDays;

  @NonNull
  public final TextView tvWindowTwoMonths;

  /**
   * Only bind calls this private constructor, and it does so after checking every argument against
   * null.
   */
  private ActivityDeviceManagerBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnBack,
      @NonNull MaterialButton btnBatchRenewal, @NonNull MaterialButton btnBatchSelect,
      @NonNull CheckBox cbSelectAll, @NonNull EditText etSearchDevice,
      @NonNull LinearLayout layoutAddDevice, @NonNull LinearLayout layoutBatchActionBar,
      @NonNull LinearLayout layoutTimeWindowFilter, @NonNull RecyclerView recyclerDevices,
      @NonNull TabLayout tabDeviceFilter, @NonNull TextView tvSelectedCount,
      @NonNull TextView tvWindowOneMonth, @NonNull TextView tvWindowSevenDays,
      @NonNull TextView tvWindowTwoMonths) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnBatchRenewal = btnBatchRenewal;
    this.btnBatchSelect = btnBatchSelect;
    this.cbSelectAll = cbSelectAll;
    this.etSearchDevice = etSearchDevice;
    this.layoutAddDevice = layoutAddDevice;
    this.layoutBatchActionBar = layoutBatchActionBar;
    this.layoutTimeWindowFilter = layoutTimeWindowFilter;
    this.recyclerDevices = recyclerDevices;
    this.tabDeviceFilter = tabDeviceFilter;
    this.tvSelectedCount = tvSelectedCount;
    this.tvWindowOneMonth = tvWindowOneMonth;
    this.tvWindowSevenDays = tvWindowSevenDays;
    this.tvWindowTwoMonths = tvWindowTwoMonths;
  }

  /**
   * Returns the root under which the other fields were found, for the caller to attach or display.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Delegates with a null parent and no attaching, so the returned root has no parent-derived
   * layout parameters until the caller adds it somewhere.
   */
  @NonNull
  public static ActivityDeviceManagerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDeviceManagerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach even when attachToParent is true, because attaching there
    // would make it return the parent instead of the layout root that bind needs.
    View root = inflater.inflate(R.layout.activity_device_manager, parent, false);
    // The manual addView does the attaching afterwards; attachToParent true with a null parent
    // ends in a NullPointerException here.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDeviceManagerBinding bind(@NonNull View rootView) {
    // Set before each lookup, so when control leaves the block early it identifies the view that
    // could not be found.
    int id;
    // A break out of this block skips all later lookups and the constructor and lands on the error
    // path.
    missingId: {
      id = R.id.btnBack;
      // Returns null when no descendant of rootView has this id, which triggers the break below.
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      // The search order follows the constructor parameters; only the first absent view is ever
      // reported, even if later ones are missing too.
      id = R.id.btnBatchRenewal;
      MaterialButton btnBatchRenewal = ViewBindings.findChildViewById(rootView, id);
      if (btnBatchRenewal == null) {
        break missingId;
      }

      id = R.id.btnBatchSelect;
      MaterialButton btnBatchSelect = ViewBindings.findChildViewById(rootView, id);
      if (btnBatchSelect == null) {
        break missingId;
      }

      id = R.id.cbSelectAll;
      CheckBox cbSelectAll = ViewBindings.findChildViewById(rootView, id);
      if (cbSelectAll == null) {
        break missingId;
      }

      id = R.id.etSearchDevice;
      EditText etSearchDevice = ViewBindings.findChildViewById(rootView, id);
      if (etSearchDevice == null) {
        break missingId;
      }

      id = R.id.layoutAddDevice;
      LinearLayout layoutAddDevice = ViewBindings.findChildViewById(rootView, id);
      if (layoutAddDevice == null) {
        break missingId;
      }

      id = R.id.layoutBatchActionBar;
      LinearLayout layoutBatchActionBar = ViewBindings.findChildViewById(rootView, id);
      if (layoutBatchActionBar == null) {
        break missingId;
      }

      id = R.id.layoutTimeWindowFilter;
      LinearLayout layoutTimeWindowFilter = ViewBindings.findChildViewById(rootView, id);
      if (layoutTimeWindowFilter == null) {
        break missingId;
      }

      id = R.id.recyclerDevices;
      RecyclerView recyclerDevices = ViewBindings.findChildViewById(rootView, id);
      if (recyclerDevices == null) {
        break missingId;
      }

      id = R.id.tabDeviceFilter;
      TabLayout tabDeviceFilter = ViewBindings.findChildViewById(rootView, id);
      if (tabDeviceFilter == null) {
        break missingId;
      }

      id = R.id.tvSelectedCount;
      TextView tvSelectedCount = ViewBindings.findChildViewById(rootView, id);
      if (tvSelectedCount == null) {
        break missingId;
      }

      id = R.id.tvWindowOneMonth;
      TextView tvWindowOneMonth = ViewBindings.findChildViewById(rootView, id);
      if (tvWindowOneMonth == null) {
        break missingId;
      }

      id = R.id.tvWindowSevenDays;
      TextView tvWindowSevenDays = ViewBindings.findChildViewById(rootView, id);
      if (tvWindowSevenDays == null) {
        break missingId;
      }

      id = R.id.tvWindowTwoMonths;
      TextView tvWindowTwoMonths = ViewBindings.findChildViewById(rootView, id);
      if (tvWindowTwoMonths == null) {
        break missingId;
      }

      // Runs only when all fourteen views were found; a root that is not a LinearLayout fails this
      // cast with a ClassCastException.
      return new ActivityDeviceManagerBinding((LinearLayout) rootView, btnBack, btnBatchRenewal,
          btnBatchSelect, cbSelectAll, etSearchDevice, layoutAddDevice, layoutBatchActionBar,
          layoutTimeWindowFilter, recyclerDevices, tabDeviceFilter, tvSelectedCount,
          tvWindowOneMonth, tvWindowSevenDays, tvWindowTwoMonths);
    }
    // getResourceName yields a package:type/entry name. Example: if the first eleven lookups
    // succeed and tvWindowOneMonth is absent, id holds R.id.tvWindowOneMonth and the message ends
    // in id/tvWindowOneMonth.
    String missingId = rootView.getResources().getResourceName(id);
    // The exception replaces a null return, so a binding with a missing view can never reach a
    // caller.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
