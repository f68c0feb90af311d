/*
 * Keeps the signed-in user's profile, sign-in token, vip expiry text and favorite albums in the
 * instance from getInstance. Favorite album changes update the in-memory list when it exists and
 * send a matching add or remove request through ApiManager, whose result is ignored. The vip value
 * is a timestamp in the pattern "yyyy-MM-dd HH:mm:ss a". isAVipDate and isUserVip parse it and
 * report true while the current time has not passed it. A background task downloads the profile
 * picture into the fixed file that getImg returns.
 */
package utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import api.ApiManager;

import com.talrator.AndroidApp.MyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import model.Song;

/**
 * A single shared instance holds the signed-in user. saveUserToLocalPrefs writes it to the
 * "com.talrator.AndroidApp" preferences, and disconnect clears those entries.
 */
public class User {

	private String firstName;
	private String lastName;
	private String provider;
	private String token;
	private String id;
	private boolean connected;
	/**
	 * Backing field for the lazily created single instance.
	 */
	private static User usr = null;
	private String img;
	/**
	 * Expiry timestamp text; null or empty counts as not vip.
	 */
	private String vip;
	private String providerID;
	/**
	 * Null until setFavoriteAlbums runs; until then the add and remove methods skip local changes
	 * but still call the server.
	 */
	private ArrayList<Song> favoriteAlbums;

	public ArrayList<Song> getFavoriteAlbums() {
		return favoriteAlbums;
	}
	public void setFavoriteAlbums(ArrayList<Song> favoriteAlbums) {
		this.favoriteAlbums = favoriteAlbums;
	}

	/**
	 * The local add needs both the list and the album, while the server request goes out whenever
	 * album is non-null, even with no local list.
	 */
	public void addFavoriteAlbums(Context ctx, Song album) {
		if (null != favoriteAlbums && null != album) {
			favoriteAlbums.add(album);
		}
		//send to the server
		if (null != album) {
			ApiManager.AddFavoriteAlbum(ctx, new ApiManager.OnResultCallback() {
				@Override
				public void OnResult(String result) {
				}
			}, album, this.getId(), this.getToken());
		}
	}

	/**
	 * Albums are matched on artist name and album artist name. Only the last matching entry is
	 * removed locally, if the list exists, after the server request has been sent.
	 */
	public void removeFavoriteAlbums(Context ctx, Song album) {
		//send to the server
		ApiManager.RemoveFavoriteAlbum(ctx, new ApiManager.OnResultCallback() {
			@Override
			public void OnResult(String result) {
			}
		}, album, this.getId(), this.getToken());
		if (null == favoriteAlbums)
			return;
		int index = -1;
		int i = 0;
		for (Song albumToCheck : favoriteAlbums) {
			// Artist names are compared with contentEquals and album artist names with equals; a
			// null artist name on an entry throws, since nothing here catches it.
			if (albumToCheck.getArtistName().contentEquals(album.getArtistName()) && albumToCheck.getAlbumArtistName().equals(album.getAlbumArtistName())) {
				index = i;
			}
			++i;
		}
		if (index >= 0)
		favoriteAlbums.remove(index);
	}
	
	public boolean isAlbumFavorite(Song album) {
		// Any exception, including a null favorite list or null names, is swallowed and reported
		// as not favorite.
		try {
			Log.d("is album favorite", "albums in my favorite " + favoriteAlbums.size());
			for (Song albumToCheck : favoriteAlbums) {
				if (albumToCheck.getArtistName().contentEquals(album.getArtistName()) && albumToCheck.getAlbumArtistName().equals(album.getAlbumArtistName())) {
					return true;
				}
			}
		} catch (Exception e) {
		}
		return false;
	}

	private User()
	{

	}
	public static User getInstance()
	{
		// Created on first call and returned unchanged afterwards; disconnect does not replace it.
		if (usr == null)
			usr = new User();

		return usr;
	}
	public String toString()
	{
		String s = new String();
		s+= firstName;
		s+= " "+lastName;
		s+= " "+provider;
		s+= " "+providerID;
		s+= " id="+id;
		s+= " token = " + token;
		s+= " img = " + img;
		s+= " vip = " + vip;
		s+= " IS CONNECTED = " + connected;
		return s;
	}
	public void connect()
	{
		connected = true;
	}
	public void disconnect(Context context)
	{
		((MyApplication) context.getApplicationContext()).hasLoadedAlbums = false;
		connected = false;
		SharedPreferences preferences;
		preferences = context.getSharedPreferences("com.talrator.AndroidApp",context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("talrator_id",null);
		editor.putString("token",null);
		editor.putString("provider",null);
		editor.putString("providerID",null);
		editor.putString("firstName",null);
		editor.putString("lastName",null);
		editor.putString("img",null);
		editor.putString("vip",null);
		editor.apply();
		this.setVip(null);
	}
	public boolean isConnected()
	{
		return connected;
	}
	public void setImg(String path, boolean newImg)
	{
		// newImg is only logged; the path is stored as given.
		img = path;
		Log.v("profilepic","img path is "+img+ " and new="+newImg);

	}
	public File getImg()
	{
		// The same fixed file that prepareUserPicture writes the downloaded picture into.
		File imgFile = new File("/data/data/com.talrator.AndroidApp/profilepic");
		return imgFile;
	}

	public String getImgPath() {
		return img;
	}
	public String getFirstName() {
		return firstName;
	}
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}
	public String getLastName() {
		return lastName;
	}
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
	public String getToken() {
		return token;
	}
	public void setToken(String token) {
		this.token = token;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getProvider() {
		return provider;
	}
	public String getProviderID() {
		return providerID;
	}
	public void setProvider(String provider) {
		this.provider = provider;
	}
	public void setProviderID(String provider){
		providerID = provider;
	}
	public void setVip(String v){
		vip = v;
	}
	public String getVip(){
		return vip;
	}
	public String getVipText(){
		// Splits on runs of whitespace and returns the first token, so "X  Y Z" gives "X"; a null
		// vip throws NullPointerException.
		String[] parts = vip.split("\\s+"); 
		return parts[0]; 
	}


	public static Boolean isAVipDate(String vip){
		// Static form of the vip check for any string, parsed with the US locale. The result is
		// false only when the current time compares greater than the parsed moment, so a moment
		// equal to now or later gives true. Null, empty or unparseable text gives false.
		Boolean b = false;

		if (null == vip) {
			b = false;
		}
		else{
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss a", Locale.US);
			if (null != vip && !vip.isEmpty()) {
				try
				{
					Date dt = df.parse(vip);
					Calendar ca = Calendar.getInstance(java.util.Locale.ENGLISH);

					ca.setTime(dt);
					Date date = new Date();
					Log.v("usr","compare "+date.compareTo(dt));
					if (date.compareTo(dt) > 0)
						b= false;
					else
						b= true;
				}
				catch(ParseException ex)
				{
					ex.printStackTrace();
					b= false;
				}	
			}
			else b= false;
		}
		return b;
	}

	/**
	 * @return	if the user is a vip based on the expired date
	 */
	public Boolean isUserVip(){
		// Applies the same rules as isAVipDate to this instance's vip field, also logging the raw
		// value and the parsed time in milliseconds.
		Boolean b = false;

		if (null == vip) {
			b = false;
		}
		else{
			Log.v("usr",vip);
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss a", Locale.US);
			if (null != vip && !vip.isEmpty()) {

				try
				{
					Date dt = df.parse(vip);
					Calendar ca = Calendar.getInstance();

					ca.setTime(dt);
					System.out.println(ca.getTimeInMillis());
					Date date = new Date();
					Log.v("usr","compare "+date.compareTo(dt));
					if (date.compareTo(dt) > 0)
						b= false;
					else
						b= true;
				}
				catch(ParseException ex)
				{
					ex.printStackTrace();
					b= false;
				}	
			}
			else b= false;
		}
		return b;
	}

	/**
	 * Downloads the image at getImgPath, decodes it and writes it as PNG into the fixed profile
	 * picture file. Malformed URLs, I/O errors and null values, such as no path, no provider or an
	 * undecodable image, are printed and the task returns null.
	 */
	private class prepareUserPicture extends AsyncTask<Void, Void, Void>{
		protected Void doInBackground(Void... unused) {
			File img = new File("/data/data/com.talrator.AndroidApp/profilepic");
			try {

				String url = User.getInstance().getImgPath();
				if (User.getInstance().getProvider().compareToIgnoreCase("facebook")==0){
					String uri = url.substring(4);
					url = "https"+uri;
				}
				URL imgUrl = new URL(url);
				InputStream in = (InputStream) imgUrl.getContent();
				Bitmap bitmap = BitmapFactory.decodeStream(in);
				FileOutputStream out = new FileOutputStream(img);
				bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
				if (out!=null) 
					out.close();
			} catch (MalformedURLException e) {e.printStackTrace();} catch (IOException e){e.printStackTrace();}
			catch (NullPointerException e) {e.printStackTrace();}
			return null;
		}

	}

	/**
	 * Stores the given id under talrator_id and the singleton's other fields, so the instance must
	 * be filled before calling; a null field removes its key, and apply writes asynchronously.
	 */
	public static void saveUserToLocalPrefs(Context ctx, String talrator_id){
		SharedPreferences preferences;
		preferences = ctx.getSharedPreferences("com.talrator.AndroidApp", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("talrator_id",talrator_id);
		User usr = User.getInstance();
		editor.putString("token", usr.getToken());
		editor.putString("provider",usr.getProvider());
		editor.putString("providerID",usr.getProviderID());
		editor.putString("firstName", usr.getFirstName());
		editor.putString("lastName", usr.getLastName());
		editor.putString("img",usr.getImgPath());
		editor.putString("vip", usr.getVip());
		editor.apply();
	}

}
