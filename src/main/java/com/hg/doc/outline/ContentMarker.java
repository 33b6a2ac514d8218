package com.hg.doc.outline;

import java.util.ArrayList;

/**
 * A grouping entry of the outline ("属性", "字段", "行"...) over a ready list of child nodes.
 */
public class ContentMarker extends BaseItem {
	private ArrayList nodes;

	public ContentMarker(String label, ArrayList nodes) {
		super(label);
		this.nodes = nodes;
	}

	public ArrayList children() {
		return nodes;
	}
}
