/*
 * Binds the dialog_bill_filter layout. It holds confirm and reset text views, a RecyclerView of
 * months, a range picker with from and to text views, and two tabs. Each tab is a wrapping
 * LinearLayout with a label and an indicator View. inflate produces the root and hands it to bind,
 * which resolves twelve ids one after another. If all twelve are found it returns the binding; at
 * the first absent id it throws a NullPointerException carrying that id's resource name. Showing
 * the dialog and wiring clicks are left to callers.
 */
package com.lanvomex.rycldw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanvomex.rycldw.R;

public final class DialogBillFilterBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Bound as a TextView, so this id may sit on any TextView subclass in the layout; the click
   * behaviour, if any, is set by the caller.
   */
  @NonNull
  public final TextView btnBillFilterConfirm;

  @NonNull
  public final TextView btnBillFilterReset;

  @NonNull
  public final LinearLayout layoutRangePicker;

  /**
   * Only the reference is bound here; the adapter and layout manager have to be attached by
   * whoever uses this binding.
   */
  @NonNull
  public final RecyclerView rvBillMonths;

  /**
   * Declared as plain View, so any element that carries this id passes the cast, whatever its
   * type.
   */
  @NonNull
  public final View tabMonthIndicator;

  @NonNull
  public final TextView tabMonthLabel;

  @NonNull
  public final LinearLayout tabMonthWrap;

  /**
   * Like tabMonthIndicator, typed only as View, so the layout can change the element type without
   * breaking bind.
   */
  @NonNull
  public final View tabRangeIndicator;

  @NonNull
  public final TextView tabRangeLabel;

  /**
   * Paired with tabMonthWrap; each tab's wrapper, label and indicator are separate fields, so the
   * two tabs can be styled independently.
   */
  @NonNull
  public final LinearLayout tabRangeWrap;

  @NonNull
  public final TextView tvRangeFrom;

  @NonNull
  public final TextView tvRangeTo;

  private DialogBillFilterBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnBillFilterConfirm, @NonNull TextView btnBillFilterReset,
      @NonNull LinearLayout layoutRangePicker, @NonNull RecyclerView rvBillMonths,
      @NonNull View tabMonthIndicator, @NonNull TextView tabMonthLabel,
      @NonNull LinearLayout tabMonthWrap, @NonNull View tabRangeIndicator,
      @NonNull TextView tabRangeLabel, @NonNull LinearLayout tabRangeWrap,
      @NonNull TextView tvRangeFrom, @NonNull TextView tvRangeTo) {
    this.rootView = rootView;
    this.btnBillFilterConfirm = btnBillFilterConfirm;
    this.btnBillFilterReset = btnBillFilterReset;
    this.layoutRangePicker = layoutRangePicker;
    this.rvBillMonths = rvBillMonths;
    this.tabMonthIndicator = tabMonthIndicator;
    this.tabMonthLabel = tabMonthLabel;
    this.tabMonthWrap = tabMonthWrap;
    this.tabRangeIndicator = tabRangeIndicator;
    this.tabRangeLabel = tabRangeLabel;
    this.tabRangeWrap = tabRangeWrap;
    this.tvRangeFrom = tvRangeFrom;
    this.tvRangeTo = tvRangeTo;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogBillFilterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogBillFilterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used only for layout params during inflation; the explicit addView below is the
    // only place the root gets attached.
    View root = inflater.inflate(R.layout.dialog_bill_filter, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogBillFilterBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The twelve lookups follow the field order, so if both tabRangeLabel and tvRangeTo are
    // missing, the error names tabRangeLabel, because the block is left at its check first.
    missingId: {
      id = R.id.btnBillFilterConfirm;
      TextView btnBillFilterConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnBillFilterConfirm == null) {
        break missingId;
      }

      id = R.id.btnBillFilterReset;
      TextView btnBillFilterReset = ViewBindings.findChildViewById(rootView, id);
      if (btnBillFilterReset == null) {
        break missingId;
      }

      id = R.id.layoutRangePicker;
      LinearLayout layoutRangePicker = ViewBindings.findChildViewById(rootView, id);
      if (layoutRangePicker == null) {
        break missingId;
      }

      id = R.id.rvBillMonths;
      RecyclerView rvBillMonths = ViewBindings.findChildViewById(rootView, id);
      if (rvBillMonths == null) {
        break missingId;
      }

      id = R.id.tabMonthIndicator;
      View tabMonthIndicator = ViewBindings.findChildViewById(rootView, id);
      if (tabMonthIndicator == null) {
        break missingId;
      }

      id = R.id.tabMonthLabel;
      TextView tabMonthLabel = ViewBindings.findChildViewById(rootView, id);
      if (tabMonthLabel == null) {
        break missingId;
      }

      id = R.id.tabMonthWrap;
      LinearLayout tabMonthWrap = ViewBindings.findChildViewById(rootView, id);
      if (tabMonthWrap == null) {
        break missingId;
      }

      id = R.id.tabRangeIndicator;
      View tabRangeIndicator = ViewBindings.findChildViewById(rootView, id);
      if (tabRangeIndicator == null) {
        break missingId;
      }

      id = R.id.tabRangeLabel;
      TextView tabRangeLabel = ViewBindings.findChildViewById(rootView, id);
      if (tabRangeLabel == null) {
        break missingId;
      }

      id = R.id.tabRangeWrap;
      LinearLayout tabRangeWrap = ViewBindings.findChildViewById(rootView, id);
      if (tabRangeWrap == null) {
        break missingId;
      }

      id = R.id.tvRangeFrom;
      TextView tvRangeFrom = ViewBindings.findChildViewById(rootView, id);
      if (tvRangeFrom == null) {
        break missingId;
      }

      id = R.id.tvRangeTo;
      TextView tvRangeTo = ViewBindings.findChildViewById(rootView, id);
      if (tvRangeTo == null) {
        break missingId;
      }

      // Reached only when all twelve lookups returned non-null; the arguments must keep the
      // constructor's parameter order, since several neighbouring parameters share the TextView or
      // LinearLayout type.
      return new DialogBillFilterBinding((LinearLayout) rootView, btnBillFilterConfirm,
          btnBillFilterReset, layoutRangePicker, rvBillMonths, tabMonthIndicator, tabMonthLabel,
          tabMonthWrap, tabRangeIndicator, tabRangeLabel, tabRangeWrap, tvRangeFrom, tvRangeTo);
    }
    // getResourceName turns the int id back into its package:type/entry name, so the exception
    // shows which view is missing rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
