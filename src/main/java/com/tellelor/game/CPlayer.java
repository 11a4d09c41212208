/*
 * Holds one player's profile, balances and table state, and keeps on-screen widgets in step with
 * them. Several setters store the value and then search the current stage for actors with a fixed
 * name, updating each match; with no stage or root they only store the value. Promotion records
 * are fetched from the server as Dic text and parsed into PromotionRecord objects. They are kept
 * in a list that the rate queries scan while locked on that list. updatePromotion reloads them
 * only after the stored next-reload time has passed.
 */
package com.tellelor.game;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.tellelor.dic.Dic;
import com.tellelor.dic.DicNode;
import com.tellelor.game.callback.ArgCallback;
import com.tellelor.game.ui.AnimatedNumberButton;
import com.tellelor.game.ui.AnimatedNumberLabel;
import com.tellelor.util.StringUtil;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisLabel;

import java.io.StringReader;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class CPlayer {
    /**
     * Public and static, so one value is shared across all instances.
     */
    public static String targetUrl;

    private long id;
    private String nickName = "";
    private String fullName;
    private String avatar;
    private boolean male = false;
    private long chipBalance = 0L;
    private long starBalance = 0L;
    private long chipHoldBalance = 0L;
    private long starHoldBalance = 0L;

    private String starLevelCode = "";
    private boolean verified = false;
    private int mailUnreadCount = 0;

    private byte currentMode = 0;
    private byte targetMode = 0;
    /**
     * Defaults to the star currency constant.
     */
    private int currency = App.CURRENCY_STAR;
    private boolean shouldShowLuckyWheel = false;

    private int tableType = 0;
    private byte tableBetAmtId = 0;
    /**
     * Stored and returned as the same map reference, not a copy.
     */
    private Map<String, String> tableAttrs;

    /**
     * Guarded by synchronizing on the list itself in updatePromotion and in the query methods.
     */
    public final List<PromotionRecord> promotionRecords = new LinkedList<PromotionRecord>();
    /**
     * Epoch milliseconds after which updatePromotion fetches again; it starts at 0, so the first
     * call loads.
     */
    public long promotionNextReloadTime;

    /**
     * The check and load run as a task on the app scheduler, not on the calling thread, and the
     * lock lets one task at a time check.
     */
    public void updatePromotion() {
        App.instance.scheduler.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (CPlayer.this.promotionRecords) {
                    if (CPlayer.this.promotionNextReloadTime < System.currentTimeMillis()) {
                        loadPromotion();
                    }
                }
            }
        });
    }

    private void loadPromotion() {
        try {
            final String url = App.instance.getServerHttpURL() + "/list_promotion.jsp";
            // The next-reload time is set only once loadUrl returns without throwing, whatever the
            // callback later receives; if the call throws, the old time stays and the next
            // updatePromotion tries again.
            App.instance.loadUrl(url, new ArgCallback<String>() {
                @Override
                public void call(String response) throws Exception {
                    // A null or empty reply leaves the current records untouched.
                    if (response != null && !response.isEmpty()) {
                        Dic dic = new Dic(new StringReader(response));
                        // The list is cleared before parsing, so a value that fails Long.valueOf
                        // or Short.valueOf partway leaves only the records parsed so far.
                        promotionRecords.clear();

                        PromotionRecord pr;
                        // Each top-level node is one promotion whose children start, end, method,
                        // rate, min and max hold the fields as text.
                        for (DicNode childNode : dic.getChildList()) {
                            pr = new PromotionRecord();
                            pr.startDate = Long.valueOf(childNode.getString("start"));
                            pr.endDate = Long.valueOf(childNode.getString("end"));
                            pr.method = childNode.getString("method");
                            pr.rate = Short.valueOf(childNode.getString("rate"));
                            pr.minAmt = Long.valueOf(childNode.getString("min"));
                            pr.maxAmt = Long.valueOf(childNode.getString("max"));

                            promotionRecords.add(pr);
                        }
                    }
                }
            });

            // reload again after ten minutes
            this.promotionNextReloadTime = System.currentTimeMillis() + 600000L;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True when any record's time window contains the current time, whatever its method or amount
     * limits.
     */
    public boolean promotionAvailable() {
        long now = System.currentTimeMillis();
        synchronized (promotionRecords) {
            for (PromotionRecord pr : promotionRecords) {
                if (pr.timeInRange(now)) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Returns the highest rate among records active now whose method matches, or 0 if none.
     * Example: active matching records with rates 5 and 10 give 10.
     */
    public short getPromotionRate(String paymentMethod) {
        long now = System.currentTimeMillis();

        short ret = 0;
        synchronized (promotionRecords) {
            for (PromotionRecord pr : promotionRecords) {
                if (pr.timeInRange(now) && pr.methodAcceptable(paymentMethod)) {
                    if (ret < pr.rate) {
                        ret = pr.rate;
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Same as above, but a record also needs the amount within its inclusive min to max range.
     * With rate 5 (min 0, max 100) and rate 10 (min 500, max 1000), an amount of 200 gives 0.
     */
    public short getPromotionRate(String paymentMethod, long amount) {
        long now = System.currentTimeMillis();

        short ret = 0;
        synchronized (promotionRecords) {
            for (PromotionRecord pr : promotionRecords) {
                if (pr.timeInRange(now) && pr.methodAcceptable(paymentMethod) && pr.amountInRange(amount)) {
                    if (ret < pr.rate) {
                        ret = pr.rate;
                    }
                }
            }
        }

        return ret;
    }


    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }


    public String getNickName() {
        return nickName;
    }

    /**
     * Updates every actor named cplayerNickName under the stage root; each one is cast to Label.
     */
    public void setNickName(String nickName) {
        this.nickName = nickName;
        Stage stage = App.getStage();
        Group rootGroup = stage == null ? null : stage.getRoot();
        if (rootGroup == null) return;
        List<Actor> list = new LinkedList<Actor>();
        UIHelper.findActors(rootGroup, "cplayerNickName", list);
        for (Actor a : list) {
            ((Label) a).setText(nickName);
        }
    }

    public String getFullName() {
        return fullName;
    }

    /**
     * Same pattern as setNickName, for actors named cplayerFullName.
     */
    public void setFullName(String fullName) {
        this.fullName = fullName;
        Stage stage = App.getStage();
        Group rootGroup = stage == null ? null : stage.getRoot();
        if (rootGroup == null) return;
        List<Actor> list = new LinkedList<Actor>();
        UIHelper.findActors(rootGroup, "cplayerFullName", list);
        for (Actor a : list) {
            ((Label) a).setText(fullName);
        }
    }

    public String getAvatar() {
        return avatar;
    }

    /**
     * Each actor named cplayerAvatar is cast to VisImage and redrawn with the player97border
     * drawable and a size scaled from its width, truncated to int: 97 px wide gives 5, 194 gives
     * 10.
     */
    public void setAvatar(String avatar) {
        this.avatar = avatar;
        Stage stage = App.getStage();
        Group rootGroup = stage == null ? null : stage.getRoot();
        if (rootGroup == null) return;
        Drawable player97border = App.getDrawable("player97border");
        List<Actor> list = new LinkedList<Actor>();
        UIHelper.findActors(rootGroup, "cplayerAvatar", list);
        for (Actor a : list) {
            App.instance.tc.changeAvatarImage((VisImage) a, avatar, player97border, (int)(a.getWidth() * 5f / 97f));
        }
    }

    public boolean isMale() {
        return male;
    }

    /**
     * Switches each gender icon between ic_male and ic_female.
     */
    public void setMale(boolean male) {
        this.male = male;
        Stage stage = App.getStage();
        Group rootGroup = stage == null ? null : stage.getRoot();
        if (rootGroup == null) return;
        List<Actor> list = new LinkedList<Actor>();
        UIHelper.findActors(rootGroup, "cplayerGender", list);
        for (Actor a : list) {
            ((VisImage) a).setDrawable(App.getDrawable(male ? "ic_male" : "ic_female"));
        }
    }

    public long getChipBalance() {
        return chipBalance;
    }

    public void setChipBalance(long chipBalance) {
        this.chipBalance = chipBalance;

        updateBalanceLabel("cplayerChipBalance", chipBalance);
    }

    public long getStarBalance() {
        return starBalance;
    }

    public void setStarBalance(long starBalance) {
        this.starBalance = starBalance;
        updateBalanceLabel("cplayerStarBalance", starBalance);
    }

    public long getChipHoldBalance() {
        return chipHoldBalance;
    }

    public void setChipHoldBalance(long chipHoldBalance) {
        this.chipHoldBalance = chipHoldBalance;
        updateBalanceLabel("cplayerChipHoldBalance", chipHoldBalance);
    }

    public long getStarHoldBalance() {
        return starHoldBalance;
    }

    public void setStarHoldBalance(long starHoldBalance) {
        this.starHoldBalance = starHoldBalance;
        updateBalanceLabel("cplayerStarHoldBalance", starHoldBalance);
    }

    /**
     * Finds every actor with this name under the stage root and shows the value. The
     * AnimatedNumberLabel test stands apart from the chain after it, so such an actor is still
     * checked against the button and label types. Buttons and labels that are not animated get the
     * value as text through StringUtil.formatMoney.
     */
    private void updateBalanceLabel(String labelName, long value) {
        Stage stage = App.getStage();
        Group rootGroup = stage == null ? null : stage.getRoot();
        if (rootGroup == null) return;

        List<Actor> list = new LinkedList<Actor>();
        UIHelper.findActors(rootGroup, labelName, list);
        for (Actor a : list) {
            if (a instanceof AnimatedNumberLabel) {
                ((AnimatedNumberLabel) a).setValue(value);
            }
            if (a instanceof AnimatedNumberButton) {
                ((AnimatedNumberButton) a).setValue(value);
            } else if (a instanceof TextButton) {
                ((TextButton) a).setText(StringUtil.formatMoney(value));
            } else if (a instanceof Label) {
                ((Label) a).setText(StringUtil.formatMoney(value));
            }
        }
    }

    /**
     * Balance minus the held part, with no clamping: 1000 with 250 held gives 750, and a hold
     * above the balance gives a negative number.
     */
    public long getChipAvailableBalance() {
        return chipBalance - chipHoldBalance;
    }

    public long getStarAvailableBalance() {
        return starBalance - starHoldBalance;
    }

    public String getStarLevelCode() {
        return starLevelCode;
    }

    public void setStarLevelCode(String starLevelCode) {
        this.starLevelCode = starLevelCode;
    }

    public int getMailUnreadCount() {
        return mailUnreadCount;
    }

    /**
     * Uses findActor, so only the first matching actor is updated; the badge is hidden when the
     * count is zero or below.
     */
    public void setMailUnreadCount(int mailUnreadCount) {
        this.mailUnreadCount = mailUnreadCount;
        Stage stage = App.getStage();
        Group rootGroup = stage == null ? null : stage.getRoot();
        if (rootGroup == null) return;

        VisLabel label = (VisLabel) rootGroup.findActor("cplayerMailUnreadCount");
        if (label != null) {
            label.setText(String.valueOf(mailUnreadCount));
            label.setVisible(mailUnreadCount > 0);
        }
    }

    public byte getCurrentMode() {
        return currentMode;
    }

    public void setCurrentMode(byte currentMode) {
        this.currentMode = currentMode;
    }

    public byte getTargetMode() {
        return targetMode;
    }

    public void setTargetMode(byte targetMode) {
        this.targetMode = targetMode;
    }

    public int getCurrency() {
        return currency;
    }

    public void setCurrency(int currency) {
        this.currency = currency;
    }

    public boolean shouldShowLuckyWheel() {
        return shouldShowLuckyWheel;
    }

    public void setShowLuckyWheel(boolean shouldShowLuckyWheel) {
        this.shouldShowLuckyWheel = shouldShowLuckyWheel;
    }

    public int getTableType() {
        return tableType;
    }

    public void setTableType(int tableType) {
        this.tableType = tableType;
    }

    public byte getTableBetAmtId() {
        return tableBetAmtId;
    }

    public void setTableBetAmtId(byte tableBetAmtId) {
        this.tableBetAmtId = tableBetAmtId;
    }

    public Map<String, String> getTableAttrs() {
        return tableAttrs;
    }

    public void setTableAttrs(Map<String, String> tableAttrs) {
        this.tableAttrs = tableAttrs;
    }

    public static void setTargetUrl(String targetUrl) {
        CPlayer.targetUrl = targetUrl;
    }

    public boolean isVerified() {
        return verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }
}
