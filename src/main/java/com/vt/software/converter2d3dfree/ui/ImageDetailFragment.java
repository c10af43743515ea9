/*
 * Shows one picture file as a full page. The path travels in the fragment's arguments, so it
 * survives recreation. Once the view exists, the hosting activity's ImageResizer loads the file
 * into it, and the activity receives its clicks. The fragment only works inside
 * ImageDetailActivity, because of the cast in onViewCreated.
 */
package com.vt.software.converter2d3dfree.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * One page of ImageDetailActivity: a picture file, loaded through the activity's ImageResizer; a
 * tap goes to the activity.
 */
public class ImageDetailFragment extends Fragment {
    private static final String IMAGE_PATH_EXTRA = "extra_image_path";

    /**
     * The path goes in arguments rather than a constructor parameter, because the framework
     * recreates fragments through the no-argument constructor and restores their arguments.
     */
    public static ImageDetailFragment newInstance(String path) {
        ImageDetailFragment fragment = new ImageDetailFragment();
        Bundle args = new Bundle();
        args.putString(IMAGE_PATH_EXTRA, path);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // A bare ImageView is the whole layout; onViewCreated casts the view back to ImageView on
        // that basis.
        return new ImageView(requireContext());
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The cast throws if any other activity hosts this fragment. The activity is also the
        // click listener, so it must implement View.OnClickListener.
        ImageDetailActivity activity = (ImageDetailActivity) requireActivity();
        activity.getImageFetcher().loadImage(requireArguments().getString(IMAGE_PATH_EXTRA),
                (ImageView) view);
        view.setOnClickListener(activity);
    }
}
