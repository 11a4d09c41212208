/*
 * Loads a server-side list page by page into a scroll pane and hands each page's rows to a
 * subclass for layout. Paging works on a cursor: each request carries maxId, starting at -1, and
 * the id column of each row read moves it forward. The first response, while the cursor is still
 * negative, also carries the column definitions, so the table is cleared and the header built
 * before any rows are added. Reaching the bottom of the scroll triggers the next request until the
 * server reports no more pages, and reset() rewinds the cursor so the next load starts over.
 */
package com.tellelor.game.ui;

import com.badlogic.gdx.scenes.scene2d.Event;
import com.badlogic.gdx.scenes.scene2d.EventListener;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.tellelor.game.App;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseProcessor;
import com.tellelor.util.StringUtil;
import com.kotcrab.vis.ui.widget.VisTable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class RemoteDataPanel extends ScrollPane {

    /**
     * These are wire type codes for a column; each one decides how a value is read from a
     * response, then formatted and aligned.
     */
    public static final byte TYPE_BYTE = 1;
    public static final byte TYPE_SHORT = 2;
    public static final byte TYPE_INT = 3;
    public static final byte TYPE_LONG = 4;
    public static final byte TYPE_ASCII = 5;
    public static final byte TYPE_STRING = 6;
    public static final byte TYPE_DATE = 7;
    public static final byte TYPE_LONG_MONEY = 8;
    public static final byte TYPE_STRING_WRAP = 11;
    public static final byte TYPE_LONG_HIDDEN = 51;

    /**
     * Formats date columns, whose values arrive as epoch milliseconds.
     */
    public static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US);

    protected final String commandCode;
    protected final VisTable contentTable;
    /**
     * Set from the first page's response and null before any data has arrived.
     */
    protected Column[] columns;
    protected byte pageSize = 15;
    protected boolean fullyLoaded = false;
    /**
     * The cursor sent with each request; -1 asks for the first page together with its column
     * definitions.
     */
    protected long maxId = -1;
    protected String indexColumnName;
    /**
     * Marks the column holding the row id that advances maxId; a negative value leaves maxId
     * unchanged.
     */
    protected byte idColumnIndex;
    /**
     * Rows added since the table was last cleared, so the shown index and the striping go on
     * across pages.
     */
    protected int rowCount;

    public RemoteDataPanel(final VisTable contentTable, String commandCode) {
        super(contentTable);
        this.contentTable = contentTable;
        this.commandCode = commandCode;
        this.addListener(new EventListener() {
            @Override
            public boolean handle(Event event) {
                // The listener sees every event that reaches the pane, not only scrolls, and loads
                // whenever the view sits at the very bottom. Returning false does not mark the
                // event handled.
                if (RemoteDataPanel.this.getScrollPercentY() == 1) {
                    try {
                        RemoteDataPanel.this.loadData();
                    }
                    catch (Exception e) {
                        App.handleException(e);
                    }
                }
                return false;
            }
        });
    }

    protected OutboundMessage createRequest() throws Exception {
        OutboundMessage msg = new OutboundMessage(this.getCommandCode());
        this.fillRequestParameter(msg);
        return msg;
    }

    protected void fillRequestParameter(OutboundMessage msg) throws Exception {
        // The request body is the cursor as a long, followed by the page size as a byte.
        msg.writeLong(this.maxId);
        msg.writeByte(this.getPageSize());
    }

    public void loadData() throws Exception {
        this.loadData(null);
    }

    public void loadData(final Callback callback) throws Exception {
        // Once the server has reported no more pages, further bottom-of-scroll events send nothing
        // until reset().
        if (this.fullyLoaded)
            return;

        // Captured so the response can tell whether another page landed in between. For example,
        // two requests go out with maxId 40; the first response moves the cursor to 55, so the
        // second sees 40 ≠ 55 and is dropped.
        final long requestMaxId = this.maxId;
        App.send(this.createRequest(), new ResponseProcessor() {

            @Override
            public void process(InboundMessage msg) throws Exception {
                // A page asked for from a cursor that has moved on was already added, when an
                // event at the bottom sent its request again.
                if (requestMaxId != RemoteDataPanel.this.maxId)
                    return;
                // Only a first-page response carries the header block: the id column index, the
                // index column name, then the column count followed by type, ASCII code and
                // display name for each column.
                if (RemoteDataPanel.this.maxId < 0) {
                    RemoteDataPanel.this.contentTable.clearChildren();
                    RemoteDataPanel.this.rowCount = 0;
                    RemoteDataPanel.this.idColumnIndex = msg.readByte();
                    RemoteDataPanel.this.indexColumnName = msg.readString();

                    // read columns
                    byte colCnt = msg.readByte();
                    RemoteDataPanel.this.columns = new Column[colCnt];
                    for (int i = 0; i < colCnt; i++) {
                        byte type = msg.readByte();
                        String code = msg.readAscii();
                        String name = msg.readString();
                        RemoteDataPanel.this.columns[i] = new Column(name, code, type);
                    }

                    // create header row
                    RemoteDataPanel.this.addHeaderRow();
                }

                // read rows
                byte rowCnt = msg.readByte();
                for (int r = 0; r < rowCnt; r++) {
                    // Values must be read in column order and by type, because the message is a
                    // plain sequence. A type missing from the switch leaves its slot null and
                    // reads nothing.
                    Object[] rowData = new Object[RemoteDataPanel.this.columns.length];
                    for (int i = 0; i < RemoteDataPanel.this.columns.length; i++) {
                        switch (RemoteDataPanel.this.columns[i].type) {
                            case RemoteDataPanel.TYPE_BYTE:
                                rowData[i] = msg.readByte();
                                break;
                            case RemoteDataPanel.TYPE_SHORT:
                                rowData[i] = msg.readShort();
                                break;
                            case RemoteDataPanel.TYPE_INT:
                                rowData[i] = msg.readInt();
                                break;
                            case RemoteDataPanel.TYPE_LONG:
                            case RemoteDataPanel.TYPE_LONG_MONEY:
                                rowData[i] = msg.readLong();
                                break;
                            case RemoteDataPanel.TYPE_LONG_HIDDEN:
                                rowData[i] = msg.readLong();
                                break;
                            case RemoteDataPanel.TYPE_ASCII:
                                rowData[i] = msg.readAscii();
                                break;
                            case TYPE_DATE:
                                rowData[i] = msg.readLong();
                                break;
                            case TYPE_STRING:
                            case TYPE_STRING_WRAP:
                                rowData[i] = msg.readString();
                                break;
                        }
                    }
                    if (RemoteDataPanel.this.idColumnIndex >= 0) {
                        // The cast needs the id column to arrive as a long (a long, money,
                        // hidden-long or date column), or it throws ClassCastException. After the
                        // loop, maxId holds the last row's id.
                        RemoteDataPanel.this.maxId = (Long) rowData[RemoteDataPanel.this.idColumnIndex];
                    }
                    // The post-increment numbers rows 0, 1, 2 and so on across pages; the first
                    // row of a second 15-row page gets 15.
                    RemoteDataPanel.this.addDataRow(rowData, RemoteDataPanel.this.rowCount++);
                }
                // A trailing byte of 1 means more pages remain; any other value marks the list
                // complete.
                RemoteDataPanel.this.fullyLoaded = msg.readByte() != 1;

                // The callback runs only after the page is in the table. It does not run for a
                // dropped stale response or when the list is already fully loaded.
                if (callback != null) {
                    callback.call();
                }
            }
        }, false, true);
    }

    protected String formatColumnValue(Object value, Column col) {
        String label;
        switch (col.type) {
            case RemoteDataPanel.TYPE_BYTE:
            case RemoteDataPanel.TYPE_SHORT:
            case RemoteDataPanel.TYPE_INT:
            case RemoteDataPanel.TYPE_LONG:
                label = String.valueOf(value);
                break;
            case RemoteDataPanel.TYPE_LONG_MONEY:
                // Read through Number so that any boxed numeric value is accepted.
                long amount = ((Number) value).longValue();
                label = StringUtil.formatMoney(amount);
                break;
            case TYPE_DATE:
                label = dateTimeFormat.format(new Date((Long) value));
                break;
            default:
                label = String.valueOf(value);
                break;
        }
        return label;
    }

    public byte getPageSize() {
        return pageSize;
    }

    public void setPageSize(byte pageSize) {
        this.pageSize = pageSize;
    }

    public boolean shouldDisplayIndexColumn() {
        // The index column appears only when the server sent a non-empty name for it.
        return this.indexColumnName != null && !this.indexColumnName.isEmpty();
    }

    public String getIndexColumnName() {
        return indexColumnName;
    }

    public void setIndexColumnName(String indexColumnName) {
        this.indexColumnName = indexColumnName;
    }

    public String getCommandCode() {
        return commandCode;
    }

    public void reset() {
        // Leaves the table as it is; the next loadData fetches the first page, and its response
        // clears the old rows and rebuilds the header.
        this.fullyLoaded = false;
        this.maxId = -1;
    }

    public abstract void addHeaderRow();

    public abstract void addDataRow(Object[] row, int idx);

    /**
     * name is the header text shown for the column, and type selects how its values are read and
     * shown.
     */
    public static class Column {
        public byte type;
        public String code;
        public String name;

        public Column(String name, String code, byte type) {
            this.type = type;
            this.code = code;
            this.name = name;
        }
    }
}
