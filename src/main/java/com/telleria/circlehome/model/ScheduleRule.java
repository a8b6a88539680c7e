/*
 * Value object for one schedule rule: a bed time, a time limit or just a title, together with a
 * profile type, a subtype, an enabled flag and a priority. Each instance gets its own random UUID
 * string as its id from the initializer block. That block runs before every constructor body,
 * including the chained no-arg one.
 */
package com.telleria.circlehome.model;

import java.util.UUID;

/**
 * Information that describes a schedule for Circle device profiles
 *
 */
public class ScheduleRule {
	String title;
	int type;
	BedTimeInfo bedTime;
	TimeLimitInfo timeLimit;
	int subtype;
	/**
	 * New rules start disabled with priority 1 until setEnabled or setPriority changes them.
	 */
	boolean enabled = false;
	int priority = 1;
	String id;

	{
		this.id = UUID.randomUUID().toString();
	}

	public ScheduleRule() {
		
	}
	public BedTimeInfo getBedTime() {
		return this.bedTime;
	}
	
	public TimeLimitInfo getTimeLimit() {
		return this.timeLimit;
	}
	
	public String getId() {
		return this.id;
	}
	
	public int getType() {
		return this.type;
	}

	public boolean isEnabled() {
		return enabled;
	}
	
	public void setPriority(int priority) {
		this.priority = priority;
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	/**
	 * Builds text such as "type: 2 title: Night", adding the title, bedtime and time limit parts
	 * only when each one is non-null.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("type: ");
		sb.append(getType());
		if (title != null) {
			sb.append(" title: ");
			sb.append(title);
		}
		if (bedTime != null) {
			sb.append(" bedtime: ");
			sb.append(bedTime.toString());
		}
		if (timeLimit != null) {
			sb.append(" time limit: ");
			sb.append(this.timeLimit.toString());
		}
		String s = new String(sb);
		return s;
	}

	/**
	 * Same as the three-argument bed time constructor with a subtype of 0.
	 */
	public ScheduleRule(BedTimeInfo bedTime, int profileType) {
		this();
		this.bedTime = bedTime;
		this.timeLimit = null;
		this.type = profileType;
		this.subtype = 0;
	}
	
	public ScheduleRule(BedTimeInfo bedTime, int subtype, int profileType) {
		this();
		this.bedTime = bedTime;
		this.timeLimit = null;
		this.subtype = subtype;
		this.type = profileType;
	}
	
	public ScheduleRule(TimeLimitInfo timeLimit, int subtype, int profileType) {
		this();
		this.bedTime = null;
		this.timeLimit = timeLimit;
		this.subtype = subtype;
		this.type = profileType;
	}
	
	/**
	 * Leaves bedTime and timeLimit null, so toString shows only the type and the title.
	 */
	public ScheduleRule(String title, int profileType) {
		this();
		this.title = title;
		this.type = profileType;
		this.subtype = 0;
	}
}
