/*
 * Draws one betting spot as a group of chip actors and animates its stack whenever the bet total
 * changes. setBetAmount records the new total at once, then animates the difference. A rise breaks
 * the added amount into chips that fly in from a source point. A fall pulls chips off the top of
 * the stack and flies them to that point, throwing back any change. betChips lists the stacked
 * chips in landing order, and chipLabel shows the running total as each chip arrives or leaves.
 */
package com.tellelor.game.core;

import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.util.StringUtil;
import com.kotcrab.vis.ui.widget.VisLabel;

import java.util.LinkedList;
import java.util.Map;

public class BetSlot extends Group {

	/**
	 * Size of the total label.
	 */
	public static int labelW = 144, labelH = 36;

	/**
	 * The target total. It is set before any chip animation runs, so it can be ahead of what is
	 * drawn.
	 */
	public long betAmount = 0;
	public int currency = 0;
	/**
	 * Chips in landing order; the last one is removed first when the bet shrinks.
	 */
	public final LinkedList<Chip> betChips = new LinkedList<Chip>();
	public VisLabel chipLabel;

	/**
	 * Per-chip step used to fan chips out in a line on an axis that has no random area set.
	 */
	public int chipTX = 0;
	public int chipTY = 0;

	/**
	 * Width and height of a random scatter area; a nonzero value on an axis takes precedence over
	 * that axis's step.
	 */
	public int chipRW = 0;
	public int chipRH = 0;

	public BetSlot(int currency) {
		this.currency = currency;
	}

	/**
	 * With a positive delay the whole change is deferred through App.schedule, so betAmount keeps
	 * its old value until then. delayInterval is the stagger between chips.
	 */
	public void setBetAmountWithDelay(final long betAmount, final Vector2 source,
			final float duration, final float delay, float delayInterval) {
		final float delayTime = delayInterval;

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				setBetAmount(betAmount, source, duration, delayTime);
			}
		};

		if (delay > 0f) {
			App.schedule(runnable, delay);
		}
		else {
			runnable.run();
		}
	}

	public float setBetAmount(long amount, Vector2 source, float duration, float delayInterval) {
		// Negative totals are treated as zero.
		if (amount < 0) {
			amount = 0;
		}

		// No change means no animation and a zero duration.
		if (betAmount == amount) {
			return 0f;
		}

		boolean applySourceZoomAnimation = false;

		// Without a source, chips start from, or return to, the centre of the parent (or of this
		// slot if it has no parent), and they get the zoom effect.
		if (source == null) {
			applySourceZoomAnimation = true;

			Group parent = getParent();
			if (parent == null) {
				parent = this;
			}

			// The point is kept in stage coordinates. Fired chips convert it into slot space;
			// collected chips use it directly as a stage target.
			source = parent.localToStageCoordinates(new Vector2(parent.getWidth() / 2, parent.getHeight() / 2));
		}

		// The return value is the start offset after the last chip, i.e. how long the stagger
		// runs: three chips 0.1 s apart give 0.3.
		float timestamp = 0f;

		final long oldBetAmount = betAmount;
		final long modifiedBetAmount = amount - betAmount;
		betAmount = amount;

		// Guards betChips while chips are added or polled.
		synchronized (betChips) {
			if (modifiedBetAmount > 0) {
				App.playSound("chip_take");
				timestamp += animateBetAmountIncreased(oldBetAmount, modifiedBetAmount,
						applySourceZoomAnimation, source, duration, timestamp, delayInterval);
			}
			else if (modifiedBetAmount < 0) {
				timestamp += animateBetAmountDecreased(oldBetAmount, -modifiedBetAmount,
						applySourceZoomAnimation, source, duration, timestamp, delayInterval);
			}
		}

		return timestamp;
	}

	public void animateBetChipFired(final long beginAmount, int amount, final boolean applyZoomAnimation,
			Vector2 source, final float duration, float delay) {
		// The chip joins betChips now, so its position in the list sets its stack offset even
		// though it lands later.
		final Chip chip = new Chip(amount, currency);
		betChips.add(chip);

		int tx = 0, ty = 0;

		if (chipRW != 0) {
			// Random offset of about plus or minus half the width: chipRW 40 gives roughly -20 to
			// 20.
			tx = (int) Math.round((Math.random() * chipRW) - (chipRW / 2));
		}
		else if (chipTX != 0) {
			// The offset grows with the stack: with chipTX 4, the third chip sits at -8. The y
			// offset below grows upward in the same way.
			tx = Math.round(-(betChips.size() - 1) * (float) chipTX);
		}

		if (chipRH != 0) {
			ty = (int) Math.round((Math.random() * chipRH) - (chipRH / 2));
		}
		else if (chipTY != 0) {
			ty = Math.round((betChips.size() - 1) * (float) chipTY);
		}

		tx -= 72;
		// Subtracting half the chip size turns the target into a lower-left corner, which is the
		// point moveTo positions by.
		tx -= chip.getWidth() / 2;
		ty -= chip.getHeight() / 2;

		// The chip starts centred on the source point, converted into this slot's coordinates.
		Vector2 pos = stageToLocalCoordinates(new Vector2(source));
		chip.setPosition(pos.x, pos.y, Align.center);

		addActor(chip);

		final SequenceAction action = new SequenceAction();

		// A delayed chip stays invisible until its turn instead of sitting visibly at the source.
		if (delay > 0f) {
			action.addAction(Actions.alpha(0f));
			action.addAction(Actions.delay(delay));
			action.addAction(Actions.alpha(1f));
		}

		if (applyZoomAnimation) {
			// The chip jumps to double size; a separate action then shrinks it back over duration
			// while the move below runs in parallel.
			action.addAction(Actions.scaleTo(2, 2));
			action.addAction(Actions.run(new Runnable() {
				@Override
				public void run() {
					chip.addAction(Actions.scaleTo(1, 1, duration));
				}
			}));
		}

		action.addAction(Actions.moveTo(tx, ty, duration));

		// When the chip lands, the label shows the total including this chip.
		action.addAction(Actions.run(new Runnable() {
			@Override
			public void run() {
				App.playSound("chip_throw");
				updateBetChipLabel(beginAmount);
			}
		}));

		if (applyZoomAnimation) {
			// Landing bounce: a quick swell to 1.25, then a bouncing settle back to 1.
			action.addAction(Actions.scaleTo(1.25f, 1.25f, duration / 4));
			action.addAction(Actions.scaleTo(1, 1, duration, Interpolation.bounceOut));
		}

		chip.addAction(action);
	}

	/**
	 * The caller has already taken the chip out of betChips. The chip is re-parented to the stage,
	 * with its position converted from slot to stage space, so it flies in the same space as
	 * target.
	 */
	private void animateBetChipCollected(final long beginAmount, final Chip chip,
			final boolean applyZoomAnimation, Vector2 target,
			final float duration, float delay) {
		Stage stage = getStage();

		Vector2 pos = localToStageCoordinates(new Vector2(chip.getX(), chip.getY()));
		chip.setPosition(pos.x, pos.y);

		if (stage != null) {
			stage.addActor(chip);
		}

		final SequenceAction action = new SequenceAction();

		if (delay > 0f) {
			action.addAction(Actions.delay(delay));
		}

		// The label drops to the new total as the chip starts leaving, not when it arrives.
		action.addAction(Actions.run(new Runnable() {
			@Override
			public void run() {
				updateBetChipLabel(beginAmount);
			}
		}));

		if (applyZoomAnimation) {
			action.addAction(Actions.run(new Runnable() {
				@Override
				public void run() {
					chip.addAction(Actions.scaleTo(2, 2, duration));
				}
			}));
		}

		action.addAction(Actions.moveTo(target.x - chip.getWidth() / 2,
				target.y - chip.getHeight() / 2, duration));
		// Detaches the chip once it reaches the target.
		action.addAction(Actions.removeActor());

		chip.addAction(action);
	}

	private float animateBetAmountIncreased(long oldBetAmount, long modifiedBetAmount,
			boolean applyZoomAnimation, Vector2 source, float duration,
			float timestamp, float delayInterval) {
		// Chip.divide yields a count per chip value; chipValues fixes the order in which the
		// values are thrown.
		Map<Integer, Integer> chipMap = Chip.divide(modifiedBetAmount);

		for (int chipAmount : Chip.chipValues) {
			Integer count = chipMap.get(chipAmount);

			if (count == null || count <= 0) {
				continue;
			}

			for (int i = 0; i < count; i++) {
				// beginAmount for each chip is the total once that chip has landed. From 1000,
				// throwing a 500 and then a 100 labels 1500, then 1600.
				oldBetAmount += chipAmount;

				animateBetChipFired(oldBetAmount, chipAmount, applyZoomAnimation,
						source, duration, timestamp);

				timestamp += delayInterval;
			}
		}

		return timestamp;
	}

	private float animateBetAmountDecreased(long oldBetAmount, long modifiedBetAmount,
			boolean applyZoomAnimation, Vector2 source, float duration,
			float timestamp, float delayInterval) {
		long collectAmount = 0, collectedAmount = 0;

		// Takes whole chips off the top until the removed amount is covered or the stack runs out.
		while (collectAmount < modifiedBetAmount) {
			if (betChips.isEmpty()) {
				break;
			}

			Chip chip = betChips.pollLast();
			if (chip == null) {
				break;
			}

			collectAmount += chip.denomination;
			oldBetAmount -= chip.denomination;

			animateBetChipCollected(oldBetAmount, chip, applyZoomAnimation, source,
					duration, timestamp);

			timestamp += delayInterval;
		}

		// collected more than needed: throw the change back in
		collectedAmount = collectAmount - modifiedBetAmount;

		// A stack of 100 then 500 cut by 300 collects the 500, leaving 100. It then throws back
		// 200, one interval later, so the label ends at 300.
		if (collectedAmount > 0) {
			timestamp += delayInterval;

			// The returned value already includes timestamp, so it replaces rather than adds.
			timestamp = animateBetAmountIncreased(oldBetAmount, collectedAmount,
					applyZoomAnimation, source, duration, timestamp, delayInterval);
		}

		return timestamp;
	}

	public void updateBetChipLabel(long beginAmount) {
		// Area layouts put the label on top of the chips; line layouts put it at index 0, beneath
		// them. Re-adding an existing child moves it, so the order is redone on each update.
		boolean isAreaChip = chipRW != 0 && chipRH != 0;

		if (beginAmount > 0) {
			String word = StringUtil.formatMoney(beginAmount);

			if (chipLabel == null) {
				chipLabel = new VisLabel(word, "bet_slot");
				chipLabel.setSize(labelW, labelH);
				chipLabel.setAlignment(Align.center);
				chipLabel.setOrigin(Align.center);
				chipLabel.setPosition(0, 0, Align.center);
			}
			else {
				chipLabel.setText(word);
			}

			if (isAreaChip) {
				addActor(chipLabel);
			}
			else {
				addActorAt(0, chipLabel);
			}
		}
		else {
			// A zero total drops the label; the next positive total creates a new one.
			if (chipLabel != null) {
				chipLabel.remove();
				chipLabel = null;
			}
		}
	}

}
