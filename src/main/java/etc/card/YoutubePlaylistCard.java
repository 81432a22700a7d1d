/*
 * Shows one video's title and thumbnail in a cardslib card. setThumbnailUrl downloads and decodes
 * the image on a new thread and posts the bitmap to the main looper; bindInnerView sets the title
 * and keeps the image view. Both paths end in showThumbnail, which draws only when the bitmap and
 * the view both exist, so loading and binding may finish in either order.
 */
package etc.card;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import it.gmariotti.cardslib.library.internal.Card;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import topline.tv.R;

/**
 * A video of a playlist: its title on one or more lines, and its thumbnail, which shows once both
 * the image has loaded and the card has its view.
 */
public class YoutubePlaylistCard extends Card {
	private String title;
	private Bitmap thumbnail;
	private ImageView thumbnailView;

	public YoutubePlaylistCard(Context context) {
		super(context, R.layout.youtube_playlist_card);
	}

	public void setVdoTitleText(String title) {
		this.title = title;
	}

	/**
	 * Loads the image off the UI thread.
	 */
	public void setThumbnailUrl(final String url) {
		final Handler ui = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {

			@Override
			public void run() {
				try (InputStream in = new URL(url).openStream()) {
					// decodeStream gives null for data it cannot decode, which leaves the card
					// without an image.
					final Bitmap bitmap = BitmapFactory.decodeStream(in);
					// thumbnail and thumbnailView are touched only on the main thread, where
					// Android views must be changed.
					ui.post(new Runnable() {

						@Override
						public void run() {
							thumbnail = bitmap;
							showThumbnail();
						}
					});
				} catch (IOException e) {
					Log.e("YoutubePlaylistCard", "No thumbnail from " + url, e);
				}
			}
		}).start();
	}

	@Override
	public void bindInnerView(View view) {
		((TextView) view.findViewById(R.id.youtube_card_title)).setText(title);
		thumbnailView = (ImageView) view.findViewById(R.id.youtube_card_thumbnail);
		showThumbnail();
	}

	private void showThumbnail() {
		if (thumbnailView != null && thumbnail != null) {
			thumbnailView.setImageBitmap(thumbnail);
		}
	}
}
