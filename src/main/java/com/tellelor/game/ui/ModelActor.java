/*
 * Renders a list of 3D model instances inside the screen rectangle that this actor covers in a 2D
 * stage. Whenever the actor moves, resizes or joins a stage, updateLocalViewPort converts its
 * bounds to a GL viewport rectangle and builds a perspective camera to match. draw then pauses the
 * 2D batch, renders the models into that rectangle and restores the stage viewport. The ModelBatch
 * and lighting are created when the actor joins a stage.
 */
package com.tellelor.game.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.environment.PointLight;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.tellelor.game.App;

import java.util.LinkedList;

public class ModelActor extends Actor {
	
	private Rectangle localViewport;
	private ModelBatch modelBatch;
	private Environment environment;
	
	protected PerspectiveCamera camera;
	
	public final LinkedList<ModelInstance> models = new LinkedList<ModelInstance>();
	
	@Override
	protected void positionChanged() {
		super.positionChanged();
		updateLocalViewPort();
	}
	
	@Override
	protected void sizeChanged() {
		super.sizeChanged();
		updateLocalViewPort();
	}
	
	public void updateLocalViewPort() {
		Stage stage = getStage();
		// Off stage no camera is built, so draw does nothing until the actor is added.
		if (stage == null) return;
		Vector2 v1;
		Vector2 v2;
		v1 = localToStageCoordinates(new Vector2(0, 0));
		v2 = localToStageCoordinates(new Vector2(getWidth(), getHeight()));
		// Corner y values are mirrored against App.clientHeight before the stage-to-screen
		// conversion, and the top and bottom gutters are then added; min and abs keep the
		// rectangle valid whichever corner ends up lower.
		v1.y = App.clientHeight - v1.y;
		v2.y = App.clientHeight - v2.y;
		v1 = stage.stageToScreenCoordinates(v1);
		v2 = stage.stageToScreenCoordinates(v2);
		Viewport viewport = stage.getViewport();
		float heightHelper = viewport.getTopGutterHeight() + viewport.getBottomGutterHeight();
		v1.y += heightHelper;
		v2.y += heightHelper;
		localViewport = new Rectangle(Math.min(v1.x, v2.x), Math.min(v1.y, v2.y), Math.abs(v2.x - v1.x), Math.abs(v2.y - v1.y));
		// A new camera is built each time so that its viewport follows the rectangle's width and
		// height.
		camera = new PerspectiveCamera(67, localViewport.getWidth(), localViewport.getHeight());
		updateCamera();
	}
	
	/**
	 * Subclasses can override this to place the camera; this version looks at the origin from z
	 * 10.
	 */
	protected void updateCamera() {
		camera.position.set(0f, 0f, 10f);
		camera.lookAt(0, 0, 0);
		camera.near = 1f;
		camera.far = 300f;
		camera.update();
	}
	
	@Override
	protected void setStage(Stage stage) {
		super.setStage(stage);
		// Any previous batch is disposed on every stage change, including removal.
		if (modelBatch != null) {
			modelBatch.dispose();
			modelBatch = null;
		}
		if (stage == null) return;
		environment = createEnvironment();
		modelBatch = new ModelBatch();
		updateLocalViewPort();
	}
	
	@Override
	public void draw(Batch batch, float parentAlpha) {
		super.draw(batch, parentAlpha);
		if (camera == null) return;
		// The 2D batch is ended before the GL viewport is switched and restarted afterwards, so
		// its pending sprites are flushed with the stage viewport.
		batch.end();
		Gdx.gl.glViewport((int)localViewport.getX(), (int)localViewport.getY(), (int)localViewport.getWidth(), (int) localViewport.getHeight());
		modelBatch.begin(camera);
		for (ModelInstance modelInstance : models) modelBatch.render(modelInstance, environment);
		modelBatch.end();
		Viewport viewport = App.getStage().getViewport();
		// The viewport is restored from App.getStage(), not from this actor's stage.
		Gdx.gl.glViewport(viewport.getScreenX(), viewport.getScreenY(), viewport.getScreenWidth(), viewport.getScreenHeight());
		batch.begin();
	}
	
	public Environment createEnvironment() {
		Environment environment = new Environment();
		environment.set(new ColorAttribute(ColorAttribute.AmbientLight, 0.8f, 0.8f, 0.8f, 1f));
		// The point light sits at the position that updateCamera gives the camera.
		environment.add(new PointLight().set(0.95f, 0.95f, 0.95f, 0f, 0f, 10f, 25f));
		return environment;
	}
}
