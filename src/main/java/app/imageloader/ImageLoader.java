package app.imageloader;

import android.content.Context;
import android.widget.ImageView;

import com.belnolix.singledemo.R;
import com.bumptech.glide.Glide;

/**
 * Loads images into views through Glide, with a placeholder where an image can't be had.
 */
public class ImageLoader {

	private final Context context;

	private ImageLoader(Context context) {
		this.context = context.getApplicationContext();
	}

	public static ImageLoader getInstance(Context context) {
		return new ImageLoader(context);
	}

	public void DisplayImage(String url, ImageView imageView) {
		Glide.with(context).load(url).placeholder(R.drawable.app_icon_grey)
				.error(R.drawable.app_icon_grey).into(imageView);
	}
}
