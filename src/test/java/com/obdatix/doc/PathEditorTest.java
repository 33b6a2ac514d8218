package com.obdatix.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PathEditorTest {
	@Test
	public void pathTextRoundTripsAndReverses() {
		PathEditor editor = new PathEditor();
		editor.setPathData("m 0,0 l 10,0 l 10,10 x");
		assertEquals("m 0,0 l 10,0 l 10,10 x", editor.toPathData());
		editor.reversePath();
		assertEquals("m 10,10 l 10,0 l 0,0 x", editor.toPathData());
	}

	@Test
	public void segmentsTurnCurvedAndBack() {
		PathEditor editor = new PathEditor();
		editor.setPathData("m 0,0 l 30,0 l 30,30");
		editor.setPathCurved(true);
		assertTrue(editor.toPathData(), editor.toPathData().startsWith("m 0,0 c 10,0,20,0,30,0 c "));
		editor.setPathCurved(false);
		assertEquals("m 0,0 l 30,0 l 30,30", editor.toPathData());
	}
}
