/*
 * Stand-ins for the third-party services the app calls, answering from the stand-in catalogue and
 * accounts: the media host's API.aspx (WebMP3 search, audio URL), YouTube watch pages and the
 * signature script, YouTube Data API v3, Google userinfo, Facebook Graph, Twitter OAuth 1.0a +
 * REST 1.1 (as twitter4j calls them), Last.fm search, query suggestions and SoundCloud tracks.
 */
package stubserver;

import com.google.gson.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.function.Predicate;
import java.util.regex.*;
import stubserver.Data.*;
import stubserver.StubServer.Reply;
import stubserver.StubServer.Req;
import static stubserver.Api.*;

final class Ext {
    static final String YT_KEY = "YOUR_YOUTUBE_API_KEY", CHANNEL = "UCstandInMusicChannel001";
    /** JSON-escaped ampersand, the pair separator YouTubeUtility splits on. */
    private static final String A = "\\" + "u0026";
    /** Undoes scramble(): swap characters 0 and 2, then reverse. Lines are joined without separator by the app. */
    static final String SIG_JS = "var b = a.split(\"\");\nvar t = b[0];\nb[0] = b[2];\nb[2] = t;\nb.reverse();\nvar sig = b.join(\"\");\n";
    private static final Random RND = new Random();

    static String scramble(String secret) {
        char[] c = new StringBuilder(secret).reverse().toString().toCharArray();
        char t = c[0]; c[0] = c[2]; c[2] = t;
        return new String(c);
    }

    // ---- http://media-cache.example/API.aspx ----
    static Reply webApp(Req r) {
        String c = s(r.q.get("command"));
        if (c.equals("WebMP3Search")) {
            List<JsonObject> l = new ArrayList<>();
            if (!s(r.q.get("param1")).trim().isEmpty())
                for (Song x : page(songs(y -> matches(y, r.q.get("param1"))), r.q.get("param5"), null, 50))
                    l.add(o("ArtistName", x.artist, "songTitle", StubServer.enc(x.title), "mediaUrl", StubServer.songAudio(x)));
            return Reply.text("\n" + StubServer.GSON.toJson(o("Table", arr(l)))); // the app drops the first character
        }
        if (c.equals("GetYoutubeAudioUrl")) {
            String want = r.q.get("param1") != null ? r.q.get("param1") : s(r.rawQuery);
            for (Song x : Data.songs) if (want.contains(x.videoID)) return Reply.json(o("audio", StubServer.songAudio(x)));
            return Reply.text("{audio: ''}");
        }
        return Reply.text(400, "UNKNOWN_COMMAND " + c);
    }

    // ---- http://www.youtube.com/watch?v=ID (the form YouTubeUtility parses, API.md §4) ----
    /** Every video offers itag 18 (mp4, the list the cast's video extraction reads); a non-legacy one offers its audio itags first. */
    static Reply watch(Req r) {
        Song x = Data.songById.get(s(r.q.get("v")));
        if (x == null) return Reply.html("<html><head><title>YouTube</title></head><body><div id=\"unavailable-message\">This video is unavailable.</div></body></html>");
        String audio = x.legacy ? "" : fmts(x, "adaptive_fmts", x.hd ? new String[]{"141", "140", "139"} : new String[]{"140", "139"}) + ", ";
        String title = Data.full(x).replace("&", "&amp;").replace("<", "&lt;");
        return Reply.html("<html><head><title>" + title + " - YouTube</title></head><body><script>var ytplayer = {\"args\": {"
            + audio + fmts(x, "url_encoded_fmt_stream_map", new String[]{"18"}) + "}};</script></body></html>");
    }

    /** One format list as the page's JSON: the key, its entries, and the key_end pair after it. */
    private static String fmts(Song x, String key, String[] itags) {
        boolean video = key.equals("url_encoded_fmt_stream_map");
        StringBuilder v = new StringBuilder();
        for (String it : itags) {
            String url = StubServer.MEDIA + "/media/" + x.videoID + (video ? ".mp4" : ".m4a") + "?v=" + x.videoID + "&itag=" + it;
            v.append(v.length() > 0 ? "," : "").append("itag=").append(it).append(A).append("url=").append(StubServer.enc(url))
                .append(x.signed ? A + "s=" + scramble(StubServer.secret(x.videoID)) : "")
                .append(A).append("type=").append(StubServer.enc(video ? "video/mp4" : "audio/mp4")).append(A).append("end=1");
        }
        return "\"" + key + "\": \"" + v + "\", \"" + key + "_end\": \"1\"";
    }

    // ---- https://content.googleapis.com/youtube/v3/... ----
    static String token(int off) { return Base64.getUrlEncoder().withoutPadding().encodeToString(("p" + off).getBytes(StandardCharsets.UTF_8)); }
    static int untoken(String t) {
        if (t == null || t.isEmpty()) return 0;
        try { String d = new String(Base64.getUrlDecoder().decode(t), StandardCharsets.UTF_8); return d.startsWith("p") ? Integer.parseInt(d.substring(1)) : -1; }
        catch (Exception e) { return -1; }
    }
    static Reply ytError(int code, String reason, String msg) {
        return Reply.json(code, o("error", o("code", code, "message", msg, "errors", arr(Collections.singletonList(o("domain", "youtube.parameter", "reason", reason, "message", msg))))));
    }
    static JsonObject thumbs(String img) {
        return o("default", o("url", img, "width", 120, "height", 90), "medium", o("url", img, "width", 320, "height", 180), "high", o("url", img, "width", 480, "height", 360));
    }
    static String published(Song x) { return String.format("%d-%02d-15T10:00:00.000Z", 2015 + Data.songs.indexOf(x) / 12, Data.songs.indexOf(x) % 12 + 1); }

    static Reply youtubeApi(Req r) {
        Map<String, String> q = r.q;
        // Any non-empty key passes here, whereas the YouTube Data API rejects a key it does not
        // recognise. The part parameter is never read, so every resource comes back with the same
        // fields whatever part asks for. A request without part is also not refused, as the real
        // API refuses it.
        if (s(q.get("key")).isEmpty()) return ytError(403, "forbidden", "The request is missing a valid API key.");
        int max = q.containsKey("maxResults") ? num(q.get("maxResults"), -1) : 5, off = untoken(q.get("pageToken"));
        if (max < 0 || max > 50) return ytError(400, "invalidParameter", "Invalid value for parameter maxResults.");
        if (off < 0) return ytError(400, "invalidPageToken", "The request specifies an invalid page token.");
        List<JsonObject> items = new ArrayList<>();
        String kind;
        int total;
        switch (r.path) {
            case "/youtube/v3/search": {
                kind = "youtube#searchListResponse";
                String rel = q.get("relatedToVideoId"), dur = s(q.get("videoDuration")), order = s(q.get("order"));
                Song base = rel == null ? null : Data.songById.get(rel);
                if (rel != null && base == null) return ytError(404, "videoNotFound", "The video identified by the relatedToVideoId parameter cannot be found.");
                Predicate<Song> p = base != null ? x -> x != base && (eq(x.artist, base.artist) || eq(x.genre, base.genre)) : x -> matches(x, q.get("q")) || x.videoID.equals(s(q.get("q")).trim());
                List<Song> l = songs(p.and(x -> dur.equals("long") ? x.seconds > 1200 : dur.equals("medium") ? x.seconds >= 240 && x.seconds <= 1200
                    : !dur.equals("short") || x.seconds < 240));
                String qq = s(q.get("q")).trim().toLowerCase(Locale.ROOT);
                if (order.equals("date")) l.sort((a, b) -> Data.songs.indexOf(b) - Data.songs.indexOf(a));
                else if (!order.equals("viewCount") && !order.equals("rating") && !qq.isEmpty())
                    l.sort(Comparator.comparingInt((Song x) -> Data.full(x).toLowerCase(Locale.ROOT).equals(qq) ? 0 : Data.full(x).toLowerCase(Locale.ROOT).contains(qq) ? 1 : 2));
                total = l.size();
                for (Song x : slice(l, "" + off, "" + max, 5, 0))
                    items.add(o("kind", "youtube#searchResult", "id", o("kind", "youtube#video", "videoId", x.videoID), "snippet", o("publishedAt", published(x),
                        "channelId", CHANNEL, "title", Data.full(x), "description", x.artist + " - " + x.title + " (" + x.genre + ")", "thumbnails", thumbs(x.image),
                        "channelTitle", x.artist, "liveBroadcastContent", "none")));
                break;
            }
            case "/youtube/v3/playlistItems": {
                kind = "youtube#playlistItemListResponse";
                YtList pl = null;
                for (YtList y : Data.ytLists) if (y.id.equals(q.get("playlistId"))) pl = y;
                if (pl == null) return ytError(404, "playlistNotFound", "The playlist identified with the request's playlistId parameter cannot be found.");
                total = pl.items.size();
                List<String> l = slice(pl.items, "" + off, "" + max, 5, 0);
                for (int i = 0; i < l.size(); i++) {
                    Song x = Data.songById.get(l.get(i)); // null: a deleted video, which has no thumbnails
                    items.add(o("kind", "youtube#playlistItem", "id", pl.id + "." + (off + i), "snippet", o("publishedAt", "2024-02-01T10:00:00.000Z", "channelId", CHANNEL,
                        "title", x == null ? "Deleted video" : Data.full(x), "description", x == null ? "This video is unavailable." : "",
                        "thumbnails", x == null ? new JsonObject() : thumbs(x.image), "channelTitle", "Stand-in Music", "playlistId", pl.id,
                        "position", off + i, "resourceId", o("kind", "youtube#video", "videoId", l.get(i)))));
                }
                break;
            }
            case "/youtube/v3/playlists": {
                kind = "youtube#playlistListResponse";
                List<YtList> l = new ArrayList<>();
                for (Channel ch : Data.channels) if (ch.id.equals(q.get("channelId"))) for (String id : ch.playlists) for (YtList y : Data.ytLists) if (y.id.equals(id)) l.add(y);
                for (YtList y : Data.ytLists) if (y.id.equals(q.get("id"))) l.add(y);
                total = l.size();
                for (YtList y : slice(l, "" + off, "" + max, 5, 0)) {
                    Song first = y.items.isEmpty() ? null : Data.songById.get(y.items.get(0));
                    items.add(o("kind", "youtube#playlist", "id", y.id, "snippet", o("publishedAt", "2024-01-10T10:00:00.000Z", "channelId", CHANNEL, "title", y.title,
                        "description", "", "thumbnails", thumbs(first == null ? StubServer.img("playlist-" + y.id) : first.image), "channelTitle", "Stand-in Music")));
                }
                break;
            }
            case "/youtube/v3/channels": {
                kind = "youtube#channelListResponse";
                // Channels carry only kind and id here, with no snippet or other parts. This list
                // never gets a nextPageToken.
                for (Channel ch : Data.channels)
                    if (eq(ch.forUsername, q.get("forUsername")) || ch.id.equals(q.get("id"))) items.add(o("kind", "youtube#channel", "id", ch.id));
                total = items.size();
                break;
            }
            default: return ytError(404, "notFound", "Not Found");
        }
        // The etag is one fixed string for every response, where the real API gives each response
        // its own etag.
        JsonObject out = o("kind", kind, "etag", "stand-in");
        if (off + max < total && !r.path.endsWith("/channels")) out.addProperty("nextPageToken", token(off + max));
        if (off > 0) out.addProperty("prevPageToken", token(Math.max(0, off - max)));
        if (q.containsKey("regionCode")) out.addProperty("regionCode", q.get("regionCode"));
        out.add("pageInfo", o("totalResults", total, "resultsPerPage", max));
        out.add("items", arr(items));
        return Reply.json(out);
    }

    // ---- https://www.googleapis.com/oauth2/v1/userinfo ----
    static Reply google(Req r) {
        if (!r.path.matches("/oauth2/v[12]/userinfo")) return StubServer.notFound(r);
        String t = s(r.q.get("access_token"));
        if (t.isEmpty() && s(r.header("Authorization")).startsWith("Bearer ")) t = r.header("Authorization").substring(7);
        for (Google g : Data.google)
            if (g.token.equals(t)) return Reply.json(o("id", g.id, "email", g.email, "verified_email", true, "name", g.name, "given_name", g.given_name,
                "family_name", g.family_name, "picture", g.picture, "locale", g.locale));
        return Reply.json(401, o("error", o("code", 401, "message", "Invalid Credentials", "errors",
            arr(Collections.singletonList(o("domain", "global", "reason", "authError", "message", "Invalid Credentials", "locationType", "header", "location", "Authorization"))))));
    }

    // ---- https://graph.facebook.com/v2.7/... ----
    static Reply facebook(Req r) {
        Matcher vm = Pattern.compile("^(/v\\d+\\.\\d+)?(/.*)$").matcher(r.path);
        if (!vm.matches()) return StubServer.notFound(r);
        String ver = vm.group(1) == null ? "/v2.7" : vm.group(1), p = vm.group(2);
        if (p.matches("/\\d+/picture")) return StubServer.png(p);
        Fb me = null;
        for (Fb f : Data.fb) if (f.token.equals(r.q.get("access_token"))) me = f;
        if (me == null) return Reply.json(400, o("error", o("message", "Invalid OAuth access token.", "type", "OAuthException", "code", 190, "fbtrace_id", "StandIn")));
        if (p.equals("/me")) {
            JsonObject all = o("id", me.id, "first_name", me.first_name, "last_name", me.last_name, "name", me.name, "email", me.email, "gender", me.gender,
                "link", "https://www.facebook.com/app_scoped_user_id/" + me.id + "/", "locale", me.locale, "timezone", me.timezone,
                "updated_time", "2024-05-01T10:00:00+0000", "verified", true);
            if (r.q.get("fields") == null) return Reply.json(o("id", me.id, "name", me.name));
            JsonObject out = o("id", me.id);
            for (String f : r.q.get("fields").split(",")) if (all.has(f.trim())) out.add(f.trim(), all.get(f.trim()));
            return Reply.json(out);
        }
        if (p.equals("/me/friends")) { // Graph v2.x lists only the friends who use the app
            List<String> installed = new ArrayList<>();
            for (String id : me.friends) for (User u : Data.users) if (eq(u.provider, "facebook") && id.equals(u.providerID)) installed.add(id);
            int limit = num(r.q.get("limit"), 2), off = Math.max(0, untoken(r.q.get("after")));
            List<String> page = slice(installed, "" + off, "" + limit, 2, 0);
            JsonArray data = new JsonArray();
            for (String id : page) {
                String name = id;
                for (Fb f : Data.fb) if (f.id.equals(id)) name = f.name;
                data.add(s(r.q.get("fields")).contains("name") ? o("id", id, "name", name, "installed", true) : o("id", id, "installed", true));
            }
            JsonObject paging = o("cursors", o("before", token(off), "after", token(off + page.size())));
            if (off + page.size() < installed.size())
                paging.addProperty("next", "https://graph.facebook.com" + ver + "/me/friends?access_token=" + StubServer.enc(me.token)
                    + "&fields=" + StubServer.enc(s(r.q.get("fields"))) + "&limit=" + limit + "&after=" + token(off + page.size()));
            return Reply.json(o("data", data, "paging", paging, "summary", o("total_count", installed.size())));
        }
        return Reply.json(400, o("error", o("message", "Unknown path components: " + p, "type", "OAuthException", "code", 2500)));
    }

    // ---- https://api.twitter.com (OAuth 1.0a as twitter4j 4.0.7 uses it; signatures are not verified) ----
    private static final Map<String, String[]> REQUEST_TOKENS = new HashMap<>(); // token -> {secret, callback, verifier, user id}
    private static final Map<String, Long> ACCESS = new HashMap<>();
    static Long twitterOwner(String token) {
        for (Tw t : Data.tw) ACCESS.putIfAbsent(t.accessToken, t.id);
        return ACCESS.get(token);
    }
    private static Tw tw(long id) { for (Tw t : Data.tw) if (t.id == id) return t; return null; }
    private static String rand() { return Long.toHexString(RND.nextLong() & Long.MAX_VALUE) + Long.toHexString(RND.nextLong() & Long.MAX_VALUE); }
    private static Reply twErr(int st, int code, String msg) { return Reply.json(st, o("errors", arr(Collections.singletonList(o("code", code, "message", msg))))); }

    static Reply twitter(Req r) {
        Map<String, String> oa = new HashMap<>();
        for (Map.Entry<String, String> e : r.q.entrySet()) if (e.getKey().startsWith("oauth_")) oa.put(e.getKey(), e.getValue());
        for (Map.Entry<String, String> e : r.f.entrySet()) if (e.getKey().startsWith("oauth_")) oa.put(e.getKey(), e.getValue());
        Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(s(r.header("Authorization")));
        while (m.find()) oa.put(m.group(1), StubServer.dec(m.group(2)));
        String p = r.path;
        if (p.equals("/oauth/request_token")) {
            // Only the presence of a consumer key is checked, while Twitter rejects a consumer key
            // it did not issue.
            if (s(oa.get("oauth_consumer_key")).isEmpty()) return twErr(401, 32, "Could not authenticate you.");
            String t = "rq" + rand(), sec = rand();
            REQUEST_TOKENS.put(t, new String[]{sec, s(oa.get("oauth_callback")).isEmpty() ? "oob" : oa.get("oauth_callback"), null, null});
            return Reply.text("oauth_token=" + t + "&oauth_token_secret=" + sec + "&oauth_callback_confirmed=true");
        }
        if (p.equals("/oauth/authorize") || p.equals("/oauth/authenticate")) {
            String t = s(r.q.get("oauth_token")); String[] rt = REQUEST_TOKENS.get(t);
            if (rt == null) return Reply.text(401, "Invalid request token.");
            // Authorisation happens at once, with no sign-in or approval page, unlike Twitter,
            // which makes the user sign in and approve the app before it gives out a verifier.
            Tw acc = Data.tw.get(0); // the stand-in user who "signs in" unless screen_name picks another
            for (Tw x : Data.tw) if (eq(x.screen_name, r.q.get("screen_name"))) acc = x;
            rt[2] = String.valueOf(1000000 + RND.nextInt(9000000)); rt[3] = String.valueOf(acc.id);
            if (!rt[1].equals("oob")) return Reply.redirect(rt[1] + (rt[1].contains("?") ? "&" : "?") + "oauth_token=" + t + "&oauth_verifier=" + rt[2]);
            return Reply.html("<html><body><p>Authorised @" + acc.screen_name + ". PIN: <code id=\"oauth_pin\">" + rt[2] + "</code></p></body></html>");
        }
        if (p.equals("/oauth/access_token")) {
            String[] rt = REQUEST_TOKENS.get(s(oa.get("oauth_token")));
            if (rt == null || rt[2] == null || !rt[2].equals(oa.get("oauth_verifier"))) return Reply.text(401, "Invalid request token or oauth_verifier.");
            REQUEST_TOKENS.remove(oa.get("oauth_token"));
            Tw acc = tw(Long.parseLong(rt[3]));
            String t = acc.id + "-" + rand(), sec = rand();
            twitterOwner(t); ACCESS.put(t, acc.id);
            return Reply.text("oauth_token=" + t + "&oauth_token_secret=" + sec + "&user_id=" + acc.id + "&screen_name=" + acc.screen_name);
        }
        Long who = twitterOwner(s(oa.get("oauth_token")));
        if (who == null) return twErr(401, 89, "Invalid or expired token.");
        Tw me = tw(who);
        if (p.equals("/1.1/account/verify_credentials.json")) {
            // The follower and friend counts both give the friend list's size, and the other
            // counts are fixed at 0 rather than being the account's real figures as on Twitter.
            return Reply.json(o("id", me.id, "id_str", String.valueOf(me.id), "name", me.name, "screen_name", me.screen_name, "location", "", "description", "",
                "protected", false, "followers_count", me.friends.size(), "friends_count", me.friends.size(), "listed_count", 0, "favourites_count", 0,
                "statuses_count", 0, "created_at", "Mon Jan 04 10:00:00 +0000 2016", "verified", false, "lang", me.lang,
                "profile_image_url", me.profile_image_url, "profile_image_url_https", me.profile_image_url, "default_profile_image", false));
        }
        if (p.equals("/1.1/friends/ids.json")) {
            Tw target = me;
            for (Tw x : Data.tw) if (String.valueOf(x.id).equals(r.q.get("user_id")) || eq(x.screen_name, r.q.get("screen_name"))) target = x;
            // All ids come back in one response with every cursor fixed at 0, whereas Twitter
            // pages this list at up to 5000 ids.
            JsonArray a = new JsonArray(); for (Long id : target.friends) a.add(id);
            return Reply.json(o("ids", a, "next_cursor", 0, "next_cursor_str", "0", "previous_cursor", 0, "previous_cursor_str", "0"));
        }
        return twErr(404, 34, "Sorry, that page does not exist.");
    }

    // ---- https://ws.audioscrobbler.com/2.0/ ----
    static JsonArray lfImages(String img) {
        JsonArray a = new JsonArray();
        for (String size : new String[]{"small", "medium", "large", "extralarge"}) a.add(o("#text", img, "size", size));
        return a;
    }
    static Reply lastfm(Req r) {
        Map<String, String> q = r.q;
        if (!r.path.startsWith("/2.0")) return StubServer.notFound(r);
        // Any non-empty api_key passes here, while Last.fm also answers error 10 for a key it did
        // not issue, not only for a missing one.
        if (s(q.get("api_key")).isEmpty()) return Reply.json(403, o("error", 10, "message", "Invalid API key - You must be granted a valid key by last.fm"));
        String method = s(q.get("method")), what = method.equals("artist.search") ? q.get("artist") : q.get("track");
        if (!method.equals("artist.search") && !method.equals("track.search")) return Reply.json(400, o("error", 3, "message", "Invalid Method - No method with that name in this package"));
        if (s(what).trim().isEmpty()) return Reply.json(400, o("error", 6, "message", "Invalid parameters - Your request is missing a required parameter"));
        int limit = Math.max(1, num(q.get("limit"), 30)), pg = Math.max(1, num(q.get("page"), 1));
        List<JsonObject> all = new ArrayList<>();
        if (method.equals("artist.search")) {
            for (Artist a : artists(x -> true)) if (has(a.name, what) || (!words(what).isEmpty() && words(what).stream().allMatch(w -> has(a.name, w))))
                all.add(o("name", a.name, "listeners", String.valueOf(playcount(a.name)), "mbid", a.gid, "streamable", "0", "image", lfImages(a.image)));
        } else {
            String artist = q.get("artist");
            for (Song x : songs(y -> matches(y, what) && (s(artist).isEmpty() || has(y.artist, artist))))
                all.add(o("name", x.title, "artist", x.artist, "listeners", String.valueOf(x.views), "streamable", "FIXME", "mbid", "", "image", lfImages(x.image)));
        }
        JsonObject res = o("opensearch:totalResults", String.valueOf(all.size()), "opensearch:startIndex", String.valueOf((pg - 1) * limit), "opensearch:itemsPerPage", String.valueOf(limit));
        List<JsonObject> l = slice(all, "" + (pg - 1) * limit, "" + limit, 30, 0);
        if (method.equals("artist.search")) res.add("artistmatches", o("artist", arr(l))); else res.add("trackmatches", o("track", arr(l)));
        res.add("@attr", o("for", what));
        return Reply.json(o("results", res));
    }

    // ---- http://suggestqueries.google.com/complete/search ----
    static Reply suggest(Req r) {
        String q = s(r.q.get("q")).trim().toLowerCase(Locale.ROOT);
        LinkedHashSet<String> starts = new LinkedHashSet<>(), inside = new LinkedHashSet<>();
        if (!q.isEmpty()) for (Song x : songs(y -> true))
            for (String c : new String[]{x.artist.toLowerCase(Locale.ROOT), (x.artist + " " + x.title).toLowerCase(Locale.ROOT), x.title.toLowerCase(Locale.ROOT)})
                if (c.startsWith(q)) starts.add(c); else if (c.contains(q)) inside.add(c);
        starts.addAll(inside);
        JsonArray list = new JsonArray();
        for (String c : starts) { if (list.size() == 10) break; JsonArray e = new JsonArray(); e.add(c); e.add(0); list.add(e); }
        JsonArray out = new JsonArray();
        out.add(s(r.q.get("q"))); out.add(list); out.add(o("k", 1));
        return Reply.json(out);
    }

    // ---- http://api.soundcloud.com/tracks ----
    static Reply soundcloud(Req r) {
        Matcher sm = Pattern.compile("/tracks/(\\d+)/stream").matcher(r.path);
        if (sm.matches()) {
            // The stream redirect here needs no client_id and checks none, unlike SoundCloud,
            // which requires one on stream requests.
            int i = (int) (Long.parseLong(sm.group(1)) - 310000000L);
            return i >= 0 && i < Data.songs.size() ? Reply.redirect(StubServer.songAudio(Data.songs.get(i)) + "&sc=" + sm.group(1)) : StubServer.notFound(r);
        }
        if (!r.path.equals("/tracks")) return StubServer.notFound(r);
        // Any non-empty client_id is accepted, while SoundCloud refuses a client_id it did not
        // issue.
        if (s(r.q.get("client_id")).isEmpty()) return Reply.json(401, o("errors", arr(Collections.singletonList(o("error_message", "401 - Unauthorized")))));
        long from = num(r.q.get("duration[from]"), 0), to = num(r.q.get("duration[to]"), Integer.MAX_VALUE);
        boolean onlyStreamable = "streamable".equals(r.q.get("filter"));
        List<JsonObject> l = new ArrayList<>();
        for (Song x : songs(y -> matches(y, r.q.get("q")))) {
            int i = Data.songs.indexOf(x); long id = 310000000L + i; boolean streamable = i % 9 != 4;
            if (x.seconds * 1000L < from || x.seconds * 1000L > to || (onlyStreamable && !streamable)) continue;
            l.add(o("kind", "track", "id", id, "title", Data.full(x), "duration", x.seconds * 1000L, "genre", x.genre, "playback_count", x.views, "streamable", streamable,
                "artwork_url", i % 5 == 0 ? JsonNull.INSTANCE : new JsonPrimitive(x.image),
                "stream_url", streamable ? new JsonPrimitive("http://api.soundcloud.com/tracks/" + id + "/stream?client_id=" + StubServer.enc(r.q.get("client_id"))) : JsonNull.INSTANCE,
                "user", o("id", 5000 + Data.artists.indexOf(Data.artist(x.artist)), "username", x.artist)));
        }
        return Reply.json(arr(slice(l, r.q.get("offset"), r.q.get("limit"), 50, 0)));
    }
}
