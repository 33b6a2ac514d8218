package com.obdatix.doc;

import javax.swing.JTree;
import javax.swing.ToolTipManager;

/**
 * Shared set-up of the designer's trees after they get a new root.
 */
public class TreeHelper {
	/** Shows the first level under the new root and registers the tree for tool tips. */
	public static void apply(JTree tree) {
		tree.expandRow(0);
		ToolTipManager.sharedInstance().registerComponent(tree);
	}
}
