/*
 * Builds a scrollable preview dialog that shows one sample widget for each named style the VisUI
 * skin holds, across thirteen widget style types. For each type present, it writes a header row
 * and then creates one widget per style entry, most of them labelled with the style's name. Each
 * widget goes to addUiExample, which packs three widgets per row and returns the column counter
 * that the caller must pass into the next call.
 */
package com.tellelor.game.callback;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.utils.ObjectMap;
import com.tellelor.game.App;
import com.tellelor.game.ui.AppDialog;
import com.kotcrab.vis.ui.VisUI;
import com.kotcrab.vis.ui.widget.LinkLabel;
import com.kotcrab.vis.ui.widget.Separator;
import com.kotcrab.vis.ui.widget.VisCheckBox;
import com.kotcrab.vis.ui.widget.VisImageButton;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisScrollPane;
import com.kotcrab.vis.ui.widget.VisTextButton;
import com.kotcrab.vis.ui.widget.VisTextField;

public class ShowUIExampleCallback implements Callback {
	@Override
	public void call() throws Exception {
		App.showDialog(new AppDialog("UI Example", true) {
			@Override
			protected void createUI(Table mainTable) {
				// tableU collects every section and is wrapped in a scroll pane at the end, so a
				// skin with many styles still fits the fixed dialog size.
				Table tableU = new Table();
				tableU.defaults().space(8);
				// i is the number of widgets already in the current row (0 to 2); each
				// addUiExample call returns the updated value.
				int i =0;

				// getAll yields null when the skin has no style of that type, so the whole
				// section, header included, is skipped.
				ObjectMap<String, ?> map = VisUI.getSkin().getAll(SelectBox.SelectBoxStyle.class);
				if (map != null) {
					// The header gets a row of its own; the row() after add ends it before the
					// samples begin.
					tableU.add(new VisLabel("SelectBox", "table_row_hdr")).colspan(4).grow().row();
					for (ObjectMap.Entry entry : map.entries()) {
						// SelectBox samples get no items or name, so only their style tells them
						// apart.
						SelectBox selectBox = new SelectBox((SelectBox.SelectBoxStyle) entry.value);
						i = addUiExample(tableU, selectBox, i);
					}
					// Closes a partly filled last row so the next header starts on a fresh line;
					// with 4 styles, for example, the 4th widget sits alone in a row that is ended
					// here.
					tableU.row();
				}

				map = VisUI.getSkin().getAll(VisTextField.VisTextFieldStyle.class);
				if (map != null) {
					tableU.add(new VisLabel("VisTextField", "table_row_hdr")).colspan(4).grow().row();
					// The counter is reset because each section begins on a new row.
					i = 0;
					for (ObjectMap.Entry entry : map.entries()) {
						// The style name doubles as the field's initial text, so each sample shows
						// which style it uses.
						VisTextField tf = new VisTextField((String) entry.key, (VisTextField.VisTextFieldStyle) entry.value);
						i = addUiExample(tableU, tf, i);
					}
					tableU.row();
				}

				map = VisUI.getSkin().getAll(TextField.TextFieldStyle.class);
				if (map != null) {
					tableU.add(new VisLabel("TextField", "table_row_hdr")).colspan(4).grow().row();
					i = 0;
					for (ObjectMap.Entry entry : map.entries()) {
						TextField tf = new TextField((String) entry.key, (TextField.TextFieldStyle) entry.value);
						i = addUiExample(tableU, tf, i);
					}
					tableU.row();
				}

				map = VisUI.getSkin().getAll(CheckBox.CheckBoxStyle.class);
				if (map != null) {
					tableU.add(new VisLabel("CheckBox", "table_row_hdr")).colspan(4).grow().row();
					i = 0;
					for (ObjectMap.Entry entry : map.entries()) {
						CheckBox cb = new CheckBox((String) entry.key, (CheckBox.CheckBoxStyle) entry.value);
						i = addUiExample(tableU, cb, i);
					}
					tableU.row();
				}

				map = VisUI.getSkin().getAll(VisCheckBox.VisCheckBoxStyle.class);
				if (map != null) {
					tableU.add(new VisLabel("VisCheckBox", "table_row_hdr")).colspan(4).grow().row();
					i = 0;
					for (ObjectMap.Entry entry : map.entries()) {
						VisCheckBox cb = new VisCheckBox((String) entry.key, (VisCheckBox.VisCheckBoxStyle) entry.value);
						i = addUiExample(tableU, cb, i);
					}
					tableU.row();
				}

				map = VisUI.getSkin().getAll(VisTextButton.VisTextButtonStyle.class);
				if (map != null) {
					tableU.add(new VisLabel("VisTextButton", "table_row_hdr")).colspan(4).grow().row();
					i = 0;
					for (ObjectMap.Entry entry : map.entries()) {
						VisTextButton cb = new VisTextButton((String) entry.key, (VisTextButton.VisTextButtonStyle) entry.value);
						i = addUiExample(tableU, cb, i);
					}
					tableU.row();
				}

				map = VisUI.getSkin().getAll(TextButton.TextButtonStyle.class);
				if (map != null) {
					tableU.add(new VisLabel("TextButton", "table_row_hdr")).colspan(4).grow().row();
					i = 0;
					for (ObjectMap.Entry entry : map.entries()) {
						TextButton cb = new TextButton((String) entry.key, (TextButton.TextButtonStyle) entry.value);
						i = addUiExample(tableU, cb, i);
					}
					tableU.row();
				}

				map = VisUI.getSkin().getAll(Button.ButtonStyle.class);
				if (map != null) {
					tableU.add(new VisLabel("Button", "table_row_hdr")).colspan(4).grow().row();
					i = 0;
					for (ObjectMap.Entry entry : map.entries()) {
						// Button takes no text, so a label with the style name is added as its
						// child.
						Button cb = new Button((Button.ButtonStyle) entry.value);
						cb.add(new VisLabel((String) entry.key));
						i = addUiExample(tableU, cb, i);
					}
					tableU.row();
				}

				map = VisUI.getSkin().getAll(Slider.SliderStyle.class);
				if (map != null) {
					tableU.add(new VisLabel("Slider", "table_row_hdr")).colspan(4).grow().row();
					i = 0;
					for (ObjectMap.Entry entry : map.entries()) {
						// Each sample is a vertical slider from 0 to 100 in steps of 1.
						Slider sl = new Slider(0, 100, 1, true, (Slider.SliderStyle) entry.value);
						i = addUiExample(tableU, sl, i);
					}
					tableU.row();
				}

				map = VisUI.getSkin().getAll(VisImageButton.VisImageButtonStyle.class);
				if (map != null) {
					tableU.add(new VisLabel("VisImageButton", "table_row_hdr")).colspan(4).grow().row();
					i = 0;
					for (ObjectMap.Entry entry : map.entries()) {
						// Image buttons and separators carry no label, so their samples show the
						// style alone.
						VisImageButton cb = new VisImageButton((VisImageButton.VisImageButtonStyle) entry.value);
						i = addUiExample(tableU, cb, i);
					}
					tableU.row();
				}

				map = VisUI.getSkin().getAll(Separator.SeparatorStyle.class);
				if (map != null) {
					tableU.add(new VisLabel("Separator", "table_row_hdr")).colspan(4).grow().row();
					i = 0;
					for (ObjectMap.Entry entry : map.entries()) {
						Separator cb = new Separator((Separator.SeparatorStyle) entry.value);
						i = addUiExample(tableU, cb, i);
					}
					tableU.row();
				}

				map = VisUI.getSkin().getAll(LinkLabel.LinkLabelStyle.class);
				if (map != null) {
					tableU.add(new VisLabel("LinkLabel", "table_row_hdr")).colspan(4).grow().row();
					i = 0;
					for (ObjectMap.Entry entry : map.entries()) {
						LinkLabel cb = new LinkLabel((String) entry.key, (LinkLabel.LinkLabelStyle) entry.value);
						i = addUiExample(tableU, cb, i);
					}
					tableU.row();
				}

				map = VisUI.getSkin().getAll(Label.LabelStyle.class);
				if (map != null) {
					tableU.add(new VisLabel("Label", "table_row_hdr")).colspan(4).grow().row();
					i = 0;
					for (ObjectMap.Entry entry : map.entries()) {
						Label cb = new Label((String) entry.key, (Label.LabelStyle) entry.value);
						i = addUiExample(tableU, cb, i);
					}
					tableU.row();
				}

				VisScrollPane scrollPane = new VisScrollPane(tableU);
				// The viewport is fixed at 1080 by 560, and the table scrolls inside it.
				mainTable.add(scrollPane).size(1080, 560);
			}
		});
	}

	/**
	 * Adds the actor at width 280 without stretching it to fill the cell, counts it, and ends the
	 * row at the third widget. For example, called with i = 2, i becomes 3, row() is called and 0
	 * is returned; called with i = 0, it returns 1 and the next widget shares the row.
	 */
	private int addUiExample(Table tableU, Actor actor, int i) {
		tableU.add(actor).width(280).fill(false);
		i++;
		if (i >= 3) {
			tableU.row();
			i = 0;
		}
		return i;
	}
}
