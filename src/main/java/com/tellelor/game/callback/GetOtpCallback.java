/*
 * Sends SEND_OTP_AUTO with no payload; once a reply arrives it shows the OTP_HAS_BEEN_SENT alert
 * without reading anything from the reply.
 */
package com.tellelor.game.callback;

import com.tellelor.game.App;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseProcessor;

public class GetOtpCallback implements Callback {

	@Override
	public void call() throws Exception {
		App.send(new OutboundMessage("SEND_OTP_AUTO"), new ResponseProcessor() {

			@Override
			public void process(InboundMessage im) throws Exception {
				App.alert(App.getString("OTP_HAS_BEEN_SENT"), 0);
			}
			
		}, true, true);
	}
}
