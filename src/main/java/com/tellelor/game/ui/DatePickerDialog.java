/*
 * Dialog titled with the given message that edits one date in a DateField. OK hands the field's
 * date to the callback and DELETE hands it null, which DatePicker then shows as its message text.
 */
package com.tellelor.game.ui;

import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.tellelor.game.callback.ArgCallback;
import com.tellelor.game.callback.Callback;
import com.kotcrab.vis.ui.widget.DateField;

import java.util.Date;

public class DatePickerDialog extends AppDialog {

	private DateField editDateField;
	private ArgCallback<Date> argCallback;

	public DatePickerDialog(String message,Date date,ArgCallback<Date> argCallback) {
		super(message,true);
		editDateField = new DateField();
		// The field is built here so that createUI can place it.
		editDateField.setDate(date);
		this.argCallback = argCallback;
	}

	@Override
	protected void createUI(Table content) {
		
		content.add(editDateField);
		
		addButton("OK", 1, new Callback() {
			@Override
			public void call() throws Exception {
				argCallback.call(editDateField.getDate());
			}
		});
		
		addButton("DELETE", 0, new Callback() {
			@Override
			public void call() throws Exception {
				argCallback.call(null);
			}
		});
		
	}

}
