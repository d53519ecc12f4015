/*
 * View binding for the activity_bill layout, rooted at a LinearLayout. It exposes the back image,
 * the empty-state layout, the RecyclerView and its SwipeRefreshLayout, and the range,
 * filter-entry, count, state-message and total views. inflate creates the tree detached from any
 * parent, adds it to the parent only when asked, and passes it to bind. bind resolves the nine
 * children in declaration order and fails fast on the first absent id. The fields are final and
 * set once in the private constructor.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanvomex.rycldw.R;

public final class ActivityBillBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView btnBack;

  @NonNull
  public final LinearLayout layoutBillEmpty;

  @NonNull
  public final RecyclerView rvBills;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final TextView tvBillCurrentRange;

  /**
   * Declared as a LinearLayout; bind looks it up with that type, so the layout must use a
   * LinearLayout for this id.
   */
  @NonNull
  public final LinearLayout tvBillFilterEntry;

  @NonNull
  public final TextView tvBillOrderCount;

  @NonNull
  public final TextView tvBillStateMessage;

  @NonNull
  public final TextView tvBillTotalAmount;

  /**
   * Private; only bind creates instances, and only after all nine lookups returned non-null views.
   */
  private ActivityBillBinding(@NonNull LinearLayout rootView, @NonNull ImageView btnBack,
      @NonNull LinearLayout layoutBillEmpty, @NonNull RecyclerView rvBills,
      @NonNull SwipeRefreshLayout swipeRefresh, @NonNull TextView tvBillCurrentRange,
      @NonNull LinearLayout tvBillFilterEntry, @NonNull TextView tvBillOrderCount,
      @NonNull TextView tvBillStateMessage, @NonNull TextView tvBillTotalAmount) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.layoutBillEmpty = layoutBillEmpty;
    this.rvBills = rvBills;
    this.swipeRefresh = swipeRefresh;
    this.tvBillCurrentRange = tvBillCurrentRange;
    this.tvBillFilterEntry = tvBillFilterEntry;
    this.tvBillOrderCount = tvBillOrderCount;
    this.tvBillStateMessage = tvBillStateMessage;
    this.tvBillTotalAmount = tvBillTotalAmount;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBillBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience form with no parent; the result is detached until the caller adds getRoot().
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBillBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false here, so any attaching happens only on the next step.
    View root = inflater.inflate(R.layout.activity_bill, parent, false);
    if (attachToParent) {
      // Requires a non-null parent when attachToParent is true, otherwise addView throws.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBillBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // The labeled block acts as a single error exit; id is updated before each lookup so it always
    // names the view that broke out.
    missingId: {
      id = R.id.btnBack;
      // Searches below rootView; a view with the same id outside this tree is not found.
      ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.layoutBillEmpty;
      LinearLayout layoutBillEmpty = ViewBindings.findChildViewById(rootView, id);
      if (layoutBillEmpty == null) {
        break missingId;
      }

      id = R.id.rvBills;
      RecyclerView rvBills = ViewBindings.findChildViewById(rootView, id);
      if (rvBills == null) {
        break missingId;
      }

      id = R.id.swipeRefresh;
      SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
        break missingId;
      }

      id = R.id.tvBillCurrentRange;
      TextView tvBillCurrentRange = ViewBindings.findChildViewById(rootView, id);
      if (tvBillCurrentRange == null) {
        break missingId;
      }

      id = R.id.tvBillFilterEntry;
      LinearLayout tvBillFilterEntry = ViewBindings.findChildViewById(rootView, id);
      if (tvBillFilterEntry == null) {
        break missingId;
      }

      id = R.id.tvBillOrderCount;
      TextView tvBillOrderCount = ViewBindings.findChildViewById(rootView, id);
      if (tvBillOrderCount == null) {
        break missingId;
      }

      id = R.id.tvBillStateMessage;
      TextView tvBillStateMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvBillStateMessage == null) {
        break missingId;
      }

      id = R.id.tvBillTotalAmount;
      TextView tvBillTotalAmount = ViewBindings.findChildViewById(rootView, id);
      if (tvBillTotalAmount == null) {
        break missingId;
      }

      // Casts the root to LinearLayout, which must match the layout's top element.
      return new ActivityBillBinding((LinearLayout) rootView, btnBack, layoutBillEmpty, rvBills,
          swipeRefresh, tvBillCurrentRange, tvBillFilterEntry, tvBillOrderCount, tvBillStateMessage,
          tvBillTotalAmount);
    }
    // Turns the numeric id into its full resource name, e.g. "com.lanvomex.rycldw:id/rvBills".
    String missingId = rootView.getResources().getResourceName(id);
    // Throws immediately, so a partially bound object is never returned.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
