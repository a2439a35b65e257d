/*
 * Fetches the user's latest read issues from the web service and stores them as recent orders for
 * one service. fetchLatestReadIssues sends the request and moves the reply onto the computation
 * scheduler. It then parses each array row into a LatestIssue and hands the whole list to
 * MyLibraryRecentOrdersTable in one replace call. The returned observable emits true and completes
 * after storing, and also when the reply is missing or not an array.
 */
package com.evsanor.pressreader.android.core.catalog;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.catalog.db.MyLibraryRecentOrdersTable;
import com.evsanor.pressreader.android.core.xml.json.JsonWebRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import rx.Observable;
import rx.schedulers.Schedulers;

public final class LatestIssue {
    public String catalogId;
    public int width;
    public int height;
    public Date date;
    public long serviceId;

    public static Observable<Boolean> fetchLatestReadIssues(final Service service) {
        JsonWebRequest jsonWebRequest = new JsonWebRequest("user/getlatestreadissues");
        return jsonWebRequest.fetchAsync(service).observeOn(Schedulers.computation()).flatMap(new rx.functions.Func1<JsonElement, Observable<Boolean>>() {
            @Override
            public Observable<Boolean> call(final JsonElement element) {
                return Observable.create(new Observable.OnSubscribe<Boolean>() {
                    @Override
                    public void call(rx.Subscriber<? super Boolean> subscriber) {

                        // A null or non-array reply counts as nothing to store, so the stream
                        // emits true and completes without touching the table.
                        if (element == null || !element.isJsonArray()) {
                            subscriber.onNext(true);
                            subscriber.onCompleted();
                            return;
                        }

                        // The reply gives dates as dashed year-month-day text; the dashes are
                        // removed before parsing, so this pattern only needs to match the digits.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
                        JsonArray jsonArray = element.getAsJsonArray();
                        if (jsonArray == null) {
                            subscriber.onNext(true);
                            subscriber.onCompleted();
                            return;
                        }
                        List<LatestIssue> items = new ArrayList<>(jsonArray.size());
                        LatestIssue recentOrder;
                        for (int i = 0; i < jsonArray.size(); i++) {
                            // Each element is converted to an object before the try block, so only
                            // failures inside the field reads below are skipped row by row.
                            JsonObject row = jsonArray.get(i).getAsJsonObject();
                            recentOrder = new LatestIssue();
                            // A row with no cid, or with a field that fails to read or parse, is
                            // logged and left out, and the loop goes on with the next row.
                            try {
                                recentOrder.catalogId = row.getAsJsonPrimitive("cid").getAsString();
                                // w, h and d may be JSON null; width and height then stay 0 and
                                // date stays null.
                                if (!row.get("w").isJsonNull())
                                    recentOrder.width = row.getAsJsonPrimitive("w").getAsInt();
                                if (!row.get("h").isJsonNull())
                                    recentOrder.height = row.getAsJsonPrimitive("h").getAsInt();
                                if (!row.get("d").isJsonNull())
                                    recentOrder.date = dateFormat.parse(row.getAsJsonPrimitive("d")
                                            .getAsString().replace("-", ""));
                                // Each item carries the service row id, and the replace below uses
                                // the same id to choose which stored rows to swap out.
                                recentOrder.serviceId = service.rowId;
                                items.add(recentOrder);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                        // Called even when every row was skipped or the array was empty, in which
                        // case it receives an empty list.
                        MyLibraryRecentOrdersTable.replaceRecentOrders(items, service.rowId);
                        subscriber.onNext(true);
                        subscriber.onCompleted();
                    }
                });
            }
        });
    }
}
