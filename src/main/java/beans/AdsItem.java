/*
 * Plain holder pairing a picture path with a link string, set and read through accessors.
 */
package beans;

public class AdsItem {
	private String PicturePath;
	private String YoutubeLink;
	
	public void setPicturePath(String pic){
		PicturePath = pic;
	}
	public String getPicturePath(){
		return PicturePath;
	}
	
	public void setLink(String link){
		YoutubeLink = link;
	}
	public String getLink(){
		return YoutubeLink;
	}

}
