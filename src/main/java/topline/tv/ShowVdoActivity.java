/*
 * Fills the screen with a WebView that has JavaScript enabled and loads the embed URL built from
 * the two intent extras; a missing extra appears in the URL as the text null.
 */
package topline.tv;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the video YOUTUBE_ID_SENDER within the playlist YOUTUBE_PLAYLIST_SENDER through
 * YouTube's embed page.
 */
public class ShowVdoActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		setContentView(webView);
		webView.loadUrl("https://www.youtube.com/embed/"
				+ getIntent().getStringExtra("YOUTUBE_ID_SENDER") + "?list="
				+ getIntent().getStringExtra("YOUTUBE_PLAYLIST_SENDER"));
	}
}
