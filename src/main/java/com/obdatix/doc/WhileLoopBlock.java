/*
 * When evaluated, repeats its children while its condition holds against the SQL session,
 * rendering each pass into a new Element2. Passes stack vertically for direction 0 and
 * horizontally for direction 1. Direction 2 pins the container at the origin and places no passes.
 * The totals come from the autosized container in auto modes, and otherwise from the stacked
 * offset or the fixed size. The condition and templateAttrs travel through the attribute map.
 */
package com.obdatix.doc;

import com.hg.sql.SqlSession;
import com.talvezo.util.AttrUtil;
import com.talvezo.util.HgException;

import java.util.HashMap;

public class WhileLoopBlock extends LoopBlock {
	public WhileLoopBlock(XDoc doc, HashMap att) {
		super(doc, att);		
	}
	
	public WhileLoopBlock(XDoc doc) {
		super(doc);
	}

	protected void initIdentity() {
		super.initIdentity();
		this.bodyText = "while";
		this.condition = "1=2";
	}

	public DocNode evaluate(SqlSession ps) throws HgException {
		// index is 0 while the container's attributes are evaluated, then counts passes from 1,
		// and is exposed through getProperty("i").
		index = 0;
		Element2 retBlock = new Element2(DocEngine.getResultDoc(ps), getAttMap());
		evaluateAttributes(ps, retBlock);
		if (direction == 2) {
			retBlock.x = 0;
			retBlock.y = 0;
		}
		int offset = 0;
		index = 1;
		int loopCount = 0;
		while (DocEngine.evalCondition(ps, condition)) {
			Element2 block = new Element2(DocEngine.getResultDoc(ps), getAttMap());
			// A block named "rows" yields passes named "rows_1", "rows_2" and so on.
			block.name = new StringBuffer(String.valueOf(name)).append("_").append(index).toString();
			evaluateAttributes(ps, block);

			renderChildrenInto(ps, block);

			block.autoSize();
			if (direction == 0) {
				block.y = offset;
				block.x = 0;
				// Blocks of height 20 and 30 land at y 0 and 20, leaving offset at 50.
				offset += block.height;
			} else if (direction == 1) {
				block.x = offset;
				block.y = 0;
				offset += block.width;
			}
			retBlock.children.add(block);
			index++;
			// Receives the count before it is incremented, so the first pass passes 0.
			DocEngine.checkLoopLimit(loopCount++);
		}
		retBlock.autoSize();
		if (sizeMode == "autoheight" || sizeMode == "autosize") {
			totalHeight = retBlock.height;
		} else {
			if (direction == 0) {
				totalHeight = offset;
			} else {
				totalHeight = height;
			}
		}

		if (sizeMode == "autowidth" || sizeMode == "autosize") {
			totalWidth = retBlock.width;
		} else {
			if (direction == 1) {
				totalWidth = offset;
			} else {
				totalWidth = width;
			}
		}
		
		return retBlock;
	}

	public Object getProperty(String propName) {
		if (propName.equalsIgnoreCase("i"))
			return new Long(index);
		else
			return super.getProperty(propName);
	}
	
	public void setAttMap(HashMap att) {
		super.setAttMap(att);
		condition = AttrUtil.getString(att, "condition", condition);
	}

	public HashMap getAttMap() {
		HashMap att = super.getAttMap();
		att.put("condition", condition);
		// templateAttrs go in last, so their keys override, condition included.
		att.putAll(templateAttrs);
		return att;
	}

	public Object clone() {
		return new WhileLoopBlock(doc, getAttMap());		
	}

	public String condition;
}
