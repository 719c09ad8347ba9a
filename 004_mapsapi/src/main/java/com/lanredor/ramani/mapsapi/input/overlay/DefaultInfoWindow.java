/*
 * Fills a bubble layout from a marker's title, description, subdescription and image each time the
 * window opens, and closes it when the bubble is tapped.
 */
package com.lanredor.ramani.mapsapi.input.overlay;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanredor.ramani.mapsapi.MapView;
import com.lanredor.ramani.mapsapi.R;

/**
 * @par DefaultInfoWindow
 * <br>
 * A default implementation of InfoWindow.
 *
 */
public class DefaultInfoWindow extends InfoWindow {

    public DefaultInfoWindow(MapView map) {
        super(R.layout.info_window, map);

        // A tap anywhere on the bubble closes the window; mView must already be set by the
        // superclass constructor when this runs.
        mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
    }

    @Override
    public void onOpen(ExtendedMarkerItem marker) {
        // Null texts become empty strings, so setText and the isEmpty checks below never see null.
        String title = marker.getTitle() != null ? marker.getTitle() : "";
        String description = marker.getDescription() != null ? marker.getDescription() : "";
        String subDesc = marker.getSubDescription() != null ? marker.getSubDescription() : "";
        Drawable image = marker.getImage();

        TextView mTitle = mView.findViewById(R.id.bubble_title);
        TextView mDesc = mView.findViewById(R.id.bubble_description);
        TextView mSubDesc = mView.findViewById(R.id.bubble_subdescription);
        ImageView imageView = mView.findViewById(R.id.bubble_image);

        mTitle.setText(title);
        mDesc.setText(description);
        mSubDesc.setText(subDesc);
        imageView.setImageDrawable(image);

        // An empty description or subdescription collapses its view with GONE instead of leaving a
        // blank row; the title stays visible even when empty.
        mDesc.setVisibility(!description.isEmpty() ? View.VISIBLE : View.GONE);
        mSubDesc.setVisibility(!subDesc.isEmpty() ? View.VISIBLE : View.GONE);
        imageView.setVisibility(image != null ? View.VISIBLE : View.GONE);
    }

    /**
     * Nothing is cleared here because onOpen rewrites every view on each open.
     */
    @Override
    public void onClose() { }
}
