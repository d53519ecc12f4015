/*
 * Wraps a view tree inflated from R.layout.fragment_mine, whose root must be a FrameLayout, and
 * gives callers a typed, non-null reference to each of its 15 named child views. The inflate
 * overloads build the tree and pass it to bind. bind looks up each child by id and builds the
 * instance only when none is missing; otherwise it throws a NullPointerException naming the first
 * missing id.
 */
package com.lanvomex.rycldw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.lanvomex.rycldw.R;

public final class FragmentMineBinding implements ViewBinding {
  /**
   * Exposed only through getRoot; it is the view bind received, cast to FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout btnDeviceLogin;

  @NonNull
  public final LinearLayout btnPhoneLogin;

  @NonNull
  public final LinearLayout btnSettings;

  /**
   * The only child typed as MaterialCardView, so the view with this id must be that class or a
   * subclass, or binding fails with a ClassCastException.
   */
  @NonNull
  public final MaterialCardView cardWallet;

  @NonNull
  public final LinearLayout layoutLoggedIn;

  @NonNull
  public final LinearLayout layoutNotLoggedIn;

  @NonNull
  public final LinearLayout layoutUseWeb;

  @NonNull
  public final LinearLayout rowMineAbout;

  @NonNull
  public final LinearLayout rowMineDeviceManage;

  @NonNull
  public final LinearLayout rowMineHelp;

  @NonNull
  public final LinearLayout rowMineOrder;

  @NonNull
  public final TextView tvBalance;

  @NonNull
  public final TextView tvDeviceCountSummary;

  @NonNull
  public final TextView tvOrderManagement;

  @NonNull
  public final TextView tvTitle;

  /**
   * Private, so every instance comes from bind with all fields non-null; arguments are positional
   * and 11 of them share the LinearLayout type, so order must match the call in bind.
   */
  private FragmentMineBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout btnDeviceLogin, @NonNull LinearLayout btnPhoneLogin,
      @NonNull LinearLayout btnSettings, @NonNull MaterialCardView cardWallet,
      @NonNull LinearLayout layoutLoggedIn, @NonNull LinearLayout layoutNotLoggedIn,
      @NonNull LinearLayout layoutUseWeb, @NonNull LinearLayout rowMineAbout,
      @NonNull LinearLayout rowMineDeviceManage, @NonNull LinearLayout rowMineHelp,
      @NonNull LinearLayout rowMineOrder, @NonNull TextView tvBalance,
      @NonNull TextView tvDeviceCountSummary, @NonNull TextView tvOrderManagement,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnDeviceLogin = btnDeviceLogin;
    this.btnPhoneLogin = btnPhoneLogin;
    this.btnSettings = btnSettings;
    this.cardWallet = cardWallet;
    this.layoutLoggedIn = layoutLoggedIn;
    this.layoutNotLoggedIn = layoutNotLoggedIn;
    this.layoutUseWeb = layoutUseWeb;
    this.rowMineAbout = rowMineAbout;
    this.rowMineDeviceManage = rowMineDeviceManage;
    this.rowMineHelp = rowMineHelp;
    this.rowMineOrder = rowMineOrder;
    this.tvBalance = tvBalance;
    this.tvDeviceCountSummary = tvDeviceCountSummary;
    this.tvOrderManagement = tvOrderManagement;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    // Returns the same root that bind received, typed as FrameLayout.
    return rootView;
  }

  @NonNull
  public static FragmentMineBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attach, giving a detached root whose layout params come from
    // whatever container it is later added to.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMineBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed only so the inflater can build suitable LayoutParams for the root; false
    // keeps the return value the new root rather than parent.
    View root = inflater.inflate(R.layout.fragment_mine, parent, false);
    // A true attachToParent requires a non-null parent, since addView is called on it before
    // binding.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMineBinding bind(@NonNull View rootView) {
    // Each lookup sets id first so a missing view can be reported by name.
    int id;
    // Any break leaves this block with id set to the id that was not found, skipping the
    // constructor call; only a full pass returns.
    missingId: {
      id = R.id.btnDeviceLogin;
      // findChildViewById gives null when no view below rootView has this id, which sends control
      // to the error path.
      LinearLayout btnDeviceLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnDeviceLogin == null) {
        break missingId;
      }

      id = R.id.btnPhoneLogin;
      LinearLayout btnPhoneLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnPhoneLogin == null) {
        break missingId;
      }

      id = R.id.btnSettings;
      LinearLayout btnSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnSettings == null) {
        break missingId;
      }

      id = R.id.cardWallet;
      MaterialCardView cardWallet = ViewBindings.findChildViewById(rootView, id);
      if (cardWallet == null) {
        break missingId;
      }

      id = R.id.layoutLoggedIn;
      LinearLayout layoutLoggedIn = ViewBindings.findChildViewById(rootView, id);
      if (layoutLoggedIn == null) {
        break missingId;
      }

      id = R.id.layoutNotLoggedIn;
      LinearLayout layoutNotLoggedIn = ViewBindings.findChildViewById(rootView, id);
      if (layoutNotLoggedIn == null) {
        break missingId;
      }

      id = R.id.layoutUseWeb;
      LinearLayout layoutUseWeb = ViewBindings.findChildViewById(rootView, id);
      if (layoutUseWeb == null) {
        break missingId;
      }

      id = R.id.rowMineAbout;
      LinearLayout rowMineAbout = ViewBindings.findChildViewById(rootView, id);
      if (rowMineAbout == null) {
        break missingId;
      }

      id = R.id.rowMineDeviceManage;
      LinearLayout rowMineDeviceManage = ViewBindings.findChildViewById(rootView, id);
      if (rowMineDeviceManage == null) {
        break missingId;
      }

      id = R.id.rowMineHelp;
      LinearLayout rowMineHelp = ViewBindings.findChildViewById(rootView, id);
      if (rowMineHelp == null) {
        break missingId;
      }

      id = R.id.rowMineOrder;
      LinearLayout rowMineOrder = ViewBindings.findChildViewById(rootView, id);
      if (rowMineOrder == null) {
        break missingId;
      }

      id = R.id.tvBalance;
      TextView tvBalance = ViewBindings.findChildViewById(rootView, id);
      if (tvBalance == null) {
        break missingId;
      }

      id = R.id.tvDeviceCountSummary;
      TextView tvDeviceCountSummary = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceCountSummary == null) {
        break missingId;
      }

      id = R.id.tvOrderManagement;
      TextView tvOrderManagement = ViewBindings.findChildViewById(rootView, id);
      if (tvOrderManagement == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      // Last lookup; if several ids were missing, only the first in this order, starting from
      // btnDeviceLogin, is ever reported.
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Runs only after all 15 lookups succeeded; the FrameLayout cast of rootView is checked
      // here, after the children.
      return new FragmentMineBinding((FrameLayout) rootView, btnDeviceLogin, btnPhoneLogin,
          btnSettings, cardWallet, layoutLoggedIn, layoutNotLoggedIn, layoutUseWeb, rowMineAbout,
          rowMineDeviceManage, rowMineHelp, rowMineOrder, tvBalance, tvDeviceCountSummary,
          tvOrderManagement, tvTitle);
    }
    // Resolves the failing numeric id to its resource name, such as one ending in id/tvTitle if
    // that last lookup broke out.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown rather than returning null, so callers never receive or need to check a null binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
