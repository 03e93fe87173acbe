/*
 * Retrofit interface that fetches one BeamCommerce object as an Observable, sending the given
 * token as the Authorization header.
 */
package org.dorralix.beam.provider.service;

import org.dorralix.beam.provider.model.BeamCommerce;

import retrofit2.http.GET;
import retrofit2.http.Header;

import rx.Observable;

public interface BeamCommerceService {

    @GET("beam_commerce?_format=json")
    Observable<BeamCommerce> getBeamCommerce(@Header("Authorization") String token);

}
