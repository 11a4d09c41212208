/*
 * Loads a two-way table between integer command ids and string codes from a Dic file in the app's
 * internal files, then answers lookups in either direction.
 */
package com.tellelor.game;

import com.badlogic.gdx.Gdx;
import com.tellelor.dic.Dic;
import com.tellelor.dic.DicNode;
import com.tellelor.util.StreamUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class CommandTranslator {
    private final HashMap<Integer, String> commandCodeById = new HashMap<Integer, String>();
    private final HashMap<String, Integer> commandIdByCode = new HashMap<String, Integer>();

    /**
     * Each top-level node's name must parse as an int, else NumberFormatException; its value is
     * the code. A repeated id or code overwrites the earlier entry in that map. The stream is
     * closed in finally even if parsing fails.
     */
    public CommandTranslator(String fileName) throws IOException {
        InputStream in = null;
        try {
            in = Gdx.files.internal(fileName).read();
            Dic dic = new Dic(in);

            for (DicNode childNode : dic.getChildList()) {
                int id = Integer.valueOf(childNode.getNodeName());
                String code = childNode.getValue();

                commandCodeById.put(id, code);
                commandIdByCode.put(code, id);
            }
        } finally {
            StreamUtil.safeClose(in);
        }
    }

    /**
     * Returns null for an unknown code.
     */
    public Integer getCommandId(String code) {
        synchronized (commandIdByCode) {
            return commandIdByCode.get(code);
        }
    }

    public String getCommandCode(int id) {
        synchronized (commandCodeById) {
            return commandCodeById.get(id);
        }
    }
}
