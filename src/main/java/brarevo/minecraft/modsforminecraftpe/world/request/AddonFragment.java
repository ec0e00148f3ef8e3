/*
 * Builds one pager page from the addon map passed as an argument. The hosting
 * RequestAddonsDetailActivity decides the image height, the first image's url goes into a Fresco
 * view and the title goes below it. The fragment must live inside that activity, as the cast in
 * onCreateView requires.
 */
package brarevo.minecraft.modsforminecraftpe.world.request;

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

/**
 * One page of the request's addon pager: the addon from the "ADDON" argument, its first image and
 * its title. The image height is RequestAddonsDetailActivity.measureAddonImage's.
 */
public class AddonFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_request_addon, container, false);
        // "images" is read as a list of maps, each holding a "url".
        HashMap addon = (HashMap) getArguments().getSerializable("ADDON");

        int imageHeight = ((RequestAddonsDetailActivity) getActivity()).measureAddonImage(addon);
        SimpleDraweeView imageView = view.findViewById(R.id.img_addon);
        imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, imageHeight));
        // With no images key or an empty list, the view stays blank but keeps its measured height.
        if (addon.containsKey("images") && ((ArrayList) addon.get("images")).size() > 0) {
            imageView.setImageURI(String.valueOf(((Map) ((ArrayList) addon.get("images")).get(0)).get("url")));
        }
        ((TextView) view.findViewById(R.id.txt_addon_title)).setText(addon.containsKey("title") ? String.valueOf(addon.get("title")) : "");
        return view;
    }
}
