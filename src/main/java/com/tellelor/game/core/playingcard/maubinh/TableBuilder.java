/*
 * Supplies this package's GameTable to the shared builder, so every table it creates for a zone is
 * a GameTable from this package.
 */
package com.tellelor.game.core.playingcard.maubinh;

import com.tellelor.game.core.AbstractGameTable;
import com.tellelor.game.core.AbstractTableBuilder;
import com.tellelor.game.core.Zone;
import com.tellelor.game.place.Place;

public class TableBuilder extends AbstractTableBuilder {

    public TableBuilder(Zone zone) {
        super(zone);
    }

    @Override
    public AbstractGameTable createTable(String name, Place zone) {
        return new GameTable(name, zone);
    }
}
