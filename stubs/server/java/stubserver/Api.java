/*
 * Stand-in for the app's own web services: the music API (POST /Auths/API.aspx, field `command`:
 * catalogue, artists, playlists, history, friends, chat, VIP, remote control) and the account API
 * (POST /Auths/oauthapi.aspx: login, register, social sign-in). Replies follow /work/shared/API.md.
 */
package stubserver;

import com.google.gson.*;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.function.Predicate;
import stubserver.Data.*;
import stubserver.StubServer.Reply;
import stubserver.StubServer.Req;

final class Api {
    static final Reply BAD = Reply.text("100_BAD_TOKEN_USERID"), OK = Reply.text("1"), NO = Reply.text("0"), EMPTY = Reply.json(new JsonObject());
    private static final Set<String> WRITES = new HashSet<>(Arrays.asList("FollowArtist", "unFollowArtist", "AddFavoriteAlbum",
        "RemoveFavoriteAlbum", "AddSong", "RenamePlaylist", "RenameSongInPlaylist", "RemoveSong", "RemovePlaylist", "ReplaceSong",
        "UpdatePlaylistOrder", "CopyPlaylist", "AddSongList", "DeleteFromListenHistory", "REMOTE_CONTROL", "UpdatePushToken"));
    private static final Set<String> CHAT_WRITES = new HashSet<>(Arrays.asList("ChatConversationInviteAccept",
        "ChatConversationInviteDenny", "CreateChatConversation", "ChatConversationInviteUsers", "SendChatMessage"));

    // ---- small JSON / paging helpers ----
    static JsonObject o(Object... kv) {
        JsonObject j = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1]; String k = (String) kv[i];
            if (v instanceof JsonElement) j.add(k, (JsonElement) v);
            else if (v instanceof Number) j.addProperty(k, (Number) v);
            else if (v instanceof Boolean) j.addProperty(k, (Boolean) v);
            else j.addProperty(k, v == null ? "" : v.toString());
        }
        return j;
    }
    static JsonArray arr(Collection<? extends JsonElement> l) { JsonArray a = new JsonArray(); for (JsonElement e : l) a.add(e); return a; }
    static Reply table(Collection<? extends JsonElement> rows) { return Reply.json(o("Table", arr(rows))); }
    static String s(String v) { return v == null ? "" : v; }
    static int num(String v, int def) { try { return Integer.parseInt(s(v).trim()); } catch (NumberFormatException e) { return def; } }
    /** The app's server: rows offset .. offset+count, both included (offset zero-based; its callers step offset by count + 1). */
    static <T> List<T> page(List<T> l, String off, String cnt, int defCount) { return slice(l, off, cnt, defCount, 1); }
    /** Rows offset .. offset+count-1, and extra rows more (the third-party services' pages hold count rows). */
    static <T> List<T> slice(List<T> l, String off, String cnt, int defCount, int extra) {
        int from = Math.max(0, num(off, 0)), n = num(cnt, defCount);
        if (n <= 0) n = defCount;
        return from >= l.size() ? new ArrayList<T>() : new ArrayList<>(l.subList(from, Math.min(l.size(), from + n + extra)));
    }
    static boolean eq(String a, String b) { return a != null && b != null && a.trim().equalsIgnoreCase(b.trim()); }
    static boolean has(String hay, String needle) { return hay != null && hay.toLowerCase(Locale.ROOT).contains(s(needle).trim().toLowerCase(Locale.ROOT)); }
    /** Values the app URL-encodes itself arrive double-encoded. */
    static String dd(String v) { return StubServer.dec(v); }
    /** Fields the client URL-decodes (PLROW mediaUrl/videoID): sent encoded only when they hold % or +. */
    static String forDecode(String v) { return s(v).contains("%") || s(v).contains("+") ? StubServer.enc(v) : s(v); }
    static List<String> words(String q) {
        List<String> w = new ArrayList<>();
        for (String x : s(q).toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) if (!x.isEmpty()) w.add(x);
        return w;
    }
    static boolean matches(Song x, String q) {
        String hay = (x.artist + " " + x.title).toLowerCase(Locale.ROOT);
        for (String w : words(q)) if (!hay.contains(w)) return false;
        return true;
    }
    static List<Song> songs(Predicate<Song> p) {
        List<Song> l = new ArrayList<>();
        for (Song x : Data.songs) if (p.test(x)) l.add(x);
        l.sort((a, b) -> Long.compare(b.views, a.views));
        return l;
    }
    /** Artists owning matching songs, by the views of those songs. */
    static List<Artist> artists(Predicate<Song> p) {
        Map<Artist, Long> score = new LinkedHashMap<>();
        for (Song x : Data.songs) { Artist a = Data.artist(x.artist); if (a != null && p.test(x)) score.merge(a, x.views, Long::sum); }
        List<Artist> l = new ArrayList<>(score.keySet());
        l.sort((a, b) -> Long.compare(score.get(b), score.get(a)));
        return l;
    }
    static long playcount(String artist) { long n = 0; for (Song x : Data.songs) if (eq(x.artist, artist)) n += x.views; return n; }

    // ---- row shapes ----
    static JsonObject song0(Song x) {
        return o("id", x.videoID, "trackName", x.title, "artistName", x.artist, "trackDuration", String.valueOf(x.seconds),
            "ImgBig", x.image, "ImgMedium", x.image, "source", "youtube");
    }
    static List<JsonObject> song0(List<Song> l) { List<JsonObject> r = new ArrayList<>(); for (Song x : l) r.add(song0(x)); return r; }
    static JsonObject artistRow(Artist a) { return o("artistName", a.name, "imgUrl", a.image, "GID", a.gid); }
    static List<JsonObject> artistRows(List<Artist> l) { List<JsonObject> r = new ArrayList<>(); for (Artist a : l) r.add(artistRow(a)); return r; }
    static JsonObject hist(String id, String title, String duration, String img, String source, String media, String videoID) {
        return o("id", id, "title", title, "duration", duration, "imgUrl", img, "dataSource", source, "mediaUrl", media, "videoID", videoID);
    }
    static JsonObject plRow(Row r) {
        return o("dbid", r.dbid, "videoID", r.mediaUrl.isEmpty() ? forDecode(r.videoID) : s(r.videoID), "title", r.title, "duration", r.duration,
            "imgUrl", r.imgUrl, "dataSource", r.dataSource, "mediaUrl", forDecode(r.mediaUrl));
    }
    static JsonObject cloudRow(Cloud c) {
        String base = c.filename.contains(".") ? c.filename.substring(0, c.filename.lastIndexOf('.')) : c.filename;
        int d = base.indexOf(" - ");
        return o("sourceID", c.sourceID, "iconUrl", StubServer.img("cloud-" + c.provider), "dataSource", c.provider, "mediaUrl", StubServer.cloudAudio(c),
            "songTitle", d < 0 ? base : base.substring(d + 3), "Artist", d < 0 ? "" : base.substring(0, d), "filename", c.filename);
    }
    static JsonObject playlistRow(Playlist p) {
        return o("playlistID", p.id, "playlistName", p.name, "imgurl", p.rows.isEmpty() ? StubServer.img("playlist-empty") : p.rows.get(0).imgUrl, "nbItems", p.rows.size());
    }
    static JsonObject userRow(User u) {
        return o("id", u.id, "Token", u.Token, "firstName", u.firstName, "lastName", u.lastName, "provider", u.provider,
            "providerID", u.providerID, "img", u.img, "VIP_UNTIL", s(u.VIP_UNTIL));
    }
    static String ticket(Concert c) { return StubServer.MEDIA + "/tickets/" + c.id + "?ref=app"; }

    static List<Playlist> playlistsOf(String uid) { List<Playlist> l = new ArrayList<>(); for (Playlist p : Data.playlists) if (p.owner.equals(uid)) l.add(p); return l; }
    static Playlist byName(String uid, String name) { for (Playlist p : playlistsOf(uid)) if (p.name.equals(name)) return p; return null; }
    /** The row with that dbid in one of uid's playlists, as {playlist, row}. */
    static Object[] ownRow(String uid, String dbid) {
        for (Playlist p : playlistsOf(uid)) for (Row r : p.rows) if (r.dbid.equals(s(dbid).trim())) return new Object[]{p, r};
        return null;
    }
    static Playlist newPlaylist(String uid, String name) {
        Playlist p = new Playlist(); p.id = Data.nextPlaylistId(uid); p.owner = uid; p.name = name; Data.playlists.add(p); return p;
    }
    static boolean holds(Playlist p, String guid) { if (s(guid).isEmpty()) return false; for (Row r : p.rows) if (guid.equals(r.videoID)) return true; return false; }

    // ---- VIP (API.md §6) ----
    static String vipFormat(long t) { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss a", Locale.US).format(new Date(t)); }
    static long vipEnd(User u) {
        try { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss a", Locale.US).parse(u.VIP_UNTIL).getTime(); } catch (Exception e) { return 0; }
    }
    static Reply extendVip(User u, int days) {
        long from = Math.max(System.currentTimeMillis(), vipEnd(u));
        u.VIP_UNTIL = vipFormat(from + days * 86400000L);
        return Reply.text(u.VIP_UNTIL);
    }

    static User authed(Req r, String idField, String tokField) {
        User u = Data.user(s(r.p(idField)).trim());
        return u != null && !s(u.Token).isEmpty() && u.Token.equals(r.p(tokField)) ? u : null;
    }

    // ---- POST https://api.music-service.example/Auths/API.aspx ----
    static Reply command(Req r) throws Exception {
        String c = s(r.p("command"));
        String p1 = r.p("param1"), p2 = r.p("param2"), p3 = r.p("param3"), p4 = r.p("param4"), p5 = r.p("param5"), p6 = r.p("param6");
        User u = null;
        if (WRITES.contains(c) && (u = authed(r, "userID", "userToken")) == null) return BAD;
        if (CHAT_WRITES.contains(c) && (u = authed(r, "param1", "param2")) == null) return BAD;
        switch (c) {
            // catalogue and search
            case "GetTopArtistsByGenre": {
                // the genre's artists by views, then the song-less ones genreArtists gives it (enough to page)
                List<Artist> l = artists(x -> eq(x.genre, p1));
                for (Artist a : Data.artists) if (eq(a.genre, p1)) l.add(a);
                return table(artistRows(page(l, p2, p3, 50)));
            }
            case "GetTopArtistsByCountry": return table(artistRows(page(artists(x -> eq(x.country, p1)), p2, p3, 50)));
            case "GetArtistsByMood": return table(artistRows(page(artists(x -> eq(x.mood, p1)), p2, p3, 50)));
            case "GetPopularArtists": case "GetTrendingArtists": return table(artistRows(page(artists(x -> true), null, null, 50)));
            case "GetMobileFeaturedArtists": {
                List<Artist> l = new ArrayList<>();
                for (Artist a : artists(x -> true)) if (a.featured) l.add(a);
                return table(artistRows(page(l, p1, p2, 50)));
            }
            case "GetTopTracksByGenre": return table(song0(page(songs(x -> eq(x.genre, p1) || eq(x.country, p1)), p2, p3, 50)));
            case "GetTopTracksByArtist": return table(song0(songs(x -> eq(x.artist, p1))));
            case "GetTrendingSongs": return table(song0(page(songs(x -> true), null, null, 50)));
            case "SearchAllSources": return table(song0(page(songs(x -> matches(x, p1)), p2, p3, 50)));
            case "SearchByMood": {
                List<JsonObject> l = new ArrayList<>();
                for (Song x : page(songs(y -> eq(y.mood, p1)), p2, p3, 50))
                    l.add(o("fullTitle", Data.full(x), "duration", Data.mss(x.seconds), "imgUrl", x.image, "dataSource", "youtube", "videoID", x.videoID));
                return table(l);
            }
            case "MostViewedYoutube": {
                List<JsonObject> l = new ArrayList<>();
                for (Song x : page(songs(y -> true), p1, p2, 50)) l.add(o("title", Data.full(x), "duration", Data.mss(x.seconds), "imgUrl", x.image, "videoID", x.videoID));
                return table(l);
            }
            case "MostViewedMP3": {
                List<JsonObject> l = new ArrayList<>();
                for (Song x : page(songs(y -> true), p1, p2, 50)) { JsonObject j = song0(x); j.addProperty("source", "web"); j.addProperty("dataURI", StubServer.songAudio(x)); l.add(j); }
                return table(l);
            }
            case "SearchArtist": {
                List<JsonObject> l = new ArrayList<>();
                for (Artist a : artists(x -> true)) if (has(a.name, p1)) { JsonObject j = artistRow(a); j.addProperty("NAME", a.name); l.add(j); }
                return table(page(l, null, p2, 5));
            }
            case "SearchInUserPlaylists": {
                List<JsonObject> l = new ArrayList<>(); Set<String> seen = new HashSet<>();
                for (Playlist p : playlistsOf(s(p1).trim())) for (Row x : p.rows)
                    if (!s(p2).trim().isEmpty() && has(x.title, p2) && seen.add(x.videoID + "|" + x.mediaUrl + "|" + x.title))
                        l.add(o("videoID", forDecode(x.videoID), "dataSource", x.dataSource, "mediaUrl", forDecode(x.mediaUrl), "imgurl", x.imgUrl, "duration", x.duration, "title", x.title));
                return table(l);
            }
            case "SearchExFM": {
                JsonArray a = new JsonArray();
                List<Song> hits = songs(x -> matches(x, p1));
                for (Song x : page(hits, p2, null, 50))
                    a.add(o("id", "exfm-" + x.videoID, "title", x.title, "artist", x.artist, "url", StubServer.songAudio(x),
                        "image", o("small", x.image, "medium", x.image, "large", x.image)));
                return Reply.json(o("status_code", 200, "total", hits.size(), "results", a.size(), "songs", a));
            }
            // artists, albums, concerts, follows
            case "GetArtistInfo": {
                Artist a = Data.artist(s(p1).replace('_', ' ')); // shared links write the name with _ for spaces
                return a == null ? table(new ArrayList<JsonObject>())
                    : table(Collections.singletonList(o("NAME", a.name, "imgUrl", a.image, "GID", a.gid, "playcount", String.valueOf(playcount(a.name)))));
            }
            case "GetArtistAlbumsList": {
                List<JsonObject> l = new ArrayList<>();
                for (Album a : Data.albums) if (eq(a.artist, p1)) l.add(o("id", a.id, "albumName", a.name, "albumImage300", a.image, "artistName", a.artist));
                return l.isEmpty() ? EMPTY : table(l);
            }
            case "GetSimilarsByArtist": {
                List<JsonObject> l = new ArrayList<>(); Artist a = Data.artist(p1);
                if (a != null) for (String n : a.similar) { Artist b = Data.artist(n); if (b != null) l.add(o("artistName", b.name, "artistImage300", b.image)); }
                return table(l);
            }
            case "GetArtistAlbumDetails": {
                List<JsonObject> l = new ArrayList<>();
                for (Album a : Data.albums) if (eq(a.artist, p1) && eq(a.name, p2))
                    for (String v : a.tracks) { JsonObject j = song0(Data.songById.get(v)); j.addProperty("albumArtistName", a.artist); l.add(j); }
                return table(l);
            }
            case "GetConcertsByArtist": {
                List<JsonObject> l = new ArrayList<>();
                for (Concert x : Data.concerts) if (eq(x.artist, p1))
                    l.add(o("venueCity", x.venueCity, "venueName", x.venueName, "eventDate", x.eventDate, "merchant_image_url", x.image, "affiliateLink", ticket(x)));
                return l.isEmpty() ? EMPTY : table(l);
            }
            case "GetConcertDetails": {
                List<JsonObject> l = new ArrayList<>();
                for (Concert x : Data.concerts) if (eq(x.artist, p1) && eq(x.eventDate, p2) && eq(x.venueCity, p3))
                    l.add(o("venueName", x.venueName, "price", x.price, "currency", x.currency, "eventDate", x.eventDate, "affiliateLink", ticket(x)));
                return l.isEmpty() ? EMPTY : table(l);
            }
            case "FollowArtist": {
                List<String> f = Data.follows.computeIfAbsent(u.id, k -> new ArrayList<>());
                Artist a = Data.artist(p1); String name = a != null ? a.name : s(p1).trim();
                for (String x : f) if (eq(x, name)) return OK;
                if (!name.isEmpty()) f.add(name);
                return OK;
            }
            case "unFollowArtist": { List<String> f = Data.follows.get(u.id); if (f != null) f.removeIf(x -> eq(x, p1)); return OK; }
            case "GetFollowedArtists": {
                List<JsonObject> l = new ArrayList<>();
                for (String n : Data.follows.getOrDefault(s(r.p("userID")).trim(), new ArrayList<String>())) {
                    Artist a = Data.artist(n); l.add(o("artistName", n, "imgUrl", a != null ? a.image : StubServer.img("artist-unknown")));
                }
                return table(l);
            }
            case "GetFavoriteAlbums": {
                List<JsonObject> l = new ArrayList<>();
                for (Album a : Data.favAlbums.getOrDefault(s(r.p("userID")).trim(), new ArrayList<Album>()))
                    l.add(o("id", a.id, "albumName", a.name, "albumImage300", a.image, "artistName", a.artist));
                return table(l);
            }
            case "AddFavoriteAlbum": {
                List<Album> f = Data.favAlbums.computeIfAbsent(u.id, k -> new ArrayList<>());
                for (Album a : f) if (eq(a.artist, p1) && eq(a.name, p2)) return OK;
                Album found = null;
                for (Album a : Data.albums) if (eq(a.artist, p1) && eq(a.name, p2)) found = a;
                if (found == null) { found = new Album(); found.id = "alb-" + Data.nextId(); found.artist = s(p1); found.name = s(p2); found.image = StubServer.img("album-unknown"); }
                f.add(found);
                return OK;
            }
            case "RemoveFavoriteAlbum": { List<Album> f = Data.favAlbums.get(u.id); if (f != null) f.removeIf(a -> eq(a.artist, p1) && eq(a.name, p2)); return OK; }
            // playlists, library, cloud files
            case "GetFriendDetailsJSON": {
                if (!eq(p2, "Playlists")) return EMPTY;
                List<JsonObject> l = new ArrayList<>();
                for (Playlist p : playlistsOf(s(p1).trim())) l.add(playlistRow(p));
                return table(l);
            }
            case "GetPlaylistByID": {
                Playlist p = Data.playlist(s(p1).trim()); JsonArray a = new JsonArray();
                if (p != null) for (Row x : page(p.rows, p2, p3, 50)) a.add(plRow(x));
                return Reply.json(a);
            }
            case "AddSong": {
                String name = dd(p5);
                if (s(name).trim().isEmpty()) return NO;
                Playlist p = byName(u.id, name);
                if (p == null) p = newPlaylist(u.id, name);
                if (holds(p, p1)) return Reply.text("-1");
                for (Row x : p.rows) if (!s(p8(r)).isEmpty() && p8(r).equals(x.mediaUrl)) return Reply.text("-1");
                Row x = new Row(); x.dbid = Data.nextId(); x.videoID = s(p1); x.title = s(p2); x.duration = s(p3); x.imgUrl = s(p4);
                x.dataSource = s(r.p("param7")); x.mediaUrl = s(p8(r)); x.added = System.currentTimeMillis();
                p.rows.add(Math.max(0, Math.min(p.rows.size(), num(p6, p.rows.size()))), x);
                return Reply.text(x.dbid);
            }
            case "RenamePlaylist": {
                Playlist p = Data.playlist(s(p1).trim()); String name = dd(p2);
                if (p == null || !p.owner.equals(u.id) || s(name).trim().isEmpty()) return NO;
                p.name = name; return OK;
            }
            case "RenameSongInPlaylist": { Object[] pr = ownRow(u.id, p1); if (pr == null) return NO; ((Row) pr[1]).title = dd(p2); return OK; }
            case "RemoveSong": {
                Playlist p = Data.playlist(s(p2).trim());
                if (p == null || !p.owner.equals(u.id)) return NO;
                return p.rows.removeIf(x -> x.dbid.equals(s(p1).trim())) ? OK : NO;
            }
            case "RemovePlaylist": {
                Playlist p = Data.playlist(s(p1).trim());
                if (p == null || !p.owner.equals(u.id)) return NO;
                Data.playlists.remove(p); return OK;
            }
            case "ReplaceSong": {
                Object[] pr = ownRow(u.id, p1); if (pr == null) return NO;
                Playlist p = (Playlist) pr[0]; Row x = (Row) pr[1];
                if (holds(p, p2)) return Reply.text("-1");
                x.videoID = s(p2); x.title = s(p3); x.imgUrl = s(p4); x.duration = s(p5);
                x.dataSource = s(p6).isEmpty() ? "youtube" : p6; x.mediaUrl = s(r.p("param7"));
                return Reply.text(x.dbid);
            }
            case "UpdatePlaylistOrder": {
                Playlist p = Data.playlist(s(p2).trim());
                if (p == null || !p.owner.equals(u.id)) return NO;
                Map<String, Integer> pos = new HashMap<>();
                for (String part : s(p1).split(";")) { String[] kv = part.split(":"); if (kv.length == 2) pos.put(kv[1].trim(), num(kv[0], Integer.MAX_VALUE)); }
                List<Row> old = new ArrayList<>(p.rows);
                p.rows.sort(Comparator.comparingInt((Row x) -> pos.getOrDefault(x.dbid, Integer.MAX_VALUE)).thenComparingInt(old::indexOf));
                return OK;
            }
            case "CopyPlaylist": {
                Playlist src = Data.playlist(s(p1).trim()); if (src == null) return NO;
                String name = src.name; for (int i = 2; byName(u.id, name) != null; i++) name = src.name + " (" + i + ")";
                Playlist p = newPlaylist(u.id, name);
                for (Row x : src.rows) { Row y = GSON_COPY.fromJson(GSON_COPY.toJson(x), Row.class); y.dbid = Data.nextId(); y.added = System.currentTimeMillis(); p.rows.add(y); }
                return Reply.text(p.id);
            }
            case "AddSongList": {
                JsonArray items;
                try { items = JsonParser.parseString(dd(p1)).getAsJsonArray(); } catch (RuntimeException e) { return NO; }
                String name = s(p2).trim().isEmpty() ? "Imported playlist" : p2;
                Playlist p = byName(u.id, name); if (p == null) p = newPlaylist(u.id, name);
                for (JsonElement e : items) {
                    JsonObject j = e.getAsJsonObject(); String v = str(j, "videoid");
                    if (v.isEmpty() || holds(p, v)) continue;
                    Song known = Data.songById.get(v);
                    Row x = new Row(); x.dbid = Data.nextId(); x.videoID = v; x.title = str(j, "videotitle"); x.imgUrl = str(j, "imgurl");
                    x.duration = known == null ? "" : Data.mss(known.seconds); x.dataSource = "youtube"; x.mediaUrl = ""; x.added = System.currentTimeMillis();
                    p.rows.add(x);
                }
                return Reply.text(p.id);
            }
            case "GetCloudFiles": {
                List<JsonObject> l = new ArrayList<>();
                for (Cloud x : Data.cloud) if (x.user.equals(s(p1).trim()) && (s(p5).isEmpty() || has(x.filename, p5))) l.add(cloudRow(x));
                return table(page(l, p2, p3, 50));
            }
            case "GetCloudSongInfo": { for (Cloud x : Data.cloud) if (x.sourceID.equals(s(p1).trim())) return table(Collections.singletonList(cloudRow(x))); return EMPTY; }
            // listening, profile, friends
            case "GetListenHistory": {
                List<Hist> l = new ArrayList<>();
                for (Hist h : Data.history) if (h.user.equals(s(p1).trim())) l.add(h);
                l.sort((a, b) -> Long.compare(b.at, a.at));
                List<JsonObject> rows = new ArrayList<>();
                for (Hist h : page(l, p2, p3, 50)) rows.add(hist(h.id, h.title, h.duration, h.imgUrl, h.dataSource, h.mediaUrl, h.videoID));
                return table(rows);
            }
            case "DeleteFromListenHistory": { final String me = u.id; return Data.history.removeIf(h -> h.user.equals(me) && h.id.equals(s(p1).trim())) ? OK : NO; }
            case "GetUserRecentlyAdded": {
                List<Row> l = new ArrayList<>();
                for (Playlist p : playlistsOf(s(p1).trim())) l.addAll(p.rows);
                l.sort((a, b) -> Long.compare(b.added, a.added));
                List<JsonObject> rows = new ArrayList<>();
                for (Row x : page(l, p2, p3, 50)) rows.add(hist(x.dbid, x.title, x.duration, x.imgUrl, x.dataSource, x.mediaUrl, x.videoID));
                return table(rows);
            }
            case "GetUserFriends": {
                User me = Data.user(s(p1).trim()); List<JsonObject> l = new ArrayList<>();
                if (me != null) for (String id : me.friends) {
                    User f = Data.user(id);
                    if (f != null) l.add(o("id", f.id, "facebookName", f.name(), "facebookPicture", f.img, "principalProvider", f.provider));
                }
                return table(l);
            }
            case "GetUserBasicInfo": {
                User x = Data.user(s(p1).trim());
                return x == null ? EMPTY : table(Collections.singletonList(o("name", x.name(), "nbListens", x.listens, "VIP_UNTIL", s(x.VIP_UNTIL), "provider", x.provider, "img", x.img)));
            }
            case "AddView": return addView(r);
            // chat
            case "GetChatConversations": return conversations(s(p1).trim());
            case "ChatConversationGetInvites": {
                List<JsonObject> l = new ArrayList<>();
                for (Invite i : Data.invites) if (i.to.equals(s(p1).trim())) {
                    User f = Data.user(i.from);
                    l.add(o("conversationID", i.conv, "userId", i.from, "userName", f == null ? "" : f.name(), "userPicture", f == null ? "" : f.img, "lastUpdate", Data.fmt(i.at)));
                }
                return l.isEmpty() ? EMPTY : table(l);
            }
            case "ChatConversationInviteAccept": case "ChatConversationInviteDenny": {
                Conv cv = Data.conv(p3); final String me = u.id;
                boolean had = cv != null && Data.invites.removeIf(i -> i.conv.equals(cv.id) && i.to.equals(me));
                if (!had) return NO;
                if (c.endsWith("Accept") && !cv.members.contains(me)) cv.members.add(me);
                return OK;
            }
            case "CreateChatConversation": {
                Conv cv = new Conv(); cv.id = Data.nextConvId(); cv.members.add(u.id); cv.created = System.currentTimeMillis(); Data.convs.add(cv);
                return Reply.text(cv.id);
            }
            case "ChatConversationInviteUsers": {
                Conv cv = Data.conv(p3);
                if (cv == null || !cv.members.contains(u.id)) return NO;
                for (String id : s(p4).split(",")) {
                    String t = id.trim(); boolean dup = false;
                    for (Invite i : Data.invites) dup |= i.conv.equals(cv.id) && i.to.equals(t);
                    if (Data.user(t) == null || cv.members.contains(t) || dup) continue;
                    Invite i = new Invite(); i.conv = cv.id; i.from = u.id; i.to = t; i.at = System.currentTimeMillis(); Data.invites.add(i);
                }
                return OK;
            }
            case "SendChatMessage": {
                Conv cv = Data.conv(p3);
                if (cv == null || !cv.members.contains(u.id) || s(p6).isEmpty()) return NO;
                Msg m = new Msg(); m.from = u.id; m.text = p6; m.at = System.currentTimeMillis(); cv.msgs.add(m);
                return OK;
            }
            case "GetChatMessages": {
                Conv cv = Data.conv(p3);
                if (cv == null || !cv.members.contains(s(p1).trim())) return EMPTY;
                List<Msg> l = new ArrayList<>(cv.msgs);
                l.sort((a, b) -> Long.compare(b.at, a.at));
                List<JsonObject> rows = new ArrayList<>();
                for (Msg m : page(l, p4, p5, 50)) rows.add(o("fromUserID", m.from, "message", m.text, "sentDate", Data.fmt(m.at)));
                return table(rows);
            }
            // token, VIP, remote control, others
            case "RefreshToken": {
                User x = Data.user(s(p1).trim());
                // refused: an empty Table, on which HDU.TokenRefresh shows token_disconnected
                if (x == null || s(p2).isEmpty() || !p2.equals(x.providerID)) return table(Collections.<JsonObject>emptyList());
                x.Token = Data.newToken(x.id);
                return table(Collections.singletonList(o("Token", x.Token)));
            }
            case "VIPSubscription": {
                User x = Data.user(s(p2).trim());
                if (x == null || !Store.storePaid || s(p3).isEmpty() || s(p4).isEmpty()) return NO;
                return extendVip(x, has(p4, "year") ? 365 : 31);
            }
            case "VIPFriendsInvite": {
                User x = Data.user(s(p2).trim()); Set<String> ids = new HashSet<>();
                for (String id : s(p3).split(",")) if (!id.trim().isEmpty() && !id.trim().equals("null")) ids.add(id.trim());
                return x == null || ids.size() < 5 ? NO : extendVip(x, 30);
            }
            case "REMOTE_CONTROL": {
                String a = s(p1);
                u.remote.addProperty("providerID", s(p2));
                u.remote.addProperty("updated", Data.fmt(System.currentTimeMillis()));
                switch (a) {
                    case "PUSHQUEUE": try { u.remote.add("queue", JsonParser.parseString(dd(p4))); } catch (JsonParseException e) { u.remote.addProperty("queue", dd(p4)); } return OK;
                    case "REMOTE_CHANGE_PLAYLIST": u.remote.addProperty("playlist", s(p4)); return OK;
                    case "VOLUME": u.remote.addProperty("volume", num(p4, 0)); return OK;
                    case "SEARCH": u.remote.addProperty("search", s(p4)); return OK;
                    case "DOPLAY": case "DOPAUSE": case "NEXT": case "PREVIOUS": u.remote.addProperty("lastAction", a); return OK;
                    default: return NO;
                }
            }
            case "UpdatePushToken": u.pushToken = s(p1); return OK;
            case "CheckAppVersion": return OK;
            default: return Reply.text(400, "UNKNOWN_COMMAND " + c);
        }
    }
    private static final Gson GSON_COPY = new Gson();
    private static String p8(Req r) { return r.p("param8"); }
    private static String str(JsonObject j, String k) { return j.has(k) && !j.get(k).isJsonNull() ? j.get(k).getAsString() : ""; }

    /** AddView: counts the listen; a user's non-private view also lands in their history. */
    private static Reply addView(Req r) {
        String uid = s(r.p("UserID")).trim();
        User u = null;
        if (!uid.isEmpty() && (u = authed(r, "UserID", "userToken")) == null) return BAD;
        Song x = Data.songById.get(s(r.p("param1")));
        if (x != null) x.views++;
        if (u != null) {
            u.listens++;
            if (!"1".equals(r.p("param7"))) {
                Row row = new Row(); row.videoID = s(r.p("param1")); row.duration = s(r.p("param2")); row.title = s(r.p("param3"));
                row.imgUrl = s(r.p("param4")); row.dataSource = s(r.p("param5")).isEmpty() ? "youtube" : r.p("param5"); row.mediaUrl = "";
                Data.history.add(Data.hist(u.id, row, System.currentTimeMillis()));
            }
        }
        return OK;
    }

    private static Reply conversations(String uid) {
        List<Conv> mine = new ArrayList<>();
        for (Conv cv : Data.convs) if (cv.members.contains(uid)) mine.add(cv);
        mine.sort((a, b) -> Long.compare(last(b), last(a)));
        JsonArray cs = new JsonArray(), us = new JsonArray();
        for (Conv cv : mine) {
            String bribe = cv.msgs.isEmpty() ? "" : cv.msgs.get(cv.msgs.size() - 1).text;
            cs.add(o("id", cv.id, "lastMessageBribe", bribe.length() > 60 ? bribe.substring(0, 60) + "..." : bribe, "lastUpdate", Data.fmt(last(cv))));
            for (String m : cv.members) { User x = Data.user(m); if (x != null) us.add(o("conversationID", cv.id, "userID", x.id, "userName", x.name(), "userPicture", x.img)); }
        }
        JsonArray out = new JsonArray();
        out.add(o("Conversations", cs)); out.add(o("UsersInConversations", us));
        return Reply.json(out);
    }
    private static long last(Conv cv) { long t = cv.created; for (Msg m : cv.msgs) t = Math.max(t, m.at); return t; }

    // ---- POST https://api.app.example/Auths/oauthapi.aspx ----
    static Reply auth(Req r) {
        String c = s(r.p("command")), p1 = s(r.p("param1"));
        if (c.equals("CheckLogin") || c.equals("TALRATORLoginGetToken")) {
            String login = s(r.p("param2")).trim(), pw = s(r.p("param3"));
            for (User u : Data.users)
                if (eq(u.provider, "talrator") && !login.isEmpty() && (eq(u.login, login) || eq(u.email, login)) && !pw.isEmpty() && pw.equals(u.password)) {
                    if (c.equals("TALRATORLoginGetToken") || s(u.Token).isEmpty()) u.Token = Data.newToken(u.id);
                    return table(Collections.singletonList(userRow(u)));
                }
            return EMPTY;
        }
        if (!c.equals("userExist")) return Reply.text(400, "UNKNOWN_COMMAND " + c);
        User u;
        List<String> friendKeys = new ArrayList<>();
        switch (p1) {
            case "talrator": {
                String login = s(r.p("param8")).trim(), pw = s(r.p("param11"));
                if (login.isEmpty() || pw.isEmpty()) return EMPTY;
                for (User x : Data.users) if (eq(x.login, login)) return EMPTY; // login taken
                String[] n = names(r.p("param10"), r.p("param14"), r.p("param4"));
                u = create("talrator", s(r.p("param2")).isEmpty() ? "YZK_" + System.currentTimeMillis() : r.p("param2"), n[0], n[1], r.p("param9"),
                    s(r.p("param7")).isEmpty() ? "https://www.app.example/Uploads/2_empty_profile.png" : r.p("param7"));
                u.login = login; u.password = pw;
                break;
            }
            case "facebook": {
                JsonObject me = parse(dd(r.p("param5")));
                String id = str(me, "id"); if (id.isEmpty()) id = s(r.p("param4")).trim();
                if (id.isEmpty()) return EMPTY;
                u = find("facebook", id);
                if (u == null) {
                    String[] n = names(str(me, "first_name"), str(me, "last_name"), str(me, "name"));
                    u = create("facebook", id, n[0], n[1], str(me, "email"), "https://graph.facebook.com/" + id + "/picture?type=large");
                }
                JsonObject fr = parse(dd(r.p("param6")));
                if (fr.has("data") && fr.get("data").isJsonArray()) for (JsonElement e : fr.getAsJsonArray("data")) friendKeys.add(str(e.getAsJsonObject(), "id"));
                break;
            }
            case "google": {
                JsonObject me = parse(r.p("param14")); Google g = null;
                for (Google x : Data.google) if (x.token.equals(s(r.p("param2")))) g = x;
                String id = str(me, "id");
                if (id.isEmpty() && g != null) { id = g.id; me = GSON_COPY.toJsonTree(g).getAsJsonObject(); }
                if (id.isEmpty() || (g != null && !g.id.equals(id))) return EMPTY;
                u = find("google", id);
                if (u == null) {
                    String[] n = names(str(me, "given_name"), str(me, "family_name"), str(me, "name"));
                    u = create("google", id, n[0], n[1], str(me, "email"), str(me, "picture").isEmpty() ? StubServer.img("google-" + id) : str(me, "picture"));
                }
                break;
            }
            case "twitter": {
                String id = s(r.p("param5")).trim();
                Long owner = Ext.twitterOwner(s(r.p("param2")));
                if (owner == null || !String.valueOf(owner).equals(id)) return EMPTY;
                u = find("twitter", id);
                if (u == null) {
                    String[] n = names(null, null, s(r.p("param4")).isEmpty() ? r.p("param8") : r.p("param4"));
                    u = create("twitter", id, n[0], n[1], "", s(r.p("param7")).isEmpty() ? StubServer.img("twitter-" + id) : r.p("param7"));
                }
                friendKeys.addAll(Arrays.asList(s(r.p("param9")).split(",")));
                break;
            }
            default: return EMPTY;
        }
        for (String k : friendKeys) {
            User f = find(p1, k.trim());
            if (f != null && f != u) { if (!u.friends.contains(f.id)) u.friends.add(f.id); if (!f.friends.contains(u.id)) f.friends.add(u.id); }
        }
        u.Token = Data.newToken(u.id);
        return table(Collections.singletonList(userRow(u)));
    }

    private static JsonObject parse(String v) {
        try { JsonElement e = JsonParser.parseString(s(v)); return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject(); } catch (Exception e) { return new JsonObject(); }
    }
    private static String[] names(String first, String last, String full) {
        if (!s(first).trim().isEmpty() || !s(last).trim().isEmpty()) return new String[]{s(first).trim(), s(last).trim()};
        String f = s(full).trim(); int i = f.indexOf(' ');
        return i < 0 ? new String[]{f, ""} : new String[]{f.substring(0, i), f.substring(i + 1).trim()};
    }
    private static User find(String provider, String providerID) {
        for (User x : Data.users) if (eq(x.provider, provider) && s(x.providerID).equals(providerID)) return x;
        return null;
    }
    private static User create(String provider, String providerID, String first, String last, String email, String img) {
        User u = new User(); u.id = Data.nextUserId(); u.provider = provider; u.providerID = providerID; u.firstName = first; u.lastName = last;
        u.email = s(email); u.img = img.contains("?") ? img : img + "?v=1"; // the app appends &width=... to pictures
        u.login = ""; u.password = ""; u.VIP_UNTIL = "";
        Data.users.add(u);
        return u;
    }

}
