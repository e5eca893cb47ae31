// In-memory state of the stand-in REST backend (see StubBackend): users, recordings, store items,
// purchases, inbox messages, tokens, device tokens and the files it serves, loaded from seed/seed.json.
package backend;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class State {

    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");
    /** Seed entries use the Java field names in PascalCase, as the app's JSON does. */
    private static final Gson SEED =
            new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE).create();
    private static final Gson GSON = new Gson();

    /** Every UserModel key with a new account's value; the last three are computed on output. */
    private static final JsonObject USER = parse("{'UserId':0,'FirstName':'','LastName':'','Description':'','Email':'',"
            + "'Emails':[],'ProfilePictureUrl':'','ProfilePictureThumbnails':[],'Addresses':[],'Handedness':0,"
            + "'BirthDate':null,'Gender':0,'MobilePhone':'','Roles':['User'],'Handicap':0,'MaxAllowedUploads':50,"
            + "'Height':0.0,'LengthUnit':101,'Weight':0.0,'WeightUnit':204,'IsLinkedWithFacebook':false,"
            + "'OnlineRecordingCount':0}");
    private static final JsonObject ADDRESS = parse("{'Id':0,'Type':'','Country':'','CountryIsoCode2':'',"
            + "'IsPrimary':false,'Latitude':0.0,'Longitude':0.0,'CityTownLocality':'','Line1':'','Line2':'','Line3':'',"
            + "'StateProvinceCounty':'','ZipOrPostCode':''}");
    private static final JsonObject EMAIL = parse("{'Address':'','Type':''}");

    static final class User {
        long id;
        /** The Facebook user id the account is linked with, or "". */
        String password = "", providerKey = "";
        /** The UserModel keys as last stored. */
        JsonObject profile;
    }

    static final class Recording {
        long id, clipId, owner;
        List<Long> sharedWith = new ArrayList<>();
        int type, category, clubTypeCode, cameraType = 1, width = 160, height = 120;
        double frameRate = 30, frames = 180, latitude, longitude;
        /** A free tour swing: listed by /Recordings/freeswings, visible to everyone. */
        boolean free;
        String title = "", comment = "", hand = "Right", cameraPositionName = "Down The Line", recorded, modified;
        /** Seed file names at first, then paths of the video and thumbnail in {@link #blobs}. */
        String video = "swing.mp4", thumb = "thumb.png";
        List<String> tags = new ArrayList<>();
    }

    static final class StoreItem {
        long id, recordingId;
        String name;
        double price = 0.99;
    }

    static final class Message {
        long id, recipient, attachedRecordingId, storeItemId;
        /** Null: sent by the team. */
        Long sender;
        /** Status 1 is pending, 2 accepted, 3 refused. */
        int messageType, status = 1;
        boolean read, discarded;
        String title = "", message = "", externalLink = "", sent;
    }

    record Blob(String contentType, byte[] bytes) {}

    final String base;
    String[] clubs = {"Unknown"};
    final Map<Long, User> users = new LinkedHashMap<>();
    final Map<Long, Recording> recordings = new LinkedHashMap<>();
    final Map<Long, StoreItem> storeItems = new LinkedHashMap<>();
    final Map<Long, Message> messages = new LinkedHashMap<>();
    /** User id to the ids of the store items they bought, each with its receipt. */
    final Map<Long, Map<Long, String>> purchases = new HashMap<>();
    final Map<String, Long> tokens = new HashMap<>(), refreshTokens = new HashMap<>();
    final Map<String, StubBackend.Device> devices = new LinkedHashMap<>();
    /** Files served by GET at their path (no leading slash): seed media, avatars and uploads. */
    final Map<String, Blob> blobs = new HashMap<>();
    /** Upload paths handed out by GetSasUrlForUpload, each with the user it was issued to. */
    final Map<String, Long> uploadSlots = new HashMap<>();
    long nextRecordingId = 1, nextMessageId = 1, nextAddressId = 1, nextFile = 1;
    private final SecureRandom random = new SecureRandom();

    State(File seedDir, String base) throws IOException {
        this.base = base;
        File[] files = seedDir.listFiles();
        if (files == null) throw new IOException("No seed folder " + seedDir.getAbsolutePath());
        for (File f : files) {
            if (!f.getName().equals("seed.json")) {
                blobs.put("media/" + f.getName(), new Blob(type(f.getName()), Files.readAllBytes(f.toPath())));
            }
        }
        JsonObject seed = JsonParser.parseString(Files.readString(seedDir.toPath().resolve("seed.json"))).getAsJsonObject();
        if (seed.has("clubs")) clubs = GSON.fromJson(seed.get("clubs"), String[].class);
        for (JsonObject o : expand(seed, "users")) {
            User u = addUser(o, str(o, "Password"));
            if (o.has("Avatar")) setAvatar(u, url(media(str(o, "Avatar"))));
            u.providerKey = str(o, "FacebookId");
        }
        for (JsonObject o : expand(seed, "recordings")) {
            Recording r = SEED.fromJson(o, Recording.class);
            if (!users.containsKey(r.owner)) throw new IllegalArgumentException("seed: no owner for " + r.id);
            if (r.category == 0) r.category = r.type == 0 ? 101 : r.type == 1 ? 201 : 301;
            if (r.recorded == null) r.recorded = now();
            if (r.modified == null) r.modified = r.recorded;
            r.video = media(r.video);
            r.thumb = media(r.thumb);
            addRecording(r);
        }
        for (JsonObject o : expand(seed, "storeItems")) {
            StoreItem it = SEED.fromJson(o, StoreItem.class);
            Recording r = recordings.get(it.recordingId);
            if (r == null) throw new IllegalArgumentException("seed: store item " + it.id + " has no recording");
            if (it.name == null) it.name = r.title;
            storeItems.put(it.id, it);
        }
        for (JsonObject o : expand(seed, "purchases")) {
            purchases.computeIfAbsent(num(o, "UserId"), k -> new LinkedHashMap<>())
                    .put(num(o, "ItemId"), str(o, "Receipt"));
        }
        for (JsonObject o : expand(seed, "messages")) {
            Message m = SEED.fromJson(o, Message.class);
            if (m.sent == null) m.sent = now();
            messages.put(m.id, m);
            nextMessageId = Math.max(nextMessageId, m.id + 1);
        }
        for (JsonObject o : expand(seed, "devices")) {
            devices.put(str(o, "DeviceId"), new StubBackend.Device(str(o, "UserEmail"), str(o, "FirebaseToken"),
                    !str(o, "IsAndroidDevice").equals("false")));
        }
    }

    /**
     * Reads a seed list. An entry with "Count": n stands for n items: "{n}" in strings becomes the
     * item's number (1..n), numbers under keys ending in "Id" count up from the given value,
     * "Recorded" goes back a day per item, and each key under "Each" takes its list's values in turn.
     */
    private static List<JsonObject> expand(JsonObject seed, String name) {
        List<JsonObject> out = new ArrayList<>();
        if (!seed.has(name)) return out;
        for (JsonElement e : seed.getAsJsonArray(name)) {
            JsonObject o = e.getAsJsonObject();
            int count = o.has("Count") ? o.get("Count").getAsInt() : 1;
            for (int k = 0; k < count; k++) {
                JsonObject item = o.deepCopy();
                item.remove("Count");
                item.remove("Each");
                for (Map.Entry<String, JsonElement> f : o.entrySet()) {
                    if (!o.has("Count") || !f.getValue().isJsonPrimitive()) continue;
                    String key = f.getKey(), v = f.getValue().getAsString();
                    boolean number = f.getValue().getAsJsonPrimitive().isNumber();
                    if (key.endsWith("Id") && number) item.addProperty(key, Long.parseLong(v) + k);
                    else if (key.equals("Recorded")) item.addProperty(key, LocalDateTime.parse(v).minusDays(k).format(TIME));
                    else if (!number) item.addProperty(key, v.replace("{n}", String.valueOf(k + 1)));
                }
                if (o.has("Each")) {
                    for (Map.Entry<String, JsonElement> f : o.getAsJsonObject("Each").entrySet()) {
                        JsonArray values = f.getValue().getAsJsonArray();
                        item.add(f.getKey(), values.get(k % values.size()));
                    }
                }
                out.add(item);
            }
        }
        return out;
    }

    private String media(String name) {
        if (!blobs.containsKey("media/" + name)) throw new IllegalArgumentException("seed: no media file " + name);
        return "media/" + name;
    }

    // ---- users and tokens

    /** Adds an account from UserModel keys; the keys it leaves out keep a new account's values. */
    User addUser(JsonObject given, String password) {
        User u = new User();
        u.id = given.has("UserId") ? num(given, "UserId")
                : users.keySet().stream().mapToLong(x -> x + 1).max().orElse(1);
        u.password = password;
        u.profile = USER.deepCopy();
        updateProfile(u, given);
        users.put(u.id, u);
        return u;
    }

    /** Stores the editable UserModel keys of {@code given}; an absent or null key is kept. */
    void updateProfile(User u, JsonObject given) {
        JsonObject old = u.profile, p = merge(old, given);
        for (String k : new String[]{"UserId", "MaxAllowedUploads", "IsLinkedWithFacebook", "OnlineRecordingCount"}) {
            p.add(k, old.get(k));
        }
        String email = str(p, "Email").isBlank() ? str(old, "Email") : str(p, "Email").trim();
        p.addProperty("Email", email);
        JsonArray emails = list(p.get("Emails"), EMAIL);
        boolean blank = emails.asList().stream().allMatch(e -> str(e.getAsJsonObject(), "Address").isBlank());
        p.add("Emails", blank || !email.equalsIgnoreCase(str(old, "Email")) ? arr(obj("Address", email, "Type", "Primary")) : emails);
        p.add("Addresses", list(p.get("Addresses"), ADDRESS));
        for (JsonElement a : p.getAsJsonArray("Addresses")) {
            if (num(a.getAsJsonObject(), "Id") == 0) a.getAsJsonObject().addProperty("Id", nextAddressId++);
        }
        u.profile = p;
        setAvatar(u, str(p, "ProfilePictureUrl"));
    }

    /** Sets the picture URL; the thumbnails are always this one picture. */
    void setAvatar(User u, String url) {
        u.profile.addProperty("ProfilePictureUrl", url);
        u.profile.add("ProfilePictureThumbnails", url.isEmpty() ? new JsonArray() : arr(thumb(url)));
    }

    User userByEmail(String email) {
        for (User u : users.values()) if (!email.isBlank() && email.trim().equalsIgnoreCase(str(u.profile, "Email"))) return u;
        return null;
    }

    User userByProviderKey(String key) {
        for (User u : users.values()) if (!key.isEmpty() && key.equals(u.providerKey)) return u;
        return null;
    }

    /** Issues a token and a refresh token: the AuthResponse JSON. */
    JsonObject signIn(User u) {
        String refresh = "r" + randomHex(24);
        refreshTokens.put(refresh, u.id);
        return obj("User", userJson(u), "Token", newToken(u), "RefreshToken", refresh);
    }

    String newToken(User u) {
        String token = "t" + randomHex(24);
        tokens.put(token, u.id);
        return token;
    }

    String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    // ---- recordings

    /** Stores a recording; its clip id is 100000 + its id. */
    void addRecording(Recording r) {
        r.clipId = 100000 + r.id;
        recordings.put(r.id, r);
        nextRecordingId = Math.max(nextRecordingId, r.id + 1);
    }

    boolean purchased(long userId, long itemId) {
        return purchases.getOrDefault(userId, Map.of()).containsKey(itemId);
    }

    /**
     * A user sees a recording they own or that is shared with them, a free tour swing, the
     * recording of a store item they bought, and one attached to a share request sent to them.
     */
    boolean canSee(Recording r, long userId) {
        if (r.owner == userId || r.sharedWith.contains(userId) || r.free) return true;
        for (StoreItem it : storeItems.values()) if (it.recordingId == r.id && purchased(userId, it.id)) return true;
        for (Message m : messages.values()) {
            if (m.messageType == 0 && m.attachedRecordingId == r.id && m.recipient == userId && !m.discarded) return true;
        }
        return false;
    }

    // ---- JSON written to the app

    String url(String path) {
        return base + "/" + path;
    }

    private long size(String path) {
        Blob b = blobs.get(path);
        return b == null ? 0 : b.bytes().length;
    }

    JsonObject userJson(User u) {
        JsonObject r = u.profile.deepCopy();
        r.addProperty("UserId", u.id);
        r.addProperty("IsLinkedWithFacebook", !u.providerKey.isEmpty());
        r.addProperty("OnlineRecordingCount", recordings.values().stream().filter(x -> x.owner == u.id).count());
        return r;
    }

    private JsonElement userJson(Long id) {
        User u = id == null ? null : users.get(id);
        return u == null ? JsonNull.INSTANCE : userJson(u);
    }

    /** SwingModel JSON with Permissions for the viewer; the owner's relation comes first. */
    JsonObject swingJson(Recording r, long viewer, boolean relations) {
        JsonArray rel = new JsonArray();
        if (relations) {
            rel.add(relation(r, r.owner, 1));
            for (long id : r.sharedWith) rel.add(relation(r, id, 2));
        }
        boolean own = r.owner == viewer;
        return obj("Id", r.id, "Title", r.title, "Comment", r.comment, "ThumbnailUrl", url(r.thumb),
                "Thumbnails", arr(thumb(r.thumb)),
                "VideoClips", arr(obj("Id", r.clipId, "LocalId", 0, "RecordingId", r.id,
                        "FileName", r.video.substring(r.video.lastIndexOf('/') + 1),
                        "CameraPositionName", r.cameraPositionName, "CameraType", r.cameraType,
                        "OriginalFileSizeBytes", size(r.video), "OriginalFrameCount", r.frames,
                        "OriginalFrameRate", r.frameRate, "OriginalHeight", r.height, "OriginalWidth", r.width)),
                "RecordedDateTime", r.recorded, "RelationsToUsers", rel, "LastModifiedDateTime", r.modified,
                "Type", r.type, "ClubType", clubs[r.clubTypeCode > 0 && r.clubTypeCode < clubs.length ? r.clubTypeCode : 0],
                "ClubTypeCode", r.clubTypeCode, "Hand", r.hand, "Latitude", r.latitude, "Longitude", r.longitude,
                "Category", r.category, "Permissions", obj("CanDelete", own, "CanEdit", own, "CanShare", own),
                "Tags", r.tags);
    }

    private JsonObject relation(Recording r, long userId, int role) {
        User u = users.get(userId);
        return obj("UserId", userId, "UserFirstName", u == null ? "" : str(u.profile, "FirstName"),
                "UserLastName", u == null ? "" : str(u.profile, "LastName"), "CreatedByUserId", r.owner,
                "RecordingId", r.id, "RoleType", role, "CreatedBy", userJson(r.owner), "User", userJson(userId));
    }

    /** A ThumbnailModel for a file on this server (sized from its PNG header) or any other URL. */
    private JsonObject thumb(String pathOrUrl) {
        String path = pathOrUrl.startsWith(base + "/") ? pathOrUrl.substring(base.length() + 1) : pathOrUrl;
        Blob b = blobs.get(path);
        byte[] png = b == null ? new byte[0] : b.bytes();
        boolean isPng = png.length > 24 && png[1] == 'P' && png[2] == 'N' && png[3] == 'G';
        return obj("Height", isPng ? readInt(png, 20) : 0, "Url", b == null ? pathOrUrl : url(path),
                "Width", isPng ? readInt(png, 16) : 0);
    }

    private static int readInt(byte[] b, int at) {
        return (b[at] & 0xff) << 24 | (b[at + 1] & 0xff) << 16 | (b[at + 2] & 0xff) << 8 | b[at + 3] & 0xff;
    }

    /** RecordingMedia JSON: one clip whose one downloadable video is the stored file. */
    JsonObject mediaJson(Recording r) {
        JsonObject thumb = thumb(r.thumb);
        thumb.addProperty("FileSizeBytes", size(r.thumb));
        JsonObject video = obj("AudioCodec", 0, "DownloadUrl", url(r.video),
                "ExpirationDateTime", LocalDateTime.now(ZoneOffset.UTC).plusHours(1).format(TIME),
                "FileSizeBytes", size(r.video), "FrameHeight", r.height, "FrameWidth", r.width, "MediaContainer", 1,
                "Permissions", 1, "VideoClipId", r.clipId, "VideoCodec", 1);
        JsonObject clip = obj("DownloadableVideos", arr(video), "OnDemandStreamingVideos", new JsonArray(), "VideoClipId", r.clipId);
        return obj("RecordingId", r.id, "Thumbnails", arr(thumb), "VideoClipCount", 1, "VideoClips", arr(clip));
    }

    JsonObject itemJson(StoreItem it, long viewer, boolean includePurchases) {
        Recording r = recordings.get(it.recordingId);
        User player = r == null ? null : users.get(r.owner);
        return obj("Name", it.name, "ID", it.id, "AppleProductIdentifier", "tour_swing_" + it.id, "Category", 1,
                "Price", it.price, "Thumbnail", player == null ? "" : str(player.profile, "ProfilePictureUrl"),
                "ProductThumbnail", r == null ? "" : url(r.thumb),
                "ProductBannerThumbnail", r == null ? new JsonArray() : arr(thumb(r.thumb)),
                "Recording", r == null ? null : swingJson(r, viewer, true),
                "PlayerProfileDto", player == null ? null : userJson(player),
                "IsAlreadyPurchased", includePurchases && purchased(viewer, it.id));
    }

    JsonObject messageJson(Message m) {
        Recording r = m.messageType == 0 ? recordings.get(m.attachedRecordingId) : null;
        return obj("Id", m.id, "AttachedRecordingId", m.attachedRecordingId, "MarkedAsReadByRecipient", m.read,
                "Message", m.message, "Status", m.status, "Sent", m.sent, "Recipient", userJson(m.recipient),
                "Sender", userJson(m.sender),
                "AttachedRecordingSummary", r == null ? null : swingJson(r, m.recipient, true), "MessageType", m.messageType,
                "ExternalLink", m.externalLink, "StoreItemId", m.storeItemId, "Title", m.title);
    }

    // ---- small helpers

    static String now() {
        return LocalDateTime.now(ZoneOffset.UTC).format(TIME);
    }

    static String type(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        return n.endsWith(".mp4") ? "video/mp4" : n.endsWith(".png") ? "image/png"
                : n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg" : "application/octet-stream";
    }

    private static JsonObject parse(String json) {
        return JsonParser.parseString(json.replace('\'', '"')).getAsJsonObject();
    }

    /** A JSON object from key, value pairs; values go through Gson, so null is written as null. */
    static JsonObject obj(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            Object v = pairs[i + 1];
            o.add((String) pairs[i], v instanceof JsonElement e ? e : GSON.toJsonTree(v));
        }
        return o;
    }

    static JsonArray arr(JsonElement... items) {
        JsonArray a = new JsonArray();
        for (JsonElement e : items) a.add(e);
        return a;
    }

    /** A copy of the template whose keys take the given object's non-null values. */
    private static JsonObject merge(JsonObject template, JsonObject given) {
        JsonObject r = template.deepCopy();
        for (String k : template.keySet()) {
            if (given.has(k) && !given.get(k).isJsonNull()) r.add(k, given.get(k).deepCopy());
        }
        return r;
    }

    private static JsonArray list(JsonElement e, JsonObject template) {
        JsonArray r = new JsonArray();
        if (e == null || !e.isJsonArray()) return r;
        for (JsonElement x : e.getAsJsonArray()) if (x.isJsonObject()) r.add(merge(template, x.getAsJsonObject()));
        return r;
    }

    /** A string value, "" when absent or null (numbers and booleans as text). */
    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    /** A whole number, 0 when absent; a value that is not one throws NumberFormatException (a 400). */
    static long num(JsonObject o, String key) {
        String v = str(o, key).trim();
        return v.isEmpty() ? 0 : Long.parseLong(v);
    }
}
