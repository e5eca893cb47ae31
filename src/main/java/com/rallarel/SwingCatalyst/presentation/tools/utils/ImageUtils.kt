package com.rallarel.SwingCatalyst.presentation.tools.utils

import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.rallarel.SwingCatalyst.R

/** Loads an image URL or local file path cropped to a circle, with the placeholder avatar. */
fun loadCircleAvatar(context: Context, imageView: ImageView, fileUrl: String?) {
    Glide.with(context).load(fileUrl)
        .apply(RequestOptions.circleCropTransform()
            .placeholder(R.drawable.ic_avatar_placeholder)
            .error(R.drawable.ic_avatar_placeholder))
        .into(imageView)
}
