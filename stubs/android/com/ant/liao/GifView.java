/*
 * Stand-in for the GifView library: an ImageView that shows the first frame of the GIF it is
 * handed; it does not animate.
 */
package com.ant.liao;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifView extends ImageView {
	public enum GifImageType { SYNC_DECODER }

	public GifView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Only the first frame is shown, so every decoding type decodes it at once. */
	public void setGifImageType(GifImageType type) {
	}

	public void setGifImage(byte[] gif) {
		setImageBitmap(BitmapFactory.decodeByteArray(gif, 0, gif.length));
	}
}
