/*
 * Shows a prize wheel dialog whose slots come from the prize list given at construction, and spins
 * it to the prize index the server picks. layoutUI lays the slots out evenly around the board
 * inside fgGroup and wires the spin button, and numberOfSpin is the remaining count that
 * setNumberOfSpin keeps in step with remainLabel. A click spends one spin locally, sends
 * SPIN_LUCKY_WHEEL, and on the reply spin rotates fgGroup to the returned slot. Once the rotation
 * ends, a more-turn prize adds spins back, the button is restored and the server's description
 * pops up through displayMessage.
 */
package com.tellelor.game.place;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseProcessor;
import com.tellelor.game.ui.NakedDialog;
import com.tellelor.game.ui.VHSkin;
import com.tellelor.util.StringUtil;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisImageButton;
import com.kotcrab.vis.ui.widget.VisLabel;

import java.util.List;

public class LuckyWheelDialog extends NakedDialog {

    /**
     * One wheel slot: type is one of the TYPE_ codes below, and value is the amount printed for
     * chip and star prizes or the number of spins a more-turn prize adds back.
     */
    public static class Prize {
        public int value;
        public byte type;

        public Prize(byte type, int value) {
            this.value = value;
            this.type = type;
        }
    }

    /**
     * Type codes compared against Prize.type; a slot's position on the wheel is its index in the
     * prize list, which is also the index the server replies with.
     */
    private static final byte TYPE_CHIP = 0;
    private static final byte TYPE_STAR = 1;
    private static final byte TYPE_MORE_TURN = 2;
    private static final byte TYPE_LOST_TURN = 3;

    /**
     * Holds the board image and every slot, and is the actor that spin rotates, so the slots turn
     * together with the board.
     */
    private Group fgGroup = new Group();
    private VisLabel remainLabel = new VisLabel("", "b-tiny");

    private int numberOfSpin;
    private List<Prize> prizes;

    public LuckyWheelDialog(int numberOfSpin, List<Prize> prizes) {
        this.numberOfSpin = numberOfSpin;
        this.prizes = prizes;
    }

    @Override
    protected void layoutUI(boolean animated) {
        VisImage prizeBoard = new VisImage("lucky_wheel_fg");
        prizeBoard.setPosition(0, 0, Align.center);
        fgGroup.addActor(prizeBoard);

        // Slots are centred in their sectors: with 8 prizes deg is 45, so slot 0 sits at 22.5,
        // slot 1 at 67.5 and so on, at 0.37 of the board height from the centre.
        float deg = 360f / prizes.size();
        float angle = deg / 2;
        float radius = prizeBoard.getHeight() * 0.37f;

        for (Prize prize : prizes) {
            VHSkin.LabelStyle labelStyle = VHSkin.createLabelStyle("b-tiny");
            String text;
            if (prize.type == TYPE_CHIP) {
                text = StringUtil.formatMoney(prize.value);
                labelStyle.fontColor(new Color(Color.BLACK));
            } else if (prize.type == TYPE_STAR) {
                text = StringUtil.formatMoney(prize.value);
                labelStyle.fontColor(new Color(Color.BLUE));
            } else if (prize.type == TYPE_LOST_TURN) {
                text = App.getString("LUCKY_WHEEL.LOST_TURN");
                labelStyle.fontColor(new Color(Color.RED));
            } else {
                text = App.getString("LUCKY_WHEEL.MORE_TURN");
                labelStyle.fontColor(new Color(Color.RED));
            }

            VisLabel slotLabel = new VisLabel(text.toUpperCase(), labelStyle);
            slotLabel.setPosition(0, 21, Align.center);

            VisImage slotIcon = new VisImage(getIcon(prize.type));
            slotIcon.setSize(48, 48);
            slotIcon.setPosition(0, -21, Align.center);

            Group slotGroup = new Group();
            slotGroup.addActor(slotLabel);
            slotGroup.addActor(slotIcon);
            // Sine for x and cosine for y put angle 0 straight up and let larger angles run
            // clockwise.
            slotGroup.setPosition(
                    MathUtils.sinDeg(angle) * radius,
                    MathUtils.cosDeg(angle) * radius,
                    Align.center);
            // Rotating by the negative angle turns each slot clockwise by the same amount it was
            // moved, so its content lines up with the spoke from the centre.
            slotGroup.setRotation(-angle);
            fgGroup.addActor(slotGroup);

            angle += deg;
        }

        final VisImageButton spinButton = new VisImageButton(App.getDrawable("luckywheel_spin_button")) {
            @Override
            public Actor hit(float x, float y, boolean touchable) {
                // Hit test inside circle only
                float r = getWidth() / 2;
                // Clicks are taken only inside the inscribed circle: at size 131 the radius is
                // 65.5, and the corner point (0, 0) lies about 92.6 away, so it returns null and
                // the button is not hit.
                float dx = x - getWidth() / 2;
                float dy = y - getHeight() / 2;
                if (Math.sqrt(dx * dx + dy * dy) > r) {
                    return null;
                }
                return super.hit(x, y, touchable);
            }
        };
        spinButton.setSize(131, 131);

        VisImage bgIcon = new VisImage("lucky_wheel_bg");

        // Children draw in the order added, so the background image is drawn over the rotating
        // wheel, and the button and label over both.
        addActor(fgGroup);
        addActor(bgIcon);
        addActor(spinButton);
        addActor(remainLabel);

        fgGroup.setPosition(0, 14, Align.center);
        bgIcon.setPosition(0, 0, Align.center);
        spinButton.setPosition(0, 14, Align.center);

        remainLabel.setPosition(0, -70, Align.center);
        remainLabel.setAlignment(Align.center);
        // The constructor only stores the count, so this call writes the initial text into
        // remainLabel.
        setNumberOfSpin(getNumberOfSpin());

        Button closeButton = App.createCirclePurpleButton("ic_close", new Callback() {
            @Override
            public void call() {
                hide();
            }
        });
        closeButton.setPosition(200, 240, Align.center);
        addActor(closeButton);

        App.addClickCallback(spinButton, new Callback() {
            @Override
            public void call() {
                // With no spins left nothing is sent; the remaining-spins label just pulses as
                // feedback.
                if (getNumberOfSpin() <= 0) {
                    remainLabel.clearActions();
                    remainLabel.addAction(Actions.sequence(
                            Actions.scaleTo(1.1f, 1.1f, 0.1f),
                            Actions.scaleTo(0.8f, 0.8f, 0.4f),
                            Actions.scaleTo(1, 1, 0.5f)));
                    return;
                }
                // The count is spent before the server replies, and the button is disabled and
                // shrunk so no second spin can start while one is running.
                setNumberOfSpin(getNumberOfSpin() - 1);

                spinButton.setTouchable(Touchable.disabled);
                spinButton.addAction(Actions.scaleTo(0, 0, 0.5f));

                App.send(new OutboundMessage("SPIN_LUCKY_WHEEL"), new ResponseProcessor() {
                    @Override
                    public void process(InboundMessage msg) throws Exception {
                        // The reply is read as a byte slot index followed by a description string,
                        // in that order.
                        final byte prizeIndex = msg.readByte();
                        final String description = msg.readString();
                        spin(prizeIndex, new Runnable() {
                            @Override
                            public void run() {
                                // The byte is used directly as an index into prizes, so it has to
                                // lie within the list the dialog was built with.
                                Prize prize = prizes.get(prizeIndex);
                                if (prize.type == TYPE_MORE_TURN) {
                                    setNumberOfSpin(getNumberOfSpin() + prize.value);
                                }
                                spinButton.setTouchable(Touchable.enabled);
                                spinButton.addAction(Actions.scaleTo(1, 1, 0.5f));

                                displayMessage(description);
                            }
                        });
                    }
                }, true, true);
            }
        });

        // Sets the origin to the centre of the 131 by 131 button, so the scale actions shrink and
        // grow it about its middle.
        spinButton.setOrigin(Align.center);
    }

    public int getNumberOfSpin() {
        return numberOfSpin;
    }

    public void setNumberOfSpin(int numberOfSpin) {
        this.numberOfSpin = numberOfSpin;
        String copy = App.getString("LUCKY_WHEEL.REMAIN");
        // The localized text carries a $value$ placeholder that is replaced with the current
        // count.
        copy = StringUtil.replaceAll(copy, "$value$", String.valueOf(numberOfSpin));
        remainLabel.setText(copy);
    }

    public void spin(int prizeIndex, Runnable callback) {
        // Rotation brings slot i to the top when it is congruent to degPerSlot * i + degPerSlot /
        // 2. A random jitter is added that keeps 5 degrees from each sector edge. With 8 prizes
        // and index 3, offset is 35, jitter lies in -17.5 to 17.5; say 5, so spinTo is 140, rounds
        // 1800, and the target is 1962.5, which is 162.5 mod 360 inside slot 3's 135 to 180
        // sector.
        double degPerSlot = 360.0 / prizes.size();
        double offset = Math.abs(degPerSlot) - 10;
        double ramndom = (Math.random() * offset) - (offset / 2);
        double spinTo = (degPerSlot * prizeIndex) + ramndom;
        double fullRound = Math.floor(spinTo);
        double rounds = randomBetween(4, 6) * 360;
        // Reducing the current rotation to below 360 keeps every target of 1440 or more a forward
        // spin of at least four turns.
        fgGroup.setRotation(fgGroup.getRotation() % 360);
        fgGroup.addAction(Actions.sequence(
                Actions.rotateTo((float) (rounds + fullRound + (degPerSlot / 2)), 4, Interpolation.pow5Out),
                Actions.run(callback)));
    }

    public int randomBetween(int start, int end) {
        // Both bounds can come back: for 4 to 6 the scaled random 0 to 2 rounds to 0, 1 or 2, with
        // the middle value about twice as likely as either end.
        return Math.round((float) Math.random() * (end - start)) + start;
    }

    public void displayMessage(String message) {
        VisLabel label = new VisLabel(message, "b-x-large");
        label.setAlignment(Align.center);
        label.setWrap(true);
        label.setWidth(520);
        // The width must be set first, since a wrapped label's preferred height depends on its
        // width.
        label.setHeight(label.getPrefHeight());
        label.setPosition(0, 0, Align.center);
        label.getColor().set(0x9999ccff);

        VisImage bg = new VisImage("message_bg");
        bg.setHeight(label.getHeight() + 64);
        bg.setPosition(0, 0, Align.center);

        Group group = new Group();
        group.setOrigin(Align.center);
        group.addActor(bg);
        group.addActor(label);
        // The same y offset of 14 as the wheel, so the message is centred over it; the group has
        // no size, so its centre origin is its (0, 0), where both children are centred.
        group.setPosition(0, 14);
        group.setScale(0);

        addActor(group);
        // Pops in over one second, stays for two, then fades while growing to twice its size and
        // removes itself from the dialog.
        group.addAction(Actions.sequence(
                Actions.scaleTo(0, 0),
                Actions.scaleTo(1, 1, 1f),
                Actions.delay(2),
                Actions.parallel(Actions.alpha(0, 1), Actions.scaleTo(2, 2, 1)),
                Actions.removeActor()
        ));
        // Passes touches through so the message never blocks the close or spin buttons beneath it.
        group.setTouchable(Touchable.disabled);
    }

    public String getIcon(byte type) {
        switch (type) {
            case TYPE_CHIP:
                return "ic_chip";
            case TYPE_STAR:
                return "ic_star";
            case TYPE_MORE_TURN:
                return "ic_more_turn";
            case TYPE_LOST_TURN:
                return "ic_lost_turn";
            default:
                // Unknown type codes fall back to the chip icon.
                return "ic_chip";
        }
    }
}
