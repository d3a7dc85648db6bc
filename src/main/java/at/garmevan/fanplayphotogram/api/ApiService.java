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

import b.b.f;
import b.b.k;
import b.b.o;
import b.b.s;
import b.b.t;

import java.util.List;

/**
 * Every call except registerDevice sends the placeholder header "Authorization: X-Device".
 * AuthHeaderInterceptor replaces that placeholder with the stored credential before the request is
 * sent.
 */
public interface ApiService {
    @f(a = "messages")
    @k(a = "Authorization: X-Device")
    b.b_2<MessagesResponse> getMessages(@t(a = "page") int page);

    /**
     * A paged event list; page, size and lastId all go out as query parameters.
     */
    @f(a = "ev")
    @k(a = "Authorization: X-Device")
    b.b_2<ListResponse<EventItem>> getEvents(@t(a = "page") int page,
                                             @t(a = "size") int size,
                                             @t(a = "lastId") long lastId);

    /**
     * Same endpoint as getMessages, with an extra "before" query parameter.
     */
    @f(a = "messages")
    @k(a = "Authorization: X-Device")
    b.b_2<MessagesResponse> getMessagesBefore(@t(a = "page") int page,
                                              @t(a = "before") long before);

    @k(a = "Authorization: X-Device")
    @o(a = "ev/{id}/consent")
    b.b_2<SimpleResponse> postEventConsent(@s(a = "id") long id);

    /**
     * The id fills the path, and size is sent as a query parameter.
     */
    @f(a = "ev/{id}/tovote")
    @k(a = "Authorization: X-Device")
    b.b_2<ListResponse<PhotoGalleryItem>> getVoteCandidates(@s(a = "id") long id,
                                                            @t(a = "size") int size);

    /**
     * The photo data goes in the request body and the event id in the path. The server answers
     * with ad info rather than a simple status.
     */
    @k(a = "Authorization: X-Device")
    @o(a = "ev/{id}/photo")
    b.b_2<AdInfoResponse> uploadEventPhoto(@s(a = "id") long id,
                                           @b.b.a_2 AdInfoRequest photoData);

    /**
     * The id fills the path; type, page and before go out as query parameters.
     */
    @f(a = "ev/{id}/gallery")
    @k(a = "Authorization: X-Device")
    b.b_2<ListResponse<PhotoGalleryItem>> getEventGallery(@s(a = "id") long id,
                                                          @t(a = "type") String type,
                                                          @t(a = "page") int page,
                                                          @t(a = "before") long before);

    /**
     * Returns a login response. Callers save its access token when the status is "OK".
     */
    @k(a = "Authorization: X-Device")
    @o(a = "consent")
    b.b_2<Login2Response> submitConsent(@b.b.a_2 ConsentRequest consentRequest);

    @k(a = "Authorization: X-Device")
    @o(a = "checkin")
    b.b_2<EventCheckinResponse> checkIn(@b.b.a_2 EventCheckinRequest checkinRequest);

    @k(a = "Authorization: X-Device")
    @o(a = "loginfacebook2")
    b.b_2<Login2Response> loginWithFacebook(@b.b.a_2 FacebookLoginRequest facebookLogin);

    @o(a = "logoutinfo")
    @k(a = "Authorization: X-Device")
    b.b_2<SimpleResponse> logout();

    @k(a = "Authorization: X-Device")
    @o(a = "flag")
    b.b_2<SimpleResponse> flagItem(@b.b.a_2 FlagRequest flagRequest);

    @k(a = "Authorization: X-Device")
    @o(a = "logingoogle2")
    b.b_2<Login2Response> loginWithGoogle(@b.b.a_2 GoogleLoginRequest googleLogin);

    @k(a = "Authorization: X-Device")
    @o(a = "loginuser2")
    b.b_2<Login2Response> loginUser(@b.b.a_2 LoginRequest loginRequest);

    /**
     * This is the only call without the placeholder, so AuthHeaderInterceptor leaves its request
     * untouched.
     */
    @o(a = "regdevice")
    b.b_2<RegisterDeviceResponse> registerDevice(@b.b.a_2 RegisterDeviceRequest deviceRequest);

    @k(a = "Authorization: X-Device")
    @o(a = "reguser2")
    b.b_2<RegisterUser2Response> registerUser(@b.b.a_2 RegisterUser2Request user2Request);

    /**
     * The token is sent as a query parameter, so this POST has no body.
     */
    @k(a = "Authorization: X-Device")
    @o(a = "updatemsgtoken")
    b.b_2<SimpleResponse> updateMessageToken(@t(a = "token") String token);

    /**
     * The list of ids is sent as the request body.
     */
    @k(a = "Authorization: X-Device")
    @o(a = "deletemulti")
    b.b_2<SimpleResponse> deleteMulti(@b.b.a_2 List<Long> ids);

    @f(a = "profile")
    @k(a = "Authorization: X-Device")
    b.b_2<ProfileResponse> getProfile();

    @f(a = "winners")
    @k(a = "Authorization: X-Device")
    b.b_2<ListResponse<PhotoGalleryItem>> getWinners(@t(a = "page") int page,
                                                     @t(a = "size") int size,
                                                     @t(a = "lastId") long lastId);

    /**
     * This call and the vote and delete calls below take the photo id as a query parameter, not in
     * the path like the ev/{id} endpoints.
     */
    @k(a = "Authorization: X-Device")
    @o(a = "commit")
    b.b_2<SimpleResponse> commitPhoto(@t(a = "id") long id);

    @k(a = "Authorization: X-Device")
    @o(a = "uncommit")
    b.b_2<SimpleResponse> uncommitPhoto(@t(a = "id") long id);

    @k(a = "Authorization: X-Device")
    @o(a = "upvote")
    b.b_2<SimpleResponse> upvotePhoto(@t(a = "id") long id);

    @k(a = "Authorization: X-Device")
    @o(a = "downvote")
    b.b_2<SimpleResponse> downvotePhoto(@t(a = "id") long id);

    @k(a = "Authorization: X-Device")
    @o(a = "unvote")
    b.b_2<SimpleResponse> unvotePhoto(@t(a = "id") long id);

    @k(a = "Authorization: X-Device")
    @o(a = "delete")
    b.b_2<SimpleResponse> deletePhoto(@t(a = "id") long id);

    @k(a = "Authorization: X-Device")
    @o(a = "undelete")
    b.b_2<SimpleResponse> undeletePhoto(@t(a = "id") long id);
}
