/*
 * Stand-in for the game server: the paged-list reply that the client's RemoteDataPanel reads
 * (LIST_TRANS, LIST_MERCHANT, LIST_SCRATCH_CARD, ...). On the first page (request maxId < 0):
 * byte idColumnIndex, string indexColumnName, byte colCount, colCount x {byte type, ascii code,
 * string name}; on every page: byte rowCount, the values row by row in column order by type, then
 * byte more (1 = more pages follow).
 */
package com.tellelor.server;

import com.tellelor.game.network.OutboundMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The columns of one list and the writing of its pages. */
final class PagedList {
    static final byte BYTE = 1, SHORT = 2, INT = 3, LONG = 4, ASCII = 5, STRING = 6, DATE = 7, MONEY = 8,
            STRING_WRAP = 11, HIDDEN = 51;

    private final int idColumn;
    private final String indexColumnName;
    private final List<Object[]> columns = new ArrayList<Object[]>();

    /**
     * idColumn: the long-typed column (LONG, DATE, MONEY or HIDDEN) whose last value the client sends
     * back as the next page's maxId, or -1 (every reply then carries the columns again).
     * indexColumnName: heading of the client's 1-based index column, "" for none.
     */
    PagedList(int idColumn, String indexColumnName) {
        this.idColumn = idColumn;
        this.indexColumnName = indexColumnName;
    }

    PagedList column(byte type, String code, String name) {
        columns.add(new Object[] {type, code, name});
        return this;
    }

    /**
     * The page after the row whose id is maxId (the first page when maxId < 0 or no row has it), at
     * most pageSize rows of the given rows in the order shown.
     */
    OutboundMessage page(String code, long maxId, int pageSize, List<Object[]> rows) throws IOException {
        int from = 0;
        if (maxId >= 0 && idColumn >= 0) {
            for (int i = 0; i < rows.size(); i++) {
                if (((Number) rows.get(i)[idColumn]).longValue() == maxId) {
                    from = i + 1;
                }
            }
        }
        int to = Math.min(rows.size(), from + Math.max(0, Math.min(pageSize, 127)));
        return reply(code, maxId < 0, rows.subList(from, to), to < rows.size());
    }

    /** A reply with the given rows (at most 127); the columns first when firstPage. */
    OutboundMessage reply(String code, boolean firstPage, List<Object[]> rows, boolean more) throws IOException {
        OutboundMessage m = Commands.ok(code);
        if (firstPage) {
            m.writeByte((byte) idColumn);
            m.writeString(indexColumnName);
            m.writeByte((byte) columns.size());
            for (Object[] c : columns) {
                m.writeByte((Byte) c[0]);
                m.writeAscii((String) c[1]);
                m.writeString((String) c[2]);
            }
        }
        m.writeByte((byte) rows.size());
        for (Object[] row : rows) {
            for (int i = 0; i < columns.size(); i++) {
                write(m, (Byte) columns.get(i)[0], row[i]);
            }
        }
        m.writeByte((byte) (more ? 1 : 0));
        return m;
    }

    private static void write(OutboundMessage m, byte type, Object value) throws IOException {
        switch (type) {
            case BYTE: m.writeByte(((Number) value).byteValue()); break;
            case SHORT: m.writeShort(((Number) value).shortValue()); break;
            case INT: m.writeInt(((Number) value).intValue()); break;
            case LONG: case DATE: case MONEY: case HIDDEN: m.writeLong(((Number) value).longValue()); break;
            case ASCII: m.writeAscii(String.valueOf(value)); break;
            case STRING: case STRING_WRAP: m.writeString(String.valueOf(value)); break;
            default: break;                        // the client reads nothing for other types
        }
    }
}
