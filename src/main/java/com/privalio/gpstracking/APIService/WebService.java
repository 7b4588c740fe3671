/*
 * Declares the REST endpoints the app calls, which Retrofit turns into Call objects.
 * MainApplication builds the implementation against the stored base URL. Screens reach it only
 * through getServiceAsync, which hands it out after addSession succeeds. The client then attaches
 * the cookies it kept from that login to every later request.
 */
package com.privalio.gpstracking.APIService;

import com.privalio.gpstracking.Model.Device;
import com.privalio.gpstracking.Model.Position;
import com.privalio.gpstracking.Model.Server;
import com.privalio.gpstracking.Model.User;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface WebService {

    /**
     * Email and password go as form fields, not JSON; the reply body becomes the session user kept
     * by MainApplication.
     */
    @FormUrlEncoded
    @POST("api/session")
    Call<User> addSession(@Field("email") String email, @Field("password") String password);

    @GET("api/server")
    Call<Server> getServer();

    @GET("api/devices")
    Call<List<Device>> getDevices();

    @GET("api/positions")
    Call<List<Position>> getPositions();

    /**
     * The whole User object is the request body, so every field it serializes is sent back, not
     * only the changed one.
     */
    @PUT("api/users/{id}")
    Call<User> updateUser(@Path("id") long id, @Body User user);

    /**
     * Command types come back as loose maps rather than a model class; callers read only the
     * "type" key.
     */
    @GET("api/commands/types")
    Call<List<Map<String, Object>>> getCommandTypes(@Query("deviceId") long deviceId);

    @POST("api/commands/send")
    Call<Map<String, Object>> sendCommand(@Body Map<String, Object> command);

    /**
     * from and to are plain query text; ReportConfigure supplies them already formatted as UTC
     * timestamps.
     */
    @Headers("Accept: application/json")
    @GET("api/reports/{type}")
    Call<List<Map<String, Object>>> getReport(@Path("type") String type, @Query("deviceId") long deviceId,
                                              @Query("from") String from, @Query("to") String to);
}
