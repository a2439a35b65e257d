/*
 * Builds one Subscription from each matching element's attributes, tagged with the service's name,
 * and appends it to the caller's list.
 */
package com.evsanor.pressreader.android.core;

import android.sax.StartElementListener;

import java.util.List;

import org.xml.sax.Attributes;

final class SubscriptionStartListener implements StartElementListener {
    final Service service;
    final List subscriptions;

    SubscriptionStartListener(Service service, List subscriptions) {
        this.service = service;
        this.subscriptions = subscriptions;
    }

    @Override public final void start(Attributes attributes) {
        Subscription s = new Subscription();
        // A missing or non-numeric item-id makes parseLong throw out of the parse.
        s.id = Long.parseLong(attributes.getValue("item-id"));
        s.serviceName = service.name;
        s.cid = attributes.getValue("cid");
        s.title = attributes.getValue("title");
        s.country = attributes.getValue("country");
        s.language = attributes.getValue("language");
        subscriptions.add(s);
    }
}
