package com.hg.xdoc;

import java.awt.Component;

/**
 * Plug-in data source selector of the designer (class names in doc.xDataSelector): one tab of
 * the data source dialog.
 */
public interface XDataSelector {
	/** The tab title. */
	String getName();

	/** The component shown in the tab. */
	Component getViewComp();

	/** The selected data source text, null when nothing valid is selected. */
	String getSelect();
}
