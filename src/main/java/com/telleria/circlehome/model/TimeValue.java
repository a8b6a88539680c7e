/*
 * Immutable pair of a display label and a period count, both fixed at construction; toString joins
 * them as "label=value" for logging.
 */
package com.telleria.circlehome.model;

/**
 * A usage-period choice: its label and how many periods back it is (0 = the current one).
 */
public class TimeValue {
	private final String label;
	private final int value;

	public TimeValue(String label, int value) {
		this.label = label;
		this.value = value;
	}

	public String getLabel() {
		return label;
	}

	public int getValue() {
		return value;
	}

	@Override
	public String toString() {
		return "TimeValue: " + label + "=" + value;
	}
}
