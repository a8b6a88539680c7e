/*
 * Pairs an interface holding every ListAdapter method with wrap(), which turns any implementer
 * into a real ListAdapter by forwarding each call unchanged. The implementer keeps all list state,
 * including its data-set observers, and must notify them itself when its rows change. The wrapper
 * stores nothing but the source.
 */
package com.telleria.circlehome.ui;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * The ListAdapter methods for a class that cannot implement ListAdapter itself: an Activity's
 * getAutofillOptions() clashes with Adapter's. wrap() gives the ListAdapter that a ListView takes.
 */
interface RowListSource {
	/**
	 * The ListView asks for positions 0 to getCount() minus 1, so getView must be able to build
	 * every one of them.
	 */
	int getCount();
	Object getItem(int position);
	long getItemId(int position);
	int getItemViewType(int position);
	View getView(int position, View convertView, ViewGroup parent);
	int getViewTypeCount();
	boolean hasStableIds();
	boolean isEmpty();
	void registerDataSetObserver(DataSetObserver observer);
	void unregisterDataSetObserver(DataSetObserver observer);
	boolean areAllItemsEnabled();
	boolean isEnabled(int position);

	/**
	 * Each call builds a new adapter over the same source, so two wrappers show the same rows and
	 * register observers with the same source.
	 */
	static ListAdapter wrap(final RowListSource source) {
		return new ListAdapter() {
			@Override public int getCount() { return source.getCount(); }
			@Override public Object getItem(int position) { return source.getItem(position); }
			@Override public long getItemId(int position) { return source.getItemId(position); }
			@Override public int getItemViewType(int position) { return source.getItemViewType(position); }
			@Override public View getView(int position, View convertView, ViewGroup parent) { return source.getView(position, convertView, parent); }
			@Override public int getViewTypeCount() { return source.getViewTypeCount(); }
			@Override public boolean hasStableIds() { return source.hasStableIds(); }
			@Override public boolean isEmpty() { return source.isEmpty(); }
			@Override public void registerDataSetObserver(DataSetObserver observer) { source.registerDataSetObserver(observer); }
			@Override public void unregisterDataSetObserver(DataSetObserver observer) { source.unregisterDataSetObserver(observer); }
			@Override public boolean areAllItemsEnabled() { return source.areAllItemsEnabled(); }
			@Override public boolean isEnabled(int position) { return source.isEnabled(position); }
		};
	}
}
