/*
 * Plain bean holding a video id, video title and image URL, each set and read through its own
 * getter and setter.
 */
package model;

public class YoutubePlaylistItem {

		
	private String videoid;
	private String videotitle;
	private String imgurl;
	public String getVideoid() {
		return videoid;
	}
	public void setVideoid(String videoid) {
		this.videoid = videoid;
	}
	public String getImgurl() {
		return imgurl;
	}
	public void setImgurl(String imgurl) {
		this.imgurl = imgurl;
	}
	public String getVideotitle() {
		return videotitle;
	}
	public void setVideotitle(String videotitle) {
		this.videotitle = videotitle;
	}
	
}
