/*
 * Retrofit interface that fetches the list of articles for one view id as an RxJava Observable,
 * sending the token as the Authorization header and the uuid as a query parameter.
 */
package org.dorralix.beam.provider.service;

import java.util.List;

import org.dorralix.beam.provider.model.Article;

import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

public interface ArticleService {

    @GET("rest/views/articles/{id}?_format=json")
    Observable<List<Article>> getArticles(@Path("id") long id,
                                   @Header("Authorization") String token,
                                   @Query("uuid") String uuid);

}
