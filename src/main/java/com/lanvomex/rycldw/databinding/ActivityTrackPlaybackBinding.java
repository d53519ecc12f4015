/*
 * Binds the activity_track_playback layout's LinearLayout root and eight child views, including a
 * WebView and a RecyclerView, to final fields. inflate creates the tree from
 * R.layout.activity_track_playback and passes it to bind. bind can also be called on its own for a
 * tree that already exists. bind checks the children in a fixed order and builds the holder only
 * after all eight are found. The first one it cannot find stops the search with a
 * NullPointerException that names its id.
 */
package com.lanvomex.rycldw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.lanvomex.rycldw.R;

/**
 * Holds references only. Every field is final and set once in the private constructor.
 */
public final class ActivityTrackPlaybackBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final MaterialButton btnList;

  @NonNull
  public final MaterialButton btnMap;

  @NonNull
  public final FrameLayout containerFrame;

  @NonNull
  public final CardView listContainer;

  @NonNull
  public final RecyclerView recyclerHistory;

  @NonNull
  public final TextView tvDate;

  /**
   * Typed as android.webkit.WebView, so the view found under this id must be a WebView or a
   * subclass of it. Otherwise bind throws ClassCastException on assignment.
   */
  @NonNull
  public final WebView webView;

  /**
   * Private, so bind is the only caller, and it passes the eight children in the same order as the
   * fields.
   */
  private ActivityTrackPlaybackBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton btnBack, @NonNull MaterialButton btnList,
      @NonNull MaterialButton btnMap, @NonNull FrameLayout containerFrame,
      @NonNull CardView listContainer, @NonNull RecyclerView recyclerHistory,
      @NonNull TextView tvDate, @NonNull WebView webView) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnList = btnList;
    this.btnMap = btnMap;
    this.containerFrame = containerFrame;
    this.listContainer = listContainer;
    this.recyclerHistory = recyclerHistory;
    this.tvDate = tvDate;
    this.webView = webView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the view that was passed to bind, typed as LinearLayout.
    return rootView;
  }

  @NonNull
  public static ActivityTrackPlaybackBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attaching, so the root has no parent layout params and is
    // left detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTrackPlaybackBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is never left to the inflater. The parent, if given, only provides layout params,
    // and addView attaches afterwards, so attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_track_playback, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTrackPlaybackBinding bind(@NonNull View rootView) {
    int id;
    // Storing each id before its lookup means a break leaves id at the first view that was not
    // found. For example, if btnBack, btnList and btnMap are found but containerFrame is not, the
    // message names containerFrame and the other four are never searched.
    missingId: {
      id = R.id.btnBack;
      // findChildViewById searches the children of rootView, not the root itself, and returns null
      // when rootView is not a ViewGroup. That makes the first check fail and report btnBack.
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnList;
      MaterialButton btnList = ViewBindings.findChildViewById(rootView, id);
      if (btnList == null) {
        break missingId;
      }

      id = R.id.btnMap;
      MaterialButton btnMap = ViewBindings.findChildViewById(rootView, id);
      if (btnMap == null) {
        break missingId;
      }

      id = R.id.containerFrame;
      FrameLayout containerFrame = ViewBindings.findChildViewById(rootView, id);
      if (containerFrame == null) {
        break missingId;
      }

      id = R.id.listContainer;
      CardView listContainer = ViewBindings.findChildViewById(rootView, id);
      if (listContainer == null) {
        break missingId;
      }

      id = R.id.recyclerHistory;
      RecyclerView recyclerHistory = ViewBindings.findChildViewById(rootView, id);
      if (recyclerHistory == null) {
        break missingId;
      }

      id = R.id.tvDate;
      TextView tvDate = ViewBindings.findChildViewById(rootView, id);
      if (tvDate == null) {
        break missingId;
      }

      id = R.id.webView;
      // Last of the eight lookups. Passing it means every local handed to the constructor is
      // non-null.
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      // The layout root must be a LinearLayout, or this cast throws ClassCastException instead of
      // returning a binding.
      return new ActivityTrackPlaybackBinding((LinearLayout) rootView, btnBack, btnList, btnMap,
          containerFrame, listContainer, recyclerHistory, tvDate, webView);
    }
    // Reached only through a break. getResourceName turns the failing id into its
    // package:type/entry name, which is added to the end of the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
