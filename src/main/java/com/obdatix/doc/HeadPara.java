package com.obdatix.doc;

import java.util.ArrayList;

/**
 * A heading paragraph in the outline tree the head functions read ("headParas"): its text and
 * the headings of deeper levels under it.
 */
public class HeadPara {
	public String text;
	public int level;
	public Paragraph2 para;
	/** HeadPara entries of the next levels. */
	public ArrayList children = new ArrayList();

	public HeadPara(Paragraph2 para) {
		this.para = para;
		this.level = para.heading;
		this.text = para.getText();
	}

	/** The entry reached by taking index inxs[0] of list, then inxs[1] of its children, and so on. */
	public static HeadPara find(ArrayList list, int[] inxs) {
		HeadPara hp = null;
		for (int i = 0; i < inxs.length; i++) {
			hp = (HeadPara) list.get(inxs[i]);
			list = hp.children;
		}
		return hp;
	}

	/** The outline tree of the heading paragraphs of doc's body. */
	public static ArrayList collect(XDoc doc) {
		ArrayList roots = new ArrayList();
		ArrayList stack = new ArrayList();
		for (int i = 0; i < doc.paraList.size(); i++) {
			Object o = doc.paraList.get(i);
			if (!(o instanceof Paragraph2) || ((Paragraph2) o).heading <= 0) {
				continue;
			}
			HeadPara hp = new HeadPara((Paragraph2) o);
			while (stack.size() > 0 && ((HeadPara) stack.get(stack.size() - 1)).level >= hp.level) {
				stack.remove(stack.size() - 1);
			}
			if (stack.isEmpty()) {
				roots.add(hp);
			} else {
				((HeadPara) stack.get(stack.size() - 1)).children.add(hp);
			}
			stack.add(hp);
		}
		return roots;
	}
}
