/*
 * Shows one image page. getInstance stores the link in the arguments. onCreate reads it from
 * there, or from saved state after recreation. onCreateView loads it with Glide and reports taps
 * on the image to an optional listener.
 */
package com.LansaZa.ufapp.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.LansaZa.ufapp.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

public class ImageFragment extends Fragment {
	/**
	 * The same key is used for the arguments and for saved state.
	 */
	private static final String ARG_IMAGE_LINK = "imageLink";
	/**
	 * Held only in memory, so a recreated fragment has no listener until setPageListener is called
	 * again.
	 */
	private ImagePageListener pageListener;
	private String imgLink;

	public static ImageFragment getInstance(String link) {
		ImageFragment imageFragment = new ImageFragment();
		Bundle args = new Bundle();
		args.putString(ARG_IMAGE_LINK, link);
		imageFragment.setArguments(args);
		return imageFragment;
	}
	
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The saved state is used when present, otherwise the factory arguments.
		if (savedInstanceState == null)
			imgLink = getArguments().getString(ARG_IMAGE_LINK);
		else
			imgLink = savedInstanceState.getString(ARG_IMAGE_LINK);
	}

	@Nullable
	@Override
	public View onCreateView	(LayoutInflater inflater, @Nullable ViewGroup container,	@Nullable Bundle savedInstanceState) {
		
		ImageView imageView = (ImageView) inflater.inflate(R.layout.page_image, container, false);
		// A null or empty link shows the bundled fish_photo instead of loading from the network.
		if(imgLink != null && !imgLink.isEmpty()) {
			Glide.with(getActivity())
					.load(imgLink)
					.diskCacheStrategy(DiskCacheStrategy.SOURCE)
					.error(R.drawable.fish_photo)
					.placeholder(R.drawable.fish_photo)
					.dontAnimate()
					.into(imageView);
		} else {
			Glide.with(getActivity()).load(R.drawable.fish_photo).into(imageView);
		}
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps are ignored with no listener; otherwise the page's link is passed on.
				if (pageListener != null)
					pageListener.onClick(imgLink);
			}
		});
		return imageView;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the link so onCreate can restore it after recreation.
		outState.putString(ARG_IMAGE_LINK, imgLink);
	}
	
	public void setPageListener(ImagePageListener pageListener) {
		this.pageListener = pageListener;
	}

	public interface ImagePageListener {
		void onClick(String link);
	}
}
