/*
 * Implements a place whose moves are first confirmed by the server. Each move sends an ENTER_*
 * request carrying the player's mode, and the local place opens or closes only once the reply
 * arrives; that reply also carries the player's currency byte. Subclasses supply child places
 * through createChildPlace. Dot-separated paths are requested once and then walked locally, one
 * segment at a time, without further requests.
 */
package com.tellelor.game.place;

import com.tellelor.game.App;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseProcessor;

import java.util.LinkedList;

public abstract class RemotePlace extends Place {

	public RemotePlace(String id, Place parent) {
		super(id, parent);
	}

	public Place createChildPlace(String subId) {
		return null;
	}

	/**
	 * When silent is set, the server request is skipped and the child opens at once; otherwise it
	 * opens only after the server replies.
	 */
	public void enterChild(final String id, String data, byte mode, final Callback callback, final boolean silent) throws Exception {
		if (silent) {
			createChildPlace(id).open("left", callback, silent);
		} else {
			requestEnterChild(id, data, mode, new Callback() {
				@Override
				public void call() throws Exception {
					createChildPlace(id).open("left", callback, silent);
				}
			});
		}
	}

	public void gotoPlace(final String path, String data, byte mode, final Callback callback) throws Exception {
		// Joins the path onto this place's path string with a dot, leaving the dot out when that
		// string is empty; for example "x" with "a.b" gives "x.a.b", and "" with "a.b" gives
		// "a.b".
		String gotoPath = getPathAsString(1);
		gotoPath += gotoPath.isEmpty() ? path : ("." + path);

		// A single request covers the whole path, and the local places are then opened silently.
		requestEnterPlace(gotoPath, data, mode, new Callback() {
			@Override
			public void call() throws Exception {
				silentGotoPlace(path, callback);
			}
		});
	}

	public void silentGotoPlace(final String path, final Callback callback) throws Exception {
		if (App.getPlace() != this) {
			// close extra places from App.place to this
			LinkedList<Place> places = new LinkedList<>();
			Place place = App.getPlace();
			// Collects every place from the current one up to, but not including, this one.
			while (place != null && place != this) {
				places.add(place);
				place = place.getParent();
			}

			// If this place is not an ancestor of the current place, the method stops without ever
			// invoking the callback.
			if (place != this) {
				return;
			}

			for (Place aplace : places) {
				// Closed silently, so no ENTER_PARENT_PLACE request goes out for each level.
				aplace.close(null, true);
			}
		}

		// Splits off the first segment: "a.b.c" gives id "a" and subPath "b.c", and the remainder
		// is handled by recursing from the child.
		int d = path.indexOf(".");
		if (d >= 0) {
			final String id = path.substring(0, d);
			final String subPath = path.substring(d + 1);
			((RemotePlace) App.getPlace()).enterChild(id, "",  App.MODE_PLAY, new Callback() {
				@Override
				public void call() throws Exception {
					((RemotePlace) App.getPlace()).silentGotoPlace(subPath, callback);
				}
			}, true);
		} else {
			((RemotePlace) App.getPlace()).createChildPlace(path).open("left", callback, false);
		}
	}

	@Override
	public void close(final Callback callback, final boolean silent) throws Exception {
		String id = getId();
		// A root place, meaning one with a null or empty id, and any silent close skip the server;
		// every other close waits for ENTER_PARENT_PLACE to succeed.
		if (id == null || id.isEmpty() || silent) {
			super.close(callback, silent);
		} else {
			requestEnterParent(new Callback() {
				@Override
				public void call() throws Exception {
					RemotePlace.super.close(callback, silent);
				}
			});
		}
	}

	/**
	 * Closes without any server request, bypassing this class's close override.
	 */
	public void place_close(Callback callback, boolean silent) throws Exception {
		super.close(callback, silent);
	}

	public void requestEnterPlace(String path, String data, byte mode, final Callback callback) throws Exception {
		requestEnter("ENTER_PATH_PLACE", path, data, mode, callback);
	}

	public void requestEnterChild(String id, String data, byte mode, Callback callback) throws Exception {
		requestEnter("ENTER_CHILD_PLACE", id, data, mode, callback);
	}

	public void requestEnterSibling(String id, String data, byte mode, Callback callback) throws Exception {
		requestEnter("ENTER_SIBLING_PLACE", id, data, mode, callback);
	}

	public void requestEnterParent(final Callback callback) throws Exception {
		OutboundMessage req = new OutboundMessage("ENTER_PARENT_PLACE");
		req.writeString("");

		requestEnter(App.MODE_VIEW, req, callback);
	}

	private void requestEnter(String cmd, String id, String data, byte mode, final Callback callback) throws Exception {
		OutboundMessage req = new OutboundMessage(cmd);
		req.writeAscii(id);
		req.writeString(data);

		requestEnter(mode, req, callback);
	}

	public void requestEnter(byte mode, OutboundMessage req, final Callback callback) throws Exception {
		// The current mode is set to view before it is written, so the byte sent below is always
		// MODE_VIEW, while the requested mode is only stored as the target.
		App.getCPlayer().setCurrentMode(App.MODE_VIEW);
		App.getCPlayer().setTargetMode(mode);

		req.writeByte(App.getCPlayer().getCurrentMode());
		App.send(req, new ResponseProcessor() {

			@Override
			public void process(InboundMessage response) throws Exception {
				// The currency byte must be read before the callback runs, because the callback
				// may open places that depend on it.
				byte currency = response.readByte();
				App.getCPlayer().setCurrency(currency);

				if (callback != null) {
					callback.call();
				}
			}

		}, false, true);
	}
}
