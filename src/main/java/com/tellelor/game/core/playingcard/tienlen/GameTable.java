/*
 * Adapts the shared card-game table to this game by laying out the fire and pass buttons, marking
 * a first-place finish on the centre slot, and supplying TlmnAdvisor with the cards to beat. The
 * cplayerSpecialGrade flag links three overrides. setPlayerAttr raises it for the current player's
 * special result keys and passes those on with slot index -1. presentMyGrade then shows nothing,
 * and loadBoardData clears the flag.
 */
package com.tellelor.game.core.playingcard.tienlen;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.core.pc.PCAdvisor;
import com.tellelor.game.core.pc.PCCard;
import com.tellelor.game.core.pc.PCCardSlot;
import com.tellelor.game.core.playingcard.tienlen.ai.TlmnAdvisor;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.place.Place;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class GameTable extends com.tellelor.game.core.playingcard.GameTable {
  /**
   * Raised when one of the current player's special result attributes arrives; while it is set,
   * presentMyGrade skips even the base presentation, and only loadBoardData clears it.
   */
  private boolean cplayerSpecialGrade = false;
  private final PCAdvisor advisor = new TlmnAdvisor();
  
  public GameTable(String ownerName, Place place) {
    super(ownerName, place);
  }

  @Override
  protected void presentMyGrade(byte grade) {
    if(cplayerSpecialGrade) {
      return;
    }
    
    super.presentMyGrade(grade);
    
    // Only a first-place grade adds the large icon, and only when a centre slot exists.
    if (grade == 1) {// first
      PCCardSlot centralSlot = this.getCenterCardSlot();
      if (centralSlot != null) {
        centralSlot.setIcon("grade1_big", (byte) 0, false);
      }
    }
  }

  @Override
  protected void setPlayerAttr(byte slotIndex, String attrKey, String value, byte offlineFlag) {
    boolean isCPlayer = (slotIndex == this.getCPlayerSlotId());
    // special results of the current player are not bound to a slot
    if(isCPlayer && (attrKey.equals("white_win")
        || attrKey.equals("finish_by_3_of_spade_fail")
        || attrKey.equals("finish_by_3_of_spade_success")
        || attrKey.equals("freeze")
        || attrKey.equals("finish_by_3_of_spade_block"))) {
      slotIndex = -1;
      cplayerSpecialGrade = true;
    }
    
    super.setPlayerAttr(slotIndex, attrKey, value, offlineFlag);
  }

  @Override
  public void loadBoardData(InboundMessage msg, boolean activateIfAdd) throws Exception {
    super.loadBoardData(msg, activateIfAdd);
    
    // Cleared after the base load has run, so the newly loaded board starts with normal grade
    // presentation.
    cplayerSpecialGrade = false;
  }
  
  @Override
  public void updateStateButton() {
    super.updateStateButton();

    Map<String, Actor> btnMap = getStateButtonByCommandCode();
    if(btnMap == null) {
      return;
    }
    
    if (ui == null) {
      return;
    }

    // Both buttons share one baseline; in portrait it drops by a third of the height beyond
    // App.minW, e.g. clientHeight 1280 and minW 960 lower it by about 106.7.
    float bottom = App.clientHH - 100;
    if (!App.landscapeMode) {
      bottom -= (App.clientHeight - App.minW) / 3f;
    }

    Actor btn = btnMap.get("FIRE_CARD");
    if(btn !=null) {
      btn.setSize(229, 114);
      btn.setPosition(App.clientWidth - 16, bottom, Align.right);
    }

    btn = btnMap.get("PASS_TURN");
    if(btn !=null) {
      btn.setSize(229, 114);
      btn.setPosition(16, bottom, Align.left);
    }
  }

  @Override
  protected String[] getVisibleCommandCodes() {
    return new String[] {
        "FIRE_CARD", "PASS_TURN"
    };
  }

  @Override
  public PCAdvisor getAdvisor() {
    return advisor;
  }

  /** Client ids of the combination to beat: the last fired line of the centre (empty = lead). */
  @Override
  protected Object getAdvisorData() {
    // getLast() takes the most recently added centre line; an empty line gives an empty list,
    // which TlmnAdvisor.suggest handles as a lead with nothing to beat.
    List<Byte> ids = new LinkedList<>();
    for (PCCard card : getCenterCardSlot().getLines().getLast().getCards()) {
      ids.add(card.getId());
    }
    return ids;
  }

  @Override
  public String getGameName() {
    return "TienLen";
  }



}
