/*
 * Asks the server with GET_G2FA_IMAGE for an image and a string, then opens ActivateG2FADialog
 * with them and the refresh callback.
 */
package com.tellelor.game.callback;

import com.tellelor.game.App;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseProcessor;
import com.tellelor.game.place.ActivateG2FADialog;

public class ActivateG2FACallback implements Callback {
	private Callback refresh;

	public ActivateG2FACallback(Callback refresh) {
		super();
		this.refresh = refresh;
	}

	@Override
	public void call() throws Exception {
		final OutboundMessage om = new OutboundMessage("GET_G2FA_IMAGE");
		om.writeInt(240);
		om.writeInt(240);
		App.send(om, new ResponseProcessor() {
			@Override
			public void process(InboundMessage im) throws Exception {
				// Fields are read in the order the reply carries them: the byte array first, then
				// the ASCII string.
				final byte[] image = im.readBytes();
				final String secret = im.readAscii();
				App.showDialog(new ActivateG2FADialog(image, secret, refresh));
			}
		}, true, true);
	}
}
