/*
 * Extends the base table builder with one extra attribute, maxNumberOfSlot. The attribute is
 * appended to the attribute names and described as its value followed by the localized slot word.
 * It is offered as a 2/3/4 select box on the creation form and shown as a label on the
 * configuration form. createTable produces this game's GameTable.
 */
package com.tellelor.game.core.playingcard.tienlen;

import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.tellelor.game.App;
import com.tellelor.game.core.AbstractGameTable;
import com.tellelor.game.core.AbstractTableBuilder;
import com.tellelor.game.core.Zone;
import com.tellelor.game.place.Place;

import java.util.LinkedList;

public class TableBuilder extends AbstractTableBuilder {

  public TableBuilder(Zone zone) {
    super(zone);
  }

  @Override
  protected LinkedList<String> getAttrNames() {
    LinkedList<String> names = super.getAttrNames();
    names.add("maxNumberOfSlot");
    
    return names;
  }

  @Override
  public String getAttrDesc(String key, String value) {
    if (key.equals("maxNumberOfSlot")) {
      // For example the value "3" yields "3 " followed by the ATTR_SLOT string.
      return value + " " + App.getString("ATTR_SLOT");
    } else {
      return super.getAttrDesc(key, value);
    }
  }

  @Override
  public void fillCreationFormElements(Table container) {
    super.fillCreationFormElements(container);
    
    addSelectBoxAttr(container, new int[] {
        2, 3, 4
    }, "maxNumberOfSlot", "MAX_NUMBER_OF_SLOT", 4);
  }

  @Override
  public void fillConfigurationFormElements(Table container, AbstractGameTable table) {
    super.fillConfigurationFormElements(container, table);
    
    addLabelAttr(container, "maxNumberOfSlot", "MAX_NUMBER_OF_SLOT");
  }

  @Override
  public AbstractGameTable createTable(String ownerName, Place place) {
    return new GameTable(ownerName, place);
  }

}
