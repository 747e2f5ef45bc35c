/*
 * A cell that shows an image named by its variable. The value is either a URL used directly, or
 * serialized data giving a storage URL and file name that are joined into one. Picasso loads the
 * image asynchronously with a progress placeholder and an error image. A missing value, or an
 * exception while building the URL or starting the load, shows a toast and a local placeholder
 * instead.
 */
package com.alteren.osmobile.ui.grid.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.alteren.osmobile.R;
import com.alteren.osmobile.communication.basics.DataSerializer;
import com.alteren.osmobile.model.StorageImageRequest;
import com.squareup.picasso.Picasso;

import java.util.Map;

public class CellImageView extends Cell {

    private static String PREFIX_PROTOCOL = "http";

    private ImageView imageView;

    @Override
    protected View generateView(Context context, Map<String, String> varAndValuesMap) {

        View view = LayoutInflater.from(context)
                                  .inflate(R.layout.image_view, null);

        imageView = view.findViewById(R.id.imageView);

        String textImage = varAndValuesMap.get(getVarName());
        try {

            if (textImage != null && !textImage.isEmpty()) {

                String url = getUrlFromVariable(textImage);

                Picasso.get()
                       .load(url)
                       .placeholder(R.drawable.progress_animation)
                       .error(R.drawable.ic_photo_placeholder_ddd_240dp)
                       .into(imageView);
            } else {
                showImageNotFound(context);
            }
        } catch (RuntimeException e) {
            showImageNotFound(context);
        }

        return view;
    }

    private void showImageNotFound(Context context) {
        Toast.makeText(context,
                R.string.image_not_found,
                Toast.LENGTH_LONG)
             .show();

        // The placeholder also goes through Picasso, so it replaces any earlier request bound to
        // the same ImageView.
        Picasso.get()
               .load(R.drawable.ic_photo_placeholder_ddd_240dp)
               .into(imageView);
    }

    private String getUrlFromVariable(String textImage) throws RuntimeException{


        String url = textImage;

        if (!textImage.startsWith(PREFIX_PROTOCOL)) {
            StorageImageRequest storageImageRequest = DataSerializer.getInstance()
                                                                                          .toObject(
                                                                                                  textImage,
                                                                                                  StorageImageRequest.class
                                                                                          );

            url = storageImageRequest.getImageUrl() + "/" + storageImageRequest.getImageName();
        }

        return url;
    }
}
