/*
 * Gives typed access to the item_location_history layout: a CardView root and thirteen required
 * children, made up of seven TextViews, three FrameLayouts and three ImageViews. The inflate
 * overloads create the hierarchy and pass it to bind. bind resolves each child by id, stops at the
 * first missing one, then casts the root and hands everything to the private constructor. The chip
 * and icon views come in Mgmt, Server1 and Server2 variants, while badge views exist only for
 * Server1 and Server2.
 */
package com.lanvomex.rycldw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanvomex.rycldw.R;

/**
 * ViewBinding class for item_location_history.xml.
 */
public final class ItemLocationHistoryBinding implements ViewBinding {

    /**
     * Held privately and exposed through getRoot as a CardView.
     */
    @NonNull
    private final CardView rootView;


    @NonNull
    public final TextView badgeServer1;

    @NonNull
    public final TextView badgeServer2;

    /**
     * chipMgmt, chipServer1 and chipServer2 are FrameLayouts. Each has an ImageView counterpart
     * whose name uses icon in place of chip.
     */
    @NonNull
    public final FrameLayout chipMgmt;

    @NonNull
    public final FrameLayout chipServer1;

    @NonNull
    public final FrameLayout chipServer2;

    @NonNull
    public final ImageView iconMgmt;

    @NonNull
    public final ImageView iconServer1;

    @NonNull
    public final ImageView iconServer2;

    @NonNull
    public final TextView tvAccuracy;

    @NonNull
    public final TextView tvLocation;

    @NonNull
    public final TextView tvReportId;

    @NonNull
    public final TextView tvSatellite;

    @NonNull
    public final TextView tvSendTime;

    /**
     * Several parameters share a type, so the compiler cannot catch a swapped pair such as
     * badgeServer1 and badgeServer2 or two of the TextViews. The order must stay aligned with the
     * call at the end of bind, which uses the same alphabetical order.
     */
    private ItemLocationHistoryBinding(
            @NonNull CardView rootView,
            @NonNull TextView badgeServer1,
            @NonNull TextView badgeServer2,
            @NonNull FrameLayout chipMgmt,
            @NonNull FrameLayout chipServer1,
            @NonNull FrameLayout chipServer2,
            @NonNull ImageView iconMgmt,
            @NonNull ImageView iconServer1,
            @NonNull ImageView iconServer2,
            @NonNull TextView tvAccuracy,
            @NonNull TextView tvLocation,
            @NonNull TextView tvReportId,
            @NonNull TextView tvSatellite,
            @NonNull TextView tvSendTime) {
        this.rootView = rootView;
        this.badgeServer1 = badgeServer1;
        this.badgeServer2 = badgeServer2;
        this.chipMgmt = chipMgmt;
        this.chipServer1 = chipServer1;
        this.chipServer2 = chipServer2;
        this.iconMgmt = iconMgmt;
        this.iconServer1 = iconServer1;
        this.iconServer2 = iconServer2;
        this.tvAccuracy = tvAccuracy;
        this.tvLocation = tvLocation;
        this.tvReportId = tvReportId;
        this.tvSatellite = tvSatellite;
        this.tvSendTime = tvSendTime;
    }



    @Override
    @NonNull
    public CardView getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemLocationHistoryBinding inflate(@NonNull LayoutInflater inflater) {
        // Delegates with a null parent and no attachment, so the root gets no parent layout
        // parameters.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemLocationHistoryBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Inflating with attachToRoot false returns the card itself. parent supplies only layout
        // parameters unless attachToParent asks for addView, which then requires a non-null
        // parent.
        View root = inflater.inflate(R.layout.item_location_history, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemLocationHistoryBinding bind(@NonNull View rootView) {

        // Lookups run alphabetically, starting with badgeServer1. Each miss throws
        // NullPointerException carrying the name from getResourceName, so the message names the
        // first id this layout lacks.
        int id = R.id.badgeServer1;
        // Because findChildViewById has a generic return type, a view of the wrong class under
        // this id throws ClassCastException at the assignment rather than returning null.
        TextView badgeServer1 = ViewBindings.findChildViewById(rootView, id);
        if (badgeServer1 == null) {
            throw new NullPointerException(
                    "Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = R.id.badgeServer2;
        TextView badgeServer2 = ViewBindings.findChildViewById(rootView, id);
        if (badgeServer2 == null) {
            throw new NullPointerException(
                    "Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = R.id.chipMgmt;
        FrameLayout chipMgmt = ViewBindings.findChildViewById(rootView, id);
        if (chipMgmt == null) {
            throw new NullPointerException(
                    "Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = R.id.chipServer1;
        FrameLayout chipServer1 = ViewBindings.findChildViewById(rootView, id);
        if (chipServer1 == null) {
            throw new NullPointerException(
                    "Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = R.id.chipServer2;
        FrameLayout chipServer2 = ViewBindings.findChildViewById(rootView, id);
        if (chipServer2 == null) {
            throw new NullPointerException(
                    "Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        // The three ImageViews are resolved after the FrameLayouts, keeping alphabetical order.
        id = R.id.iconMgmt;
        ImageView iconMgmt = ViewBindings.findChildViewById(rootView, id);
        if (iconMgmt == null) {
            throw new NullPointerException(
                    "Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = R.id.iconServer1;
        ImageView iconServer1 = ViewBindings.findChildViewById(rootView, id);
        if (iconServer1 == null) {
            throw new NullPointerException(
                    "Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = R.id.iconServer2;
        ImageView iconServer2 = ViewBindings.findChildViewById(rootView, id);
        if (iconServer2 == null) {
            throw new NullPointerException(
                    "Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = R.id.tvAccuracy;
        TextView tvAccuracy = ViewBindings.findChildViewById(rootView, id);
        if (tvAccuracy == null) {
            throw new NullPointerException(
                    "Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = R.id.tvLocation;
        TextView tvLocation = ViewBindings.findChildViewById(rootView, id);
        if (tvLocation == null) {
            throw new NullPointerException(
                    "Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = R.id.tvReportId;
        TextView tvReportId = ViewBindings.findChildViewById(rootView, id);
        if (tvReportId == null) {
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
        // The cast throws ClassCastException unless rootView is a CardView. The thirteen views are
        // passed in the constructor's parameter order.
        return new ItemLocationHistoryBinding((CardView) rootView,
                badgeServer1, badgeServer2, chipMgmt, chipServer1, chipServer2,
                iconMgmt, iconServer1, iconServer2, tvAccuracy, tvLocation,
                tvReportId, tvSatellite, tvSendTime);
    }
}
