/*
 * Floating accordion holding a ring of four mini-game launch buttons. createContent builds the
 * ring and fills miniGameButtons, which the other methods iterate. A button given a message name
 * gets a countdown badge, stored both as its user object and as a named child. updateCountdown
 * asks the server for each badge's remaining time, and restartCountdown resets a badge found by
 * the button's icon name.
 */
package com.tellelor.game.place;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.callback.HighLowBetCallback;
import com.tellelor.game.callback.HolySwordCallback;
import com.tellelor.game.callback.MiniPokerCallback;
import com.tellelor.game.callback.ShowLuckyWheelCallback;
import com.tellelor.game.core.DigitalCountdown;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseProcessor;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisImageButton;
import com.kotcrab.vis.ui.widget.VisLabel;

import java.util.LinkedList;
import java.util.List;

public class MiniGameContainer extends FloatAccordion {
    private List<Button> miniGameButtons;

    public MiniGameContainer() {
        super("mini_game");
        // Iterates miniGameButtons, so createContent must already have filled the list when this
        // runs.
        updateCountdown();
    }

    @Override
    public Group createContent() {
        VisImage bg = new VisImage("mini_game_bg");
        bg.setOrigin(Align.center);
        bg.setPosition(0, 0, Align.center);

        miniGameButtons = new LinkedList<>();

        Group group = new Group();
        group.addActor(bg);
        // The content starts at scale 0 with a rotation of 360.
        group.setScale(0, 0);
        group.setRotation(360);

        addMiniGameButton(group, "ic_highlow", new HighLowBetCallback(), "HL_BET.GET_REMAIN_DURATION");
        addMiniGameButton(group, "ic_mini_poker", new MiniPokerCallback(), null);
        addMiniGameButton(group, "ic_holy_sword", new HolySwordCallback(), null);
        addMiniGameButton(group, "ic_luckywheel", new ShowLuckyWheelCallback(), null);

        // Buttons are spread evenly clockwise from the top: with four, they sit 90 degrees apart
        // at top, right, bottom and left, 0.35 of the background height from the centre.
        float deg = 360f / miniGameButtons.size();
        float angle = 0;
        float radius = bg.getHeight() * 0.35f;
        for (Button button : miniGameButtons) {
            button.setPosition(
                    MathUtils.sinDeg(angle) * radius,
                    MathUtils.cosDeg(angle) * radius,
                    Align.center);
            angle += deg;
        }

        return group;
    }

    private void addMiniGameButton(Group group, String icon, final Callback callback, String doCountdown) {
        VisImageButton button = App.createImageButton(icon, new Callback() {
            @Override
            public void call() throws Exception {
                // The inherited state is set to 0 and refreshed before the game's own callback
                // runs.
                state = 0;
                updateState();
                callback.call();
            }
        });
        button.setSize(
                button.getStyle().imageUp.getMinWidth(),
                button.getStyle().imageUp.getMinHeight()
        );
        group.addActor(button);
        miniGameButtons.add(button);

        // Only a non-empty message name adds a countdown badge; the other buttons keep no user
        // object, which later lookups check for.
        if (doCountdown != null && !doCountdown.isEmpty()) {
            TextureRegionDrawable circle = (TextureRegionDrawable) App.getDrawable("circle64");
            VisImage bg = new VisImage(circle.tint(new Color(0xbb0000ff)));
            bg.setSize(38, 38);

            VisLabel label = new VisLabel("", "b-small");
            label.setSize(bg.getWidth(), bg.getHeight());
            label.setAlignment(Align.center);

            DigitalCountdown countdown = new DigitalCountdown(0, bg, label, false);
            label.setPosition(label.getX(), label.getY() + 1);

            countdown.setPosition(-2, 58, Align.center);
            // The countdown's name is the outbound message type that updateCountdown sends to
            // fetch its remaining time.
            countdown.setName(doCountdown);
            button.addActor(countdown);
            button.setUserObject(countdown);
        }

        // The icon name doubles as the button name that restartCountdown matches against.
        button.setName(icon);
    }

    public void restartCountdown(String name, long duration) {
        for (Button button : miniGameButtons) {
            // Matches by icon name, for example ic_highlow; buttons without a badge are skipped by
            // the null check below.
            if (!button.getName().equals(name)) {
                continue;
            }
            DigitalCountdown countdown = (DigitalCountdown) button.getUserObject();
            if (countdown != null) {
                countdown.restart(duration);
            }
        }
    }

    public void updateCountdown() {
        for (Button button : miniGameButtons) {
            final DigitalCountdown countdown = (DigitalCountdown) button.getUserObject();
            if (countdown == null) {
                continue;
            }
            String message = countdown.getName();
            App.send(new OutboundMessage(message), new ResponseProcessor() {
                @Override
                public void process(InboundMessage msg) throws Exception {
                    // The reply's single byte is multiplied by 1000 before restarting, so 30
                    // becomes 30000.
                    int duration = msg.readByte() * 1000;
                    countdown.restart(duration);
                }
            }, true, false);
        }
    }
}
