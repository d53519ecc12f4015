/*
 * Gives typed access to the views of the item_device layout: a LinearLayout root and two TextViews
 * found by the ids tv_device_id and tv_plate_number. Both inflate overloads inflate the layout and
 * pass the new view to bind, and bind also accepts views inflated elsewhere. bind checks each
 * child before the private constructor runs, so a returned binding never holds a null field.
 */
package com.lanvomex.rycldw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanvomex.rycldw.R;

/**
 * ViewBinding class for item_device.xml.
 */
public final class ItemDeviceBinding implements ViewBinding {

    @NonNull
    private final LinearLayout rootView;


    @NonNull
    public final TextView tvDeviceId;

    @NonNull
    public final TextView tvPlateNumber;

    private ItemDeviceBinding(
            @NonNull LinearLayout rootView,
            @NonNull TextView tvDeviceId,
            @NonNull TextView tvPlateNumber) {
        this.rootView = rootView;
        this.tvDeviceId = tvDeviceId;
        this.tvPlateNumber = tvPlateNumber;
    }



    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemDeviceBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemDeviceBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Inflating with attachToRoot false returns the layout's own top view, and parent only
        // supplies layout parameters. Attaching by hand afterwards keeps root pointing at that
        // view. When attachToParent is true, parent must be non-null or addView throws.
        View root = inflater.inflate(R.layout.item_device, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemDeviceBinding bind(@NonNull View rootView) {

        int id = R.id.tv_device_id;
        // Snake-case ids map to camelCase fields. A missing child stops bind with a
        // NullPointerException that names the absent resource.
        TextView tvDeviceId = ViewBindings.findChildViewById(rootView, id);
        if (tvDeviceId == null) {
            throw new NullPointerException(
                    "Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = R.id.tv_plate_number;
        TextView tvPlateNumber = ViewBindings.findChildViewById(rootView, id);
        if (tvPlateNumber == null) {
            throw new NullPointerException(
                    "Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        // Throws ClassCastException if rootView is not a LinearLayout, as when bind is given a
        // view from another layout.
        return new ItemDeviceBinding((LinearLayout) rootView,
                tvDeviceId, tvPlateNumber);
    }
}
