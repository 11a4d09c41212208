/*
 * A scene2d group that keeps an ordered list of cards and works out where each one should sit. A
 * card enters through addCard: prepareAdd detaches it from its old parent while keeping its
 * on-screen position and rotation, and doAdd inserts it into the list and rebuilds the child
 * order. update and alignElements set each card's target coordinates from the alignment, spacing
 * limits and row size. Cards reach those targets only when animateReturn runs. The group can also
 * show a card-count badge, a title, and a random tilt on each card.
 */
package com.tellelor.game.core.pc;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisLabel;

import java.util.LinkedList;
import java.util.List;

public class PCCardLine extends Group {
    public final PCCardSprite cs;
    /**
     * rowSpacing is the vertical step between consecutive cards that share one group of rowSize
     * cards.
     */
    private int maxHSpacing, maxVSpacing, align = 12, rowSpacing = 48;
    private byte rowSize = 1;
    private final LinkedList<PCCard> cards = new LinkedList<>();

    /**
     * w and h are the largest spans the layout may spread over; computedW and computedH record the
     * spans the last layout actually used.
     */
    private float w, h, computedW, computedH;
    private boolean shouldRuinCard = true, shouldDisplayCardCount = false;
    private VisLabel titleText;
    private VisImage titleIcon;
    public Group titleContainer = new Group();
    private final VisImage cardCountBg;
    private final VisLabel cardCountLabel;
    /**
     * A value of -1 means no z-index is saved for resetZIndex.
     */
    private int lastZIndex = -1;

    /**
     * The badge and its 56x56 label are centred on the group's origin, but they become children
     * only through updateCardCount.
     */
    public PCCardLine(PCCardSprite<PCCard> cs) {
        this.cs = cs;
        cardCountBg = new VisImage("card_count_bg");
        cardCountLabel = new VisLabel("", "b-xx-large");
        cardCountLabel.setSize(56, 56);
        cardCountLabel.setAlignment(Align.center);
        cardCountLabel.setOrigin(Align.center);
        cardCountLabel.setPosition(0, 0, Align.center);
        cardCountBg.setOrigin(Align.center);
        cardCountBg.setPosition(0, 0, Align.center);
    }

    /**
     * A card with no parent is left as it is. One coming from another line is removed through that
     * line's removeCard, which also realigns that line. The position goes through stage
     * coordinates so the card does not jump on screen. The rotation adds only the difference
     * between the two direct parents' rotations.
     */
    public void prepareAdd(PCCard card) {
        Group fromActor = card.getParent();
        if (fromActor == null) {
            return;
        }
        if (fromActor instanceof PCCardLine) {
            ((PCCardLine) fromActor).removeCard(card);
        } else {
            card.remove();
        }
        // When the card is being re-added to this same line, it is already in local coordinates,
        // so only the list removal was needed.
        if (fromActor == this) {
            return;
        }
        Vector2 pos = fromActor.localToStageCoordinates(new Vector2(card.getX(), card.getY()));
        pos = stageToLocalCoordinates(pos);
        card.setPosition(pos.x, pos.y);
        card.setRotation(fromActor.getRotation() - getRotation() + card.getRotation());
    }

    /**
     * Any position outside 0 to the list size, such as -1, appends the card. With update set, only
     * the targets are recomputed; the cards do not move until animateReturn runs.
     */
    public void doAdd(PCCard card, int position, boolean update) {
        if (position < 0 || position > cards.size()) {
            cards.add(card);
        } else {
            cards.add(position, card);
        }
        updateCardIndex();
        ruinCard(card);
        if (update) {
            alignElements(false);
        }
    }

    /**
     * The children are rebuilt from the list order, so later cards draw on top. For right
     * alignment, card i is inserted at child index i % rowSize. With rowSize 2 that builds [a],
     * [a,b], [c,a,b], [c,d,a,b]: groups come out in reverse order and sit under the other
     * children.
     */
    protected void updateCardIndex() {
        for (PCCard card : cards) {
            removeActor(card, false);
        }
        if (align == Align.right || align == Align.topRight || align == Align.bottomRight) {
            for (byte i = 0; i < cards.size(); i++) {
                addActorAt(i % rowSize, cards.get(i));
            }
        } else {
            for (PCCard card : cards) {
                addActor(card);
            }
        }
    }

    public void addCard(PCCard card, int position, boolean update) {
        prepareAdd(card);
        doAdd(card, position, update);
    }

    /**
     * The tilt is a random angle from -5 up to, but not including, 5 degrees. It is stored only as
     * a target and shows once animateReturn runs.
     */
    private void ruinCard(PCCard card) {
        if (shouldRuinCard) {
            card.targetR = (float) (Math.random() * 10 - 5);
        } else {
            card.targetR = 0;
        }
    }

    public void removeCard(PCCard card) {
        removeCard(card, true);
    }

    /**
     * Does nothing for a card that is not in this line, so a foreign card is never detached from
     * its own parent.
     */
    public void removeCard(PCCard card, boolean update) {
        if (getCardIndex(card) >= 0) {
            card.remove();
            cards.remove(card);
            if (update) {
                alignElements(false);
            }
        }
    }

    /**
     * Matches by identity, not by id, so two cards with the same id keep separate indexes.
     */
    public int getCardIndex(PCCard card) {
        if (card != null) {
            byte i = 0;
            for (PCCard c : cards) {
                if (c == card) {
                    return i;
                }
                i++;
            }
        }
        return -1;
    }

    /**
     * With duplicate ids, the card nearest the front of the list wins; null means no match.
     */
    public PCCard findCard(byte id) {
        for (PCCard card : cards) {
            if (card.getId() == id) {
                return card;
            }
        }
        return null;
    }

    /**
     * The realign also removes the count badge now that the list is empty.
     */
    public void clearCards() {
        for (PCCard card : cards) {
            card.remove();
        }
        cards.clear();
        alignElements(false);
    }

    /**
     * When turnFace is set, the cards are created closed so that setCards can flip them open with
     * the animation.
     */
    public void setCardIds(byte[] set, boolean animate, boolean turnFace) {
        LinkedList<PCCard> cardSet = new LinkedList<>();
        for (byte id : set) {
            cardSet.add(cs.createCard(id, !turnFace));
        }
        setCards(cardSet, animate, turnFace);
    }

    /**
     * The old cards are detached without animation. The new ones keep their stage position through
     * addCard and then slide to their slots, or snap there when animate is false. changeFace skips
     * cards that are already open.
     */
    public void setCards(List<PCCard> set, boolean animate, boolean turnFace) {
        for (PCCard card : cards) {
            card.remove();
        }
        cards.clear();

        for (PCCard card : set) {
            addCard(card, -1, false);
        }
        alignElements(false);
        for (PCCard card : cards) {
            card.animateReturn(animate ? PCTable.moveDuration : 0);
            if (turnFace) {
                card.changeFace(card.getId(), true, true);
            }
        }
    }

    /**
     * animateReturn and turnFace run on every card in the line, not only the added ones, so
     * existing cards also slide into their shifted slots.
     */
    public void addCards(List<PCCard> set, boolean animate, boolean turnFace) {
        for (PCCard card : set) {
            addCard(card, -1, false);
        }
        alignElements(false);
        for (PCCard card : cards) {
            card.animateReturn(animate ? PCTable.moveDuration : 0);
            if (turnFace) {
                card.changeFace(card.getId(), true, true);
            }
        }
    }

    public void clearFocusedCards() {
        for (PCCard card : cards) {
            card.setFocused(false);
        }
    }

    public void clearCardState() {
        for (PCCard card : cards) {
            card.setState(PCCard.STATE_CENTER);
        }
    }

    /**
     * Both short overloads pass false for shouldRuinCard, so calling either one clears the tilt of
     * every card to 0.
     */
    public void update(int w, int h, int maxHSpacing, int maxVSpacing, int align, boolean shouldDisplayCardCount) {
        update(w, h, maxHSpacing, maxVSpacing, align, shouldDisplayCardCount, false, true);
    }

    public void update(float w, float h, int maxHSpacing, int maxVSpacing, int align) {
        update(w, h, maxHSpacing, maxVSpacing, align, false, false, true);
    }

    /**
     * The child order is rebuilt before the layout, because the child order depends on the new
     * align value.
     */
    public void update(float w, float h, int maxHSpacing, int maxVSpacing, int align, boolean shouldDisplayCardCount, boolean shouldRuinCard, boolean animate) {
        this.w = w;
        this.h = h;
        this.maxHSpacing = maxHSpacing;
        this.maxVSpacing = maxVSpacing;
        this.align = align;

        setDisplayCardCount(shouldDisplayCardCount);
        setRuinCard(shouldRuinCard);
        updateCardIndex();

        alignElements(animate);
    }

    /**
     * With the count shown, only the last two cards stay visible. For 5 cards, skipIndex is 3, so
     * cards 3 and 4 show.
     */
    public void alignElements(boolean animate) {
        updateCardCount();

        if (shouldDisplayCardCount) {
            int skipIndex = cards.size() - 2;
            byte i = 0;
            for (PCCard card : cards) {
                if (i >= skipIndex) {
                    card.setVisible(true);
                } else {
                    card.setVisible(false);
                }
                i++;
            }
        } else {
            for (PCCard card : cards) {
                card.setVisible(true);
            }
        }

        // horizontal align
        if (cards.isEmpty()) {
            return;
        }

        // The switch matches exact Align constants, so any value that is not left or right,
        // including center, top and bottom, centres horizontally.
        switch (align) {
            case Align.bottomLeft:
            case Align.topLeft:
            case Align.left:
                _hAlignLeft();
                break;
            case Align.bottomRight:
            case Align.topRight:
            case Align.right:
                _hAlignRight();
                break;
            default:
                _hAlignCenter();
        }

        // vertical align
        switch (align) {
            case Align.bottomLeft:
            case Align.bottomRight:
            case Align.bottom:
                _vAlignBottom();
                break;
            case Align.topLeft:
            case Align.topRight:
            case Align.top:
                _vAlignTop();
                break;
            default:
                _vAlignMiddle();
                break;
        }

        // When animate is false, the cards keep their current positions, and the caller must run
        // animateReturn to apply the new targets.
        if (animate) {
            animateReturn(PCTable.moveDuration);
        }
    }

    public int getAlign() {
        return align;
    }

    public void animateReturn(float moveDuration) {
        for (PCCard card : cards) {
            card.animateReturn(moveDuration);
        }
    }

    /**
     * Removing and re-adding puts the badge after the cards among the children, so it draws above
     * them.
     */
    public void updateCardCount() {
        cardCountLabel.remove();
        cardCountBg.remove();

        if (shouldDisplayCardCount && !cards.isEmpty()) {
            cardCountLabel.setText(String.valueOf(cards.size()));
            addActor(cardCountBg);
            addActor(cardCountLabel);
        }
    }

    /**
     * Groups are ceil(size / rowSize); with 5 cards and rowSize 2 that gives 3. The gap is min(h /
     * (groups - 1), maxVSpacing), so with h 100 and a maximum of 80 it is 50. Group starts run
     * upward at 0, 50 and 100, and each card within a group drops by rowSpacing.
     */
    private void _vAlignTop() {
        int rows = (byte) (cards.size() / rowSize);
        if (cards.size() % rowSize != 0) {
            rows++;
        }

        float vSpacing = rows > 1 ? Math.min(h / (rows - 1), maxVSpacing) : 0;
        float start = 0;
        computedH = Math.round((rows - 1) * vSpacing);
        int i = 0;
        for (PCCard card : cards) {
            card.targetY = Math.round(start - i * rowSpacing);
            if (++i >= rowSize) {
                i = 0;
                start += vSpacing;
            }
        }
    }


    /**
     * The same gaps are centred on 0: with computedH 100, the group starts are -50, 0 and 50.
     */
    private void _vAlignMiddle() {
        int rows = (byte) (cards.size() / rowSize);
        if (cards.size() % rowSize != 0) {
            rows++;
        }

        float vSpacing = rows > 1 ? Math.min(h / (rows - 1), maxVSpacing) : 0;
        computedH = Math.round((rows - 1) * vSpacing);
        float start = -Math.round(computedH / 2f);
        int i = 0;
        for (PCCard card : cards) {
            card.targetY = Math.round(start - i * rowSpacing);
            if (++i >= rowSize) {
                i = 0;
                start += vSpacing;
            }
        }
    }

    /**
     * Groups run downward from 0, so the starts are 0, -50 and -100 for the same example.
     */
    private void _vAlignBottom() {
        int rows = (byte) (cards.size() / rowSize);
        if (cards.size() % rowSize != 0) {
            rows++;
        }

        float vSpacing = rows > 1 ? Math.min(h / (rows - 1), maxVSpacing) : 0;
        float start = 0;
        computedH = Math.round((rows - 1) * vSpacing);
        int i = 0;
        for (PCCard card : cards) {
            card.targetY = Math.round(start - i * rowSpacing);
            if (++i >= rowSize) {
                i = 0;
                start -= vSpacing;
            }
        }
    }

    /**
     * Cards in one group share an x; the groups step right by min(w / (groups - 1), maxHSpacing)
     * from 0.
     */
    private void _hAlignLeft() {
        int rows = (byte) (cards.size() / rowSize);
        if (cards.size() % rowSize != 0) {
            rows++;
        }

        float hSpacing = rows > 1 ? Math.min(w / (rows - 1), maxHSpacing) : 0;
        float start = 0;
        computedW = Math.round((rows - 1) * hSpacing);
        int i = 0;
        for (PCCard card : cards) {
            card.targetX = Math.round(start);
            if (++i >= rowSize) {
                i = 0;
                start += hSpacing;
            }
        }
    }

    /**
     * Mirrors the left layout, so the groups step left from 0.
     */
    private void _hAlignRight() {
        int rows = (byte) (cards.size() / rowSize);
        if (cards.size() % rowSize != 0) {
            rows++;
        }
        float hSpacing = rows > 1 ? Math.min(w / (rows - 1), maxHSpacing) : 0;
        float start = 0;
        computedW = Math.round((rows - 1) * hSpacing);
        int i = 0;
        for (PCCard card : cards) {
            card.targetX = Math.round(start);
            if (++i >= rowSize) {
                i = 0;
                start -= hSpacing;
            }
        }
    }

    /**
     * For 6 single-card groups with w 300 and a maximum of 60, the spacing is 60 and computedW is
     * 300. The x values run from -150 to 150 in steps of 60. Here computedW is not rounded.
     */
    private void _hAlignCenter() {
        int rows = (byte) (cards.size() / rowSize);
        if (cards.size() % rowSize != 0) {
            rows++;
        }

        float hSpacing = rows > 1 ? Math.min(w / (rows - 1), maxHSpacing) : 0;
        computedW = (rows - 1) * hSpacing;
        float start = -Math.round(computedW / 2f);
        int i = 0;
        for (PCCard card : cards) {
            card.targetX = Math.round(start);
            if (++i >= rowSize) {
                i = 0;
                start += hSpacing;
            }
        }
    }


    /**
     * Rebuilds the title from scratch, and a null or empty title just removes it. The layout reads
     * the current align, so the title must be set again after an update changes the alignment. The
     * container sits 32 below the origin, and for left or right alignment it is pushed to cs.hw -
     * 16 from the centre.
     */
    public void setTitle(String title, String titleIconName) {
        titleContainer.remove();
        if (titleText != null) {
            titleText.remove();
            titleText = null;
        }
        if (titleIcon != null) {
            titleIcon.remove();
            titleIcon = null;
        }
        if (title == null || title.isEmpty()) {
            return;
        }
        titleText = new VisLabel(title, "b-x-large");
        titleText.getColor().set(0xffff44ff);
        titleText.pack();

        titleIcon = new VisImage(App.getDrawable(titleIconName));
        titleIcon.setOrigin(Align.center);

        float titleW = titleText.getWidth() + 16 + titleIcon.getWidth();

        Group containerCenter = titleContainer;
        containerCenter.setSize(titleW, 0);

        VisImage bg = new VisImage(App.getDrawable("message_bg"));
        // The background is shrunk to 60% of its width and centred on the text and icon.
        bg.setSize(bg.getWidth() * 0.6f, bg.getHeight());
        bg.setPosition(titleW / 2, 0, Align.center);
        containerCenter.clearChildren();
        containerCenter.addActor(bg);
        containerCenter.addActor(titleText);
        containerCenter.addActor(titleIcon);

        switch (align) {
            case Align.bottomLeft:
            case Align.topLeft:
            case Align.left:
                titleText.setPosition(titleIcon.getWidth() + 8 - 8, 0, Align.left);
                titleIcon.setPosition(titleW - (titleText.getWidth() + 8) - 8, 0, Align.right);
                containerCenter.setPosition(-(cs.hw - 16), -32, Align.bottomLeft);
                break;
            case Align.bottomRight:
            case Align.topRight:
            case Align.right:
                titleText.setPosition(titleW - (titleIcon.getWidth() + 8) + 8, 0, Align.right);
                titleIcon.setPosition(titleText.getWidth() + 8 + 8, 0, Align.left);
                containerCenter.setPosition(cs.hw - 16, -32, Align.bottomRight);
                break;
            default:
                containerCenter.setPosition(0, -32, Align.center);
                titleText.setPosition(titleIcon.getWidth() + 16, 0, Align.left);
                titleIcon.setPosition(0, 0, Align.left);
                break;
        }
        addActor(containerCenter);
    }

    public boolean shouldRuinCard() {
        return shouldRuinCard;
    }

    /**
     * Tilts are redrawn only when the flag flips. Turning the flag on again gives every card a new
     * random angle.
     */
    public void setRuinCard(boolean shouldRuinCard) {
        if (shouldRuinCard == this.shouldRuinCard) {
            return;
        }
        this.shouldRuinCard = shouldRuinCard;
        for (PCCard card : cards) {
            ruinCard(card);
        }
    }

    public boolean shouldDisplayCardCount() {
        return shouldDisplayCardCount;
    }

    public void setDisplayCardCount(boolean shouldDisplayCardCount) {
        this.shouldDisplayCardCount = shouldDisplayCardCount;
    }

    public LinkedList<PCCard> getCards() {
        return cards;
    }

    /**
     * Reinserts the card and realigns, then snaps every card straight to its slot with a duration
     * of 0.
     */
    public void changeCardIndex(PCCard card, int position) {
        if (getCardIndex(card) >= 0) {
            removeActor(card, false);
            cards.remove(card);
            doAdd(card, position, true);
            animateReturn(0);
        }
    }

    /**
     * x is in this group's coordinates and is compared with each card's horizontal centre. The
     * earlier card wins a tie, and an empty line gives null.
     */
    public PCCard getCardAtPosition(float x) {
        PCCard rs = null;
        float minDistance = 0;
        for (PCCard card : cards) {
            float distance = Math.abs(x - (card.getX() + card.getWidth() / 2f));
            if (rs == null || distance < minDistance) {
                rs = card;
                minDistance = distance;
            }
        }
        return rs;
    }

    /**
     * Sets the actor colour, which multiplies with the drawable tint that updateBg applies.
     */
    public void setCardsColor(float r, float g, float b, float a) {
        for (PCCard card : getCards()) {
            card.getColor().set(r, g, b, a);
        }
    }

    @Override
    public void toFront() {
        if (getParent() == null) {
            return;
        }
        lastZIndex = getZIndex();
        super.toFront();
    }

    @Override
    public void toBack() {
        if (getParent() == null) {
            return;
        }
        lastZIndex = getZIndex();
        super.toBack();
    }

    /**
     * Restores the saved index once, then forgets it, so a second call does nothing.
     */
    public void resetZIndex() {
        if (lastZIndex < 0) {
            return;
        }
        setZIndex(lastZIndex);
        lastZIndex = -1;
    }

    public byte getRowSize() {
        return rowSize;
    }

    /**
     * Takes effect on the next updateCardIndex or alignElements call. It must be positive, because
     * the layout divides by it.
     */
    public void setRowSize(byte rowSize) {
        this.rowSize = rowSize;
    }

    public int getRowSpacing() {
        return rowSpacing;
    }

    public void setRowSpacing(int rowSpacing) {
        this.rowSpacing = rowSpacing;
    }

    public VisImage getTitleIcon() {
        return titleIcon;
    }

    public float getComputedW() {
        return computedW;
    }

    public float getComputedH() {
        return computedH;
    }

}
