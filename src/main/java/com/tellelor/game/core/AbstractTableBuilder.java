/*
 * Builds the dialogs for creating and configuring a game table. The creation form starts with a
 * bet select box named "betAmt", and subclasses add controls whose actor names match
 * getAttrNames(). When the create button is pressed, extractAttrs reads each named control back
 * into a map and sends it with the chosen bet index to zone.createTable. The configuration form
 * shows current values as read-only fields. Subclasses supply createTable and may override
 * getAttrNames and getAttrDesc.
 */
package com.tellelor.game.core;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.utils.Array;
import com.tellelor.game.App;
import com.tellelor.game.CPlayer;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.place.Place;
import com.tellelor.game.ui.AppDialog;
import com.tellelor.game.ui.SelectBoxItem;
import com.tellelor.util.StringUtil;
import com.kotcrab.vis.ui.widget.VisTextField;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public abstract class AbstractTableBuilder {
	protected Zone zone;
	
	public AbstractTableBuilder(Zone zone) {
		this.zone=zone;
	}
	
	/**
	 * Finds the control by actor name, so every form control must be named after its attribute.
	 * Select boxes are assumed to hold SelectBoxItem entries and yield the item's value as a
	 * string, and text fields yield their text. Any other actor kind, or no actor with that name,
	 * gives null.
	 */
	public String extractAttr(Table contentTable, String attrName) {
		Actor formElem=contentTable.findActor(attrName);
		
		if(formElem instanceof SelectBox) {
			return String.valueOf(((SelectBoxItem)((SelectBox<?>)formElem).getSelected()).getValue());
		}else if(formElem instanceof TextField) {
			return ((TextField)formElem).getText();
		}else if(formElem instanceof VisTextField) {
			return ((VisTextField)formElem).getText();
		}else {
			return null;
		}
	}
	
	/**
	 * Attributes whose control is not on the form come back null and are skipped, so the map holds
	 * only attributes the form shows.
	 */
	public void fillAttrs(Table contentTable, Map<String, String> attrs) {
		for(String attrName: getAttrNames()) {
			String val=extractAttr(contentTable, attrName);
			if(val!=null) {
				attrs.put(attrName, val);
			}
		}
	}
	
	/**
	 * Empty by default, so the base form submits no extra attributes; subclasses return the names
	 * of their own controls here.
	 */
	protected LinkedList<String> getAttrNames() {
		return new LinkedList<>();
	}
	
	public Map<String, String> extractAttrs(Table contentTable) {
		HashMap<String, String> attrs=new HashMap<>();
		fillAttrs(contentTable, attrs);
		return attrs;
	}
	
	public abstract AbstractGameTable createTable(String roomId, Place place);
	
	/**
	 * Each item's value is its index into zone.betAmounts, not the amount, e.g. with amounts 100
	 * and 500 the second entry has value 1 and reads as formatted 500 followed by the localized
	 * currency unit.
	 */
	public void fillCreationFormElements(Table contentTable) {
		Array<SelectBoxItem> values=new Array<>();
		String i18ncur=App.getString("MONEY_UNIT."+App.getCPlayer().getCurrency());
		for(int i=0; i<zone.betAmounts.size(); i++) {
			values.add(new SelectBoxItem(StringUtil.formatMoney(zone.betAmounts.get(i).intValue()) +" "+i18ncur, i));
		}
		
		SelectBox<SelectBoxItem> ipBetAmt=App.createSelectBox(values, 3);
		ipBetAmt.setName("betAmt");
		App.addInputControl(contentTable, "BET_AMT", ipBetAmt, 360, 60).row();
	}
	
	/**
	 * Identity by default; addSelectBoxAttr and addLabelAttr pass stored values through it to get
	 * display text.
	 */
	public String getAttrDesc(String attrName, String attrVal) {
		return attrVal;
	}
	
	public void showCreationForm(final String roomId, final Callback callback) {
		App.showDialog(new AppDialog(App.getString("CREATE_TABLE"), false) {
			@Override
			protected void createUI(final Table contentTable) {
				fillCreationFormElements(contentTable);
				addButton("CREATE_TABLE", 1, new Callback() {
					@Override
					public void call() {
						Table contentTable=getContentTable();
						@SuppressWarnings("unchecked")
						SelectBox<SelectBoxItem> ipBetAmt=(SelectBox<SelectBoxItem>)contentTable.findActor("betAmt");
						// With no bet box on the form the button does nothing; otherwise the
						// selected index is narrowed to byte for zone.createTable.
						if(ipBetAmt==null) return;
						int betAmtId=(int)ipBetAmt.getSelected().getValue();
						Map<String, String> attrs=extractAttrs(contentTable);
						
						try {
							zone.createTable(roomId, (byte)betAmtId, attrs, callback);
						}catch(Exception e) {
							App.handleException(e);
						}
					}
				});
				addButton("CANCEL", 0, null);
			}
		});
	}
	
	/**
	 * Shows the amount at the player's current table bet index as a read-only field; unlike the
	 * creation form, the raw number is appended without StringUtil.formatMoney.
	 */
	public void fillConfigurationFormElements(Table contentTable, AbstractGameTable table) {
		CPlayer cplayer=App.getCPlayer();
		table.currentPlayerIsTableOwner();
		
		int currency=App.getCPlayer().getCurrency();
		String betAmt=zone.betAmounts.get(cplayer.getTableBetAmtId())+" "+App.getString("MONEY_UNIT."+currency);
		VisTextField betAmountField=new VisTextField(betAmt);
		betAmountField.setName("betAmt");
		betAmountField.setReadOnly(true);
		App.addInputControl(contentTable, "BET_AMT", betAmountField, 360, 60).row();
	}
	
	public void showConfigurationForm(AbstractGameTable table) {
		App.showDialog(new AppDialog(App.getString("TABLE_CONFIG"), false) {
			@Override
			protected void createUI(Table contentTable) {
				fillConfigurationFormElements(contentTable, table);
			}
		});
	}
	
	/**
	 * Builds each label through getAttrDesc, e.g. values {2, 4} give labels getAttrDesc(attrName,
	 * "2") and getAttrDesc(attrName, "4").
	 */
	protected void addSelectBoxAttr(Table contentTable, int[] availableValues, String attrName, String labelText, int vertexCount) {
		String[] descs=new String[availableValues.length];
		for(int i=0; i<availableValues.length; i++) {
			descs[i]=getAttrDesc(attrName, String.valueOf(availableValues[i]));
		}
		addSelectBoxAttr(contentTable, availableValues, descs, attrName, labelText, vertexCount);
	}
	
	/**
	 * descs must be at least as long as availableValues; the box is named attrName so extractAttr
	 * can read it back.
	 */
	protected void addSelectBoxAttr(Table contentTable, int[] availableValues, String[] descs, String attrName, String labelText, int vertexCount) {
		Array<SelectBoxItem> values=new Array<>();
		for(int i=0; i<availableValues.length; i++) {
			values.add(new SelectBoxItem(descs[i], availableValues[i]));
		}
		
		SelectBox<SelectBoxItem> ipMode=App.createSelectBox(values, vertexCount);
		ipMode.setName(attrName);
		App.addInputControl(contentTable, labelText, ipMode, 360, 60).row();
	}
	
	/**
	 * Takes the value from the current player's table attributes; when there is none the row is
	 * not added, and extractAttr then yields null for that name.
	 */
	protected void addLabelAttr(Table contentTable, String attrName, String labelText) {
		CPlayer cplayer=App.getCPlayer();
		cplayer.getTableAttrs();
		String attrVal=App.getCPlayer().getTableAttrs().get(attrName);
		if(attrVal==null) return;
		
		VisTextField valText=new VisTextField(getAttrDesc(attrName, attrVal));
		valText.setName(attrName);
		valText.setReadOnly(true);
		App.addInputControl(contentTable, labelText, valText, 360, 60).row();
	}
}
