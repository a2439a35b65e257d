/*
 * Holds the sort order chosen for the library, with an optional label. Equality compares only the
 * sort type, so settings that differ only in label count as equal, and clone gives a shallow copy.
 */
package com.evsanor.pressreader.android.mylibrary;

public final class SortSettings implements Cloneable {

	public enum SortType {
		IssueDate,
		OrderDate,
		Alphabet
	}

	public SortType sortType = SortType.OrderDate;
	public String label;
	
	public SortSettings(final SortType aSortType) {
		sortType = aSortType;
	}
	
	@Override
	public final boolean equals(final Object o) {
		if (!(o instanceof SortSettings)) {
			return false;
		}
		final SortSettings sortSettings = (SortSettings) o;
		
		return sortType.equals(sortSettings.sortType);
	}
	
	@Override
	public final Object clone() {
		try {
			return super.clone();
		} catch (final Throwable e) {
			e.printStackTrace();
			throw null;
		}
	}
}
