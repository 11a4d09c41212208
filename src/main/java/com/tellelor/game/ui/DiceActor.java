/*
 * Renders one 3D die per player and animates rolls. The model is loaded once through a private
 * AssetManager, and each ModelInstance carries its own DiceAnimation in userData. dice() sets new
 * target faces, act() advances every animation each frame, and dispose() releases the manager and
 * the model.
 */
package com.tellelor.game.ui;

import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.model.Node;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Disposable;

public class DiceActor extends ModelActor implements Disposable {

	static class DiceAnimation {
		
		public DiceAnimation() {}

		public Vector3 position = new Vector3(0, 0, 0);

		public long duration;
		public long start;
		public boolean finished;

		public Vector3 targetRotation = new Vector3(0, 0, 0);
		public byte targetNumber = 0;

		public Vector3 currentRotation = new Vector3(0, 0, 0);
		public byte currentNumber = 4;

		public void applyTarget(ModelInstance instance) {
			instance.transform.setFromEulerAngles(targetRotation.x, targetRotation.y, targetRotation.z);
			instance.transform.trn(position);
		}

		public void update(ModelInstance instance) {
			if (finished) {
				return;
			}
			// Progress runs from 0 to 1. Before the first roll, start and duration are both 0, so
			// the division gives infinity and the die snaps to its target at once.
			float per = (float) (System.currentTimeMillis() - start) / duration;
			if (per > 1) {
				finished = true;
				per = 1;
			}
			instance.transform.setFromEulerAngles(targetRotation.x * per + currentRotation.x * (1 - per),
					targetRotation.y * per + currentRotation.y * (1 - per),
					targetRotation.z * per + currentRotation.z * (1 - per));
			// Height follows 5 - p*p*5, where p is the distance from the midpoint scaled to 0..1.
			// So z is 0 at the start and end and 5 halfway; at per 0.75, p is 0.5 and z is 3.75,
			// which lifts the die toward the camera.
			if (per > 0.5) {
				per = (per - 0.5f) * 2;
				instance.transform.trn(position.x, position.y, 5 - per * per * 5);
			} else {
				per = (0.5f - per) * 2;
				instance.transform.trn(position.x, position.y, 5 - per * per * 5);
			}
		}

		public void setTargetNumber(byte number, ModelInstance instance, boolean animation) {
			if (animation) {
				start = System.currentTimeMillis();
				duration = 2000;
				finished = false;
			} else {
				start = 0;
				finished = true;
			}
			// The old target becomes the start pose, cut back with % 360 so the extra turns added
			// below do not pile up across rolls.
			currentNumber = targetNumber;
			currentRotation.set(targetRotation);
			currentRotation.x = currentRotation.x % 360;
			currentRotation.y = currentRotation.y % 360;
			currentRotation.z = currentRotation.z % 360;
			targetNumber = number;
			float targetX = 180;
			float targetZ = (float) Math.random() * 180;
			float targetY = 90;
			// yaw applied to the model's first node
			float nodeY;
			// Each face value gets its own Euler angles, some of them keeping the random yaw from
			// above; 1 and any other value fall to default.
			switch (number) {
			case 6:
				targetX = -90;
				targetY = targetZ;
				nodeY = 0;
				targetZ = 90;
				break;
			case 4:
				targetY = targetZ;
				nodeY = 0;
				targetZ = 0;
				targetX = 90;
				break;
			case 3:
				targetY = targetZ;
				nodeY = 0;
				targetZ = 180;
				targetX = 90;
				break;
			case 5:
				nodeY = 0;
				targetY = 180;
				break;
			case 2:
				nodeY = 0;
				targetY = 0;
				break;
			default:
				nodeY = 90;
				targetX = 0;
				break;
			}
			// Two full turns on one random axis, in a random direction, make the die visibly spin
			// yet end in the same orientation.
			int rotateCount = (int) (Math.random() * 3);
			switch (rotateCount) {
			case 0:
				if ((int) (Math.random() * 2) == 0) {
					targetX += 360 * 2;
				} else {
					targetX -= 360 * 2;
				}
				break;
			case 1:
				if ((int) (Math.random() * 2) == 0) {
					targetY += 360 * 2;
				} else {
					targetY -= 360 * 2;
				}
				break;
			default:
				if ((int) (Math.random() * 2) == 0) {
					targetZ += 360 * 2;
				} else {
					targetZ -= 360 * 2;
				}
				break;
			}
			{
				Node child = instance.nodes.get(0);
				child.rotation.setEulerAngles(0, nodeY, 0);
				child.calculateTransforms(true);
			}
			// The yaw given to the node is taken back out of the instance's target yaw.
			targetRotation.set(targetX, targetY - nodeY, targetZ);
			if (!animation) {
				applyTarget(instance);
			}
		}

	}

	private Model model;
	private AssetManager manager;
	private byte[] diceValues;

	public DiceActor(int playerCount) {
		manager = new AssetManager();
		manager.load("data/dice.g3dj", Model.class);
		manager.finishLoading();
		this.model = manager.get("data/dice.g3dj", Model.class);
		// Dice sit on a circle of radius 1.6 starting at 90 degrees; with 4 players they land at
		// (0,1.6), (-1.6,0), (0,-1.6) and (1.6,0).
		float angle = 360f / playerCount;
		float base = 90f;
		for (int i = 0; i < playerCount; i++) {
			ModelInstance diceInstance = new ModelInstance(model);
			DiceAnimation animation = new DiceAnimation();
			animation.position.set(MathUtils.cosDeg(base) * 1.6f, MathUtils.sinDeg(base) * 1.6f, 0);
			diceInstance.userData = animation;
			models.add(diceInstance);
			base += angle;
		}
	}

	@Override
	protected void updateCamera() {
		// The camera sits on the +z axis at 10, so dice rising to z 5 during a roll come nearer
		// and look larger.
		camera.position.set(0, 0, 10);
		camera.lookAt(0, 0, 0);
		camera.near = 1f;
		camera.far = 300f;
		camera.update();
	}

	@Override
	public void dispose() {
		if (model != null) {
			// The manager owns the model; disposing it unloads the model and stops its executor.
			manager.dispose();
			manager = null;
			model = null;
		}
	}

	/**
	 * d needs an entry for every die, since d[i] is read for each model. With animate true, the
	 * roll replays even when the values are unchanged.
	 */
	public void dice(boolean animate, byte... d) {
		boolean isChanged = false;
		// 数据如果没有变化则什么也不做
		if( diceValues == null ) {
			isChanged = true;
		}else {
			for( int i=0 ; i<diceValues.length ; i++ ) {
				if( diceValues[i] != d[i] ) {
					isChanged = true;
					break;
				}
			}
		}
		if( !animate && !isChanged ) {
			return;
		}
		
		this.diceValues = d;
		for (int i = 0; i < models.size(); i++) {
			ModelInstance mi = models.get(i);
			DiceAnimation animation = (DiceAnimation) mi.userData;
			animation.setTargetNumber(d[i], mi, animate);
		}
	}

	@Override
	public void act(float delta) {
		super.act(delta);
		for (ModelInstance mi : models) {
			DiceAnimation animation = (DiceAnimation) mi.userData;
			animation.update(mi);
		}
	}
}
