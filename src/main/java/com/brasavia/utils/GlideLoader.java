/*
 * Adapts Glide to the image picker's loader interface: thumbnails and previews load the same way
 * into the given view, tied to that view's context, and clearing the memory cache uses the
 * application instance.
 */
package com.brasavia.utils;

import android.widget.ImageView;

import com.brasavia.MyApplication;
import com.bumptech.glide.Glide;
import com.lcw.library.imagepicker.utils.ImageLoader;

/**
 * ImagePicker 的图片加载器，用Glide实现
 */
public class GlideLoader implements ImageLoader {

    @Override
    public void loadImage(ImageView imageView, String imagePath) {
        Glide.with(imageView.getContext()).load(imagePath).into(imageView);
    }

    @Override
    public void loadPreImage(ImageView imageView, String imagePath) {
        Glide.with(imageView.getContext()).load(imagePath).into(imageView);
    }

    @Override
    public void clearMemoryCache() {
        Glide.get(MyApplication.getInstance()).clearMemory();
    }
}
