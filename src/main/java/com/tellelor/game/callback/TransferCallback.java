package com.tellelor.game.callback;

public class TransferCallback implements Callback {
	private Long playerId;
	private String nickName;

	public TransferCallback(Long playerId, String nickName) {
		this.playerId = playerId;
		this.nickName = nickName;
	}

	@Override
	public void call() throws Exception {
		// Opens the market in TRANSFER_STAR mode with the player's nickname as its argument.
		ShowMarketCallback showMarketCallback = new ShowMarketCallback("TRANSFER_STAR");
		showMarketCallback.setArgument(nickName);
		showMarketCallback.call();
	}
}
