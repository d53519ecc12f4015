/*
 * Inflates the item_switch_device layout and checks its required children by id in bind. bind then
 * casts the root to CardView and creates the binding through the private constructor, so every
 * field is non-null once a binding exists.
 */
package com.lanvomex.rycldw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanvomex.rycldw.R;

/**
 * ViewBinding class for item_switch_device.xml.
 * IDs: btnDelete (ImageButton), tvDeviceId (TextView), tvPlate (TextView)
 */
public final class ItemSwitchDeviceBinding implements ViewBinding {

    /**
     * Exposed only through getRoot, typed as CardView.
     */
    @NonNull
    private final CardView rootView;


    /**
     * ImageButton: btnDelete
     */
    @NonNull
    public final ImageButton btnDelete;

    /**
     * TextView: tvDeviceId
     */
    @NonNull
    public final TextView tvDeviceId;

    /**
     * TextView: tvPlate
     */
    @NonNull
    public final TextView tvPlate;

    /**
     * tvDeviceId and tvPlate are both TextViews, so their order here and in bind must match or
     * they would be swapped without any error.
     */
    private ItemSwitchDeviceBinding(
            @NonNull CardView rootView,
            @NonNull ImageButton btnDelete,
            @NonNull TextView tvDeviceId,
            @NonNull TextView tvPlate) {
        this.rootView = rootView;
        this.btnDelete = btnDelete;
        this.tvDeviceId = tvDeviceId;
        this.tvPlate = tvPlate;
    }



    @Override
    @NonNull
    public CardView getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemSwitchDeviceBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemSwitchDeviceBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Inflates detached so the card is returned, then attaches only when asked. That path
        // requires a non-null parent.
        View root = inflater.inflate(R.layout.item_switch_device, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemSwitchDeviceBinding bind(@NonNull View rootView) {

        // Checked in the order btnDelete, tvDeviceId, tvPlate, and the first missing one is named
        // in the exception.
        int id = R.id.btnDelete;
        ImageButton btnDelete = ViewBindings.findChildViewById(rootView, id);
        if (btnDelete == null) {
            throw new NullPointerException(
                    "Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = R.id.tvDeviceId;
        TextView tvDeviceId = ViewBindings.findChildViewById(rootView, id);
        if (tvDeviceId == null) {
            throw new NullPointerException(
                    "Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        // The field and id are tvPlate, unlike the tvPlateNumber of ItemDeviceBinding and
        // ItemOrderBinding. Code moved between these bindings must use the matching name.
        id = R.id.tvPlate;
        TextView tvPlate = ViewBindings.findChildViewById(rootView, id);
        if (tvPlate == null) {
            throw new NullPointerException(
                    "Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        // Throws ClassCastException unless rootView is a CardView.
        return new ItemSwitchDeviceBinding((CardView) rootView,
                btnDelete, tvDeviceId, tvPlate);
    }
}
