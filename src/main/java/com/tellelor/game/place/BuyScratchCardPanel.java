/*
 * Buys scratch cards with stars in two server round trips. The constructor sends request type 3,
 * which returns card types and a shared list of denominations with their star prices. The reply
 * fills three chained select boxes. Picking a card type narrows the denominations to those that
 * type stocks, and picking a denomination offers quantities from 1 up to the stock, capped at 5.
 * Each change also recomputes the cost. Continue sends type 1 with the chosen card, denomination
 * and quantity. When that succeeds, contentCell swaps to an OTP form, and Execute sends type 2
 * with only the OTP. A successful execute returns to the main form and opens the card list.
 */
package com.tellelor.game.place;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.tellelor.game.App;
import com.tellelor.game.CPlayer;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.callback.GetOtpCallback;
import com.tellelor.game.callback.ListScratchCardCallback;
import com.tellelor.game.callback.VerifyCallback;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseHandler;
import com.tellelor.game.network.ResponseProcessor;
import com.tellelor.game.ui.SelectBoxItem;
import com.tellelor.util.StringUtil;
import com.kotcrab.vis.ui.util.form.FormValidator;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisSelectBox;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisValidatableTextField;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class BuyScratchCardPanel extends VisTable implements Callback {

    /**
     * Item values are a CardType, a Denomination and a Short quantity; the casts elsewhere rely on
     * exactly these types.
     */
    private VisSelectBox<SelectBoxItem> cardTypeInput = new VisSelectBox();
    private VisSelectBox<SelectBoxItem> denominationInput = new VisSelectBox();
    private VisSelectBox<SelectBoxItem> quantityInput = new VisSelectBox();
    /**
     * layoutUI swaps this for the label it places in the layout, and updateExpectedAmount writes
     * to whichever label is current.
     */
    private VisLabel costLabel = new VisLabel("0", new Color(0xFDB668FF));
    /**
     * Kept in server order; both the denomination filter and the price table walk it in that
     * order.
     */
    private List<Denomination> denominations;

    /**
     * Kept as a field so the BACK button and a finished or rejected purchase can put the same
     * form, with its selections, back into contentCell.
     */
    private VisTable mainInputTable = new VisTable();
    /**
     * The single cell that holds either the main form or the OTP form; it stays null when the
     * player is unverified.
     */
    private Cell contentCell;
    private VisValidatableTextField otpField = new VisValidatableTextField();
    /**
     * Checks only the OTP field; the selections are checked separately by the null guards in
     * initTransaction and showOtpInputForm.
     */
    private FormValidator otpValidator = new FormValidator(null);

    public BuyScratchCardPanel() throws Exception {
        OutboundMessage request = new OutboundMessage("BUY_SCRATCH_CARD");
        // The first byte selects the operation: 3 fetches the catalogue, 1 starts a purchase and 2
        // executes it.
        request.writeByte((byte) 3);
        App.send(request, new ResponseProcessor() {
            @Override
            public void process(InboundMessage response) throws Exception {
                List<CardType> cardTypes = new LinkedList<>();
                // First section: each card type carries a code, a display name and pairs of
                // denomination value and available quantity.
                byte size = response.readByte();
                for (int i = 0; i < size; i++) {
                    CardType cardType = new CardType();
                    cardType.code = response.readAscii();
                    cardType.name = response.readString();
                    byte denomSize = response.readByte();
                    for (int j = 0; j < denomSize; j++) {
                        int value = response.readInt();
                        int quantity = response.readInt();
                        // Keyed by denomination value; a repeated value overwrites the earlier
                        // quantity.
                        cardType.denominations.put(value, quantity);
                    }
                    cardTypes.add(cardType);
                }

                denominations = new LinkedList<>();
                // Second section: every denomination the shop knows, each with its star price.
                byte denomSize = response.readByte();
                for (int j = 0; j < denomSize; j++) {
                    Denomination denom = new Denomination();
                    denom.value = response.readInt();
                    denom.exchangeRate = response.readInt();
                    denominations.add(denom);
                }


                Array<SelectBoxItem> items = new Array<>();
                for (CardType cardType : cardTypes) {
                    items.add(new SelectBoxItem(cardType.name, cardType));
                }
                cardTypeInput.setItems(items);

                // These fill the denomination and quantity lists once before any listener is
                // attached; card type must come first, because quantities depend on the selected
                // denomination.
                cardTypeChanged();
                denominationChanged();
                cardTypeInput.addListener(new ChangeListener() {
                    @Override
                    public void changed(ChangeEvent event, Actor actor) {
                        BuyScratchCardPanel.this.cardTypeChanged();
                    }
                });
                denominationInput.addListener(new ChangeListener() {
                    @Override
                    public void changed(ChangeEvent event, Actor actor) {
                        BuyScratchCardPanel.this.denominationChanged();
                    }
                });

                // Added after the rebuilding listeners, so on a selection change the dependent
                // lists are rebuilt before the cost is recomputed.
                ChangeListener expectedAmountListener = new ChangeListener() {
                    @Override
                    public void changed(ChangeEvent event, Actor actor) {
                        BuyScratchCardPanel.this.updateExpectedAmount();
                    }
                };

                cardTypeInput.addListener(expectedAmountListener);
                denominationInput.addListener(expectedAmountListener);
                quantityInput.addListener(expectedAmountListener);

                // Laid out last, after the select boxes already hold their items.
                layoutUI();
            }
        }, true, true);
    }

    /**
     * Keeps the shared denomination order and offers only the values the selected type has as
     * keys. For a type holding {10000: 3, 50000: 0} and a shared list 10000, 20000, 50000, it
     * offers 10000 and 50000; a zero stock still counts. With no type selected, the list is
     * emptied.
     */
    public void cardTypeChanged() {
        Array<SelectBoxItem> denomInputItems = new Array<>();
        SelectBoxItem selectedItem = cardTypeInput.getSelected();
        if (selectedItem != null) {
            CardType cardType = (CardType) selectedItem.getValue();
            if (cardType != null) {
                for (Denomination denomination : denominations) {
                    if (cardType.denominations.containsKey(denomination.value)) {
                        denomInputItems.add(new SelectBoxItem(StringUtil.formatMoney(denomination.value), denomination));
                    }
                }
            }
        }
        denominationInput.setItems(denomInputItems);
    }

    /**
     * Offers 1 up to the selected type's stock for the selected denomination, capped at 5. A stock
     * of 3 gives 1, 2, 3; a stock of 8 gives 1 to 5; a stock of 0 or a missing entry leaves the
     * list empty.
     */
    public void denominationChanged() {
        Array<SelectBoxItem> quantityInputItems = new Array<>();
        SelectBoxItem selectedCardTypeItem = cardTypeInput.getSelected();
        SelectBoxItem selectedDenominationItem = denominationInput.getSelected();
        if (selectedCardTypeItem != null && selectedDenominationItem != null) {
            Denomination denomination = (Denomination) selectedDenominationItem.getValue();
            CardType cardType = (CardType) selectedCardTypeItem.getValue();
            if (cardType != null) {
                Integer quantity = cardType.denominations.get(denomination.value);
                if (quantity != null) {
                    if (quantity > 5) {
                        quantity = 5;
                    }
                    // A short counter makes each item's value a boxed Short, which the (short)
                    // casts later unbox.
                    for (short i = 1; i <= quantity; i++) {
                        quantityInputItems.add(new SelectBoxItem(String.valueOf(i), i));
                    }
                }
            }
        }
        quantityInput.setItems(quantityInputItems);
    }

    public void layoutUI() {
        CPlayer player = App.getCPlayer();
        // Returning here leaves contentCell null, so the form-swapping methods are only reachable
        // from the full layout.
        if (!player.isVerified()) {
            add(new VisLabel(App.getString("VERIFICATION_REQUIRED"))).row();
            add(App.createTextButton(App.getString("VERIFY"), "btn_blue", new VerifyCallback())).width(560).height(80).padTop(16);
            return;
        }

        mainInputTable.defaults().space(24);

        otpValidator.notEmpty(otpField, App.getString("REQUIRED"));

        Table leftTable = new VisTable();
        leftTable.defaults().space(12);

        String availableText = getString("AVAILABLE") + ": [YELLOW]" + StringUtil.formatMoney(player.getStarAvailableBalance()) + "[]";
        // The balance line spans both columns, above the selectors and the price table.
        addLabel(mainInputTable, availableText).colspan(2).row();
        addInputControl(leftTable, "CARD_TYPE", cardTypeInput).row();
        addInputControl(leftTable, "DENOMINATION", denominationInput).row();
        addInputControl(leftTable, "QUANTITY", quantityInput).row();
        costLabel = (VisLabel) addLabel(leftTable, "").colspan(2).getActor();
        mainInputTable.add(leftTable).width(480);
        // Fills the newly placed cost label with the starting selection's cost.
        updateExpectedAmount();


        // Lists every known denomination with its price; the row index alternates even and odd
        // styles.
        Table denom2ExchangeRateTable = new Table();
        denom2ExchangeRateTable.top().defaults().space(1);

        addHeaderCell(denom2ExchangeRateTable, "DENOMINATION");
        addHeaderCell(denom2ExchangeRateTable, "PRICE");
        denom2ExchangeRateTable.row();
        int index = 0;
        for (Denomination denomination : denominations) {
            addDataCell(denom2ExchangeRateTable, index, StringUtil.formatMoney(denomination.value));
            addDataCell(denom2ExchangeRateTable, index, StringUtil.formatMoney(denomination.exchangeRate));
            denom2ExchangeRateTable.row();
            index++;
        }

        Table scrtable = new VisTable().background("textfield").pad(12);
        scrtable.add(new ScrollPane(denom2ExchangeRateTable)).grow();
        mainInputTable.add(scrtable).width(480).top();
        mainInputTable.row();

        String continueText = getString("CONTINUE");
        mainInputTable.add(App.createTextButton(continueText, "btn_blue", new Callback() {
            @Override
            public void call() throws Exception {
                // Continue only starts the purchase; the OTP form appears when the server accepts
                // it.
                initTransaction();
            }
        })).width(172).height(60);

        String listText = getString("MY_CARD");
        mainInputTable.add(App.createTextButton(listText, "btn_blue", new ListScratchCardCallback(null, (byte) 100))).width(172).height(60);

        // The returned cell is kept so the content can later be swapped between the two forms.
        contentCell = add(mainInputTable);
    }

    private void showMainInputForm() {
        contentCell.setActor(mainInputTable);
    }

    /**
     * Builds a fresh summary-and-OTP table from the current selections each time it is called. It
     * does nothing if any selection is missing.
     */
    private void showOtpInputForm() {
        SelectBoxItem selectedCardTypeItem = cardTypeInput.getSelected();
        SelectBoxItem selectedDenominationItem = denominationInput.getSelected();
        SelectBoxItem selectedQuantityItem = quantityInput.getSelected();
        if (selectedCardTypeItem == null || selectedDenominationItem == null || selectedQuantityItem == null) {
            return;
        }
        CardType cardType = (CardType) selectedCardTypeItem.getValue();
        Denomination denomination = (Denomination) selectedDenominationItem.getValue();
        short quantity = (short) selectedQuantityItem.getValue();

        CPlayer player = App.getCPlayer();

        Table otpInputTable = new VisTable().top();
        otpInputTable.pad(12).defaults().space(12);

        String availableText = getString("AVAILABLE") + ": [YELLOW]" + StringUtil.formatMoney(player.getStarAvailableBalance()) + "[]";
        addLabel(otpInputTable, availableText).left().row();

        String cardTypeText = getString("CARD_TYPE") + ": [YELLOW]" + cardType.name + "[]";
        addLabel(otpInputTable, cardTypeText).left().row();

        String denominationText = getString("DENOMINATION") + ": [YELLOW]" + StringUtil.formatMoney(denomination.value) + "[]";
        addLabel(otpInputTable, denominationText).left().row();

        String quantityText = getString("QUANTITY") + ": [YELLOW]" + quantity + "[]";
        addLabel(otpInputTable, quantityText).left().row();

        // The cost is quantity times unit price, so 3 cards at 50000 stars show 150000.
        String costText = getString("COST") + ": [YELLOW]" + StringUtil.formatMoney(quantity * denomination.exchangeRate) + "[]";
        addLabel(otpInputTable, costText).left().row();

        otpField.setMessageText(getString("OTP"));
        otpField.setAlignment(Align.center);
        VisTable table = new VisTable();
        table.defaults().space(12).padTop(12);
        table.add(App.createTextButton(App.getString("GET_OTP"), "btn_blue", new GetOtpCallback())).height(60).width(220);
        table.add(otpField).height(60).width(220);
        otpInputTable.add(table).row();

        VisTable buttonGroupTable = new VisTable();
        buttonGroupTable.defaults().space(12).padTop(40);
        buttonGroupTable.add(App.createTextButton(getString("BACK"), "btn_blue", new Callback() {
            @Override
            public void call() throws Exception {
                showMainInputForm();
            }
        })).width(220).height(60);
        // Passing this panel makes its call() the Execute action.
        buttonGroupTable.add(App.createTextButton(getString("EXECUTE"), "btn_blue", this)).width(220).height(60);
        otpInputTable.add(buttonGroupTable);

        contentCell.setActor(otpInputTable);
    }

    @Override
    public void call() throws Exception {
        // Only the OTP is validated here; the card, denomination and quantity were already sent in
        // step 1 and are not repeated.
        otpValidator.validate();
        if (otpValidator.isFormInvalid()) {
            return;
        }
        OutboundMessage request = new OutboundMessage("BUY_SCRATCH_CARD");
        request.writeByte((byte) 2);
        request.writeAscii(otpField.getText());
        App.send(request, new ResponseHandler() {
            @Override
            public boolean handle(InboundMessage response, boolean success) throws Exception {
                if (success) {
                    // On success, the OTP is cleared and the main form comes back. The quantity
                    // still selected fills the <%p> placeholder and is passed, as a byte, to the
                    // card list.
                    otpField.setText("");
                    updateExpectedAmount();
                    showMainInputForm();
                    SelectBoxItem selectedQuantityItem = quantityInput.getSelected();
                    short quantity = (short) selectedQuantityItem.getValue();
                    String message = StringUtil.replaceAll(getString("COMPLETED"), "<%p>", String.valueOf(quantity));
                    new ListScratchCardCallback(message, (byte) quantity).call();
                } else {
                    // On failure, an error code of 1 sends the user back to the main form, while
                    // other codes keep the OTP form open. A failed read is only printed, so the
                    // handler still returns false.
                    try {
                        byte errorCode = response.readByte();
                        if (errorCode == 1) {
                            showMainInputForm();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return success;
            }
        }, true, true);
    }

    /**
     * Step 1: sends the card code, denomination value as an int and quantity as a short. Only a
     * successful reply opens the OTP form.
     */
    private void initTransaction() throws Exception {
        SelectBoxItem selectedCardTypeItem = cardTypeInput.getSelected();
        SelectBoxItem selectedDenominationItem = denominationInput.getSelected();
        SelectBoxItem selectedQuantityItem = quantityInput.getSelected();
        if (selectedCardTypeItem == null || selectedDenominationItem == null || selectedQuantityItem == null) {
            return;
        }
        OutboundMessage request = new OutboundMessage("BUY_SCRATCH_CARD");
        request.writeByte((byte) 1);

        CardType cardType = (CardType) selectedCardTypeItem.getValue();
        Denomination denomination = (Denomination) selectedDenominationItem.getValue();
        short quantity = (short) selectedQuantityItem.getValue();
        request.writeAscii(cardType.code);
        request.writeInt(denomination.value);
        request.writeShort(quantity);
        App.send(request, new ResponseHandler() {
            @Override
            public boolean handle(InboundMessage response, boolean success) throws Exception {
                if (success) {
                    showOtpInputForm();
                }
                return success;
            }
        }, true, true);
    }

    protected Cell addHeaderCell(Table table, String text) {
        // Header keys are localized and shown in upper case.
        VisLabel label = new VisLabel(getString(text).toUpperCase(), "table_row_hdr");
        label.setAlignment(Align.center);
        return table.add(label).growX();
    }

    public String getCellLabelStyle(int index) {
        // Index 0 is even, so the first data row gets the even style.
        return (index % 2 == 0) ? "table_row_even" : "table_row_odd";
    }

    protected Cell addDataCell(Table table, int index, String text) {
        VisLabel label = new VisLabel(text, getCellLabelStyle(index));
        label.setAlignment(Align.center);
        return table.add(label).growX().fill();
    }

    /**
     * Computes quantity times unit price in long arithmetic, so 2 cards at 25000 show 50000. With
     * no denomination or quantity selected, the amount is blank. Any exception is swallowed, which
     * also leaves it blank.
     */
    public void updateExpectedAmount() {
        String currency = "";
        try {
            SelectBoxItem selectedDenominationItem = denominationInput.getSelected();
            SelectBoxItem selectedQuantityItem = quantityInput.getSelected();
            if (selectedDenominationItem != null && selectedQuantityItem != null) {
                Denomination denomination = (Denomination) selectedDenominationItem.getValue();
                short quantity = (short) selectedQuantityItem.getValue();
                currency = StringUtil.formatMoney(quantity * (long) denomination.exchangeRate);
            } else {
                currency = "";
            }
        } catch (Exception e) {
        }

        String costText = getString("COST") + ": [YELLOW]" + currency + "[]";
        costLabel.setText(costText);
    }

    private Cell addInputControl(Table parent, String fieldName, Actor input) {
        // Prefixes the field name with "BUY_SCRATCH_CARD." before App.addInputControl looks it up.
        return App.addInputControl(parent, "BUY_SCRATCH_CARD." + fieldName, input, 280, -1);
    }

    private Cell addLabel(Table parent, String text) {
        VisLabel label = new VisLabel(text, "m-medium");
        label.setWrap(true);
        return parent.add(label).growX();
    }

    private String getString(final String key) {
        return App.getString("BUY_SCRATCH_CARD." + key);
    }

    private static class CardType {
        String code;
        String name;
        /**
         * A TreeMap keeps the denomination values sorted, though cardTypeChanged takes its order
         * from the shared list instead.
         */
        Map<Integer, Integer> denominations = new TreeMap<>();
    }

    private static class Denomination {
        int value;
        /**
         * The star price of one card, shown in the PRICE column and multiplied by quantity for the
         * cost.
         */
        int exchangeRate;
    }
}
