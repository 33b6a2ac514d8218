/*
 * Drag source for components: a drag exports the component's name under DragUtil.compTypeFlavor,
 * and only copying is offered.
 */
package com.obdatix.doc;

import com.hg.swing.MultiTransferable;

import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

class DocTransferHandler extends TransferHandler {
	protected Transferable createTransferable(JComponent c) {
		String cmd = c.getName();
		return new MultiTransferable(cmd, DragUtil.compTypeFlavor);
	}

	public int getSourceActions(JComponent c) {
		return COPY;
	}
}
