/*
 * Holds a string, a Calendar, an integer priority and a timestamp for one time slot. getType
 * returns the priority field, getName returns the type string, and getCalendar returns the
 * Calendar stored in name.
 */
package com.telleria.circlehome.model;

import java.util.Calendar;

public class TimeSlot {
	private String type;
	private Calendar name;
	private int priority;
	private long timestamp;
	
	public TimeSlot() {
		type = null;
		name = null;
	}
	
	public int getType() {
		return priority;
	}
	public String getName() {
		return type;
	}
	public Calendar getCalendar() {
		return name;
	}
	public void setTimestamp(long l) {
		timestamp = l;
	}
	/**
	 * Leaves priority at 0 and sets the timestamp to -1, while the no-arg constructor leaves the
	 * timestamp at 0.
	 */
	public TimeSlot(String type, Calendar name) {
		this.type = type;
		this.name = name;
		this.timestamp = -1;
	}
	public TimeSlot(String type, Calendar name, int priority) {
		this.type = type;
		this.name = name;
		this.priority = priority;
		this.timestamp = -1;
	}
}
