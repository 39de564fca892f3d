/*
 * Checks backend rules through the same service interface the app's screens call: refused logins
 * and tokens, radius filters for nearby friends and events, joining and quitting events, stepping
 * and closing phone networks, and a thumbnail upload read back as raw bytes. Each test starts the
 * backend in setUp and gets a token through token() for any call that needs one. Every response
 * body passes through run(), which fails the test on an empty body. Result codes checked are 1 for
 * success, 0 for a refused request and -1 for a token that no login issued.
 */
package calnorex.abeasy.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import calnorex.abeasy.TestSupport;
import calnorex.abeasy.activity.FriendMessageListActivity;
import calnorex.abeasy.model.Event;
import calnorex.abeasy.model.NearbyFriend;
import calnorex.abeasy.model.WFD;
import calnorex.abeasy.network.response.BaseResult;
import calnorex.abeasy.network.response.LoginResult;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import retrofit2.Call;

/** The rules of the backend that the screens rest on, through the app's own Retrofit service. */
@RunWith(RobolectricTestRunner.class)
public class BackendRulesTest {
    /**
     * The point every radius assertion below is measured from; it matches MapScreen.LAT/LON.
     */
    private static final double LAT = 39.9087, LON = 116.3975;
    private CalnoRexAPIService api;

    @Before
    public void setUp() {
        TestSupport.startBackend();
        // The activity is built with new rather than through Robolectric, so only its
        // getRetrofit() is used and its lifecycle never runs.
        api = new FriendMessageListActivity().getRetrofit().create(CalnoRexAPIService.class);
    }

    /**
     * Executes the call synchronously on the test thread; Retrofit gives a null body for a non-2xx
     * response, which fails here at assertNotNull instead of causing a later NullPointerException.
     */
    private static <T> T run(Call<T> call) throws IOException {
        T body = call.execute().body();
        assertNotNull(body);
        return body;
    }

    /**
     * Pairs alternating arguments into a JSON object, e.g. json("event_id", 102, "token", t) gives
     * {"event_id":102,"token":t}; numbers stay JSON numbers, any other value is cast to String, so
     * another type throws ClassCastException and an odd argument count throws
     * ArrayIndexOutOfBoundsException.
     */
    private static JsonObject json(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] instanceof Number) o.addProperty((String) kv[i], (Number) kv[i + 1]);
            else o.addProperty((String) kv[i], (String) kv[i + 1]);
        }
        return o;
    }

    /**
     * Logs in by account rather than by mobile and returns a new token; the code-1 assertion stops
     * the test at the login if it is refused.
     */
    private String token(String account) throws IOException {
        LoginResult r = run(api.Login(json("userAccount", account, "pwd", "123456")));
        assertEquals(1, (int) r.getCode());
        return r.getUser().getToken();
    }

    @Test
    public void wrongPasswordIsRefused() throws IOException {
        LoginResult r = run(api.Login(json("mobile", "13800000001", "pwd", "654321")));
        assertEquals(0, (int) r.getCode());
        assertEquals("账号或密码错误", r.getMsg());
        assertEquals(null, r.getUser());
    }

    @Test
    public void tokenNotIssuedIsRefused() throws IOException {
        // A well-formed token that no login issued gets -1, while a real token on the same call
        // returns the three friends, so the refusal comes from the token alone.
        BaseResult r = run(api.GetAllMyFriends("1", "0123456789abcdef"));
        assertEquals(-1, (int) r.getCode());
        assertEquals("登录已失效，请重新登录", r.getMsg());
        assertEquals(3, run(api.GetAllMyFriends("1", token("10000001"))).getComposedFriends().size());
    }

    @Test
    public void nearbyFriendsAndEventsAreThoseWithinTheRadius() throws IOException {
        String token = token("10000001");
        // lat and lon go as JSON strings ("" + LAT) while radius goes as a number.
        List<NearbyFriend> near = run(api.PostNearbyFriends(json("lat", "" + LAT, "lon", "" + LON, "radius", 5000, "token", token))).getFriends();
        // 小红 256 m, 小刚 2.9 km away; 老王 is in Shanghai, 小丽 is no friend
        assertEquals(2, near.size());
        // Friends come nearest first, with the distance given as whole metres in a string.
        assertEquals("小红", near.get(0).getSystem_name());
        assertEquals("256", near.get(0).getDistance());
        assertEquals("小刚", near.get(1).getSystem_name());
        // Shrinking the radius to 1000 m keeps only the friend at 256 m.
        near = run(api.PostNearbyFriends(json("lat", "" + LAT, "lon", "" + LON, "radius", 1000, "token", token))).getFriends();
        assertEquals(1, near.size());

        // ids(List) sorts its result, so this compares the sets of event ids regardless of the
        // order of the response.
        assertEquals(ids(101, 102, 103), ids(run(api.GetNearEventList(json("lat", LAT, "lon", LON, "device_type", 2))).getmEventList()));
        // Shanghai: only the far event
        assertEquals(ids(104), ids(run(api.GetNearEventList(json("lat", 31.2304, "lon", 121.4737))).getmEventList()));
        // friends' events: none for an anonymous user
        assertEquals(0, run(api.GetFriendsEventList(json("lat", LAT, "lon", LON, "userid", 0))).getmEventList().size());
    }

    @Test
    public void joiningCountsAnAttendeeOnceAndQuittingRemovesIt() throws IOException {
        String token = token("10000001");
        // A second join returns the same attendee id, and the event still counts a single person
        // online.
        int attendee = run(api.JoinEventByEventId(json("event_id", 102, "token", token))).getAttendee().getmAttdeeeId();
        assertEquals(attendee, run(api.JoinEventByEventId(json("event_id", 102, "token", token))).getAttendee().getmAttdeeeId());
        assertEquals(1, event(102).getmOnLineCounts());

        // The same quit body is sent twice: the first removes the attendee, the second finds none
        // and gets code 0.
        JsonObject quit = json("event_id", 102, "attendee_id", attendee, "token", token);
        assertEquals(1, (int) run(api.QuitEventByEventId(quit)).getCode());
        assertEquals(0, event(102).getmOnLineCounts());
        assertEquals(0, (int) run(api.QuitEventByEventId(quit)).getCode());
    }

    @Test
    public void networkStepsItsAttendeesUntilClosed() throws IOException {
        // The network is created with account 10000002's token; its number alone then identifies
        // it to step, list and close.
        String no = run(api.CreateAndroidNetwork(json("event_id", 101, "token", token("10000002")))).getWFD().getmNetworkNumber();
        run(api.StepperAndroidNetworkAttendee(json("network_no", no, "direction", 1)));
        run(api.StepperAndroidNetworkAttendee(json("network_no", no, "direction", 1)));
        // Steps of +1, +1 and -1 leave a total of 1, which the alive list reports.
        run(api.StepperAndroidNetworkAttendee(json("network_no", no, "direction", -1)));
        List<WFD> alive = run(api.GetAllAliveAndroidNetworksByEventId(101)).getWFDs();
        assertEquals(1, alive.size());
        assertEquals(1, alive.get(0).getmTotalAttendee());

        // After closing, the network drops out of the alive list, and a further step is refused
        // with code 0.
        assertEquals(1, (int) run(api.CloseAndroidNetwork(json("network_no", no))).getCode());
        assertEquals(0, run(api.GetAllAliveAndroidNetworksByEventId(101)).getWFDs().size());
        assertEquals(0, (int) run(api.StepperAndroidNetworkAttendee(json("network_no", no, "direction", 1))).getCode());
    }

    @Test
    public void uploadedThumbnailIsServedBack() throws IOException {
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 1, 2};
        java.util.Map<String, RequestBody> parts = new java.util.HashMap<>();
        // The map key carries the file name into the part's Content-Disposition header: the key
        // user_thumbnail"; filename="10000001" yields name="user_thumbnail"; filename="10000001".
        parts.put("user_thumbnail\"; filename=\"10000001\"", RequestBody.create(MediaType.parse("image/png"), png));
        String path = run(api.uploadUserThumbnail(parts, token("10000001"))).getFile().getFilePath();
        // The returned path is fetched with a plain OkHttp client outside Retrofit, so the raw
        // bytes can be compared with what was sent.
        byte[] served = new OkHttpClient().newCall(new Request.Builder().url(Host.RetrieveFile + "/" + path).build())
                .execute().body().bytes();
        assertArrayEquals(png, served);
    }

    /**
     * Reads the near-event list around LAT/LON again on every call so that online counts reflect
     * the latest join or quit; throws AssertionError when the id is not in the list.
     */
    private Event event(long id) throws IOException {
        for (Event e : run(api.GetNearEventList(json("lat", LAT, "lon", LON))).getmEventList()) {
            if (e.getmId() == id) return e;
        }
        throw new AssertionError("no event " + id);
    }

    /**
     * Keeps the ids in the order given; callers pass them ascending so that they equal the sorted
     * list from ids(List).
     */
    private static List<Long> ids(long... ids) {
        List<Long> l = new ArrayList<>();
        for (long id : ids) l.add(id);
        return l;
    }

    private static List<Long> ids(List<Event> events) {
        List<Long> l = new ArrayList<>();
        for (Event e : events) l.add(e.getmId());
        Collections.sort(l);
        return l;
    }
}
