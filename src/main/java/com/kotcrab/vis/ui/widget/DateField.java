/*
 * A scene2d date picker built from three select boxes for day, month and year, backed by one
 * shared Calendar. The constructor fills fixed year and month lists, lays the boxes out in a row,
 * then calls updateUI to show the calendar's date. A listener on the month and year boxes rebuilds
 * the day list through updateDaySelector, which moves the shared calendar to day 1 of the chosen
 * month. getDate and setDate read and write the selection through that same calendar.
 */
package com.kotcrab.vis.ui.widget;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.utils.Array;
import com.tellelor.game.App;
import com.tellelor.game.ui.SelectBoxItem;

import java.util.Calendar;
import java.util.Date;

public class DateField extends VisTable {

    /**
     * Read once, when the class loads; the default range runs from 90 years before it to 10 after,
     * giving 101 year items.
     */
    private static final int CURRENT_YEAR = Calendar.getInstance().get(Calendar.YEAR);

    private final VisSelectBox<SelectBoxItem> daySelector = new VisSelectBox<SelectBoxItem>();
    private final VisSelectBox<SelectBoxItem> monthSelector = new VisSelectBox<SelectBoxItem>();
    private final VisSelectBox<SelectBoxItem> yearSelector = new VisSelectBox<SelectBoxItem>();

    private Array<SelectBoxItem> monthItems;
    private Array<SelectBoxItem> yearItems;
    private Array<SelectBoxItem> dayItems;

    private Calendar calendar;

    public DateField() {
        this(null);
    }

    public DateField(Date date) {
        this(date, CURRENT_YEAR - 90, CURRENT_YEAR + 10);
    }

    public DateField(Date date, int fromYear, int toYear) {
        calendar  = Calendar.getInstance();
        if(date != null){
            calendar.setTime(date);
        }
        yearItems = new Array<SelectBoxItem>();

        for (int y = fromYear; y <= toYear; ++y) {
            yearItems.add(new SelectBoxItem(String.valueOf(y), y));
        }

        monthItems = new Array<SelectBoxItem>();
        // Values 0 to 11 match Calendar.MONTH, which is zero-based, so they can be passed straight
        // to calendar.set.
        for (int m = 0; m <= 11; ++m) {
            SelectBoxItem item = new SelectBoxItem(App.getString("MONTH." + m), m);
            monthItems.add(item);
        }

        defaults().space(12);
        add(daySelector).size(120, 60);
        add(monthSelector).size(320, 60);
        add(yearSelector).size(160, 60);

        monthSelector.setItems(monthItems);
        yearSelector.setItems(yearItems);

        // Called before the listener is attached, so the selections made here do not trigger it.
        updateUI();

        // Rebuild the day list whenever month or year changes
        ChangeListener listener = new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                updateDaySelector();
            }
        };

        monthSelector.addListener(listener);
        yearSelector.addListener(listener);
    }

    private void updateUI(){
        int year  = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day   = calendar.get(Calendar.DATE);
        monthSelector.setSelected(findItem(month, monthItems));
        yearSelector.setSelected(findItem(year, yearItems));
        updateDaySelector();
        // The day is selected only after the day list is rebuilt for the chosen month; findItem
        // returns null when no item matches.
        daySelector.setSelected(findItem(day, dayItems));
    }

    /**
     * Compares boxed values with equals, so value is autoboxed to an Integer and matched by
     * number.
     */
    private static SelectBoxItem findItem(int value, Array<SelectBoxItem> items){
        for(SelectBoxItem item : items){
            if(item.getValue().equals(value)){
                return item;
            }
        }
        return null;
    }

    private void updateDaySelector(){
        int year = (Integer) yearSelector.getSelected().getValue();
        int month = (Integer) monthSelector.getSelected().getValue();

        // Day 1 exists in every month, so getActualMaximum then reads that month's length; for
        // example, February in a leap year gives 29.
        calendar.set(year, month, 1);

        dayItems = new Array<SelectBoxItem>();
        int d1 = calendar.getActualMinimum(Calendar.DATE);
        int d2 = calendar.getActualMaximum(Calendar.DATE);
        for (int d = d1; d <= d2; ++d) {
            dayItems.add(new SelectBoxItem(String.valueOf(d), d));
        }
        // Replaces the whole list each time month or year changes.
        daySelector.setItems(dayItems);
    }

    public Date getDate(){
        int day   = (Integer) daySelector.getSelected().getValue();
        int month = (Integer) monthSelector.getSelected().getValue();
        int year  = (Integer) yearSelector.getSelected().getValue();
        // Only year, month and day are set; the time of day stays whatever the calendar already
        // held.
        calendar.set(year, month, day);
        return calendar.getTime();
    }

    public void setDate(Date date){
        // A null date is ignored and the current selection stays.
        if(date == null) return;
        calendar.setTime(date);
        updateUI();
    }
}
