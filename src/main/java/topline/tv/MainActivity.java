/*
 * Builds the home screen in code: a centered LinearLayout holding two image buttons. Each button
 * is made by button from a drawable and the activity class that a tap starts.
 */
package topline.tv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * The home: a TV button opening TvActivity and an MV button opening YoutubeActivity.
 */
public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setGravity(Gravity.CENTER);
		layout.addView(button(R.drawable.mainbtntv, TvActivity.class));
		layout.addView(button(R.drawable.mainbtnmv, YoutubeActivity.class));
		setContentView(layout);
	}

	private ImageView button(int image, final Class<? extends Activity> screen) {
		ImageView button = new ImageView(this);
		button.setImageResource(image);
		button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// MainActivity.this supplies the Context here, since plain this would be the click
				// listener.
				startActivity(new Intent(MainActivity.this, screen));
			}
		});
		return button;
	}
}
