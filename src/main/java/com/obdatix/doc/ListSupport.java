package com.obdatix.doc;

import javax.swing.JList;
import javax.swing.ToolTipManager;

/**
 * Shared set-up of the designer's lists.
 */
public class ListSupport {
	/** Registers the list for tool tips, so the renderer's tips (document names) show. */
	public static void install(JList list) {
		ToolTipManager.sharedInstance().registerComponent(list);
	}
}
