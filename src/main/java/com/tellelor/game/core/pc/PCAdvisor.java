/*
 * Declares one method that maps a player object, candidate byte ids and table byte ids to a list
 * of byte ids.
 */
package com.tellelor.game.core.pc;

import java.util.List;

public interface PCAdvisor {
    List<Byte> suggest(Object player, List<Byte> candidates, List<Byte> table);
}
