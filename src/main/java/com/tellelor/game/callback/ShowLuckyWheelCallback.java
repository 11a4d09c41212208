/*
 * Requests the remaining lucky-wheel spins and the list of prizes, then opens LuckyWheelDialog
 * with both. The reply is read as an int spin count, a one-byte prize count, and then a byte and
 * an int for each prize, passed straight to the Prize constructor.
 */
package com.tellelor.game.callback;

import com.tellelor.game.App;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseProcessor;
import com.tellelor.game.place.LuckyWheelDialog;

import java.util.ArrayList;
import java.util.List;

public class ShowLuckyWheelCallback implements Callback {
	@Override
	public void call() throws Exception {
		OutboundMessage outMsg = new OutboundMessage("GET_REMAIN_SPIN");
		App.send(outMsg, new ResponseProcessor() {
			@Override
			public void process(InboundMessage inMsg) throws Exception {
				int remainSpins = inMsg.readInt();
				List<LuckyWheelDialog.Prize> prizes = new ArrayList<>();

				byte count = inMsg.readByte();
				for (byte i = 0; i < count; i++) {
					LuckyWheelDialog.Prize p = new LuckyWheelDialog.Prize(inMsg.readByte(), inMsg.readInt());
					prizes.add(p);
				}
				App.showDialog(new LuckyWheelDialog(remainSpins, prizes));
			}
		}, true, true);
	}
}
