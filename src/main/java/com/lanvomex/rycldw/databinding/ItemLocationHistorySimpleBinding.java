/*
 * Gives typed access to the item_location_history_simple layout: a CardView root, a LinearLayout
 * found by badgeReceived, and three TextViews found by tvLocation, tvSatellite and tvSendTime.
 * inflate passes the new view to bind, which checks every child before constructing the binding.
 */
package com.lanvomex.rycldw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanvomex.rycldw.R;

/**
 * ViewBinding class for item_location_history_simple.xml.
 */
public final class ItemLocationHistorySimpleBinding implements ViewBinding {

    @NonNull
    private final CardView rootView;


    /**
     * Typed as LinearLayout rather than TextView, so it cannot take text directly.
     */
    @NonNull
    public final LinearLayout badgeReceived;

    @NonNull
    public final TextView tvLocation;

    @NonNull
    public final TextView tvSatellite;

    @NonNull
    public final TextView tvSendTime;

    private ItemLocationHistorySimpleBinding(
            @NonNull CardView rootView,
            @NonNull LinearLayout badgeReceived,
            @NonNull TextView tvLocation,
            @NonNull TextView tvSatellite,
            @NonNull TextView tvSendTime) {
        this.rootView = rootView;
        this.badgeReceived = badgeReceived;
        this.tvLocation = tvLocation;
        this.tvSatellite = tvSatellite;
        this.tvSendTime = tvSendTime;
    }



    @Override
    @NonNull
    public CardView getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemLocationHistorySimpleBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemLocationHistorySimpleBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Inflates detached and attaches by hand only on request. If attachToParent is true and
        // parent is null, the call throws at addView.
        View root = inflater.inflate(R.layout.item_location_history_simple, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemLocationHistorySimpleBinding bind(@NonNull View rootView) {

        // badgeReceived is checked first, so it is the one named when several children are
        // missing.
        int id = R.id.badgeReceived;
        LinearLayout badgeReceived = ViewBindings.findChildViewById(rootView, id);
        if (badgeReceived == null) {
            throw new NullPointerException(
                    "Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        // R.id constants are shared across the app, so tvLocation here is the same integer that
        // ItemLocationHistoryBinding uses. The search is limited to views under rootView, so the
        // two layouts do not clash as long as each binding receives its own layout's root.
        id = R.id.tvLocation;
        TextView tvLocation = ViewBindings.findChildViewById(rootView, id);
        if (tvLocation == null) {
            throw new NullPointerException(
                    "Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = R.id.tvSatellite;
        TextView tvSatellite = ViewBindings.findChildViewById(rootView, id);
        if (tvSatellite == null) {
            throw new NullPointerException(
                    "Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = R.id.tvSendTime;
        TextView tvSendTime = ViewBindings.findChildViewById(rootView, id);
        if (tvSendTime == null) {
            throw new NullPointerException(
                    "Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        // Throws ClassCastException unless rootView is a CardView.
        return new ItemLocationHistorySimpleBinding((CardView) rootView,
                badgeReceived, tvLocation, tvSatellite, tvSendTime);
    }
}
