package topline.tv;

import android.app.Activity;

/**
 * The screen that the TV button opens.
 */
public class TvActivity extends Activity {
}
