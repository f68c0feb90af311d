/*
 * Stand-in server state for the app's remote music, account, chat and social services: loads
 * stubs/data/catalogue.json and stubs/data/users.json into memory at start (never written back).
 * All access happens under StubServer's lock.
 */
package stubserver;

import com.google.gson.*;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.text.SimpleDateFormat;
import java.util.*;

final class Data {
    static class Song { String videoID, artist, title, genre, mood, country, image; int seconds; long views; boolean signed, legacy, hd; }
    static class Artist { String name, gid, image, genre; boolean featured; List<String> similar = new ArrayList<>(); }
    static class Album { String id, artist, name, image; List<String> tracks = new ArrayList<>(); }
    static class Concert { String id, artist, venueCity, venueName, eventDate, price, currency, image; }
    static class Channel { String id, forUsername, title; List<String> playlists = new ArrayList<>(); }
    static class YtList { String id, title; List<String> items = new ArrayList<>(); }
    static class User {
        String id, login, password, email, provider, providerID, firstName, lastName, img, Token, VIP_UNTIL, pushToken;
        List<String> friends = new ArrayList<>();
        transient int listens; transient JsonObject remote = new JsonObject();
        String name() { return (s(firstName) + " " + s(lastName)).trim(); }
    }
    static class Row { String dbid, videoID, title, duration, imgUrl, dataSource, mediaUrl; long added; }
    static class Playlist { String id, owner, name; List<Row> rows = new ArrayList<>(); }
    static class Hist { String id, user, videoID, title, duration, imgUrl, dataSource, mediaUrl; long at; }
    static class Cloud { String sourceID, user, provider, filename; }
    static class Msg { String from, text; long at; }
    static class Invite { String conv, from, to; long at; }
    static class Conv { String id; List<String> members = new ArrayList<>(); List<Msg> msgs = new ArrayList<>(); long created; }
    static class Fb { String token, id, first_name, last_name, name, email, gender, locale; int timezone; List<String> friends = new ArrayList<>(); }
    static class Google { String token, id, email, name, given_name, family_name, picture, locale; }
    static class Tw { long id; String screen_name, name, lang, accessToken, accessTokenSecret, profile_image_url; List<Long> friends = new ArrayList<>(); }

    private static class CatFile { List<Artist> artists; List<Song> songs; List<Album> albums; List<Concert> concerts; List<Channel> youtubeChannels; List<YtList> youtubePlaylists; Map<String, Integer> genreArtists; }
    private static class UserFile {
        List<User> users; JsonArray playlists, conversations; Map<String, List<String>> follows, favoriteAlbums;
        Map<String, JsonArray> history; Map<String, List<List<String>>> cloudFiles; List<Fb> facebook; List<Google> google; List<Tw> twitter;
    }

    static List<Song> songs; static List<Artist> artists; static List<Album> albums; static List<Concert> concerts;
    static List<Channel> channels; static List<YtList> ytLists; static List<User> users; static List<Fb> fb; static List<Google> google; static List<Tw> tw;
    static final List<Playlist> playlists = new ArrayList<>();
    static final List<Hist> history = new ArrayList<>();
    static final List<Cloud> cloud = new ArrayList<>();
    static final List<Conv> convs = new ArrayList<>();
    static final List<Invite> invites = new ArrayList<>();
    static final Map<String, List<String>> follows = new HashMap<>();
    static final Map<String, List<Album>> favAlbums = new HashMap<>();
    static final Map<String, Song> songById = new HashMap<>();
    private static long seq = 70000, userSeq = 1000, plSeq = 500, convSeq = 9000;
    private static final Random RND = new Random();

    static void load() throws IOException {
        String dir = System.getProperty("stubs.data", "stubs/data");
        if (!Files.isDirectory(Paths.get(dir)) && Files.isDirectory(Paths.get("../" + dir))) dir = "../" + dir;
        Gson g = new Gson();
        CatFile c = g.fromJson(read(dir + "/catalogue.json"), CatFile.class);
        UserFile u = g.fromJson(read(dir + "/users.json"), UserFile.class);
        songs = c.songs; artists = c.artists; albums = c.albums; concerts = c.concerts; channels = c.youtubeChannels; ytLists = c.youtubePlaylists;
        for (Song s : songs) songById.put(s.videoID, s);
        for (Map.Entry<String, Integer> e : c.genreArtists.entrySet())
            for (int i = 1; i <= e.getValue(); i++) {
                Artist a = new Artist(); a.genre = e.getKey(); a.name = e.getKey() + " Artist " + i;
                a.gid = String.format("5ad1%04d-5a1d-4c3e-9b2f-a17157%06d", i, i); a.image = StubServer.img("artist-" + e.getKey().toLowerCase(Locale.ROOT) + "-" + i);
                artists.add(a);
            }
        users = u.users; fb = u.facebook; google = u.google; tw = u.twitter;
        for (User x : users) userSeq = Math.max(userSeq, Long.parseLong(x.id));
        for (JsonElement e : u.playlists) {
            JsonObject o = e.getAsJsonObject();
            Playlist p = new Playlist(); p.id = o.get("id").getAsString(); p.owner = o.get("owner").getAsString(); p.name = o.get("name").getAsString();
            plSeq = Math.max(plSeq, Long.parseLong(p.id.substring(p.id.indexOf('-') + 1)));
            for (JsonElement re : o.getAsJsonArray("rows")) {
                Row r;
                if (re.isJsonArray()) { r = songRow(songById.get(re.getAsJsonArray().get(0).getAsString())); r.added = time(re.getAsJsonArray().get(1).getAsString()); }
                else { JsonObject ro = re.getAsJsonObject().deepCopy(); long at = time(ro.remove("added").getAsString()); r = g.fromJson(ro, Row.class); r.added = at; r.dbid = nextId(); }
                p.rows.add(r);
            }
            playlists.add(p);
        }
        for (Map.Entry<String, JsonArray> h : u.history.entrySet())
            for (JsonElement e : h.getValue()) {
                Row r = songRow(songById.get(e.getAsJsonArray().get(0).getAsString()));
                history.add(hist(h.getKey(), r, time(e.getAsJsonArray().get(1).getAsString())));
            }
        for (Map.Entry<String, List<List<String>>> cf : u.cloudFiles.entrySet())
            for (List<String> f : cf.getValue()) { Cloud x = new Cloud(); x.user = cf.getKey(); x.sourceID = f.get(0); x.provider = f.get(1); x.filename = f.get(2); cloud.add(x); }
        for (JsonElement e : u.conversations) {
            JsonObject o = e.getAsJsonObject();
            Conv cv = new Conv(); cv.id = o.get("id").getAsString(); convSeq = Math.max(convSeq, Long.parseLong(cv.id));
            for (JsonElement m : o.getAsJsonArray("members")) cv.members.add(m.getAsString());
            for (JsonElement m : o.getAsJsonArray("messages")) {
                JsonArray a = m.getAsJsonArray(); Msg ms = new Msg(); ms.from = a.get(0).getAsString(); ms.text = a.get(1).getAsString(); ms.at = time(a.get(2).getAsString()); cv.msgs.add(ms);
            }
            cv.created = cv.msgs.isEmpty() ? System.currentTimeMillis() : cv.msgs.get(0).at;
            for (JsonElement m : o.getAsJsonArray("invites")) {
                JsonArray a = m.getAsJsonArray(); Invite i = new Invite(); i.conv = cv.id; i.from = a.get(0).getAsString(); i.to = a.get(1).getAsString(); i.at = time(a.get(2).getAsString()); invites.add(i);
            }
            convs.add(cv);
        }
        for (Map.Entry<String, List<String>> f : u.follows.entrySet()) follows.put(f.getKey(), new ArrayList<>(f.getValue()));
        for (Map.Entry<String, List<String>> f : u.favoriteAlbums.entrySet()) {
            List<Album> l = new ArrayList<>();
            for (String id : f.getValue()) for (Album a : albums) if (a.id.equals(id)) l.add(a);
            favAlbums.put(f.getKey(), l);
        }
        for (User x : users) for (Hist h : history) if (h.user.equals(x.id)) x.listens++;
    }

    private static String read(String f) throws IOException { return new String(Files.readAllBytes(Paths.get(f)), StandardCharsets.UTF_8); }

    /** A playlist/history row for a catalogue song, fields as the app itself sends them back (AddSong). */
    static Row songRow(Song s) {
        Row r = new Row(); r.dbid = nextId(); r.videoID = s.videoID; r.title = full(s); r.duration = mss(s.seconds);
        r.imgUrl = s.image; r.dataSource = "youtube"; r.mediaUrl = ""; r.added = System.currentTimeMillis();
        return r;
    }
    static Hist hist(String user, Row r, long at) {
        Hist h = new Hist(); h.id = nextId(); h.user = user; h.videoID = r.videoID; h.title = r.title; h.duration = r.duration;
        h.imgUrl = r.imgUrl; h.dataSource = r.dataSource; h.mediaUrl = r.mediaUrl; h.at = at;
        return h;
    }

    static String nextId() { return String.valueOf(++seq); }
    static String nextUserId() { return String.valueOf(++userSeq); }
    /** Playlist ids hold the owner's id: the app's owner check looks for it there. */
    static String nextPlaylistId(String owner) { return owner + "-" + (++plSeq); }
    static String nextConvId() { return String.valueOf(++convSeq); }
    static String newToken(String uid) { return "tok-" + uid + "-" + Long.toHexString(RND.nextLong() & 0xffffffffL); }

    static String full(Song s) { return s.artist + " - " + s.title; }
    static String mss(int sec) { return String.format("%d:%02d", sec / 60, sec % 60); }
    static String s(String v) { return v == null ? "" : v; }

    static User user(String id) { for (User u : users) if (u.id.equals(id)) return u; return null; }
    static Artist artist(String name) { for (Artist a : artists) if (a.name.equalsIgnoreCase(s(name).trim())) return a; return null; }
    static Playlist playlist(String id) { for (Playlist p : playlists) if (p.id.equals(id)) return p; return null; }
    static Conv conv(String id) { for (Conv c : convs) if (c.id.equals(s(id).trim())) return c; return null; }

    static final String DATE = "yyyy-MM-dd HH:mm:ss";
    static long time(String t) {
        try { return new SimpleDateFormat(DATE, Locale.US).parse(t).getTime(); } catch (Exception e) { return System.currentTimeMillis(); }
    }
    static String fmt(long t) { return new SimpleDateFormat(DATE, Locale.US).format(new Date(t)); }
}
