/*
 * Retrofit interface that fetches the issues for the ids string, placed as one path segment, with
 * no header of its own.
 */
package org.dorralix.beam.provider.service;

import java.util.List;

import org.dorralix.beam.provider.model.Issue;

import retrofit2.http.GET;
import retrofit2.http.Path;

import rx.Observable;

public interface IssueService {

    @GET("rest/views/issues/{ids}?_format=json")
    Observable<List<Issue>> getIssues(@Path("ids") String ids);

}
