/*
 * Robolectric tests of the app's screens against the local YouTube server that StartApp launches
 * before the class. CARDS lists the card titles expected for each playlist title; tests look pages
 * up by tab title, so the map's order does not matter. StartApp's helpers drive the main looper
 * and wait for the asynchronous loads, and started reads which activity a click launched. Further
 * tests cover the bottom bar's pressed images, up and back navigation, the tutorial shown once,
 * and SnippetYoutube parsing of playlist and item JSON fetched through Util.JSON.
 */
package topline.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static topline.tv.StartApp.cardTitle;
import static topline.tv.StartApp.idle;
import static topline.tv.StartApp.openYoutube;
import static topline.tv.StartApp.page;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import beans.SnippetYoutube;
import beans.Thumbnails;

import etc.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
	private static final Map<String, List<String>> CARDS = new HashMap<String, List<String>>();
	static {
		// Multi-line titles keep their newlines, as the card text shows them.
		CARDS.put("Top Hits", Arrays.asList("Dao Band\nRain Song\n[OFFICIAL]", "Mint\nSummer Night", "Solo Piano"));
		CARDS.put("New Releases", Arrays.asList("Noon\nFirst Light\n[OFFICIAL MV]", "Coda-Live [Remix]"));
		// its items request answers 404
		CARDS.put("Archive", new ArrayList<String>());
	}

	@BeforeClass
	public static void startServer() throws Exception {
		// Starts at most once per JVM, so StartApp.start shares the same server.
		StartApp.startServer();
	}

	private static String started(android.app.Activity activity) {
		// Consumes the next started-activity intent, so each call reports one click.
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void theHomeIsTheLauncherAndOpensTvAndYoutube() {
		MainActivity home = Robolectric.setupActivity(MainActivity.class);
		// MainActivity is the package's launch activity.
		assertEquals(MainActivity.class.getName(), home.getPackageManager().getLaunchIntentForPackage("topline.tv")
				.getComponent().getClassName());
		// The first child of the content view holds the buttons: 0 opens TV and 1 opens the
		// YouTube screen.
		ViewGroup buttons = (ViewGroup) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
		buttons.getChildAt(0).performClick();
		assertEquals(TvActivity.class.getName(), started(home));
		buttons.getChildAt(1).performClick();
		assertEquals(YoutubeActivity.class.getName(), started(home));
	}

	@Test
	public void theYoutubeScreenShowsATabAndAPageOfCardsPerPlaylist() throws Exception {
		ActivityController<YoutubeActivity> first = Robolectric.buildActivity(YoutubeActivity.class).create();
		// Created but not started, this screen still shows view 90700, which the loaded screen
		// from openYoutube has made invisible.
		assertEquals(View.VISIBLE, first.get().findViewById(90700).getVisibility());
		YoutubeActivity youtube = openYoutube();
		assertEquals(View.INVISIBLE, youtube.findViewById(90700).getVisibility());
		// One tab and one page per playlist, the empty one included.
		assertEquals(CARDS.size(), youtube.actionbar.getTabCount());
		assertEquals(CARDS.size(), youtube.mViewPager.getAdapter().getCount());
		for (int tab = 0; tab < CARDS.size(); tab++) {
			// a selected tab turns its page
			youtube.actionbar.setSelectedNavigationItem(tab);
			idle();
			assertEquals(tab, youtube.mViewPager.getCurrentItem());
			String title = youtube.actionbar.getTabAt(tab).getText().toString();
			assertEquals(title, youtube.mViewPager.getAdapter().getPageTitle(tab));
			ListView cards = page(youtube, title);
			List<String> titles = new ArrayList<String>();
			for (int i = 0; i < cards.getChildCount(); i++) {
				titles.add(cardTitle(cards.getChildAt(i)));
				// Waits for each card's thumbnail and fails if one never arrives.
				StartApp.thumbnail(cards.getChildAt(i));
			}
			// Archive's page has no children, which matches its empty list.
			assertEquals(CARDS.get(title), titles);
		}
		// a turned page selects its tab
		youtube.mViewPager.setCurrentItem(1);
		idle();
		assertEquals(1, youtube.actionbar.getSelectedNavigationIndex());
		// a recreated screen loads its pages again
		youtube = first.start().resume().visible().recreate().get();
		for (int i = 0; i < 200 && youtube.actionbar.getTabCount() == 0; i++) {
			idle();
		}
		assertEquals(3, page(youtube, "Top Hits").getChildCount());
	}

	@Test
	public void tappingACardShowsItsVideo() throws Exception {
		YoutubeActivity youtube = openYoutube();
		for (int tab = 0; tab < CARDS.size(); tab++) {
			// Tab order is not assumed; the New Releases tab is found by its text.
			if (youtube.actionbar.getTabAt(tab).getText().equals("New Releases")) {
				youtube.actionbar.setSelectedNavigationItem(tab);
			}
		}
		idle();
		// The second card of New Releases.
		page(youtube, "New Releases").getChildAt(1).performClick();
		Intent intent = shadowOf(youtube).getNextStartedActivity();
		assertEquals(ShowVdoActivity.class.getName(), intent.getComponent().getClassName());
		// The intent carries the video id and the playlist id, which ShowVdoActivity combines into
		// the embed URL that its WebView loads.
		assertEquals("nVid00002ee", intent.getStringExtra("YOUTUBE_ID_SENDER"));
		assertEquals("PLtopline_new", intent.getStringExtra("YOUTUBE_PLAYLIST_SENDER"));
		assertEquals("https://www.youtube.com/embed/nVid00002ee?list=PLtopline_new", StartApp.videoUrl(intent));
	}

	@Test
	public void theBottomBarOpensTvAndShowsPressedButtons() {
		YoutubeActivity youtube = Robolectric.setupActivity(YoutubeActivity.class);
		// Child 0 of view 9996 is the bar, whose images are TV and then MV.
		ViewGroup bar = (ViewGroup) ((ViewGroup) youtube.findViewById(9996)).getChildAt(0);
		ImageView tv = (ImageView) bar.getChildAt(0);
		ImageView mv = (ImageView) bar.getChildAt(1);
		assertPressedWhileTouched(tv, R.drawable.mainbtntv, R.drawable.mainbtntvpress);
		assertPressedWhileTouched(mv, R.drawable.mainbtnmv, R.drawable.mainbtnmvpress);
		tv.performClick();
		assertEquals(TvActivity.class.getName(), started(youtube));
		// Opening TV from the bar also finishes this screen.
		assertTrue(youtube.isFinishing());
	}

	private static void assertPressedWhileTouched(ImageView button, int image, int pressed) {
		// ACTION_DOWN swaps in the pressed image and ACTION_UP restores the normal one; the
		// drawable's resource id tells which one is shown.
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertEquals(pressed, shadowOf(button.getDrawable()).getCreatedFromResId());
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		assertEquals(image, shadowOf(button.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void upOpensTheHomeAndBackFinishes() {
		YoutubeActivity youtube = Robolectric.setupActivity(YoutubeActivity.class);
		// The home item is consumed and starts MainActivity with CLEAR_TOP and SINGLE_TOP, which
		// reuses an existing home instead of stacking a new one.
		assertTrue(youtube.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		Intent home = shadowOf(youtube).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, home.getFlags());
		youtube.onBackPressed();
		assertTrue(youtube.isFinishing());
	}

	@Test
	public void theTutorialShowsOnTheFirstLaunchOnlyAndHidesOnATap() {
		ViewGroup content = (ViewGroup) Robolectric.setupActivity(YoutubeActivity.class).findViewById(android.R.id.content);
		// On the first launch the tutorial image is the last child of the content view.
		View tutorial = content.getChildAt(content.getChildCount() - 1);
		assertEquals(R.drawable.tutorial_anim, shadowOf(((ImageView) tutorial).getDrawable()).getCreatedFromResId());
		tutorial.performClick();
		assertEquals(View.GONE, tutorial.getVisibility());
		// The second launch in the same test finds the bar last, so the tutorial is not added
		// again once it has been tapped away.
		content = (ViewGroup) Robolectric.setupActivity(YoutubeActivity.class).findViewById(android.R.id.content);
		assertEquals(9996, content.getChildAt(content.getChildCount() - 1).getId());
	}

	@Test
	public void snippetsReadAPlaylistAndAPlaylistItem() throws Exception {
		// Both responses come from the local server, and the first item of each is parsed.
		JSONObject playlists = new JSONObject(Util.JSON.getData("https://www.googleapis.com/youtube/v3/playlists"
				+ "?channelId=OTHER_CHANNEL_ID&key=YOUR_API_KEY&part=snippet&fields=items(id,snippet)"));
		SnippetYoutube playlist = new SnippetYoutube(playlists.getJSONArray("items").getJSONObject(0));
		assertEquals("PLother_mix", playlist.getPlaylistId());
		assertEquals("Other Mix", playlist.getTitle());
		assertEquals("Other Channel", playlist.getChannelTitle());
		assertEquals("https://i.ytimg.com/vi/oVid00001ff/default.jpg", playlist.getThumbnails(Thumbnails.DEFAULT).getUrl());
		// A playlist snippet has no video id.
		assertNull(playlist.getVideoId());

		JSONObject items = new JSONObject(Util.JSON.getData("https://www.googleapis.com/youtube/v3/playlistItems"
				+ "?key=YOUR_API_KEY&playlistId=PLother_mix&part=snippet&maxResults=25&fields=items(snippet)"));
		SnippetYoutube video = new SnippetYoutube(items.getJSONArray("items").getJSONObject(0));
		assertEquals("oVid00001ff", video.getVideoId());
		assertEquals("Someone - Something", video.getTitle());
		assertEquals("OTHER_CHANNEL_ID", video.getChannelId());
		assertEquals("https://i.ytimg.com/vi/oVid00001ff/default.jpg", video.getThumbnails(Thumbnails.DEFAULT).getUrl());

		// A wrong key gives an empty string rather than an exception.
		assertEquals("", Util.JSON.getData("https://www.googleapis.com/youtube/v3/playlists?channelId=x&key=WRONG"));
	}
}
