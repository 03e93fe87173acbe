/*
 * Retrofit interface that posts a caller-built request body to the mobile purchase endpoint, with
 * the app term id and os in the path and the token sent as Authorization.
 */
package org.dorralix.beam.provider.service;

import okhttp3.RequestBody;

import org.dorralix.beam.provider.model.MobilePurchase;

import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

import rx.Observable;

public interface MobilePurchaseService {

    /**
     * The reply arrives as a single MobilePurchase Observable, and the body's media type comes
     * from the RequestBody the caller builds.
     */
    @POST("mobile_purchase/{app_term_id}/{os}?_format=json")
    Observable<MobilePurchase> getMobilePurchase(@Header("Authorization") String token,
                                                      @Path("app_term_id") int appTermId,
                                                      @Path("os") String os,
                                                      @Body RequestBody body);

}
