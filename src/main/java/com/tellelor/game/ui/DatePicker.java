/*
 * Button whose label shows the date formatted with formatPattern, or messageText when the date is
 * null. A click opens a DatePickerDialog seeded with the current message and date, and the
 * dialog's answer goes through setDate and then valueChanged. Every setter refreshes the label, so
 * setters can be called in any order.
 */
package com.tellelor.game.ui;

import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.tellelor.game.App;
import com.tellelor.game.callback.ArgCallback;
import com.tellelor.game.callback.Callback;
import com.tellelor.util.StringUtil;
import com.kotcrab.vis.ui.VisUI;
import com.kotcrab.vis.ui.widget.VisLabel;

import java.util.Date;

public class DatePicker extends Button {

	private Date date;
	private String messageText ;
	private String formatPattern = "dd/MM/yyyy";
	private VisLabel label;

	public DatePicker() {
		this(null,"date-picker","date-picker");
	}
	
	public DatePicker( Date date) {
		this(date,"date-picker","date-picker");
	}
	
	public DatePicker( Date date,String buttonStyle,String labelStyle) {
		super(VisUI.getSkin().get(buttonStyle, ButtonStyle.class));
		// The label must exist before setDate below, since updateLabel writes into it.
		label = new VisLabel("",labelStyle);
		add(label).grow();
		setDate(date);
		
		App.addClickCallback(this, new Callback() {
			@Override
			public void call() {
				new DatePickerDialog(getMessageText(), getDate(),new ArgCallback<Date>() {
					@Override
					public void call(Date date) {
						setDate(date);
						// Only an answer from the dialog reaches valueChanged; calling setDate
						// directly does not.
						valueChanged();
					}
				}).show(getStage());
			}
		});
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
		updateLabel();
	}
	
	private String formatValue(Date date) {
		return StringUtil.format(date, formatPattern);
	}
	
	/**
	 * Hook for subclasses; the date it sees is null after the dialog's DELETE button.
	 */
	protected void valueChanged() {
		//NOP
	}

	public String getMessageText() {
		return messageText;
	}

	public void setMessageText(String messageText) {
		this.messageText = messageText;
		updateLabel();
	}
	
	public String getFormatPattern() {
		return formatPattern;
	}

	public void setFormatPattern(String format) {
		this.formatPattern = format;
		updateLabel();
	}

	private void updateLabel() {
		if( date == null ) {
			label.setText(messageText);
		} else {
			label.setText(formatValue(date));
		}
		
	}

	public VisLabel getLabel() {
		return label;
	}
}
