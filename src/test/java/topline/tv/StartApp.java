/*
 * Helpers shared with AppTest, plus a runnable walk-through of the app. The helpers launch the
 * server process once per JVM, open the YouTube screen from the home screen, and advance the main
 * looper while background loads finish. They also find pages, card titles, thumbnails and the URL
 * of the loaded video. All waiting is done by repeated idle rounds, so results appear only after
 * enough rounds have run.
 */
package topline.tv;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.net.Socket;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the YouTube stand-in server and the app under Robolectric. It launches MainActivity,
 * taps MV, prints each tab of the YouTube screen with its cards, taps a card and prints the video
 * that ShowVdoActivity loads. Run it with {@code mvn test -Dtest=StartApp}.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		startServer();
		YoutubeActivity youtube = openYoutube();
		View card = null;
		for (int tab = 0; tab < youtube.actionbar.getTabCount(); tab++) {
			youtube.actionbar.setSelectedNavigationItem(tab);
			idle();
			String title = youtube.actionbar.getTabAt(tab).getText().toString();
			System.out.println("Tab: " + title);
			ListView cards = page(youtube, title);
			for (int i = 0; i < cards.getChildCount(); i++) {
				System.out.println("  Card: " + cardTitle(cards.getChildAt(i)).replace("\n", " / "));
				// Keeps the first card of the first tab that has one; later cards leave it
				// unchanged.
				card = card != null ? card : cards.getChildAt(i);
			}
		}
		System.out.println("Tapping the first card");
		card.performClick();
		Intent intent = shadowOf(youtube).getNextStartedActivity();
		System.out.println("ShowVdoActivity loads " + videoUrl(intent));
	}

	/** Starts the stand-in server once for the JVM, in a process of its own, and waits for it. */
	static void startServer() throws Exception {
		// A system property marks the server as started; it is JVM-wide, so later test classes
		// skip the launch.
		if (System.getProperty("youtube.server") != null) {
			return;
		}
		// Runs the single-file source program with the same java binary and passes on the
		// trust-store settings, so the child uses the same trust store.
		Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-Djavax.net.ssl.trustStore=" + System.getProperty("javax.net.ssl.trustStore"),
				"-Djavax.net.ssl.trustStorePassword=" + System.getProperty("javax.net.ssl.trustStorePassword"),
				"stubs/youtube/YoutubeServer.java").inheritIO().start();
		// The shutdown hook stops the child when the test JVM exits.
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		// Waits up to 300 × 100 ms = 30 s for port 443 to accept a connection.
		for (int i = 0; i < 300; i++) {
			try (Socket socket = new Socket("127.0.0.1", 443)) {
				System.setProperty("youtube.server", "started");
				return;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		throw new IOException("The YouTube stand-in did not start");
	}

	/** Taps MV on the home screen and waits until the YouTube screen shows its tabs. */
	static YoutubeActivity openYoutube() throws InterruptedException {
		MainActivity home = Robolectric.setupActivity(MainActivity.class);
		ViewGroup buttons = (ViewGroup) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
		buttons.getChildAt(1).performClick();
		// The YouTube screen is built from the intent that the MV tap started.
		YoutubeActivity youtube = Robolectric
				.buildActivity(YoutubeActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		// Up to 200 idle rounds, each about 50 ms of wall time and 50 ms of looper time, for the
		// tabs to appear.
		for (int i = 0; i < 200 && youtube.actionbar.getTabCount() == 0; i++) {
			idle();
		}
		// One more round, so that work posted along with the tabs also runs.
		idle();
		return youtube;
	}

	static void idle() throws InterruptedException {
		// The real sleep gives background threads time to finish; idleFor then runs the
		// main-looper tasks due within the next 50 ms, including those the threads posted.
		Thread.sleep(50);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/** The card list of the page whose playlist has that title. */
	static ListView page(YoutubeActivity youtube, String title) {
		for (Fragment fragment : youtube.getFragmentManager().getFragments()) {
			// Each page fragment carries its playlist title under "header_data"; null is returned
			// when no fragment matches.
			if (title.equals(fragment.getArguments().getString("header_data"))) {
				return (ListView) fragment.getView().findViewById(R.id.youtube_activity_cardlist);
			}
		}
		return null;
	}

	static String cardTitle(View card) {
		return ((TextView) card.findViewById(R.id.youtube_card_title)).getText().toString();
	}

	/** Waits until the card's thumbnail shows. */
	static ImageView thumbnail(View card) throws InterruptedException {
		ImageView image = (ImageView) card.findViewById(R.id.youtube_card_thumbnail);
		// Up to 100 idle rounds, then asserts that the image arrived.
		for (int i = 0; i < 100 && image.getDrawable() == null; i++) {
			idle();
		}
		assertNotNull(image.getDrawable());
		return image;
	}

	/** Starts ShowVdoActivity with the intent and gives the URL that its WebView loads. */
	static String videoUrl(Intent intent) {
		ShowVdoActivity video = Robolectric.buildActivity(ShowVdoActivity.class, intent).setup().get();
		WebView web = (WebView) ((ViewGroup) video.findViewById(android.R.id.content)).getChildAt(0);
		// Robolectric's shadow records the last URL given to the WebView.
		return shadowOf(web).getLastLoadedUrl();
	}
}
