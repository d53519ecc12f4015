/*
 * Gives typed access to the item_device_manager layout: a CardView root plus eleven required
 * children, namely a CheckBox, an ImageView, a FrameLayout, an inner LinearLayout and seven
 * TextViews. The inflate overloads build the view hierarchy and hand it to bind. bind looks each
 * child up by id, throws on the first one missing, then casts the root and creates the binding
 * through the private constructor. All fields are final and set once, so a binding always refers
 * to the views of a single inflation.
 */
package com.lanvomex.rycldw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanvomex.rycldw.R;

/**
 * ViewBinding class for item_device_manager.xml.
 */
public final class ItemDeviceManagerBinding implements ViewBinding {

    /**
     * Private, and returned by getRoot with the narrower CardView type, so callers need no cast to
     * use card-specific methods.
     */
    @NonNull
    private final CardView rootView;


    @NonNull
    public final CheckBox cbItemSelect;

    @NonNull
    public final ImageView ivChevron;

    @NonNull
    public final FrameLayout layoutDeviceIcon;

    /**
     * Not the root: this LinearLayout is found by id under the CardView, while getRoot returns the
     * CardView itself, so code must not mix up the two.
     */
    @NonNull
    public final LinearLayout layoutItemRoot;

    @NonNull
    public final TextView tvDeviceIcon;

    @NonNull
    public final TextView tvDeviceNumberLine;

    @NonNull
    public final TextView tvDeviceTitle;

    @NonNull
    public final TextView tvExpirationLine;

    @NonNull
    public final TextView tvOnlineBadge;

    @NonNull
    public final TextView tvOnlineOrLastLine;

    @NonNull
    public final TextView tvSessionAction;

    /**
     * Private, so bind is the only path that creates a binding, and bind runs every null check
     * first. The argument order here must match the call at the end of bind.
     */
    private ItemDeviceManagerBinding(
            @NonNull CardView rootView,
            @NonNull CheckBox cbItemSelect,
            @NonNull ImageView ivChevron,
            @NonNull FrameLayout layoutDeviceIcon,
            @NonNull LinearLayout layoutItemRoot,
            @NonNull TextView tvDeviceIcon,
            @NonNull TextView tvDeviceNumberLine,
            @NonNull TextView tvDeviceTitle,
            @NonNull TextView tvExpirationLine,
            @NonNull TextView tvOnlineBadge,
            @NonNull TextView tvOnlineOrLastLine,
            @NonNull TextView tvSessionAction) {
        this.rootView = rootView;
        this.cbItemSelect = cbItemSelect;
        this.ivChevron = ivChevron;
        this.layoutDeviceIcon = layoutDeviceIcon;
        this.layoutItemRoot = layoutItemRoot;
        this.tvDeviceIcon = tvDeviceIcon;
        this.tvDeviceNumberLine = tvDeviceNumberLine;
        this.tvDeviceTitle = tvDeviceTitle;
        this.tvExpirationLine = tvExpirationLine;
        this.tvOnlineBadge = tvOnlineBadge;
        this.tvOnlineOrLastLine = tvOnlineOrLastLine;
        this.tvSessionAction = tvSessionAction;
    }



    @Override
    @NonNull
    public CardView getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemDeviceManagerBinding inflate(@NonNull LayoutInflater inflater) {
        // A null parent gives the inflated root no parent layout parameters. Because
        // attachToParent is false, the addView branch that would dereference parent is skipped.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemDeviceManagerBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // attachToRoot is always false so that inflate returns the card rather than parent, and
        // attaching follows only when asked. Calling with attachToParent true and a null parent
        // throws NullPointerException at addView.
        View root = inflater.inflate(R.layout.item_device_manager, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemDeviceManagerBinding bind(@NonNull View rootView) {

        // Children are checked in field order, starting with cbItemSelect. When several are
        // missing, only the first in this order is named in the exception, and later ones show up
        // only on a following call.
        int id = R.id.cbItemSelect;
        // findChildViewById has a generic return type. A view with this id but of a different
        // class therefore fails with ClassCastException at this assignment, before it reaches the
        // null check.
        CheckBox cbItemSelect = ViewBindings.findChildViewById(rootView, id);
        if (cbItemSelect == null) {
            throw new NullPointerException(
                    "Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = R.id.ivChevron;
        ImageView ivChevron = ViewBindings.findChildViewById(rootView, id);
        if (ivChevron == null) {
            throw new NullPointerException(
                    "Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = R.id.layoutDeviceIcon;
        FrameLayout layoutDeviceIcon = ViewBindings.findChildViewById(rootView, id);
        if (layoutDeviceIcon == null) {
            throw new NullPointerException(
                    "Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = R.id.layoutItemRoot;
        // Containers are looked up exactly like leaf widgets, so this LinearLayout must sit under
        // the CardView root.
        LinearLayout layoutItemRoot = ViewBindings.findChildViewById(rootView, id);
        if (layoutItemRoot == null) {
            throw new NullPointerException(
                    "Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = R.id.tvDeviceIcon;
        TextView tvDeviceIcon = ViewBindings.findChildViewById(rootView, id);
        if (tvDeviceIcon == null) {
            throw new NullPointerException(
                    "Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = R.id.tvDeviceNumberLine;
        TextView tvDeviceNumberLine = ViewBindings.findChildViewById(rootView, id);
        if (tvDeviceNumberLine == null) {
            throw new NullPointerException(
                    "Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = R.id.tvDeviceTitle;
        TextView tvDeviceTitle = ViewBindings.findChildViewById(rootView, id);
        if (tvDeviceTitle == null) {
            throw new NullPointerException(
                    "Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = R.id.tvExpirationLine;
        TextView tvExpirationLine = ViewBindings.findChildViewById(rootView, id);
        if (tvExpirationLine == null) {
            throw new NullPointerException(
                    "Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = R.id.tvOnlineBadge;
        TextView tvOnlineBadge = ViewBindings.findChildViewById(rootView, id);
        if (tvOnlineBadge == null) {
            throw new NullPointerException(
                    "Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = R.id.tvOnlineOrLastLine;
        TextView tvOnlineOrLastLine = ViewBindings.findChildViewById(rootView, id);
        if (tvOnlineOrLastLine == null) {
            throw new NullPointerException(
                    "Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = R.id.tvSessionAction;
        TextView tvSessionAction = ViewBindings.findChildViewById(rootView, id);
        if (tvSessionAction == null) {
            throw new NullPointerException(
                    "Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        // The root cast throws ClassCastException unless rootView is a CardView. The eleven
        // children follow in constructor parameter order.
        return new ItemDeviceManagerBinding((CardView) rootView,
                cbItemSelect, ivChevron, layoutDeviceIcon, layoutItemRoot, tvDeviceIcon,
                tvDeviceNumberLine, tvDeviceTitle, tvExpirationLine, tvOnlineBadge,
                tvOnlineOrLastLine, tvSessionAction);
    }
}
