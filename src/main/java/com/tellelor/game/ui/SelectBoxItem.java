package com.tellelor.game.ui;

/**
 * A select box entry: the box shows the label through toString() and the code reads the value.
 * Items with equal values are equal, so a select box keeps its choice when its items are rebuilt
 * (DateField keeps the chosen day when the month or year changes).
 */
public class SelectBoxItem {
	private final String label;
	private final Object value;

	public SelectBoxItem(String label, Object value) {
		this.label = label;
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof SelectBoxItem && value.equals(((SelectBoxItem) o).value);
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}

	@Override
	public String toString() {
		return label;
	}
}
