/*
 * Binds item_bill_month, a layout whose root is itself a single TextView, so the same view serves
 * as both getRoot and tvBillMonthItem and no child lookup is needed.
 */
package com.lanvomex.rycldw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.lanvomex.rycldw.R;

public final class ItemBillMonthBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView tvBillMonthItem;

  private ItemBillMonthBinding(@NonNull TextView rootView, @NonNull TextView tvBillMonthItem) {
    this.rootView = rootView;
    this.tvBillMonthItem = tvBillMonthItem;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemBillMonthBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemBillMonthBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_bill_month, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemBillMonthBinding bind(@NonNull View rootView) {
    // The @NonNull annotation is not enforced at runtime, so this check makes a null argument fail
    // with the message rootView before the cast.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The root is cast directly, so a root of another class throws a ClassCastException, and both
    // constructor arguments end up as the same object.
    TextView tvBillMonthItem = (TextView) rootView;

    return new ItemBillMonthBinding((TextView) rootView, tvBillMonthItem);
  }
}
