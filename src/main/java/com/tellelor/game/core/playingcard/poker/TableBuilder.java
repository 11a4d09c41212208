/*
 * Poker table builder: it adds a "maxBet" attribute to the base attributes and offers it as a
 * choice when a table is created. It shows it in the table configuration form and describes it as
 * the value followed by the localized bet word. createTable returns this package's GameTable.
 */
package com.tellelor.game.core.playingcard.poker;

import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.tellelor.game.App;
import com.tellelor.game.core.AbstractGameTable;
import com.tellelor.game.core.AbstractTableBuilder;
import com.tellelor.game.core.Zone;
import com.tellelor.game.place.Place;

import java.util.LinkedList;

public class TableBuilder extends AbstractTableBuilder
{
    public TableBuilder(Zone zone)
    {
        super(zone);
    }

    protected LinkedList<String> getAttrNames()
    {
        LinkedList<String> list = super.getAttrNames();
        // The base list is extended in place with maxBet as its last entry.
        list.add("maxBet");
        return list;
    }

    public String getAttrDesc(String name, String value)
    {
        if (name.equals("maxBet"))
            return value + " " + App.getString("ATTR_BET");
        return super.getAttrDesc(name, value);
    }

    public void fillCreationFormElements(Table group)
    {
        super.fillCreationFormElements(group);
        // Choices run from 20 to 1000, with 500 preselected.
        addSelectBoxAttr(group, new int[]{20, 50, 100, 200, 500, 1000}, "maxBet", "MAX_BET", 500);
    }

    public void fillConfigurationFormElements(Table group, AbstractGameTable gameTable)
    {
        super.fillConfigurationFormElements(group, gameTable);
        addLabelAttr(group, "maxBet", "MAX_BET");
    }

    public AbstractGameTable createTable(String id, Place place)
    {
        return new GameTable(id, place);
    }
}
