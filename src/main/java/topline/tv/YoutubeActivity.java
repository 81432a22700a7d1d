/*
 * Shows a YouTube channel's playlists as swipeable pages, with one action-bar tab per playlist and
 * a list of video cards on each page. onCreate adds a progress spinner and starts a background
 * thread that fetches the channel's playlists and then each playlist's items into YoutubeData,
 * keyed by playlist title. When the fetch ends, the UI thread attaches the pager adapter and adds
 * the tabs. Page swipes select tabs and tab taps move the pager. Each page is a
 * PlaceholderFragment that reads its list back from the activity's map by title and opens
 * ShowVdoActivity when a card is tapped.
 */
package topline.tv;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import beans.SnippetYoutube;
import beans.Thumbnails;

import etc.Util;
import etc.card.YoutubePlaylistCard;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardArrayAdapter;
import it.gmariotti.cardslib.library.view.CardListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for every tab it adds, so a tapped tab turns into a pager page change.
 */
public class YoutubeActivity extends Activity implements
		ActionBar.TabListener {

	/*
	 * {CHANNEL_ID}, {API_KEY} and {PLAYLIST_ID} are filled in before the
	 * requests are sent.
	 */

	private String InformationUrl = "https://www.googleapis.com/youtube/v3/playlists?channelId={CHANNEL_ID}&key={API_KEY}&part=snippet&fields=items(id,snippet)";
	/**
	 * Used as a template: maxResults caps each playlist at 25 items, and fields trims each
	 * response to the items' snippets.
	 */
	private String SongInPlaylist = "https://www.googleapis.com/youtube/v3/playlistItems?key={API_KEY}&playlistId={PLAYLIST_ID}&part=snippet&maxResults=25&fields=items(snippet)";
	private static final int[] TabSelected = { R.drawable.youtube_activity_tab_0,
			R.drawable.youtube_activity_tab_1, R.drawable.youtube_activity_tab_2,
			R.drawable.youtube_activity_tab_3, R.drawable.youtube_activity_tab_4,
			R.drawable.youtube_activity_tab_5 };
	
	/**
	 * Maps a playlist title to its videos, each tagged with that playlist's id. The background
	 * thread fills it, and the UI thread and the fragments read it after the handoff in
	 * getDataFromYoutube.
	 */
	private Map<String, List<SnippetYoutube>> YoutubeData;
	
	SectionsPagerAdapter mSectionsPagerAdapter;
	ViewPager mViewPager;
	ActionBar actionbar;
	
	/**
	 * Static fields point at the most recently created instance, and each onCreate replaces them.
	 * The fragments and the loader thread reach the activity through context.
	 */
	static RelativeLayout layoutForBottom;
	static YoutubeActivity context;

	/**
	 * Overlays are stacked with addContentView in call order: progress layer, bottom bar, then the
	 * tutorial on top.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		this.getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		// Saved pages are not restored: they would look up a map that this screen loads again.
		super.onCreate(null);

		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		YoutubeActivity.context = this;
		this.setContentView(R.layout.activity_youtube_activity_tab);

		// Create the adapter that will return a fragment for each playlist.
		mSectionsPagerAdapter = new SectionsPagerAdapter(getFragmentManager());

		mViewPager = (ViewPager) findViewById(R.id.pager);
		
		// This call runs before setActionbar, but actionbar is still set before the loader's UI
		// block uses it. That block is posted to this thread's queue and cannot run until onCreate
		// has returned.
		getDataFromYoutube();
		setActionbar();
		setBottomBar();

		// Keeps the tab strip in step when the user swipes between pages.
		mViewPager
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageSelected(int position) {
						actionbar.setSelectedNavigationItem(position);
					}

					@Override
					public void onPageScrollStateChanged(int state) {
					}

					@Override
					public void onPageScrolled(int position,
							float positionOffset, int positionOffsetPixels) {
					}
				});
		
		// Any stored value other than "NO" counts as seen, so the tutorial shows only on the first
		// launch.
		SharedPreferences pref =  getApplicationContext().getSharedPreferences("USED_APP",MODE_PRIVATE);
		if(pref != null)
		{
			// The flag is written with commit, so it is stored before the next launch reads it.
			if(pref.getString("USED_APP", "NO").equals("NO")){
				setTutorial();
				Editor editor = pref.edit();
				editor.putString("USED_APP", "Already");
				editor.commit();
			}
		}
		
	}
	
	/**
	 * Adds a full-width strip with id 8899 whose height follows the density scaling noted below.
	 */
	private void setMenuBar() {
		ImageView MenuView = new ImageView(this);

		DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
		int density = displayMetrics.densityDpi;
		// Same scaling as the bottom bar: 480 dpi gives 42 px.
		int imageHeight = density * 14 / DisplayMetrics.DENSITY_DEFAULT;

		MenuView.setImageDrawable(this.getResources().getDrawable(
				R.drawable.youtube_activity_tab_menu));
		MenuView.setScaleType(ScaleType.FIT_XY);

		RelativeLayout.LayoutParams parameter = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, imageHeight);

		MenuView.setId(8899);
		this.addContentView(MenuView, parameter);
	}
	
	/**
	 * Covers the whole screen with a cropped image. Because it is added last, it sits above the
	 * spinner and the bottom bar until a tap hides it.
	 */
	private void setTutorial(){
		ImageView tutorialImageView = new ImageView(this);
		tutorialImageView.setImageDrawable(this.getResources().getDrawable(R.drawable.tutorial_anim));
		tutorialImageView.setScaleType(ScaleType.CENTER_CROP);
		
		RelativeLayout.LayoutParams parameter = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		
		tutorialImageView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				v.setVisibility(View.GONE);
			}
		});
		
		// The overlay is hidden with GONE but never removed, so it stays in the view tree for the
		// activity's lifetime.
		this.addContentView(tutorialImageView, parameter);
	}
	
	/**
	 * Builds a full-screen transparent RelativeLayout that pins a centred two-button bar to its
	 * bottom edge, over the pager.
	 */
	@SuppressLint("ClickableViewAccessibility")
	private void setBottomBar()
	{
		DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
		int density = displayMetrics.densityDpi;
		// 70 px at 160 dpi, scaled with the density: 120 dpi gives 52 px and 240 dpi 105 px.
		int imageHeight = density * 70 / DisplayMetrics.DENSITY_DEFAULT;
		
		layoutForBottom = new RelativeLayout(this);
		
		RelativeLayout.LayoutParams layoutForBottomParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, imageHeight);
		layoutForBottomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		RelativeLayout.LayoutParams layoutForRootParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// Ids 9996, 8899 and 90700 are set by hand, so views can find these generated layouts
		// without XML ids.
		layoutForBottom.setId(9996);
		
		LinearLayout layoutBar = new LinearLayout(this);
		
		layoutBar.setBackgroundDrawable(this.getResources().getDrawable(
				R.drawable.mainactionunder));
		layoutBar.setGravity(Gravity.CENTER);
		
		final ImageView btnTV = new ImageView(this);
		btnTV.setImageDrawable(this.getResources().getDrawable(
				R.drawable.mainbtntv));
		btnTV.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Switches sections by starting TvActivity with a fade, then finishing this screen
				// so the two do not stack.
				YoutubeActivity.this.startActivity(new Intent(YoutubeActivity.this, 
						TvActivity.class));
				YoutubeActivity.this.overridePendingTransition(R.anim.alpha_fade_in,R.anim.alpha_fade_out);
				YoutubeActivity.this.finish();
			}
		});
		btnTV.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Swaps in the pressed image on DOWN and restores it on UP, giving press feedback
				// without a selector drawable.
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					btnTV.setImageDrawable(YoutubeActivity.this.getResources()
							.getDrawable(R.drawable.mainbtntv));
					break;
				case MotionEvent.ACTION_DOWN:
					btnTV.setImageDrawable(YoutubeActivity.this.getResources()
							.getDrawable(R.drawable.mainbtntvpress));
					break;
				default:
					break;
				}
				// Returning false leaves the event unconsumed, so the click listener above still
				// fires after the image swap.
				return false;
			}
		});

		final ImageView btnMV = new ImageView(this);
		btnMV.setImageDrawable(this.getResources().getDrawable(
				R.drawable.mainbtnmv));
		btnMV.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					btnMV.setImageDrawable(YoutubeActivity.this.getResources()
							.getDrawable(R.drawable.mainbtnmv));
					break;
				case MotionEvent.ACTION_DOWN:
					btnMV.setImageDrawable(YoutubeActivity.this.getResources()
							.getDrawable(R.drawable.mainbtnmvpress));
					break;
				default:
					break;
				}
				// Returning true consumes every touch on this button, so it only shows press
				// feedback and gets no click handling.
				return true;
			}
		});
		
		LinearLayout.LayoutParams linearLayoutForButton = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutBar.addView(btnTV, linearLayoutForButton);
		layoutBar.addView(btnMV, linearLayoutForButton);
		
		layoutForBottom.addView(layoutBar, layoutForBottomParams);
		this.addContentView(layoutForBottom, layoutForRootParams);
		
	}

	/**
	 * Starts the load asynchronously and returns at once. The pager has no adapter and the bar has
	 * no tabs until the thread's UI block runs.
	 */
	private void getDataFromYoutube() {

		RelativeLayout layoutForProgress = new RelativeLayout(this);
		RelativeLayout.LayoutParams paramsLayout = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		RelativeLayout.LayoutParams paramsProc = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		final ProgressBar progressbar = new ProgressBar(this);
		progressbar.setId(90700);
		progressbar.setVisibility(View.VISIBLE);

		paramsProc.addRule(RelativeLayout.CENTER_VERTICAL);
		paramsProc.addRule(RelativeLayout.CENTER_HORIZONTAL);
		paramsProc.addRule(Gravity.CENTER);

		layoutForProgress.addView(progressbar, paramsProc);

		this.addContentView(layoutForProgress, paramsLayout);

		// A new map per load. Each playlist's entry is written only after that playlist's request
		// has finished.
		YoutubeData = new HashMap<String, List<SnippetYoutube>>();

		InformationUrl = InformationUrl.replace("{CHANNEL_ID}",
				"YOUR_CHANNEL_ID");
		InformationUrl = InformationUrl.replace("{API_KEY}",
				"YOUR_API_KEY");

		final List<SnippetYoutube> listSnippets = new ArrayList<SnippetYoutube>();

		// Makes one request for the playlist list, then one request per playlist in sequence, all
		// on this thread. Three playlists mean four HTTP round trips before anything is shown.
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					JSONObject json = new JSONObject(Util.JSON.getData(
							InformationUrl));
					JSONArray itemList = json.getJSONArray("items");
					List<JSONObject> listObject = Util.JSON
							.ParseJsonArray(itemList);
					for (JSONObject jsonobj : listObject) {
						listSnippets.add(new SnippetYoutube(jsonobj));
					}

					// Playlists with the same title share one key, so the later one replaces the
					// earlier one and yields a single tab.
					for (SnippetYoutube item : listSnippets) {
						List<SnippetYoutube> adderList = new ArrayList<SnippetYoutube>();
						// Copies the template so that each playlist starts from unreplaced
						// placeholders.
						String InformationURLInplaylist = SongInPlaylist;
						InformationURLInplaylist = InformationURLInplaylist
								.replace("{API_KEY}",
										"YOUR_API_KEY");
						InformationURLInplaylist = InformationURLInplaylist
								.replace("{PLAYLIST_ID}",
										item.getPlaylistId());

						// A parse failure here affects only this playlist. It is still stored with
						// whatever items were parsed before the error, possibly none.
						try {
							JSONObject jsonInPlaylist = new JSONObject(
									Util.JSON.getData(InformationURLInplaylist));
							for (JSONObject jsonInPlayListObjectList : Util.JSON
									.ParseJsonArray(jsonInPlaylist
											.getJSONArray("items"))) {
								SnippetYoutube snippets = new SnippetYoutube(
										jsonInPlayListObjectList);
								snippets.setPlaylistId(item.getPlaylistId());
								adderList.add(snippets);
							}
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
						YoutubeData.put(item.getTitle(), adderList);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Log.d("Query Success", "SUCCESS");

				// The map is read and the tabs are built on the UI thread only after both request
				// stages are done.
				context.runOnUiThread(new Runnable() {

					@Override
					public void run() {

						progressbar.setVisibility(View.INVISIBLE);
						// The adapter is attached only now, because getCount and getPageTitle read
						// the filled map.
						mViewPager.setAdapter(mSectionsPagerAdapter);
						actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
						
						// Tabs follow this map's iteration order, and the adapter indexes the same
						// unchanged map through keySet. This keeps tab i and page i on the same
						// title.
						for (Entry<String, List<SnippetYoutube>> data : YoutubeData
								.entrySet()) {
							Log.d("data", data.getKey());
							actionbar.addTab(actionbar
									.newTab()
									.setText(data.getKey())
									.setTabListener(YoutubeActivity.context));
						}
					}
				});
			}
		});

		thread.start();
	}

	private void setActionbar() {
		actionbar = this.getActionBar();
		actionbar.setDisplayHomeAsUpEnabled(true);
		// Replaces all display flags, including the one set just above, so only the home icon is
		// shown. The title is also blanked below.
		actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME);
		actionbar.setIcon(this.getResources().getDrawable(
				R.drawable.home_clickable));
		actionbar
				.setBackgroundDrawable(this
						.getResources()
						.getDrawable(R.drawable.actionbar_with_icon));
		actionbar.show();
		this.setTitle("");
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent intent = new Intent(this, MainActivity.class);
			// CLEAR_TOP with SINGLE_TOP brings back an existing MainActivity in this task and
			// closes the activities above it, including this one.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			this.startActivity(intent);
			this.overridePendingTransition(R.anim.alpha_fade_in,
					R.anim.alpha_fade_out);

			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The fade is applied after finish so that it replaces the default exit animation.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		this.finish();
		this.overridePendingTransition(R.anim.alpha_fade_in,
				R.anim.alpha_fade_out);
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab,
			FragmentTransaction fragmentTransaction) {
		// Tab positions match page indices because both come from the same map order.
		mViewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab,
			FragmentTransaction fragmentTransaction) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab,
			FragmentTransaction fragmentTransaction) {
	}

	/**
	 * Each page is built from a title taken from YoutubeData, so the adapter must not be attached
	 * before the map is filled.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Passes a 1-based position along with the title. The fragment uses only the title to
			// find its videos.
			return PlaceholderFragment.newInstance(position + 1,getPageTitle(position).toString());
		}

		@Override
		public int getCount() {
			return YoutubeData.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Converts the key set to an array on every call and picks the title at that index;
			// with keys {A, B}, position 1 gives B.
			return (String) YoutubeData.keySet().toArray()[position];
		}
	}

	/**
	 * Static so that the framework can recreate it with the no-argument constructor. All of its
	 * state travels in the argument bundle.
	 */
	public static class PlaceholderFragment extends Fragment {
		private static final String KEY_DATA = "header_data";
		private static final String KEY_POSITION = "position_data";

		private CardListView cardListView;
		private ImageView SelectedTabImage;

		public static PlaceholderFragment newInstance(int position, String key) {
			PlaceholderFragment fragment = new PlaceholderFragment();
			Bundle args = new Bundle();
			args.putInt(KEY_POSITION, position);
			args.putString(KEY_DATA, key);
			fragment.setArguments(args);
			return fragment;
		}

		public PlaceholderFragment() {
		}

		/**
		 * Builds one card per video in the playlist named by the title argument. Each card's
		 * listener keeps its own snippet for the click.
		 */
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(
					R.layout.fragment_youtube_activity_tab, container, false);
			
			getArguments().getInt(KEY_POSITION);
			final String key = getArguments().getString(KEY_DATA);
			cardListView = (CardListView) rootView
					.findViewById(R.id.youtube_activity_cardlist);

			// The lookup uses the map filled by the activity, so the title must be one of its keys.
			final List<SnippetYoutube> SnippetsData = ((YoutubeActivity) getActivity()).YoutubeData.get(key);

			ArrayList<Card> listCard = new ArrayList<Card>();
			// A title with no map entry gives null here, which this loop does not guard against.
			for (final SnippetYoutube snippets : SnippetsData) {
				YoutubePlaylistCard card = new YoutubePlaylistCard(
						YoutubeActivity.context.getBaseContext());
				String title = snippets.getTitle();
				// Breaks "Artist - Song" into two lines. A title with a hyphen but no spaced " - "
				// passes the check and stays unchanged, and a hyphen at index 0 skips it.
				if (title.indexOf("-") > 0) {
					title = title.replace(" - ", "\n");
				}
				// Moves a trailing bracket to its own line: "Song [OFFICIAL MV]" becomes
				// "Song\n[OFFICIAL MV]".
				if (title.indexOf(" [OFF") > 0) {
					title = title.replace(" [", "\n[");
				}
				card.setVdoTitleText(title);
				// Uses the default-size thumbnail URL. Loading the image is left to the card.
				card.setThumbnailUrl(snippets
						.getThumbnails(Thumbnails.DEFAULT).getUrl());
				card.setClickable(true);
				card.setOnClickListener(new Card.OnCardClickListener() {

					@Override
					public void onClick(Card card, View view) {
						Intent intent = new Intent(
								YoutubeActivity.context.getBaseContext(),
								ShowVdoActivity.class);
						// ShowVdoActivity receives the video id and the playlist id under these
						// two keys.
						intent.putExtra("YOUTUBE_ID_SENDER",
								snippets.getVideoId());
						intent.putExtra("YOUTUBE_PLAYLIST_SENDER",
								snippets.getPlaylistId());
						PlaceholderFragment.this.startActivity(intent);
						YoutubeActivity.context.overridePendingTransition(
								R.anim.slide_fade_in_up, R.anim.behide_old);
					}
				});

				listCard.add(card);
			}

			CardArrayAdapter adapter = new CardArrayAdapter(
					YoutubeActivity.context.getBaseContext(), listCard);
			cardListView.setAdapter(adapter);
			return rootView;
		}
	}
}
