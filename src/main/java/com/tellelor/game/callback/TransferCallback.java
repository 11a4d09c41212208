package com.tellelor.game.callback;

public class TransferCallback implements Callback {
	private Long playerId;
	private String fullName;

	public TransferCallback(Long playerId, String fullName) {
		this.playerId = playerId;
		this.fullName = fullName;
	}

	@Override
	public void call() throws Exception {
		// Opens the market in TRANSFER_STAR mode with the player's full name as its argument.
		ShowMarketCallback showMarketCallback = new ShowMarketCallback("TRANSFER_STAR");
		showMarketCallback.setArgument(fullName);
		showMarketCallback.call();
	}
}
