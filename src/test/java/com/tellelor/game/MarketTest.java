/*
 * Exercises the market dialog's recharge, buy, withdraw and transfer flows as a logged-in player,
 * checking results in the server's account records and in the client. Helpers click buttons by
 * name once they exist and have stopped moving, and type into fields found by their localized
 * placeholder. One-time codes come from tapping GET_OTP and reading the code the server stored on
 * the account. Captcha answers come from server state by the captcha's client id. Each test starts
 * in the lobby with the client's star balance equal to the server's.
 */
package com.tellelor.game;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.kotcrab.vis.ui.widget.VisTextField;
import com.tellelor.game.callback.ShowProfileCallback;
import com.tellelor.game.place.BuyChipPanel;
import com.tellelor.game.place.BuyScratchCardPanel;
import com.tellelor.game.place.BuyStarTabbedPanel;
import com.tellelor.game.place.GiftCodeRechargePanel;
import com.tellelor.game.place.Lobby;
import com.tellelor.game.place.MarketTabbedPanel;
import com.tellelor.game.place.RechargeCryptoPanel;
import com.tellelor.game.place.SCStarRechargePanel;
import com.tellelor.game.place.TransferStarPanel;
import com.tellelor.game.place.WithdrawETHPanel;
import com.tellelor.game.place.WithdrawStarPanel;
import com.tellelor.game.ui.CaptchaTable;
import com.tellelor.game.ui.TabbedDialog;
import com.tellelor.server.Account;
import com.tellelor.util.StringUtil;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.List;

import static com.tellelor.game.Game.*;
import static org.junit.jupiter.api.Assertions.*;

/** The market jobs, from the lobby as alice, against the stand-in server. */
class MarketTest {
    /**
     * The server's live account record. Assertions read it directly, so the server's changes show
     * without any reload.
     */
    private Account alice;

    @BeforeEach
    void inTheLobbyAsAlice() throws Exception {
        logIn("alice", "alice123");
        alice = account("alice");
        // Waiting for the client's star balance to match means each test starts with the client in
        // step with the server.
        until(() -> App.getCPlayer().getStarBalance() == alice.starBalance);
    }

    private static Account account(String nick) {
        return server.getState().findAccount(nick);
    }

    /** Clicks the actor on the stage with that name (a lobby button or a tab), once it is there. */
    private static void clickNamed(String name) throws Exception {
        // Each of the three finds runs afresh, since the actor can be replaced between one render
        // call and the next.
        until(() -> find(Button.class, b -> name.equals(b.getName()) && b.isVisible()) != null);
        settled(() -> find(Button.class, b -> name.equals(b.getName()) && b.isVisible()));
        render(() -> {
            click(find(Button.class, b -> name.equals(b.getName()) && b.isVisible()));
            return null;
        });
    }

    /** Waits until the actor is laid out and stays at one place on the stage (a window has opened). */
    private static void settled(java.util.concurrent.Callable<Actor> actor) throws Exception {
        // The last position is kept in a one-element array because the lambda cannot reassign a
        // local. The first poll is always false, since last starts as null. The wait ends only
        // when two polls in a row see the same stage position with a nonzero width.
        com.badlogic.gdx.math.Vector2[] last = {null};
        until(() -> {
            Actor a = actor.call();
            if (a == null || a.getWidth() == 0)
                return false;
            com.badlogic.gdx.math.Vector2 p = a.localToStageCoordinates(new com.badlogic.gdx.math.Vector2());
            boolean same = p.equals(last[0]);
            last[0] = p;
            return same;
        });
    }

    /** Opens the market from the lobby's store button on that tab (and sub-tab). */
    private static void market(String... tabs) throws Exception {
        clickNamed("storeButton");
        for (String tab : tabs) {
            clickNamed(tab);
        }
    }

    /** The market panel of the open market dialog (it lays itself out in the dialog's cells). */
    private static MarketTabbedPanel market() {
        // The market dialog is the TabbedDialog whose first panel is a MarketTabbedPanel.
        TabbedDialog dialog = find(TabbedDialog.class, d -> d.panels.peekFirst() instanceof MarketTabbedPanel);
        return dialog == null ? null : (MarketTabbedPanel) dialog.panels.peekFirst();
    }

    private static <T extends Actor> T panel(Class<T> type) throws Exception {
        // A panel counts as ready once it is on the stage and, if it is a Table, has at least one
        // child, meaning its content has been built.
        until(() -> find(type, p -> p.getStage() != null && (!(p instanceof com.badlogic.gdx.scenes.scene2d.ui.Table)
                || ((com.badlogic.gdx.scenes.scene2d.ui.Table) p).getChildren().size > 0)) != null);
        return render(() -> find(type, p -> true));
    }

    private static void fill(String key, String text) throws Exception {
        // Sets the text directly through type, so no key events are sent, unlike keys.
        until(() -> field(key) != null);
        render(() -> {
            type(field(key), text);
            return null;
        });
    }

    /** Types the text key by key into the field, as a player does (change listeners run). */
    private static void keys(String key, String text) throws Exception {
        // The click gives the field keyboard focus, so each keyTyped call from the stage reaches
        // it one character at a time.
        until(() -> field(key) != null);
        render(() -> {
            VisTextField f = field(key);
            click(f);
            f.setText("");
            for (char c : text.toCharArray())
                App.instance.stage.keyTyped(c);
            return null;
        });
    }

    private static void press(String key) throws Exception {
        until(() -> button(key) != null);
        // settled keeps the tap from landing while the button's window is still moving into place.
        settled(() -> button(key));
        // A panel asks with the same code when it opens; the client drops a repeat within 200 ms.
        Thread.sleep(250);
        render(() -> {
            click(button(key));
            return null;
        });
    }

    /** Waits for an alert with that text and closes it. */
    private static void dismiss(String text) throws Exception {
        // This private method takes precedence over the statically imported Game.dismiss. It
        // closes the top window and then waits until the text is gone.
        until(() -> label(text) != null);
        render(() -> App.getUI().closeLastWindow());
        until(() -> label(text) == null);
    }

    private String otp() throws Exception {
        // The stored code is cleared first, so the value returned is the one produced by this
        // request. It is read only after the sent notice is dismissed.
        alice.otp = null;
        press("GET_OTP");
        dismiss(App.getString("OTP_HAS_BEEN_SENT"));
        return alice.otp;
    }

    /** The text of the current captcha, waiting for one newer than the given client id. */
    private static String captcha(long after) throws Exception {
        // A captcha counts only if its client id is greater than after, so after a submission the
        // refreshed captcha is used. Passing 0 accepts any captcha.
        until(() -> find(CaptchaTable.class, c -> c.getStage() != null && c.getClientId() > after) != null);
        long id = render(() -> find(CaptchaTable.class, c -> c.getStage() != null).getClientId());
        return server.getState().getCaptchaText(id);
    }

    /**
     * The id of the current captcha, passed to the next captcha call so that call waits for a
     * newer one.
     */
    private static long captchaId() throws Exception {
        return render(() -> find(CaptchaTable.class, c -> c.getStage() != null).getClientId());
    }

    /** Chooses the item shown as that text in whichever select box offers it. */
    @SuppressWarnings("unchecked")
    private static void choose(String item) throws Exception {
        // Picks the first select box on the stage whose items include the text.
        until(() -> find(SelectBox.class, s -> s.getStage() != null && indexOf(s, item) >= 0) != null);
        render(() -> {
            SelectBox<Object> box = find(SelectBox.class, s -> s.getStage() != null && indexOf(s, item) >= 0);
            box.setSelectedIndex(indexOf(box, item));
            return null;
        });
    }

    private static int indexOf(SelectBox<?> box, String item) {
        // Compares String.valueOf of each item and returns −1 when none matches.
        for (int i = 0; i < box.getItems().size; i++)
            if (item.equals(String.valueOf(box.getItems().get(i))))
                return i;
        return -1;
    }

    private static String money(long amount) {
        // Formats amounts with the client's own money format, so expected texts match what its
        // labels show.
        return StringUtil.formatMoney(amount);
    }

    @Test
    void opensFromTheStoreButtonTheBalancesAndTheRechargeLinkOnEachTab() throws Exception {
        // Walks every tab and sub-tab of the market, waiting for each panel to fill.
        market("GIFT_CODE");
        panel(GiftCodeRechargePanel.class);
        clickNamed("BUY_CHIP");
        panel(BuyChipPanel.class);
        // The BUY_CHIP panel shows the server's star balance in money format.
        until(() -> label(money(alice.starBalance)) != null);
        clickNamed("BUY_STAR");
        clickNamed("IGA");
        panel(RechargeCryptoPanel.class);
        clickNamed("WITHDRAW_STAR");
        clickNamed("IGA");
        panel(WithdrawStarPanel.class);
        clickNamed("ETH");
        panel(WithdrawETHPanel.class);
        clickNamed("SCRATCH_CARD");
        panel(BuyScratchCardPanel.class);
        clickNamed("TRANSFER_STAR");
        panel(TransferStarPanel.class);

        // Each entry opens the market from a named lobby balance label, or by the recharge URI
        // when the name is null. The market must then land on the tab given as the second element.
        String[][] entries = {{"cplayerChipBalance", "BUY_CHIP"}, {"cplayerStarBalance", "BUY_STAR"}, {null, "BUY_STAR"}};
        for (String[] entry : entries) {
            render(() -> {
                // All windows are closed and the lobby is shown again, so each entry starts from
                // the same screen.
                App.getUI().closeAllWindow();
                return null;
            });
            until(() -> shown(Lobby.class));
            if (entry[0] != null) {
                clickNamed(entry[0]);
            } else {
                render(() -> {
                    App.openCustomizedURI("vh://recharge");
                    return null;
                });
            }
            until(() -> market() != null && entry[1].equals(market().getCurrentTabName()));
        }
        panel(BuyStarTabbedPanel.class);
    }

    @Test
    void redeemsAGiftCodeOnceAndOnlyWithTheRightCaptcha() throws Exception {
        long stars = alice.starBalance;
        market("GIFT_CODE");
        fill("RECHARGE_BY_GIFT_CODE.GIFT_CODE", "WELCOME2026");
        // Any captcha is accepted for the first try, and its id is kept so the next try needs a
        // newer one.
        fill("CAPTCHA", captcha(0));
        long used = captchaId();
        press("RECHARGE_BY_GIFT_CODE.SUBMIT");
        // The success text is expected with its $VALUE$ placeholder replaced by 50000 in money
        // format.
        dismiss(App.getString("RECHARGE_BY_GIFT_CODE.SUCCESS").replace("$VALUE$", money(50000)));
        assertEquals(stars + 50000, alice.starBalance);
        until(() -> App.getCPlayer().getStarBalance() == stars + 50000);
        // The server records the redemption as the account's newest transaction.
        assertEquals("GIFT_CODE", alice.transactions.get(alice.transactions.size() - 1).type);

        // The same code again, with a good captcha: refused.
        fill("RECHARGE_BY_GIFT_CODE.GIFT_CODE", "WELCOME2026");
        fill("CAPTCHA", captcha(used));
        used = captchaId();
        press("RECHARGE_BY_GIFT_CODE.SUBMIT");
        dismiss("already been used");

        // A good code with a wrong captcha: refused, and the code stays redeemable.
        fill("RECHARGE_BY_GIFT_CODE.GIFT_CODE", "STARGIFT");
        // Prefixing x makes the answer wrong. The assertion below shows that no stars were
        // credited.
        fill("CAPTCHA", "x" + captcha(used));
        press("RECHARGE_BY_GIFT_CODE.SUBMIT");
        dismiss("Wrong captcha code");
        assertEquals(stars + 50000, alice.starBalance);
    }

    @Test
    void buysChipsWithStarsAtTheRateTheServerGives() throws Exception {
        long stars = alice.starBalance, chips = alice.chipBalance;
        market("BUY_CHIP");
        keys("BUY_CHIP.AMOUNT", "100");
        // 100 stars at 2.30 chips a star: the preview and the server agree on 230.
        until(() -> label(App.getString("BUY_CHIP.EXPECTED_AMOUNT") + ": [YELLOW]230[]") != null);
        fill("BUY_CHIP.OTP", otp());
        press("BUY_CHIP.SUBMIT");
        dismiss(App.getString("BUY_CHIP.SUCCESS").replace("$VALUE$", "230"));
        assertEquals(stars - 100, alice.starBalance);
        assertEquals(chips + 230, alice.chipBalance);
        until(() -> App.getCPlayer().getChipBalance() == chips + 230 && App.getCPlayer().getStarBalance() == stars - 100);
        // The lobby's chip label must also show the new balance.
        assertEquals(money(chips + 230), render(() -> text("cplayerChipBalance")));
    }

    @Test
    void changesTheSendingWalletWithAnOtpThenShowsTheDepositAddress() throws Exception {
        market("BUY_STAR", "IGA");
        // Before the change, the panel reports that no sending wallet is set.
        until(() -> label(App.getString("RECHARGE_IGA.SENDER_ADDRESS_EMPTY")) != null);
        press("RECHARGE_IGA.CHANGE_WALLET");
        String wallet = "0x1234567890abcdef1234567890abcdef12345678";
        fill("CHANGE_WALLET.WALLET", wallet);
        fill("CHANGE_WALLET.CONFIRM_WALLET", wallet);
        fill("CHANGE_WALLET.PASSWORD", "alice123");
        String code = otp();
        // Uses 000000 as a wrong code, or 111111 if 000000 happens to be the real one, so the code
        // is always wrong.
        fill("CHANGE_WALLET.OTP", code.equals("000000") ? "111111" : "000000");
        press("CHANGE_WALLET.UPDATE");
        dismiss("Wrong OTP code");
        // The wrong code leaves the server's wallet empty.
        assertEquals("", server.getState().getSenderWallet(alice));

        fill("CHANGE_WALLET.OTP", code);
        press("CHANGE_WALLET.UPDATE");
        dismiss(App.getString("CHANGE_WALLET.COMPLETED").replace("$walletAddress$", wallet));
        assertEquals(wallet, server.getState().getSenderWallet(alice));

        // The panel reloads with the wallet, the rate and Continue, which shows the deposit address.
        until(() -> find(VisTextField.class, f -> f.getStage() != null && wallet.equals(f.getText())) != null);
        until(() -> label("98.5%") != null);
        press("RECHARGE_IGA.CONTINUE");
        until(() -> label(App.getString("RECHARGE_IGA.TO") + ": [YELLOW]0x") != null);
        String to = render(() -> label(App.getString("RECHARGE_IGA.TO") + ": [YELLOW]0x").getText().toString());
        // The deposit address must be 0x followed by 40 lowercase hex digits and then the closing
        // [] of the colour markup.
        assertTrue(to.matches(".*0x[0-9a-f]{40}\\[\\]"), to);
        assertTrue(render(() -> find(com.kotcrab.vis.ui.widget.VisImage.class,
                i -> i.getStage() != null && i.getWidth() == 360) != null));
    }

    @Test
    void rechargesStarsWithAValidScratchCardAndRefusesAnInvalidOne() throws Exception {
        long stars = alice.starBalance;
        market("BUY_STAR", "SCRATCH_CARD");
        panel(SCStarRechargePanel.class);
        // Picks the card's carrier.
        choose("VIETTEL");
        // Picks a face value of 100,000.
        choose(money(100000));
        fill("RECHARGE_BY_SC.CARD_PIN", "123456789012");
        fill("RECHARGE_BY_SC.CARD_SERIAL", "10000000001");
        fill("CAPTCHA", captcha(0));
        long used = captchaId();
        press("RECHARGE_BY_SC.SUBMIT");
        // 85,000 stars for the card and the promotion's 10 %.
        dismiss(App.getString("RECHARGE_BY_SC.SUCCESS").replace("$VALUE$", money(93500)));
        // The worked total from the comment above: 85,000 plus 10% gives 93,500 stars.
        assertEquals(stars + 93500, alice.starBalance);
        until(() -> App.getCPlayer().getStarBalance() == stars + 93500);

        // The rate table shows the promotion as the discount of the rows it covers.
        press("RECHARGE_BY_SC.EXCHANGE_RATE_CONTAINER");
        until(() -> label("10%") != null && label(money(85000)) != null);
        render(() -> App.getUI().closeLastWindow());
        until(() -> label("10%") == null);

        // The same card again is refused.
        choose(money(100000));
        fill("RECHARGE_BY_SC.CARD_PIN", "123456789012");
        fill("RECHARGE_BY_SC.CARD_SERIAL", "10000000001");
        fill("CAPTCHA", captcha(used));
        press("RECHARGE_BY_SC.SUBMIT");
        dismiss("The card is not valid");
        assertEquals(stars + 93500, alice.starBalance);
    }

    @Test
    void withdrawsStarsOnTheIgaTabAndEthInTwoStepsWithAnOtp() throws Exception {
        long stars = alice.starBalance;
        String wallet = "0xabcdefabcdefabcdefabcdefabcdefabcdefabcd";
        market("WITHDRAW_STAR", "IGA");
        panel(WithdrawStarPanel.class);
        fill("WITHDRAW_STAR.RECIPIENT", wallet);
        fill("WITHDRAW_STAR.CONFIRM_RECIPIENT", wallet);
        // Typed key by key so the amount's change listeners run.
        keys("WITHDRAW_STAR.AMOUNT", "20000");
        fill("WITHDRAW_STAR.PURPOSE", "cash out");
        press("WITHDRAW_STAR.CONTINUE");
        String code = otp();
        // A wrong OTP keeps the OTP form; the right one takes the stars and brings back the first form.
        fill("WITHDRAW_STAR.OTP", code.equals("000000") ? "111111" : "000000");
        press("WITHDRAW_STAR.WITHDRAW");
        dismiss("Wrong OTP code");
        // After a wrong code, the OTP field is still on screen.
        assertNotNull(render(() -> field("WITHDRAW_STAR.OTP")));
        fill("WITHDRAW_STAR.OTP", code);
        press("WITHDRAW_STAR.WITHDRAW");
        // The recipient field comes back empty once the withdrawal has gone through.
        until(() -> field("WITHDRAW_STAR.RECIPIENT") != null && field("WITHDRAW_STAR.RECIPIENT").getText().isEmpty());
        assertEquals(stars - 20000, alice.starBalance);
        // The withdrawal is recorded as the account's newest transaction.
        assertEquals("WITHDRAW", alice.transactions.get(alice.transactions.size() - 1).type);
        until(() -> App.getCPlayer().getStarBalance() == stars - 20000);

        clickNamed("ETH");
        panel(WithdrawETHPanel.class);
        fill("WITHDRAW_ETH.RECIPIENT", wallet);
        fill("WITHDRAW_ETH.CONFIRM_RECIPIENT", wallet);
        keys("WITHDRAW_ETH.AMOUNT", "10000");
        // The ETH panel previews 10,000 stars as 0.0003 ETH.
        until(() -> label("0.0003[]") != null);
        fill("WITHDRAW_ETH.PURPOSE", "cash out");
        press("WITHDRAW_ETH.CONTINUE");
        fill("WITHDRAW_ETH.OTP", otp());
        press("WITHDRAW_ETH.WITHDRAW");
        // The two withdrawals, 20,000 and 10,000 stars, take 30,000 in all.
        until(() -> alice.starBalance == stars - 30000);
    }

    @Test
    void aWithdrawalWhoseStarsAreGoneBeforeTheOtpGoesBackToTheFirstForm() throws Exception {
        String wallet = "0xabcdefabcdefabcdefabcdefabcdefabcdefabcd";
        market("WITHDRAW_STAR", "ETH");
        panel(WithdrawETHPanel.class);
        fill("WITHDRAW_ETH.RECIPIENT", wallet);
        fill("WITHDRAW_ETH.CONFIRM_RECIPIENT", wallet);
        keys("WITHDRAW_ETH.AMOUNT", "10000");
        fill("WITHDRAW_ETH.PURPOSE", "cash out");
        press("WITHDRAW_ETH.CONTINUE");
        String code = otp();
        long stars = alice.starBalance;
        // After the OTP request, the server balance is drained straight down to 5000. The
        // 10,000-star withdrawal then fails only at its final step.
        server.getState().changeBalance(alice, (byte) 1, -(stars - 5000), "WITHDRAW", "elsewhere");
        fill("WITHDRAW_ETH.OTP", code);
        press("WITHDRAW_ETH.WITHDRAW");
        dismiss("Not enough stars");
        until(() -> field("WITHDRAW_ETH.RECIPIENT") != null);
        // The failed withdrawal took nothing, so the balance stays at 5000.
        assertEquals(5000, alice.starBalance);
        // An opposite change restores the stars for the tests that follow.
        server.getState().changeBalance(alice, (byte) 1, stars - 5000, "RECHARGE", "back");
    }

    @Test
    void buysScratchCardsAndSeesThemInMyCards() throws Exception {
        long stars = alice.starBalance;
        market("WITHDRAW_STAR", "SCRATCH_CARD");
        panel(BuyScratchCardPanel.class);
        choose("Mobifone");
        choose(money(20000));
        // Two cards of 20,000 each are 40,000 in face value, and the preview must show a cost of
        // 42,000.
        choose("2");
        until(() -> label(App.getString("BUY_SCRATCH_CARD.COST") + ": [YELLOW]" + money(42000)) != null);
        press("BUY_SCRATCH_CARD.CONTINUE");
        String code = otp();
        render(() -> {
            // The OTP field is looked up by its placeholder directly, among actors that are on the
            // stage.
            type(find(VisTextField.class, f -> f.getStage() != null && App.getString("BUY_SCRATCH_CARD.OTP").equals(f.getMessageText())), code);
            return null;
        });
        press("BUY_SCRATCH_CARD.EXECUTE");
        // The completion text is expected with its <%p> placeholder replaced by the card count.
        String completed = App.getString("BUY_SCRATCH_CARD.COMPLETED").replace("<%p>", "2");
        until(() -> label(completed) != null);
        assertEquals(stars - 42000, alice.starBalance);
        // The server's two bought cards: element 2 is shown as the PIN and element 3 as the
        // serial.
        List<Object[]> cards = server.getState().getBoughtCards(alice, 2);
        assertEquals(2, cards.size());
        for (Object[] card : cards)
            until(() -> label("PIN: " + card[2]) != null && label("Serial: " + card[3]) != null);
        render(() -> App.getUI().closeLastWindow());
        until(() -> label(completed) == null);

        // My Cards must list the same PINs again.
        press("BUY_SCRATCH_CARD.MY_CARD");
        until(() -> label(App.getString("LIST_SCRATCH_CARD")) != null);
        for (Object[] card : cards)
            until(() -> label("PIN: " + card[2]) != null);
    }

    @Test
    void transfersStarsByNicknameAndFromTheMerchantListButNotAboveTheBalance() throws Exception {
        // The receiving account of the transfer.
        Account minh = account("minh_store");
        long stars = alice.starBalance, minhStars = minh.starBalance;
        market("TRANSFER_STAR");
        panel(TransferStarPanel.class);
        fill("TRANSFER.RECIPIENT", "minh_store");
        fill("TRANSFER.CONFIRM_RECIPIENT", "minh_store");
        keys("TRANSFER.AMOUNT", "10000");
        fill("TRANSFER.PURPOSE", "a gift");
        press("TRANSFER.CONTINUE");
        fill("TRANSFER.OTP", otp());
        press("TRANSFER.TRANSFER");
        until(() -> alice.starBalance == stars - 10000);
        // The sender pays 10,000 and the receiver gets 9,800, so 200 stays with the server.
        assertEquals(minhStars + 9800, minh.starBalance);
        until(() -> field("TRANSFER.RECIPIENT") != null && field("TRANSFER.RECIPIENT").getText().isEmpty());

        // More than the balance: the form refuses it and nothing is sent.
        int sent = server.getReceivedCodes().size();
        fill("TRANSFER.RECIPIENT", "minh_store");
        fill("TRANSFER.CONFIRM_RECIPIENT", "minh_store");
        // stars + 1 exceeds the balance, which is now stars − 10000.
        keys("TRANSFER.AMOUNT", String.valueOf(stars + 1));
        fill("TRANSFER.PURPOSE", "too much");
        press("TRANSFER.CONTINUE");
        dismiss(App.getString("SHOULD_NOT_EXCEED_AVAIL_BAL"));
        assertEquals(sent, server.getReceivedCodes().size());
        // With no OTP field, the form is still on its first step.
        assertNull(render(() -> field("TRANSFER.OTP")));

        // The merchant list's TRANSFER (of its last row) fills in that merchant's nickname.
        press("TRANSFER.MERCHANT");
        until(() -> label("MaiStarShop") != null && label("MinhStore") != null);
        String action = App.getString("TRANSFER");
        render(() -> {
            // find walks children from last to first, so it returns the TRANSFER button of the
            // last row in the list.
            click(find(TextButton.class, b -> b.getStage() != null && action.equals(b.getText().toString())
                    && b.isDescendantOf(find(com.tellelor.game.ui.RemoteDataListPanel.class, p -> true))));
            return null;
        });
        until(() -> "minh_store".equals(field("TRANSFER.RECIPIENT").getText()));
        assertEquals("minh_store", render(() -> field("TRANSFER.CONFIRM_RECIPIENT").getText()));
    }

    @Test
    void aProfilesTransferButtonFillsInThePlayersNickname() throws Exception {
        Account shop = account("mai_shop");
        render(() -> {
            // Opens the profile of that account id directly, bypassing any list.
            new ShowProfileCallback(shop.id, "").call();
            return null;
        });
        press("TRANSFER");
        panel(TransferStarPanel.class);
        until(() -> field("TRANSFER.RECIPIENT") != null);
        assertEquals(shop.nickName, render(() -> field("TRANSFER.RECIPIENT").getText()));
        // The nickname and the full name differ, so the recipient check above really proves the
        // nickname was filled in.
        assertNotEquals(shop.fullName, shop.nickName);
        assertEquals("TRANSFER_STAR", render(() -> market().getCurrentTabName()));
    }
}
