/*
 * Fills the info window layout from an RMMarkerItem each time the window opens. It shows the
 * title, description, subdescription and image, and hides any empty row so the bubble shrinks to
 * fit. Closing needs no clean-up.
 */
package com.lanredor.ramani.mapsapi.draw.overlay;

import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanredor.ramani.mapsapi.R;

import org.oscim.android.MapView;

public class RMDefaultInfoWindow extends RMInfoWindow {

    public RMDefaultInfoWindow(MapView mapView) {
        super(R.layout.info_window, mapView);
    }

    @Override
    public void onOpen(RMMarkerItem item) {
        // Null text becomes an empty string, so setText gets a real value and the isEmpty checks
        // below cannot throw on null.
        String mtitle = item.getTitle() != null ? item.getTitle() : "";
        String mdesc = item.getDescription() != null ? item.getDescription() : "";
        String mSubdesc = item.getSubDescription() != null ? item.getSubDescription() : "";
        Drawable mimage = item.getImage();

        TextView title =  mView.findViewById(R.id.bubble_title);
        TextView desc =  mView.findViewById(R.id.bubble_description);
        TextView subdesc =  mView.findViewById(R.id.bubble_subdescription);
        ImageView image = mView.findViewById(R.id.bubble_image);

        title.setText(mtitle);
        desc.setText(mdesc);
        subdesc.setText(mSubdesc);
        image.setImageDrawable(mimage);

        // An empty description or subdescription, or a null image, gets GONE so it takes no space.
        // For example, an item built with subdescription "" shows no subdescription row. The
        // title's visibility is never changed here.
        desc.setVisibility(!mdesc.isEmpty() ? View.VISIBLE : View.GONE);
        subdesc.setVisibility(!mSubdesc.isEmpty() ? View.VISIBLE : View.GONE);
        image.setVisibility(mimage != null ? View.VISIBLE : View.GONE);
        Log.e("RMDefaultInfoWindow", "onOpen title : " + mtitle);
        Log.e("RMDefaultInfoWindow", "onOpen subdesc : " + mSubdesc);
        Log.e("RMDefaultInfoWindow", "onOpen desc : " + mdesc);
        Log.e("RMDefaultInfoWindow", "onOpen title : " + title.getVisibility());
        Log.e("RMDefaultInfoWindow", "onOpen desc : " + desc.getVisibility());
        Log.e("RMDefaultInfoWindow", "onOpen subdesc : " + subdesc.getVisibility());

    }


    /**
     * Nothing opened in onOpen needs releasing, so closing does nothing.
     */
    @Override
    public void onClose() {
    }
}
