package utils;

import android.util.Log;
import fi.iki.elonen.NanoHTTPD;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Map;

public class LocalHttpdStreamer extends NanoHTTPD {

	public LocalHttpdStreamer() {
		super(8089);
	}
	
	@Override
	public Response serve(String uri, Method method, Map<String, String> header, Map<String, String> parameters, Map<String, String> files) {
		FileInputStream fis = null;
		try {
			if (uri != null)
				uri = uri.replace("file:///", "");
			Log.v("ccl", "streaming " + uri);
			fis = new FileInputStream(uri);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		return new NanoHTTPD.Response(Response.Status.OK, parameters.get("type"), fis);
	}
}
