/*
 * Dialog that lists the players at the current game table and keeps the list in step while it is
 * open. The constructor fills rows from the table's current players, shows the dialog and
 * registers enter and exit handlers on the table. Rows are named by player id, so the handlers can
 * find and replace or remove them. When the dialog leaves the stage, both handlers are cleared.
 */
package com.tellelor.game.core;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.VerticalGroup;
import com.tellelor.game.App;
import com.tellelor.game.callback.ArgCallback;
import com.tellelor.game.callback.ShowProfileCallback;
import com.tellelor.game.ui.AppDialog;
import com.tellelor.game.ui.PlayerData;
import com.kotcrab.vis.ui.widget.VisScrollPane;

public class ListTablePlayerDialog extends AppDialog {

	private VerticalGroup playerList;
	private VisScrollPane scrollPane;
	private AbstractGameTable gameTable;
	private String gameId;

	private ListTablePlayerDialog(String title, AbstractGameTable<?> gameTable) {
		super(title, true);
		playerList = new VerticalGroup().grow().space(2);
		scrollPane = new VisScrollPane(playerList);
		this.gameTable = gameTable;
		gameId = gameTable.getCurrentGameId();
		for (PlayerData ap : gameTable.getTablePlayers().values()) {
			addPlayer(ap);
		}
		App.showDialog(this);

		gameTable.setTablePlayerEnteredHandler(new ArgCallback<PlayerData>() {

			@Override
			public void call(PlayerData ap) {
				// A player who enters again has the old row removed first, so the list has no
				// duplicate rows and the new row goes to the end.
				Actor row = playerList.findActor(String.valueOf(ap.getPlayerId()));
				if (row != null) {
					row.remove();
				}
				addPlayer(ap);
			}
		});

		gameTable.setTablePlayerExitedHandler(new ArgCallback<Long>() {
			@Override
			public void call(Long id) {
				Actor row = playerList.findActor(String.valueOf(id));
				if (row != null) {
					row.remove();
				}
			}
		});
	}

	@Override
	protected void createUI(Table table) {
		getButtonsTable().pad(0);
		getContentTable().pad(0);
		

		// Height follows the screen, e.g. a 1280 px portrait client gives 1280 - 360 = 920.
		table.add(scrollPane).width(520).height(App.clientHeight -  (App.landscapeMode ? 280 : 360));
	}

	public static void show(String title) {

		AbstractGameTable gamePlace = App.getPlace().findPlace(AbstractGameTable.class);
		// Without a game table among the places, no dialog is opened.
		if (gamePlace == null) {
			return;
		}
		new ListTablePlayerDialog(title, gamePlace);
	}

	@Override
	protected void setStage(Stage stage) {
		super.setStage(stage);
		// A null stage means the dialog was removed; clearing the handlers stops the table from
		// updating a closed list.
		if (stage == null) {
			gameTable.setTablePlayerEnteredHandler(null);
			gameTable.setTablePlayerExitedHandler(null);
		}
	}

	private void addPlayer(PlayerData pd) {
		Button button = App.createPlayerRowButton(pd, "player_row");
		App.addClickCallback(button, new ShowProfileCallback(pd.getPlayerId(), gameId));
		// The name is the lookup key that the enter and exit handlers use with findActor.
		button.setName(String.valueOf(pd.getPlayerId()));
		playerList.addActor(button);
	}
}
