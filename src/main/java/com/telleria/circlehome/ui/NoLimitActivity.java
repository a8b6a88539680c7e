package com.telleria.circlehome.ui;

/**
 * An activity whose background threshold is effectively unlimited.
 */
public abstract class NoLimitActivity extends FadeTransitionActivity
{
	// Set by screens that start a camera capture; false while only still photos are taken.
	protected boolean videoRecord = false;

	@Override
	protected int getBackgroundThresholdMs()
	{
		// Integer.MAX_VALUE milliseconds is about 24.8 days, so the threshold is never reached in
		// practice.
		return Integer.MAX_VALUE;
	}
}
