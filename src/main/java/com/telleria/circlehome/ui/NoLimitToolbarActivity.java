/*
 * Toolbar activity whose getBackgroundThresholdMs returns Integer.MAX_VALUE.
 */
package com.telleria.circlehome.ui;

public abstract class NoLimitToolbarActivity extends ToolbarBaseActivity
{
	@Override
	protected int getBackgroundThresholdMs()
	{
		return Integer.MAX_VALUE;
	}
}
