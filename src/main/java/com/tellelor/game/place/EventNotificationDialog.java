/*
 * Builds a two-panel event news dialog from a server reply. reloadData sends
 * SHOW_EVENT_NOTIFICATION and parses categories and posts into contents. updateLayout then adds
 * one button per category. Picking a category fills the left scroll list with that category's
 * posts through updateTablePosts. Clicking a post replaces the rotating ray-and-logo placeholder
 * on the right with the post's title, body and an optional call-to-action button. updateLayout
 * uses categoriesButtonGroup, which is created in layoutUI.
 */
package com.tellelor.game.place;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.DataReloadable;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.callback.OpenUrlCallback;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseProcessor;
import com.tellelor.game.ui.NakedDialog;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisImageButton;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisTextButton;

import java.util.LinkedHashMap;
import java.util.LinkedList;

public class EventNotificationDialog extends NakedDialog implements DataReloadable {
	private LinkedList<String> categories = new LinkedList<>();
	private int categoriesNumber = 0;
	private int postsNumber = 0;

	/**
	 * Scale factor from the left panel to the right panel, so a 375 px tall left panel gives a
	 * right panel about 431 px tall.
	 */
	private final float sizeDifference = 1.15f;
	/**
	 * Width of the left panel, fixed at construction as 40% of the client width truncated to an
	 * int, for example 512 for a 1280 px client.
	 */
	private final float leftSize;

	/**
	 * Posts grouped by category; insertion order is kept, so buttons follow the server's order and
	 * the first key is the category shown by default.
	 */
	private LinkedHashMap<String, LinkedList<Posts>> contents = new LinkedHashMap<>();

	private ButtonGroup categoriesButtonGroup;
	private VisTable leftTable = new VisTable();
	private VisTable righTable = new VisTable();
	private VisTable categoryTable = new VisTable();
	private VisImage logo;
	private Texture logoTexture;

	public EventNotificationDialog(String message, String ctaButtonText) {
		leftSize = (int) (App.clientWidth * 0.4);

		// The server request goes out at once; the UI is filled in only when the reply is
		// processed.
		reloadData();
	}

	@Override
	protected void layoutUI(boolean themeChanged) {

		VisImage leftBackground = new VisImage(App.getDrawable("dialog_titled"));
		addToRoot(leftBackground, false);
		leftBackground.setPosition(-250, 0, Align.center);
		leftBackground.setSize(leftSize, 375);
		this.addActor(leftBackground);

		VisImageButton closeButton = App.createCirclePurpleButton("ic_close", new Callback() {
			@Override
			public void call() {
				hide();
			}
		});
		closeButton.setPosition(leftBackground.getX(), leftBackground.getHeight() / 2 + 50, Align.center);
		addToRoot(closeButton, true);

		VisImage rightBackground = new VisImage(App.getDrawable("dialog_titled"));
		// The right panel starts 66 px before the left panel's right edge so the two backgrounds
		// overlap, and it is shifted down by about 7.5% of the left panel's height.
		rightBackground.setPosition(leftBackground.getX() + leftBackground.getWidth() - 66,
				leftBackground.getHeight() * -0.07499999f, Align.left);
		rightBackground.setSize(leftBackground.getWidth() * sizeDifference,
				leftBackground.getHeight() * sizeDifference);
		addToRoot(rightBackground, false);

		// Category.
		categoriesButtonGroup = new ButtonGroup();
		// With min and max both 1, exactly one category button stays checked at any time.
		categoriesButtonGroup.setMaxCheckCount(1);
		categoriesButtonGroup.setMinCheckCount(1);

		categoryTable.defaults().pad(12).uniformX();
		categoryTable.setPosition(leftBackground.getX() + leftBackground.getWidth() / 2,
				leftBackground.getHeight() / 2 + 70, Align.center);

		// Left layout
		ScrollPane leftPane = new ScrollPane(leftTable);
		leftPane.setSize(leftBackground.getWidth(), leftBackground.getHeight() - 20);
		leftPane.setPosition(leftBackground.getX(), leftBackground.getY() + 10, Align.bottomLeft);
		addToRoot(leftPane, true);

		// Right layout
		righTable.defaults().pad(12);
		// Puts the ray-and-logo placeholder into the right table before it is wrapped, so the
		// right side is never empty before a post is picked.
		resetRightTable();
		ScrollPane rightPane = new ScrollPane(righTable);
		rightPane.setSize(rightBackground.getWidth() - 20, rightBackground.getHeight() - 20);
		rightPane.setPosition(rightBackground.getX() + 10, rightBackground.getY() + 10, Align.bottomLeft);
		addToRoot(rightPane, true);

		// Category
		addActor(categoryTable);
	}

	/**
	 * Shows the spinning ray and the logo until a post is chosen. Each call disposes the previous
	 * logo texture and loads a new one, and reloadRightPanel disposes the current one.
	 */
	private void resetRightTable() {
		if (righTable != null)
			righTable.clear();
		Group rayGroup = new Group();
		VisImage rayImage = new VisImage(App.getDrawable("hs_light_ray"));
		rayImage.setPosition(0, 0, Align.center);
		// Spins the ray a full turn every 3 seconds, indefinitely.
		rayImage.addAction(Actions.forever(Actions.rotateBy(360, 3)));
		rayImage.setOrigin(Align.center);
		rayGroup.addActor(rayImage);
		if (logoTexture != null)
			logoTexture.dispose();
		logoTexture = App.loadInternalTexture("logo.png");
		logo = new VisImage(logoTexture);
		logo.setPosition(0, 0, Align.center);
		rayGroup.addActor(logo);

		righTable.add(rayGroup);
	}

	/**
	 * Adds the actor to the dialog; pass false for decorative actors such as backgrounds so they
	 * ignore touches.
	 */
	public void addToRoot(Actor actor, boolean touchable) {
		this.addActor(actor);
		if (!touchable) {
			actor.setTouchable(Touchable.disabled);
		}
	}

	@Override
	public void reloadData() {
		try {
			// Reply layout: a byte count of categories followed by their names, then a byte count
			// of posts, each given as category, title, created (ASCII), content, preview and link.
			// Any exception from sending goes to App.handleException.
			App.send(new OutboundMessage("SHOW_EVENT_NOTIFICATION"), new ResponseProcessor() {
				@Override
				public void process(InboundMessage message) throws Exception {

					categoriesNumber = message.readByte();

					for (int i = 0; i < categoriesNumber; i++) {
						String category = message.readString();
						categories.add(category);
						contents.put(category, new LinkedList<Posts>());
					}

					postsNumber = message.readByte();
					for (int j = 0; j < postsNumber; j++) {
						String category = message.readString();
						String title = message.readString();
						String createdStr = message.readAscii();
						String content = message.readString();
						String preview = message.readString();
						String link = message.readString();

						// The post's list is looked up, not created, so each post's category is
						// expected to be one of the names read above.
						contents.get(category)
								.add(new Posts(category, title, preview, content, link, createdStr));

					}
					updateLayout();
				}
			}, true, true);
		} catch (Exception e) {
			App.handleException(e);
		}
	}

	/**
	 * Creates one uppercase button per category, each of which reloads the post list for its own
	 * category.
	 */
	private void updateLayout() {
		for (String category : contents.keySet()) {
			final String category1 = category;
			VisTextButton button = App.createTextButton(category.toUpperCase(), "btn_event", new Callback() {
				@Override
				public void call() {
					updateTablePosts(category1);
				}
			});
			button.setSize(170, 47);
			categoryTable.add(button).size(176, 47);
			categoriesButtonGroup.add(button);

			// After each button is added, the post list is rebuilt with the first category
			// received, so that category is what shows when the dialog opens.
			updateTablePosts(contents.entrySet().iterator().next().getKey());
		}
	}

	/**
	 * Clears both panels, then adds one clickable row per post in the chosen category, with rows
	 * alternating in background style.
	 */
	private void updateTablePosts(String category) {
		leftTable.clear();
		resetRightTable();

		LinkedList<Posts> posts = contents.get(category);
		int postSize = posts.size();
		if (posts != null) {
			for (int i = 0; i < postSize; i++) {
				final Posts post = posts.get(i);

				VisTable table = new VisTable();
				table.setBackground(getBackgroundTable(i));

				String title = post.title;
				// Long titles are cut to 33 characters plus "...", so a shown title is never
				// longer than 36 characters.
				if (title.length() > 36) {
					title = title.substring(0, 33) + "...";
				}

				VisLabel label = new VisLabel(title, "b-small");
				label.setWrap(true);
				table.add(label).growX().left().row();

				VisLabel createdAtLabel = new VisLabel(post.createdStr, "tiny");
				table.add(createdAtLabel).growX().padTop(20).left().top();

				App.addClickCallback(table, new Callback() {
					@Override
					public void call() {
						reloadRightPanel(post);
					}
				});

				Cell cell = leftTable.add(table).padLeft(-20);
				float cw = (leftSize - 60);
				// Row height splits 300 px among up to three visible rows: 300 for one post, 150
				// for two, 100 for three or more.
				int ch = 300 / (postSize > 2 ? 3 : postSize > 1 ? 2 : 1);
				cell.size(cw, ch).top().row();
			}
		}

	}

	/**
	 * Replaces the placeholder with the post's red title and wrapped content; the logo texture is
	 * disposed because its image leaves the table here.
	 */
	private void reloadRightPanel(Posts data) {
		if (logoTexture != null)
			logoTexture.dispose();
		righTable.clear();
		VisLabel title = new VisLabel(data.title, "b-medium", new Color(Color.RED));
		title.setWrap(true);
		righTable.add(title).growX().center().row();

		VisLabel content = new VisLabel(data.content, "medium");
		content.setWrap(true);
		righTable.add(content).left().padTop(30).growX().row();

		// The join button appears only when the preview field has non-blank text, and clicking it
		// opens that text as a URL.
		if (data.preview.trim().length() > 0) {
			VisTextButton ctaButton = App.createTextButton(App.getString("JOIN_THE_EVENT"), "btn_green",
					new OpenUrlCallback(data.preview));
			ctaButton.setSize(200, 60);
			righTable.add(ctaButton).padTop(30);
		}
	}

	/**
	 * Index 0 gets the even style, index 1 the odd style, and so on.
	 */
	private String getBackgroundTable(int i) {
		return i % 2 == 0 ? "table_row_even" : "table_row_odd";
	}

}
