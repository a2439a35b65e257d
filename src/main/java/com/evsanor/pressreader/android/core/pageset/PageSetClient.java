/*
 * Builds a JSON request naming an issue and a set of page numbers, posts it to v1/pagesets, and
 * then asks for the direct link of the page set that was created. The two web requests are chained
 * in one Observable, so the caller receives only the second response.
 */
package com.evsanor.pressreader.android.core.pageset;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.xml.json.JsonArrayHelper;
import com.evsanor.pressreader.android.core.xml.json.JsonWebRequest;

import java.util.Iterator;
import java.util.Set;

import rx.functions.Func1;
import rx.Observable;

public final class PageSetClient {
   // Creates a page set for the issue's pages, then requests the direct link of that page set
   public static Observable<JsonElement> fetchDirectLink(final Service service, String issueId, Set<Integer> pageNumbers) {
      // The request body has the form {"issue": issueId, "pages": [...]}, and it is serialized
      // from this holder's object once pages has been added.
      JsonArrayHelper.JsonObjectHolder builder = new JsonArrayHelper.JsonObjectHolder();
      builder.jsonObject.addProperty("issue", issueId);
      JsonObject requestJson = builder.jsonObject;
      JsonArray pages = new JsonArray();
      // The loop stops only if addToArray advances the iterator. An empty set skips both calls and
      // sends an empty pages array.
      Iterator<Integer> iterator = pageNumbers.iterator();
      if(iterator.hasNext()) {
         JsonArrayHelper.addToArray(pages, iterator);
         while(iterator.hasNext()) {
            JsonArrayHelper.addToArray(pages, iterator);
         }
      }
      requestJson.add("pages", pages);
      JsonWebRequest request = new JsonWebRequest("v1/pagesets");
      request.stringBody = builder.jsonObject.toString();
      // flatMap starts the direct link request only after the page set response arrives. An error
      // from the first request reaches the subscriber and the second request never runs.
      return request.fetchAsync(service).flatMap(new Func1() {
         @Override
         public final Object call(Object result) {
            // The new page set's id is read from the id field of the response and formatted into
            // the path. A response without id throws here, and Rx delivers that as an error.
            return (new JsonWebRequest(String.format("v1/pagesets/%s/directlink", ((JsonElement) result).getAsJsonObject().get("id").getAsString()))).fetchAsync(service);
         }
      });
   }
}
