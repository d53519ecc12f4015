/*
 * Gives typed access to the item_help_row layout: a LinearLayout root, a FrameLayout found by the
 * id iconBg and a TextView found by tvTitle. Inflation always goes through bind. bind checks both
 * children and casts the root before the private constructor stores them.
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

import com.lanvomex.rycldw.R;

/**
 * ViewBinding class for item_help_row.xml.
 */
public final class ItemHelpRowBinding implements ViewBinding {

    @NonNull
    private final LinearLayout rootView;


    @NonNull
    public final FrameLayout iconBg;

    @NonNull
    public final TextView tvTitle;

    private ItemHelpRowBinding(
            @NonNull LinearLayout rootView,
            @NonNull FrameLayout iconBg,
            @NonNull TextView tvTitle) {
        this.rootView = rootView;
        this.iconBg = iconBg;
        this.tvTitle = tvTitle;
    }



    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemHelpRowBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemHelpRowBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Inflates detached so the layout's own root is returned, and adds it to parent only when
        // attachToParent is true. That case needs a non-null parent.
        View root = inflater.inflate(R.layout.item_help_row, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemHelpRowBinding bind(@NonNull View rootView) {

        // iconBg is checked before tvTitle, so if both are absent the exception names iconBg.
        int id = R.id.iconBg;
        FrameLayout iconBg = ViewBindings.findChildViewById(rootView, id);
        if (iconBg == null) {
            throw new NullPointerException(
                    "Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = R.id.tvTitle;
        TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
        if (tvTitle == null) {
            throw new NullPointerException(
                    "Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        // Fails with ClassCastException if rootView is not a LinearLayout.
        return new ItemHelpRowBinding((LinearLayout) rootView,
                iconBg, tvTitle);
    }
}
