/*
 * SAX listener that appends the text of every matched element to a list, keeping repeats and
 * document order.
 */
package com.evsanor.pressreader.android.core;

import android.sax.EndTextElementListener;

import java.util.List;

final class ListAddingListener implements EndTextElementListener {
	final DeviceRegistrar registrar;
	final List names;

	ListAddingListener(DeviceRegistrar registrar, List names) {
		this.registrar = registrar;
		this.names = names;
	}

	public final void end(String body) {
		names.add(body);
	}
}
