package com.obdatix.doc;

import java.util.ArrayList;

/**
 * An outline entry of a laid-out document (XDoc.heads): the heading paragraph, its title, level,
 * page and place on the page, and the entries of deeper levels.
 */
public class Heading {
	public Paragraph2 node;
	public String title;
	public int level;
	/** Page index, from 0. */
	public int page;
	public int x;
	public int y;
	/** Heading entries of the next levels. */
	public ArrayList children = new ArrayList();

	public Heading(Paragraph2 node, int page, int x, int y) {
		this.node = node;
		this.title = node.getText();
		this.level = node.heading;
		this.page = page;
		this.x = x;
		this.y = y;
	}

	public String getTitle() {
		return title;
	}

	public String toString() {
		return title;
	}
}
