package brarevo.minecraft.modsforminecraftpe.world.request;

import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import brarevo.minecraft.modsforminecraftpe.world.R;
import brarevo.minecraft.modsforminecraftpe.world.adapter.AddonListAdapter;

/**
 * One page of the request's addon pager: the addon from the "ADDON" argument, its first image and
 * its title. The image height follows RequestAddonsDetailActivity.measureAddonImage.
 */
public class AddonFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_request_addon, container, false);
        HashMap addon = (HashMap) getArguments().getSerializable("ADDON");

        Point size = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(size);
        int screenWidth = size.x;
        int imageWidth = screenWidth - AddonListAdapter.dpToPx(50);
        int imageHeight = imageWidth / 3;
        String imageUrl = null;
        if (addon.containsKey("images") && ((ArrayList) addon.get("images")).size() > 0) {
            Map image = (Map) ((ArrayList) addon.get("images")).get(0);
            if (image.get("width") instanceof Number) imageWidth = ((Number) image.get("width")).intValue();
            if (image.get("height") instanceof Number) imageHeight = ((Number) image.get("height")).intValue();
            imageUrl = String.valueOf(image.get("url"));
        }
        if (imageHeight > 0) {
            if (!AddonListAdapter.isTablet(getActivity())) {
                imageHeight = imageHeight * screenWidth / imageWidth;
            } else if (screenWidth / AddonListAdapter.dpToPx(300) > 1) {
                imageHeight = imageHeight / (screenWidth / AddonListAdapter.dpToPx(300));
            }
        }

        SimpleDraweeView imageView = view.findViewById(R.id.img_addon);
        imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, imageHeight));
        if (imageUrl != null) {
            imageView.setImageURI(imageUrl);
        }
        ((TextView) view.findViewById(R.id.txt_addon_title)).setText(addon.containsKey("title") ? String.valueOf(addon.get("title")) : "");
        return view;
    }
}
