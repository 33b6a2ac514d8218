/*
 * Exercises PathEditor's path text: reading it in and writing it back unchanged, reversing the
 * point order, and turning straight segments into cubic curves and back. A Swing case drives
 * ImageEditorDialog through toolbar buttons, found by tooltip, to close and reopen a path. That
 * case is skipped where no display exists.
 */
package com.obdatix.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

public class PathEditorTest {
	@Test
	public void pathTextRoundTripsAndReverses() {
		PathEditor editor = new PathEditor();
		editor.setPathData("m 0,0 l 10,0 l 10,10 x");
		assertEquals("m 0,0 l 10,0 l 10,10 x", editor.toPathData());
		editor.reversePath();
		// Reversing lists the points from last to first and keeps the close mark at the end.
		assertEquals("m 10,10 l 10,0 l 0,0 x", editor.toPathData());
	}

	@Test
	public void segmentsTurnCurvedAndBack() {
		PathEditor editor = new PathEditor();
		editor.setPathData("m 0,0 l 30,0 l 30,30");
		editor.setPathCurved(true);
		// The straight segment 0,0 to 30,0 becomes a cubic with its control points at the thirds,
		// 10,0 and 20,0. On failure the message shows the actual text.
		assertTrue(editor.toPathData(), editor.toPathData().startsWith("m 0,0 c 10,0,20,0,30,0 c "));
		editor.setPathCurved(false);
		// Turning curves off restores the original straight segments exactly.
		assertEquals("m 0,0 l 30,0 l 30,30", editor.toPathData());
	}

	/** In the shape editor, 关闭图形 closes the open path and 开放图形 opens it again. */
	@Test
	public void closeAndOpenButtonsCloseAndOpenThePath() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		final ImageEditorDialog[] dialog = new ImageEditorDialog[1];
		final String[] paths = new String[2];
		// The dialog is built on the event thread, and the invokeAndWait task queued after it runs
		// on that same thread, so the dialog exists before its buttons are looked up.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				dialog[0] = new ImageEditorDialog();
				dialog[0].showWithText("m 0,0 l 30,0 l 30,30");
			}
		});
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				button(dialog[0], "关闭图形").doClick();
				paths[0] = dialog[0].getResult();
				button(dialog[0], "开放图形").doClick();
				paths[1] = dialog[0].getResult();
				dialog[0].dispose();
			}
		});
		assertEquals("m 0,0 l 30,0 l 30,30 x", paths[0]);
		assertEquals("m 0,0 l 30,0 l 30,30", paths[1]);
	}

	/**
	 * Depth-first search of the component tree for the first button whose tooltip equals tip.
	 * Returns null when none matches.
	 */
	private static AbstractButton button(Container c, String tip) {
		for (Component k : c.getComponents()) {
			if (k instanceof AbstractButton && tip.equals(((JComponent) k).getToolTipText())) {
				return (AbstractButton) k;
			}
			AbstractButton b = k instanceof Container ? button((Container) k, tip) : null;
			if (b != null) {
				return b;
			}
		}
		return null;
	}
}
