/*
 * Gives typed access to the item_order layout: a CardView root and six TextViews. The views are
 * found by snake-case ids such as tv_amount and tv_payment_type and stored in camelCase fields.
 * inflate passes the new view to bind, which checks each child in alphabetical order and throws
 * NullPointerException naming the first missing id. bind then casts the root and calls the private
 * constructor.
 */
package com.lanvomex.rycldw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanvomex.rycldw.R;

/**
 * ViewBinding class for item_order.xml.
 */
public final class ItemOrderBinding implements ViewBinding {

    @NonNull
    private final CardView rootView;


    @NonNull
    public final TextView tvAmount;

    @NonNull
    public final TextView tvBalanceChange;

    @NonNull
    public final TextView tvCreatedAt;

    /**
     * Uses the same id constant, tv_device_id, as the tvDeviceId field of ItemDeviceBinding.
     * Lookups are limited to the given root, so each binding finds the view in its own layout as
     * long as it is bound to that layout's root.
     */
    @NonNull
    public final TextView tvDeviceId;

    @NonNull
    public final TextView tvPaymentType;

    @NonNull
    public final TextView tvPlateNumber;

    /**
     * All six children are TextViews, so swapping two arguments here or in bind compiles without
     * error. The order must stay in step with the final call in bind.
     */
    private ItemOrderBinding(
            @NonNull CardView rootView,
            @NonNull TextView tvAmount,
            @NonNull TextView tvBalanceChange,
            @NonNull TextView tvCreatedAt,
            @NonNull TextView tvDeviceId,
            @NonNull TextView tvPaymentType,
            @NonNull TextView tvPlateNumber) {
        this.rootView = rootView;
        this.tvAmount = tvAmount;
        this.tvBalanceChange = tvBalanceChange;
        this.tvCreatedAt = tvCreatedAt;
        this.tvDeviceId = tvDeviceId;
        this.tvPaymentType = tvPaymentType;
        this.tvPlateNumber = tvPlateNumber;
    }



    @Override
    @NonNull
    public CardView getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemOrderBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemOrderBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // attachToRoot is false, so the card itself is returned and bound. Attachment happens
        // separately and needs a non-null parent when requested.
        View root = inflater.inflate(R.layout.item_order, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemOrderBinding bind(@NonNull View rootView) {

        // Each lookup reuses id, so the exception message can resolve the name of whichever
        // resource was missing.
        int id = R.id.tv_amount;
        TextView tvAmount = ViewBindings.findChildViewById(rootView, id);
        if (tvAmount == null) {
            throw new NullPointerException(
                    "Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = R.id.tv_balance_change;
        TextView tvBalanceChange = ViewBindings.findChildViewById(rootView, id);
        if (tvBalanceChange == null) {
            throw new NullPointerException(
                    "Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = R.id.tv_created_at;
        TextView tvCreatedAt = ViewBindings.findChildViewById(rootView, id);
        if (tvCreatedAt == null) {
            throw new NullPointerException(
                    "Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = R.id.tv_device_id;
        TextView tvDeviceId = ViewBindings.findChildViewById(rootView, id);
        if (tvDeviceId == null) {
            throw new NullPointerException(
                    "Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = R.id.tv_payment_type;
        TextView tvPaymentType = ViewBindings.findChildViewById(rootView, id);
        if (tvPaymentType == null) {
            throw new NullPointerException(
                    "Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = R.id.tv_plate_number;
        TextView tvPlateNumber = ViewBindings.findChildViewById(rootView, id);
        if (tvPlateNumber == null) {
            throw new NullPointerException(
                    "Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        // Throws ClassCastException unless rootView is a CardView.
        return new ItemOrderBinding((CardView) rootView,
                tvAmount, tvBalanceChange, tvCreatedAt, tvDeviceId, tvPaymentType,
                tvPlateNumber);
    }
}
