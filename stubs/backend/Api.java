// The endpoints of the stand-in REST backend (see StubBackend): one handler per call of
// data/api/*ApiService.kt, working on the in-memory State.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import backend.StubBackend.ApiError;
import backend.StubBackend.Req;

import static backend.State.arr;
import static backend.State.num;
import static backend.State.obj;
import static backend.State.str;

final class Api {

    private static final Comparator<State.Recording> NEWEST =
            Comparator.comparing((State.Recording r) -> r.recorded).thenComparing(r -> r.id).reversed();

    private final State s;

    Api(State s) {
        this.s = s;
    }

    /** Handlers answering null send {}. Literal paths come before the {} ones that match them too. */
    void register(StubBackend.RouteSink r) {
        r.add("POST", "/api/v1/Signin/externalLogin", true, this::externalLogin);
        r.add("POST", "/api/v1/SignIn/token", true, q -> {
            JsonObject b = q.json();
            State.User u = s.userByEmail(str(b, "Email"));
            if (u == null || str(b, "Password").isEmpty() || !u.password.equals(str(b, "Password"))) {
                throw bad("The email or password is incorrect.");
            }
            return s.signIn(u);
        });
        // A refresh token this server issued for that email gives a new token; anything else is a 400.
        r.add("POST", "/api/v1/Signin/refreshToken", true, q -> {
            JsonObject b = q.json();
            State.User u = s.userByEmail(str(b, "Email"));
            Long owner = s.refreshTokens.get(str(b, "RefreshToken"));
            if (u == null || owner == null || owner != u.id) throw bad("The refresh token is not valid.");
            return obj("Token", s.newToken(u));
        });
        r.add("POST", "/api/v1/SignUp", true, q -> signUp(q, false));
        r.add("POST", "/api/v1/SignUpExternal", true, q -> signUp(q, true));
        r.add("POST", "/api/v1/ResetPassword", true, q -> {
            String email = str(q.json(), "Email").trim();
            if (s.userByEmail(email) == null) throw bad("No account is registered with the email \"" + email + "\".");
            return null;
        });
        r.add("GET", "/api/v1/UserInfo", false, q -> s.userJson(q.user));
        r.add("GET", "/api/v1/Users", false, this::users);
        r.add("POST", "/api/v1/Users/UploadProfileImage", false, this::uploadAvatar);
        r.add("PUT", "/api/v1/Users/{}", false, this::updateUser);
        r.add("POST", "/api/v1/LinkUserWithExternalProviders", false, q -> {
            JsonObject b = q.json();
            State.User other = s.userByProviderKey(str(b, "ProviderUserId").trim());
            if (str(b, "ProviderUserId").isBlank()) throw bad("ProviderUserId is required.");
            if (other != null && other != q.user) throw bad("This Facebook account is linked with another user.");
            q.user.providerKey = str(b, "ProviderUserId").trim();
            return null;
        });
        // The app sends the Facebook user id as provider, so any provider value unlinks.
        r.add("POST", "/api/v1/ExternalProviders/UnlinkFromExternalProvider", false, q -> {
            if (user(q.num("userId", null)) != q.user) throw bad("You can only unlink your own account.");
            if (q.q("provider") == null || q.q("provider").isBlank()) throw bad("The query parameter provider is needed.");
            q.user.providerKey = "";
            return null;
        });
        r.add("POST", "/api/Devices/registry", false, q -> device(q, true));
        r.add("POST", "/api/Devices/changetoken", false, q -> device(q, true));
        // Open: at logout the app clears its token while this request is on its way; the body names the device.
        r.add("POST", "/api/Devices/unregistry", true, q -> device(q, false));
        r.add("GET", "/api/v1/Recordings", false, this::recordings);
        r.add("GET", "/api/v1/Recordings/freeswings", false, q -> page(
                s.recordings.values().stream().filter(x -> x.free).sorted(NEWEST).toList(),
                x -> s.swingJson(x, q.user.id, q.num("includeUserRelations", 1L) != 0), q));
        r.add("GET", "/api/v1/Recordings/GetSasUrlForUpload", false, this::sasUrl);
        r.add("POST", "/api/v1/Recordings/CreateRecording", false, this::createRecording);
        r.add("GET", "/api/v1/Recordings/{}", false, q -> s.swingJson(visible(q), q.user.id, true));
        r.add("DELETE", "/api/v1/Recordings/{}", false, q -> {
            State.Recording x = visible(q);
            if (x.owner != q.user.id) throw bad("Only the owner may delete this recording.");
            s.recordings.remove(x.id);
            return null;
        });
        r.add("GET", "/api/v1/RecordingMedia/{}", false, q -> s.mediaJson(visible(q)));
        r.add("POST", "/api/v1/RecordingShareRequests", false, this::share);
        r.add("POST", "/api/v1/RecordingShareRequests/{}", false, this::shareAction);
        r.add("GET", "/api/v1/store/TourSwings", false, q -> obj("AvailableForPurchasePaginated", page(
                List.copyOf(s.storeItems.values()), i -> s.itemJson(i, q.user.id, q.flag("includePurchases")), q)));
        r.add("POST", "/api/v1/store/TourSwings/GooglePlay", false, this::purchase);
        r.add("GET", "/api/v1/store/TourSwings/{}", false, q -> {
            State.StoreItem it = s.storeItems.get(q.id());
            if (it == null) throw notFound("Store item " + q.id() + " was not found.");
            return s.itemJson(it, q.user.id, true);
        });
        r.add("GET", "/api/v1/InboxMessages/User/{}", false, this::inbox);
        r.add("GET", "/api/v1/InboxMessages/{}", false, q -> s.messageJson(message(q.id(), q)));
        // markAsRead sets the read flag; discard=true takes the message out of the inbox.
        r.add("PUT", "/api/v1/InboxMessages", false, q -> {
            State.Message m = message(q.num("messageId", null), q);
            if (q.q("markAsRead") != null) m.read = q.flag("markAsRead");
            m.discarded |= q.flag("discard");
            return null;
        });
    }

    // ---- accounts

    /** SignUp needs a password; SignUpExternal records the provider and its user id instead. */
    private JsonElement signUp(Req q, boolean external) {
        JsonObject b = q.json();
        String email = str(b, "Email").trim(), key = str(b, "ProviderUserId").trim();
        List<String> errors = new ArrayList<>();
        if (str(b, "FirstName").isBlank()) errors.add("First name is required.");
        if (str(b, "LastName").isBlank()) errors.add("Last name is required.");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) errors.add("A valid email is required.");
        if (!external && str(b, "Password").isEmpty()) errors.add("Password is required.");
        if (external && (str(b, "Provider").isBlank() || key.isEmpty())) errors.add("Provider and ProviderUserId are required.");
        if (errors.isEmpty() && s.userByEmail(email) != null) errors.add("An account with the email " + email + " exists.");
        if (errors.isEmpty() && external && s.userByProviderKey(key) != null) errors.add("This account is already registered.");
        if (!errors.isEmpty()) throw new ApiError(400, errors.toArray(new String[0]));
        b.remove("UserId");
        State.User u = s.addUser(b, str(b, "Password"));
        if (external) u.providerKey = key;
        return s.signIn(u);
    }

    /** Facebook: the user linked to ProviderKey, else the one with that Email (linked now), else a new one. */
    private JsonElement externalLogin(Req q) {
        JsonObject b = q.json();
        String key = str(b, "ProviderKey").trim(), email = str(b, "Email").trim();
        if (key.isEmpty() || str(b, "AccessToken").isBlank()) throw bad("ProviderKey and AccessToken are required.");
        State.User u = s.userByProviderKey(key);
        if (u == null && (u = s.userByEmail(email)) != null && !u.providerKey.isEmpty()) {
            throw bad("The account " + email + " is linked with another Facebook account.");
        }
        if (u == null) {
            u = s.addUser(obj("FirstName", str(b, "FirstName"), "LastName", str(b, "LastName"), "Email", email), "");
        }
        u.providerKey = key;
        return s.signIn(u);
    }

    // ---- users

    /** ?id= gives one UserModel; ?q= pages the users whose first name, last name or email holds q. */
    private JsonElement users(Req q) {
        if (q.q("id") != null) return s.userJson(user(q.num("id", null)));
        if (q.q("q") == null) throw bad("The query parameter id or q is required.");
        String t = q.q("q").trim().toLowerCase(Locale.ROOT);
        return page(s.users.values().stream().filter(u -> (str(u.profile, "Email") + "\n" + str(u.profile, "FirstName")
                + " " + str(u.profile, "LastName")).toLowerCase(Locale.ROOT).contains(t)).toList(), s::userJson, q);
    }

    private JsonElement updateUser(Req q) {
        JsonObject b = q.json();
        State.User other = s.userByEmail(str(b, "Email"));
        if (user(q.id()) != q.user) throw bad("You can only update your own profile.");
        if (other != null && other != q.user) throw bad("An account with the email " + str(b, "Email") + " exists.");
        s.updateProfile(q.user, b);
        return null;
    }

    /** Stores the multipart part "file" and answers its URL; the app then saves it in the profile. */
    private JsonElement uploadAvatar(Req q) {
        StubBackend.Part part = q.part("file");
        if (part == null || part.bytes().length == 0) throw bad("A non-empty multipart part \"file\" is required.");
        String ext = part.fileName().toLowerCase(Locale.ROOT).replaceAll("^.*?(\\.[a-z0-9]{1,5})?$", "$1");
        String path = "avatars/" + q.user.id + "-" + s.nextFile++ + (ext.isEmpty() ? ".png" : ext);
        String type = part.contentType().startsWith("image/") ? part.contentType() : State.type(path);
        s.blobs.put(path, new State.Blob(type, part.bytes()));
        return obj("UploadUrl", s.url(path));
    }

    /** registry and changetoken put the device id's entry; unregistry removes it. */
    private JsonElement device(Req q, boolean put) {
        JsonObject b = q.json();
        String id = str(b, "DeviceId").trim(), email = str(b, "UserEmail").trim(), token = str(b, "FirebaseToken");
        if (id.isEmpty() || put && token.isBlank()) throw bad("DeviceId and FirebaseToken are required.");
        if (put && !email.equalsIgnoreCase(str(q.user.profile, "Email"))) throw bad("UserEmail is not your email.");
        if (put) s.devices.put(id, new StubBackend.Device(email, token, !str(b, "IsAndroidDevice").equals("false")));
        else s.devices.remove(id);
        return null;
    }

    // ---- recordings and store

    /** The recordings of userId (owned or shared with them) in the comma-separated categories, newest first. */
    private JsonElement recordings(Req q) {
        long userId = user(q.num("userId", null)).id;
        List<Integer> categories = new ArrayList<>();
        for (String c : String.valueOf(q.q("categories")).split(",")) {
            if (!c.isBlank() && !c.equals("null")) categories.add((int) Req.number(c, "categories"));
        }
        return page(s.recordings.values().stream()
                .filter(r -> (r.owner == userId || r.sharedWith.contains(userId)) && s.canSee(r, q.user.id))
                .filter(r -> categories.isEmpty() || categories.contains(r.category))
                .sorted(NEWEST).toList(), r -> s.swingJson(r, q.user.id, true), q);
    }

    /** Hands out a URL on this server that takes the file's bytes by PUT or POST. */
    private JsonElement sasUrl(Req q) {
        String name = q.q("fileName"), code = s.randomHex(12);
        if (name == null || name.isBlank()) throw bad("The query parameter fileName is required.");
        String path = "upload/" + code + "/" + name.trim().replaceAll("[^A-Za-z0-9._-]", "_");
        s.uploadSlots.put(path, q.user.id);
        return obj("ContainerName", "recordings", "SasCode", "sv=stub&sig=" + code, "url", s.url(path));
    }

    /** A swing (category 101) of the token's user, whose clip is the file uploaded to FileUploadUrl. */
    private JsonElement createRecording(Req q) {
        JsonObject b = q.json();
        JsonElement clips = b.get("VideoClips");
        if (clips == null || !clips.isJsonArray() || clips.getAsJsonArray().isEmpty()) throw bad("A video clip is required.");
        JsonObject c = clips.getAsJsonArray().get(0).getAsJsonObject();
        String url = str(c, "FileUploadUrl"), path = url.replaceAll("^.*?/(upload/[^?#]*).*$|^.*$", "$1");
        if (!Long.valueOf(q.user.id).equals(s.uploadSlots.get(path))) throw bad("FileUploadUrl is not an upload URL of yours.");
        if (!s.blobs.containsKey(path)) throw bad("The video file has not been uploaded yet.");
        s.uploadSlots.remove(path);
        State.Recording r = new State.Recording();
        r.id = s.nextRecordingId;
        r.owner = q.user.id;
        r.category = 101;
        r.title = str(b, "Title");
        r.comment = str(b, "Comment");
        r.clubTypeCode = (int) num(b, "ClubType");
        r.hand = num(b, "Handedness") == 1 ? "Left" : num(b, "Handedness") == 2 ? "Right" : "Undefined";
        r.recorded = r.modified = State.now();
        r.cameraPositionName = str(c, "CameraPositionName");
        r.cameraType = (int) num(c, "CameraType");
        r.width = (int) num(c, "OriginalWidth");
        r.height = (int) num(c, "OriginalHeight");
        r.frameRate = num(c, "OriginalFrameRate");
        r.frames = 0;
        r.video = path;
        r.thumb = "media/thumb.png";
        s.addRecording(r);
        return obj("Id", r.id, "Success", true, "VideoClips", arr(obj("Id", r.clipId)));
    }

    private JsonElement purchase(Req q) {
        JsonObject b = q.json();
        String product = str(b, "ProductId").trim(), receipt = str(b, "ReceiptData").trim();
        State.StoreItem item = product.matches("\\d{1,18}") ? s.storeItems.get(Long.parseLong(product)) : null;
        if (item == null) throw bad("Unknown product \"" + product + "\".");
        if (receipt.isEmpty()) throw bad("ReceiptData is required.");
        s.purchases.computeIfAbsent(q.user.id, k -> new LinkedHashMap<>()).putIfAbsent(item.id, receipt);
        return null;
    }

    // ---- inbox and sharing

    /** A share request becomes a pending type-0 message in the recipient's inbox. */
    private JsonElement share(Req q) {
        JsonObject b = q.json();
        State.Recording r = s.recordings.get(num(b, "RecordingId"));
        if (r == null || !s.canSee(r, q.user.id)) throw notFound("Recording " + num(b, "RecordingId") + " not found.");
        State.User to = user(num(b, "SharedToUserId"));
        if (r.owner != q.user.id) throw bad("Only the owner may share this recording.");
        if (to == q.user || r.sharedWith.contains(to.id)) throw bad("The recording is already this user's.");
        State.Message m = new State.Message();
        m.id = s.nextMessageId++;
        m.recipient = to.id;
        m.sender = q.user.id;
        m.attachedRecordingId = r.id;
        m.title = r.title;
        m.message = str(b, "Message");
        m.sent = State.now();
        s.messages.put(m.id, m);
        return null;
    }

    /** status 2 accepts (the recording is then shared with the recipient), 3 refuses and discards. */
    private JsonElement shareAction(Req q) {
        State.Message m = message(q.id(), q);
        String status = String.valueOf(q.q("status")).trim();
        if (m.messageType != 0) throw bad("Message " + m.id + " is not a share request.");
        if (!status.equals("2") && !status.equals("3")) throw bad("status must be 2 (accept) or 3 (refuse).");
        if (m.status != 1) throw bad("This share request has already been handled.");
        State.Recording r = s.recordings.get(m.attachedRecordingId);
        if (status.equals("2") && r == null) throw notFound("The shared recording no longer exists.");
        if (status.equals("2") && !r.sharedWith.contains(m.recipient)) r.sharedWith.add(m.recipient);
        m.discarded = status.equals("3");
        m.status = Integer.parseInt(status);
        m.read = true;
        return null;
    }

    /** The user's messages that are not discarded, newest first, with the unread count. */
    private JsonElement inbox(Req q) {
        if (user(q.id()) != q.user) throw bad("You can only read your own inbox.");
        List<State.Message> found = s.messages.values().stream().filter(m -> m.recipient == q.user.id && !m.discarded)
                .sorted(Comparator.comparing((State.Message m) -> m.sent).thenComparing(m -> m.id).reversed()).toList();
        JsonObject o = obj("TotalUnreadMessages", found.stream().filter(m -> !m.read).count());
        page(found, s::messageJson, q).entrySet().forEach(e -> o.add(e.getKey(), e.getValue()));
        return o;
    }

    // ---- lookups and helpers

    private State.User user(long id) {
        State.User u = s.users.get(id);
        if (u == null) throw notFound("User " + id + " was not found.");
        return u;
    }

    /** The recording of the path id, if the token's user may see it. */
    private State.Recording visible(Req q) {
        State.Recording r = s.recordings.get(q.id());
        if (r == null || !s.canSee(r, q.user.id)) throw notFound("Recording " + q.id() + " was not found.");
        return r;
    }

    /** A message in the token user's inbox; a messageType query must match it. */
    private State.Message message(long id, Req q) {
        State.Message m = s.messages.get(id);
        long type = q.num("messageType", -1L);
        if (m == null || m.recipient != q.user.id || m.discarded || type >= 0 && type != m.messageType) {
            throw notFound("Message " + id + " was not found.");
        }
        return m;
    }

    /** {"Data","Count","Offset","Limit"}: Count is this page's size, as the app's paging reads it. */
    private static <T> JsonObject page(List<T> all, Function<T, JsonElement> json, Req q) {
        int offset = (int) Math.max(0, q.num("offset", 0L)), limit = (int) q.num("limit", 30L);
        if (limit <= 0) limit = 30;
        JsonArray data = new JsonArray();
        for (int i = offset; i < all.size() && i < offset + limit; i++) data.add(json.apply(all.get(i)));
        return obj("Data", data, "Count", data.size(), "Offset", offset, "Limit", limit);
    }

    private static ApiError bad(String message) {
        return new ApiError(400, message);
    }

    private static ApiError notFound(String message) {
        return new ApiError(404, message);
    }
}
