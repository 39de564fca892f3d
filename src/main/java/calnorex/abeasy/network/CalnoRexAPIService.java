/*
 * Declares the backend endpoints as a Retrofit interface, grouped into user, friend, event and
 * phone-network calls. An implementation comes from Retrofit.create, as UserInfoAreasFragment does
 * with the host activity's Retrofit. Each method only builds a Call, which runs once enqueue or
 * execute is invoked on it. Most endpoints are POSTs whose body is a Gson JsonObject with the keys
 * listed above each method, so a misspelled key is not caught at compile time. GET endpoints pass
 * their arguments as query parameters instead, and the thumbnail upload is multipart with the
 * token in the query.
 */
package calnorex.abeasy.network;

import com.google.gson.JsonObject;

import java.util.Map;

import calnorex.abeasy.network.response.AttendeeByUserAndEventResult;
import calnorex.abeasy.network.response.CreateAndroidNetworkResult;
import calnorex.abeasy.network.response.CreateEventResult;
import calnorex.abeasy.network.response.GetAllAliveAndroidNetworksByEventIdResult;
import calnorex.abeasy.network.response.GetFriendsResult;
import calnorex.abeasy.network.response.GetNearEventListResult;
import calnorex.abeasy.network.response.LoginResult;
import calnorex.abeasy.network.response.NearbyFriendResult;
import calnorex.abeasy.network.response.QuitEventResult;
import calnorex.abeasy.network.response.RecordDeviceInfoResult;
import calnorex.abeasy.network.response.ResetPasswordResult;
import calnorex.abeasy.network.response.StepperAndroidNetworkAttendeeResult;
import calnorex.abeasy.network.response.UpdateUserThumbnailResult;
import calnorex.abeasy.network.response.UserResult;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PartMap;
import retrofit2.http.Query;

/**
 * 后台接口: 每个调用都回答 code (1 成功, 0 拒绝并带 msg, -1 错误)
 */
public interface CalnoRexAPIService {
    // ------------------ 用户 ------------------
    /** {"mobile":"" 或 "userAccount":"", "pwd":""} */
    @POST("api/user/login")
    Call<LoginResult> Login(@Body JsonObject user);

    /** {"mobile":"", "password":"", "nickname":""} */
    @POST("api/user/register")
    Call<LoginResult> Register(@Body JsonObject user);

    /** {"mobile":"", "password":""} */
    @POST("api/user/reset_password")
    Call<ResetPasswordResult> ResetPassword(@Body JsonObject user);

    /** {"token":"", "radius":5000, "nick_name":"", "name":"", "gender":1, "mobile":"", "discoverable_stranger":1} */
    @POST("api/user/update")
    Call<UserResult> UpdateUserInfo(@Body JsonObject user);

    /**
     * A GET with no body: the friend id travels as a String query parameter named id next to
     * token. The answer is the same UserResult type that UpdateUserInfo returns.
     */
    @GET("api/user/info")
    Call<UserResult> GetFriendUserInfo(@Query("id") String id, @Query("token") String token);

    /** part "user_thumbnail" with a file name */
    @Multipart
    @POST("api/user/thumbnail")
    Call<UpdateUserThumbnailResult> uploadUserThumbnail(@PartMap Map<String, RequestBody> params, @Query("token") String token);

    /** 设备记录: 原样保存 */
    @POST("api/device/record")
    Call<RecordDeviceInfoResult> RecordDeviceInfo(@Body JsonObject deviceInfo);

    // ------------------ 好友 ------------------
    @GET("api/friends")
    Call<GetFriendsResult> GetAllMyFriends(@Query("page") String page, @Query("token") String token);

    /** {"lat":"", "lon":"", "radius":5000, "token":""} */
    @POST("api/friends/nearby")
    Call<NearbyFriendResult> PostNearbyFriends(@Body JsonObject location);

    // ------------------ 活动 ------------------
    /** {"lat":0, "lon":0, "device_type":2} */
    @POST("api/events/near")
    Call<GetNearEventListResult> GetNearEventList(@Body JsonObject location);

    /** {"lat":0, "lon":0, "userid":0} */
    @POST("api/events/friends")
    Call<GetNearEventListResult> GetFriendsEventList(@Body JsonObject location);

    /** {"token":"", "event_name":"", "password":"", "lat":0, "lon":0} */
    @POST("api/events/create")
    Call<CreateEventResult> CreateEvent(@Body JsonObject event);

    /** {"event_id":0, "token":""} */
    @POST("api/events/join")
    Call<AttendeeByUserAndEventResult> JoinEventByEventId(@Body JsonObject joinEvent);

    /** {"event_id":0, "attendee_id":0, "token":""} */
    @POST("api/events/quit")
    Call<QuitEventResult> QuitEventByEventId(@Body JsonObject quitEvent);

    // ------------------ 手机组网 ------------------
    /** {"event_id":0, "token":""} */
    @POST("api/networks/create")
    Call<CreateAndroidNetworkResult> CreateAndroidNetwork(@Body JsonObject param);

    /** {"network_no":""} */
    @POST("api/networks/close")
    Call<CreateAndroidNetworkResult> CloseAndroidNetwork(@Body JsonObject param);

    /** {"network_no":"", "direction":1 或 -1} */
    @POST("api/networks/step")
    Call<StepperAndroidNetworkAttendeeResult> StepperAndroidNetworkAttendee(@Body JsonObject param);

    /**
     * The long event id becomes the event_id query parameter, e.g. 42 gives event_id=42. The
     * result's wfds list holds the networks returned.
     */
    @GET("api/networks/alive")
    Call<GetAllAliveAndroidNetworksByEventIdResult> GetAllAliveAndroidNetworksByEventId(@Query("event_id") long eventId);
}
