/*
 * Collects, through setters, the fields of one queue entry for the remote player.
 */
package model;

/**
 * A queue entry sent to the remote player. The field names are the JSON keys.
 */
public class RemoteTrack {
	private String videoid;
	private String videotitle;
	private String duration;
	private String imgurl;
	/**
	 * The only field that can be read back; every other field is write-only in this class.
	 */
	private String datasource;
	private String cloudfsid;
	private String url;

	public void setVideoid(String videoid) {
		this.videoid = videoid;
	}

	public void setVideotitle(String videotitle) {
		this.videotitle = videotitle;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public void setImgurl(String imgurl) {
		this.imgurl = imgurl;
	}

	public String getDatasource() {
		return datasource;
	}

	public void setDatasource(String datasource) {
		this.datasource = datasource;
	}

	public void setCloudfsid(String cloudfsid) {
		this.cloudfsid = cloudfsid;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
