package com.zalrora.araloc.data;

import android.widget.ImageView;
import android.widget.ListView;

/**
 * Holds an ImageView, a ListView and a URL string together so they can be passed as one object.
 */
public class ImageLoadData {
	public ImageView image;
	public ListView lv;
	public String url;
	
	public ImageLoadData(ImageView image, ListView lv, String url) {
		this.image = image;
		this.lv = lv;
		this.url = url;
	}
}
