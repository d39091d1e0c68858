/*
 * Gives the image loader's display options: the same placeholder for loading, empty and failed
 * images, with results cached in memory and on disk.
 */
package com.dalnoren.mantun.utils;

import com.dalnoren.mantun.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * @类名称：DisplayImageOptionsUtils
 * @类的功能说明：图片加载的统一显示选项
 */
public class DisplayImageOptionsUtils {

	/**
	 * Each call builds a new options object, so callers that share one must keep it themselves.
	 */
	public DisplayImageOptions init() {
		return new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.pic_thumb_bg)
				.showImageForEmptyUri(R.drawable.pic_thumb_bg)
				.showImageOnFail(R.drawable.pic_thumb_bg)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();
	}
}
