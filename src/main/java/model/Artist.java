/*
 * Holds an artist's name and image url; the class itself never sets either field.
 */
package model;

public class Artist {
	private String artistName;
	private String imgUrl;

	public String getArtistName() {
		return artistName;
	}

	public String getImgUrl() {
		return imgUrl;
	}
}
