/*
 * Wraps the item_help_divider layout and binds none of its children. The binding only keeps the
 * inflated root, typed as a plain View so that any top-level element type is accepted. Both
 * inflate overloads still end in bind.
 */
package com.lanvomex.rycldw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.lanvomex.rycldw.R;

/**
 * ViewBinding class for item_help_divider.xml.
 */
public final class ItemHelpDividerBinding implements ViewBinding {

    @NonNull
    private final View rootView;

    private ItemHelpDividerBinding(
            @NonNull View rootView
    ) {
        this.rootView = rootView;
    }



    @Override
    @NonNull
    public View getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemHelpDividerBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemHelpDividerBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_help_divider, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemHelpDividerBinding bind(@NonNull View rootView) {
        // Despite the NonNull annotation the argument is checked explicitly. A null fails here
        // with the message rootView instead of producing a binding whose getRoot returns null, and
        // any non-null view passes because no child lookups follow.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        return new ItemHelpDividerBinding(rootView);
    }
}
