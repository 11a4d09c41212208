/*
 * A scene2d image that shows one card, picked by a byte id and an open flag, with the texture
 * supplied by a subclass through getDrawable. The focused, suggested and highlight flags choose a
 * tint, applied in that order of priority, and each change rebuilds the drawable through updateBg.
 * A layout owner writes the public target fields, and animateReturn then moves, scales and rotates
 * the card toward them. The vertical target is shifted by the state or the suggested flag. An
 * optional extra actor is kept centred over the card, and the card advances and draws it itself.
 */
package com.tellelor.game.core.pc;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.kotcrab.vis.ui.widget.VisImage;

import java.util.LinkedList;

public abstract class PCCard extends VisImage {
    /**
     * The state is multiplied by 36 pixels and added to the vertical target, so UP lifts the card
     * 36 pixels, CENTER leaves it in place and DOWN lowers it 36 pixels.
     */
    public static byte STATE_UP = 1;
    public static byte STATE_CENTER = 0;
    public static byte STATE_DOWN = -1;
    private byte state = STATE_CENTER;
    private byte id;
    private boolean open;
    /**
     * The targets are centre coordinates in the parent's space, and animateReturn subtracts half
     * the drawable size from them to get the bottom-left position. Rotation is in degrees, and the
     * target scale starts at 1.
     */
    public float targetR, targetX, targetY, targetS = 1f;
    /**
     * Holds only the actions queued by the last animateReturn, so that the next call can remove
     * exactly those and leave any other actions running.
     */
    public final LinkedList<Action> animateReturnActions = new LinkedList<>();
    /**
     * The ignored flag is only stored and returned here; drawing and movement never read it.
     */
    private boolean focused, suggested, highlight, ignored;
    private Actor animation;
    private int animationHPad, animationVPad;

    /**
     * updateBg runs inside this constructor and calls the abstract getDrawable. That happens
     * before a subclass constructor body runs, so getDrawable must not rely on fields that a
     * subclass constructor sets.
     */
    public PCCard(byte id, boolean open) {
        this.id = id;
        this.open = open;

        updateBg();
        // This puts the card's centre on the parent's origin, because updateBg has already sized
        // the card to its drawable.
        setPosition(-getWidth() / 2f, -getHeight() / 2f);
    }

    public void removeAnimation() {
        this.animation = null;
    }

    /**
     * The animation actor is not added as a child; this card calls its act and draw. The actor is
     * centred on the card and grows by each pad on both sides, so a 100x140 card with pads of 10
     * and 20 gives a 120x180 actor.
     */
    public void setAnimation(Actor animation, int animationHPad, int animationVPad) {
        this.animation = animation;
        this.animationHPad = animationHPad;
        this.animationVPad = animationVPad;
        if (animation != null) {
            animation.setPosition(getX() + getWidth() / 2, getY() + getHeight() / 2, Align.center);
            animation.setSize(getWidth() + animationHPad * 2, getHeight() + animationVPad * 2);
        }
    }

    @Override
    protected void positionChanged() {
        super.positionChanged();
        if (animation != null) {
            animation.setPosition(getX() + getWidth() / 2, getY() + getHeight() / 2, Align.center);
        }
    }

    @Override
    protected void sizeChanged() {
        super.sizeChanged();
        if (animation != null) {
            animation.setSize(getWidth() + animationHPad * 2, getHeight() + animationVPad * 2);
        }
    }

    @Override
    public void act(float delta) {
        super.act(delta);
        if (animation != null) {
            animation.act(delta);
        }
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        super.draw(batch, parentAlpha);
        if (animation != null) {
            animation.draw(batch, parentAlpha);
        }
    }

    /**
     * The tint comes from focused, then suggested, then highlight, and tint() makes a new drawable
     * each time. The size is reset to the drawable's minimum size and the origin is centred, so
     * scaling and rotation pivot around the middle.
     */
    public void updateBg() {
        TextureRegionDrawable f = getDrawable(id, open);
        if (focused) {
            setDrawable(f.tint(new Color(0xffff44ff)));
        } else if (suggested) {
            setDrawable(f.tint(new Color(0xffffccff)));
        } else if (highlight) {
            setDrawable(f.tint(new Color(0x88ffccff)));
        } else {
            setDrawable(f);
        }
        setSize(f.getMinWidth(), f.getMinHeight());

        setOrigin(Align.center);
    }

    /**
     * Squeezes the width to 0.1 over 0.2 s, swaps the texture at the narrow point, then widens
     * back over 0.2 s. The height stays at targetS for the whole 0.4 s.
     */
    public void animateUpdateBg() {
        addAction(Actions.sequence(
                Actions.scaleTo(0.1f, targetS, 0.2f),
                Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        updateBg();
                    }
                }),
                Actions.scaleTo(targetS, targetS, 0.2f)
        ));
    }

    /**
     * Returns early when neither the id nor the open flag changes, so a flip never replays on a
     * face that is already shown.
     */
    public void changeFace(byte id, boolean open, boolean animation) {
        if (this.id == id && this.open == open) {
            return;
        }
        this.id = id;
        this.open = open;

        if (animation) {
            animateUpdateBg();
        } else {
            updateBg();
        }
    }

    /**
     * Uses the same destination as animateReturn and returns the distance divided by 2000, plus
     * 0.2 s. For example, a card 1000 pixels from its slot gets 1000/2000 + 0.2 = 0.7 s.
     */
    public float calcReturnDuration() {
        float x = targetX;
        // The suggested flag overrides the state: a suggested card sits 12 pixels above its target
        // whatever its state.
        float y = targetY + (suggested ? 12 : state * 36);

        x = x - getDrawable().getMinWidth() / 2;
        y = y - getDrawable().getMinHeight() / 2;
        float dx = getX() - x;
        float dy = getY() - y;
        float d = (float) Math.sqrt(dx * dx + dy * dy) / 2000 + 0.2f;
        return d;
    }

    public void animateReturn(float duration) {
        animateReturn(duration, null);
    }

    /**
     * Each component that differs from its target gets its own action with the same duration, and
     * all of them run in parallel. A duration of 0 sets each value, and runs the runnable, at once
     * instead.
     */
    public void animateReturn(float duration, Runnable runnable) {
        clearAnimateReturnActions();

        float x = targetX;
        float y = targetY + (suggested ? 12 : state * 36);

        x = x - getDrawable().getMinWidth() / 2;
        y = y - getDrawable().getMinHeight() / 2;
        if (getX() != x || getY() != y) {
            if (duration == 0) {
                setPosition(x, y);
            } else {
                animateReturnActions.add(Actions.moveTo(x, y, duration));
            }
        }
        if (getScaleX() != targetS || getScaleY() != targetS) {
            if (duration == 0) {
                setScale(targetS);
            } else {
                animateReturnActions.add(Actions.scaleTo(targetS, targetS, duration));
            }
        }
        if (getRotation() != targetR) {
            if (duration == 0) {
                setRotation(targetR);
            } else {
                animateReturnActions.add(Actions.rotateTo(targetR, duration));
            }
        }
        if (runnable != null) {
            if (duration == 0) {
                runnable.run();
            } else {
                // The runnable is chained after the first queued action: the move if there is one,
                // otherwise the scale, otherwise the rotation. Because every action shares one
                // duration, it fires when they all finish. If nothing changed, it is queued on its
                // own and runs on the next act.
                if (!animateReturnActions.isEmpty()) {
                    Action last = animateReturnActions.removeFirst();
                    SequenceAction action = new SequenceAction();
                    action.addAction(last);
                    action.addAction(Actions.run(runnable));
                    animateReturnActions.addFirst(action);
                } else {
                    animateReturnActions.add(Actions.run(runnable));
                }
            }
        }

        startAnimateReturnActions();
    }

    /**
     * Removes only the actions recorded in the list; a running flip from animateUpdateBg is left
     * alone.
     */
    protected void clearAnimateReturnActions() {
        for (Action action : animateReturnActions) {
            removeAction(action);
        }
        animateReturnActions.clear();
    }

    protected void startAnimateReturnActions() {
        for (Action action : animateReturnActions) {
            addAction(action);
        }
    }


    protected abstract TextureRegionDrawable getDrawable(byte id, boolean open);

    public boolean isFocused() {
        return focused;
    }

    /**
     * This setter always redraws, unlike setSuggested and setHighlight, which skip the redraw when
     * the value is unchanged.
     */
    public void setFocused(boolean focused) {
        this.focused = focused;
        updateBg();
    }

    public boolean isSuggested() {
        return suggested;
    }

    /**
     * Returns true only when the flag actually changed. It does not move the card, so a caller
     * must run animateReturn to apply the 12-pixel lift.
     */
    public boolean setSuggested(boolean suggested) {
        if (this.suggested == suggested) {
            return false;
        }
        this.suggested = suggested;
        updateBg();
        return true;
    }

    public boolean isHighlight() {
        return highlight;
    }

    public boolean setHighlight(boolean highlight) {
        if (this.highlight == highlight) {
            return false;
        }
        this.highlight = highlight;
        updateBg();
        return true;
    }

    public boolean isIgnored() {
        return ignored;
    }

    public void setIgnored(boolean ignored) {
        this.ignored = ignored;
    }

    public byte getState() {
        return state;
    }

    /**
     * Snaps the card straight to its new state position, and also snaps scale and rotation,
     * because the duration is 0. Any running return actions are cancelled first.
     */
    public void setState(byte state) {
        this.state = state;
        animateReturn(0);
    }

    public byte getId() {
        return id;
    }

    public boolean isOpen() {
        return open;
    }
}
