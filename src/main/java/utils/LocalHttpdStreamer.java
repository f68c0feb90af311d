package utils;

import android.util.Log;
import fi.iki.elonen.NanoHTTPD;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class LocalHttpdStreamer extends NanoHTTPD {
	// The files handed to the cast device; no other path is served.
	private final Set<String> served = Collections.synchronizedSet(new HashSet<String>());

	public LocalHttpdStreamer() {
		super(8089);
	}

	public void allow(String file) {
		served.add(file);
	}
	
	@Override
	public Response serve(String uri, Method method, Map<String, String> header, Map<String, String> parameters, Map<String, String> files) {
		FileInputStream fis = null;
		// The check uses the URI before the prefix is stripped, so allow must receive the exact
		// string the client will request.
		if (!served.contains(uri))
			return new NanoHTTPD.Response(Response.Status.FORBIDDEN, MIME_PLAINTEXT, "Forbidden");
		try {
			if (uri != null)
				uri = uri.replace("file:///", "");
			Log.v("ccl", "streaming " + uri);
			fis = new FileInputStream(uri);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return new NanoHTTPD.Response(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
		}

		return new NanoHTTPD.Response(Response.Status.OK, parameters.get("type"), fis);
	}
}
