/*
 * Declares the server's HTTP endpoints for Retrofit, which turns each method into a Call that the
 * caller runs with execute or enqueue. Paths are relative to the base URL the Retrofit instance is
 * built with, and the converter set on Retrofit serializes bodies and parses responses. Every
 * method but registerDevice carries the placeholder header Authorization: X-Device, which
 * AuthHeaderInterceptor swaps for the real value before sending. registerDevice has no such
 * header, so that interceptor leaves it untouched.
 */
package at.garmevan.fanplayphotogram.api;

import at.garmevan.fanplayphotogram.model.AdInfoRequest;
import at.garmevan.fanplayphotogram.model.AdInfoResponse;
import at.garmevan.fanplayphotogram.model.ConsentRequest;
import at.garmevan.fanplayphotogram.model.EventCheckinRequest;
import at.garmevan.fanplayphotogram.model.EventCheckinResponse;
import at.garmevan.fanplayphotogram.model.EventItem;
import at.garmevan.fanplayphotogram.model.FacebookLoginRequest;
import at.garmevan.fanplayphotogram.model.FlagRequest;
import at.garmevan.fanplayphotogram.model.GoogleLoginRequest;
import at.garmevan.fanplayphotogram.model.ListResponse;
import at.garmevan.fanplayphotogram.model.Login2Response;
import at.garmevan.fanplayphotogram.model.LoginRequest;
import at.garmevan.fanplayphotogram.model.MessagesResponse;
import at.garmevan.fanplayphotogram.model.PhotoGalleryItem;
import at.garmevan.fanplayphotogram.model.ProfileResponse;
import at.garmevan.fanplayphotogram.model.RegisterDeviceRequest;
import at.garmevan.fanplayphotogram.model.RegisterDeviceResponse;
import at.garmevan.fanplayphotogram.model.RegisterUser2Request;
import at.garmevan.fanplayphotogram.model.RegisterUser2Response;
import at.garmevan.fanplayphotogram.model.SimpleResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

import java.util.List;

public interface ApiService {
    @GET(value = "messages")
    @Headers(value = "Authorization: X-Device")
    Call<MessagesResponse> getMessages(@Query(value = "page") int page);

    /**
     * Paged lists take page and size, plus lastId, as query parameters: getEvents(0, 20, 0)
     * requests ev?page=0&size=20&lastId=0.
     */
    @GET(value = "ev")
    @Headers(value = "Authorization: X-Device")
    Call<ListResponse<EventItem>> getEvents(@Query(value = "page") int page,
                                            @Query(value = "size") int size,
                                            @Query(value = "lastId") long lastId);

    /**
     * Same endpoint as getMessages with an extra before parameter: getMessagesBefore(1, 42)
     * requests messages?page=1&before=42.
     */
    @GET(value = "messages")
    @Headers(value = "Authorization: X-Device")
    Call<MessagesResponse> getMessagesBefore(@Query(value = "page") int page,
                                             @Query(value = "before") long before);

    /**
     * Path placeholders are filled from the id argument, so postEventConsent(7) posts to
     * ev/7/consent with no body.
     */
    @Headers(value = "Authorization: X-Device")
    @POST(value = "ev/{id}/consent")
    Call<SimpleResponse> postEventConsent(@Path(value = "id") long id);

    @GET(value = "ev/{id}/tovote")
    @Headers(value = "Authorization: X-Device")
    Call<ListResponse<PhotoGalleryItem>> getVotingList(@Path(value = "id") long id,
                                                       @Query(value = "size") int size);

    /**
     * Posts the AdInfoRequest body to ev/{id}/photo and reads an AdInfoResponse back.
     */
    @Headers(value = "Authorization: X-Device")
    @POST(value = "ev/{id}/photo")
    Call<AdInfoResponse> getAdInfo(@Path(value = "id") long id,
                                   @Body AdInfoRequest photoData);

    /**
     * Retrofit leaves out a query parameter whose value is null, so a null type drops type from
     * the URL.
     */
    @GET(value = "ev/{id}/gallery")
    @Headers(value = "Authorization: X-Device")
    Call<ListResponse<PhotoGalleryItem>> getGallery(@Path(value = "id") long id,
                                                    @Query(value = "type") String type,
                                                    @Query(value = "page") int page,
                                                    @Query(value = "before") long before);

    /**
     * Answers with the same Login2Response as the login calls, and ConsentActivity reads the
     * access token from it.
     */
    @Headers(value = "Authorization: X-Device")
    @POST(value = "consent")
    Call<Login2Response> submitConsent(@Body ConsentRequest consentRequest);

    @Headers(value = "Authorization: X-Device")
    @POST(value = "checkin")
    Call<EventCheckinResponse> checkIn(@Body EventCheckinRequest checkinRequest);

    @Headers(value = "Authorization: X-Device")
    @POST(value = "loginfacebook2")
    Call<Login2Response> loginWithFacebook(@Body FacebookLoginRequest facebookLogin);

    @POST(value = "logoutinfo")
    @Headers(value = "Authorization: X-Device")
    Call<SimpleResponse> logout();

    @Headers(value = "Authorization: X-Device")
    @POST(value = "flag")
    Call<SimpleResponse> flagItem(@Body FlagRequest flagRequest);

    @Headers(value = "Authorization: X-Device")
    @POST(value = "logingoogle2")
    Call<Login2Response> loginWithGoogle(@Body GoogleLoginRequest googleLogin);

    @Headers(value = "Authorization: X-Device")
    @POST(value = "loginuser2")
    Call<Login2Response> loginUser(@Body LoginRequest loginRequest);

    @POST(value = "regdevice")
    Call<RegisterDeviceResponse> registerDevice(@Body RegisterDeviceRequest deviceRequest);

    @Headers(value = "Authorization: X-Device")
    @POST(value = "reguser2")
    Call<RegisterUser2Response> registerUser(@Body RegisterUser2Request user2Request);

    /**
     * The token travels as a query parameter of the POST, not in the body.
     */
    @Headers(value = "Authorization: X-Device")
    @POST(value = "updatemsgtoken")
    Call<SimpleResponse> updateMessagingToken(@Query(value = "token") String token);

    /**
     * The id list is the whole request body, serialized by the converter.
     */
    @Headers(value = "Authorization: X-Device")
    @POST(value = "deletemulti")
    Call<SimpleResponse> deleteMulti(@Body List<Long> ids);

    @GET(value = "profile")
    @Headers(value = "Authorization: X-Device")
    Call<ProfileResponse> getProfile();

    @GET(value = "winners")
    @Headers(value = "Authorization: X-Device")
    Call<ListResponse<PhotoGalleryItem>> getWinners(@Query(value = "page") int page,
                                                    @Query(value = "size") int size,
                                                    @Query(value = "lastId") long lastId);

    /**
     * The single-photo actions from commitPhoto to undeletePhoto each send the photo id as an id
     * query parameter and return a SimpleResponse, so voteUp(15) posts to upvote?id=15.
     */
    @Headers(value = "Authorization: X-Device")
    @POST(value = "commit")
    Call<SimpleResponse> commitPhoto(@Query(value = "id") long id);

    @Headers(value = "Authorization: X-Device")
    @POST(value = "uncommit")
    Call<SimpleResponse> uncommitPhoto(@Query(value = "id") long id);

    @Headers(value = "Authorization: X-Device")
    @POST(value = "upvote")
    Call<SimpleResponse> voteUp(@Query(value = "id") long id);

    @Headers(value = "Authorization: X-Device")
    @POST(value = "downvote")
    Call<SimpleResponse> voteDown(@Query(value = "id") long id);

    @Headers(value = "Authorization: X-Device")
    @POST(value = "unvote")
    Call<SimpleResponse> undoVote(@Query(value = "id") long id);

    @Headers(value = "Authorization: X-Device")
    @POST(value = "delete")
    Call<SimpleResponse> deletePhoto(@Query(value = "id") long id);

    @Headers(value = "Authorization: X-Device")
    @POST(value = "undelete")
    Call<SimpleResponse> undeletePhoto(@Query(value = "id") long id);
}
