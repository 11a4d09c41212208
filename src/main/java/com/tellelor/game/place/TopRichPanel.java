/*
 * Requests a ranking list of players for the given level from the server and, once the reply
 * arrives, builds a scrollable grid with one card per player. The constructor only sends the
 * request, so the panel stays empty until the response processor runs. That processor reads each
 * player record and hands the finished table to layoutUI. Each card holds an avatar button, the
 * name and the formatted asset value, and the first three also get an extra frame image above the
 * avatar.
 */
package com.tellelor.game.place;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.UIHelper;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseProcessor;
import com.tellelor.util.StringUtil;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTable;

import java.io.IOException;

public class TopRichPanel extends VisTable {

  public TopRichPanel(int level) {
    try {
      OutboundMessage message = new OutboundMessage("TOP_RICH_PLAYER");
      // The level is narrowed to a single byte, so only values that fit in a byte are sent
      // unchanged.
      message.writeByte((byte) level);
      App.send(message, new ResponseProcessor() {
        @Override
        public void process(InboundMessage message) throws Exception {
          VisTable contentTable = new VisTable();
          contentTable.defaults().pad(18, 22, 12, 22);

          // The count is a signed byte, so a negative value skips the loop and leaves an empty
          // grid.
          byte numPlayers = message.readByte();
          for (byte i = 0; i < numPlayers; i++) {
            long id = message.readLong();
            String name = message.readString();
            // Fields the card does not use are still read, which keeps the stream aligned with the
            // next record.
            message.readByte();
            long assetValue = message.readLong();
            message.readByte();
            message.readByte();
            String avatarId = message.readAscii();

            Group cell = new Group();
            cell.setSize(270, 140);

            VisImage cellBg = new VisImage("top_rich_background");
            cellBg.setSize(220, 83);
            cellBg.setPosition(180, 70, Align.center);
            cell.addActor(cellBg);

            Button profileButton = UIHelper.createAvatarButton(id, avatarId, "player97border", 6);
            profileButton.setSize(128, 128);
            profileButton.setPosition(0, 70, Align.left);
            VisLabel nameLabel = new VisLabel(name, "b-small");
            // The name sits 12 pixels right of the 128-wide avatar (x = 140) and 15 above the
            // cell's vertical centre of 70 (y = 85). The asset label below uses y = 55.
            nameLabel.setPosition(profileButton.getX() + profileButton.getWidth() + 12, cell.getHeight() / 2 + 15, Align.left);
            nameLabel.setWidth(130);
            nameLabel.setAlignment(Align.left);
            cell.addActor(nameLabel);
            cell.addActor(profileButton);

            VisLabel assetLabel = new VisLabel(StringUtil.formatMoney(assetValue), "b-small", new Color(Color.YELLOW));
            assetLabel.setWidth(130);
            assetLabel.setPosition(nameLabel.getX(), cell.getHeight() / 2 - 15, Align.left);
            assetLabel.setAlignment(Align.left);
            cell.addActor(assetLabel);

            // Only indices 0, 1 and 2 get a frame, named "top_rich_0" to "top_rich_2", centred on
            // the avatar's top edge.
            if (i < 3) {
              VisImage avatarFrame = new VisImage("top_rich_" + i);
              avatarFrame.setSize(128, 55);
              avatarFrame.setPosition(profileButton.getX() + profileButton.getWidth() / 2, profileButton.getY()
                  + profileButton.getHeight(), Align.center);
              cell.addActor(avatarFrame);
            }

            contentTable.add(cell).size(280, 140);
            // Three cards go in each row: after i = 2, 5, 8 and so on, the table starts a new row.
            if ((i + 1) % 3 == 0)
              contentTable.row();
          }

          contentTable.pack();

          layoutUI(contentTable);
        }
      }, true, true);
    } catch (IOException e) {
      // A failure to send is only printed, and the panel stays empty.
      e.printStackTrace();
    }
  }

  private void layoutUI(VisTable contentTable) {
    add(new ScrollPane(contentTable.top())).grow();
  }
}
