/*
 * Builds a read-only view of one JSON item: the JSONObject constructor stores the object and
 * parses it once, after which getters only return stored values. Thumbnail entries become
 * Thumbnails objects keyed by name for getThumbnails. The no-argument constructor parses nothing,
 * so every field stays null until set.
 */
package beans;

import etc.Util;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SnippetYoutube {

	//Playlist
	private String PlaylistId;
	
	//Playitems
	private String publishedAt;
	private String channelId;
	private String title;
	private String description;
	private String channelTitle;
	private String videoId;

	private JSONObject jsonData;

	private Map<String, Thumbnails> thumbnails;
	
	public SnippetYoutube(){}

	public SnippetYoutube(JSONObject obj) {
		jsonData = obj;
		setParameter();
	}

	/**
	 * Keys are read in a fixed order and the first JSONException ends parsing, so earlier fields
	 * keep their values and later ones stay null; a snippet without "description" keeps title but
	 * leaves description, channelTitle, thumbnail entries and videoId unset.
	 */
	private void setParameter() {
		thumbnails = new HashMap<String, Thumbnails>();
		
		try {
			// The top-level id has its own catch, so a missing id does not stop the snippet fields
			// from being read.
			try{
				PlaylistId = jsonData.getString("id");
			} catch(Exception ex){}
			
			JSONObject json = jsonData.getJSONObject("snippet");
			setPublishedAt(json.getString("publishedAt"));
			setChannelId(json.getString("channelId"));
			setTitle(json.getString("title"));
			setDescription(json.getString("description"));
			setChannelTitle(json.getString("channelTitle"));
			
			JSONObject JsonThumbnails = json.getJSONObject("thumbnails");
			Map<String,String> map = Util.JSON.ParseJsonObject(JsonThumbnails);
			
			for(Map.Entry<String, String> entry : map.entrySet()){
				thumbnails.put(entry.getKey(), new Thumbnails(new JSONObject(entry.getValue())));
			}
			
			setVideoId(json.getJSONObject("resourceId").getString("videoId"));
			
		} catch (JSONException e) {}
	}

	public String getVideoId() {
		return videoId;
	}

	private void setVideoId(String videoId) {
		this.videoId = videoId;
	}

	public String getPublishedAt() {
		return publishedAt;
	}

	private void setPublishedAt(String publishedAt) {
		this.publishedAt = publishedAt;
	}

	public String getChannelId() {
		return channelId;
	}

	private void setChannelId(String channelId) {
		this.channelId = channelId;
	}

	public String getTitle() {
		return title;
	}

	private void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	private void setDescription(String description) {
		this.description = description;
	}

	public String getChannelTitle() {
		return channelTitle;
	}

	private void setChannelTitle(String channelTitle) {
		this.channelTitle = channelTitle;
	}
	
	public Thumbnails getThumbnails(String name){
		return thumbnails.get(name);
	}
	
	public String toString(){
		return "Song Title: "+getTitle();
	}
	public String getPlaylistId() {
		return PlaylistId;
	}
	public void setPlaylistId(String playlistId) {
		PlaylistId = playlistId;
	}
	
}
