package com.obdatix.doc;

import com.hg.sql.SqlSession;
import com.talvezo.util.AttrUtil;
import com.talvezo.util.HgException;
import com.talvezo.util.NumberParser;

import java.util.HashMap;

/**
 * A counting loop, tag "for": its content is repeated count times, stacked as direction says;
 * "i" reads the pass number (from 1).
 */
public class CountLoopElement extends LoopBlock {
	/** Number of passes; may be a template. */
	public String count;

	public CountLoopElement(XDoc doc) {
		super(doc);
	}

	public CountLoopElement(XDoc doc, HashMap map) {
		super(doc, map);
	}

	protected void initIdentity() {
		super.initIdentity();
		bodyText = "for";
		count = "1";
	}

	protected DocNode createCopy(XDoc doc) {
		return new CountLoopElement(doc, getAttMap());
	}

	public Object clone() {
		return new CountLoopElement(doc, getAttMap());
	}

	public void setAttMap(HashMap map) {
		super.setAttMap(map);
		count = AttrUtil.getString(map, "count", count);
		extraAttributes.remove("count");
	}

	public HashMap getAttMap() {
		HashMap map = super.getAttMap();
		map.put("count", count);
		map.putAll(templateAttrs);
		return map;
	}

	public DocNode evaluate(SqlSession qp) throws HgException {
		Element2 ret = new Element2(DocEngine.getResultDoc(qp), getAttMap());
		evaluateAttributes(qp, ret);
		int n = NumberParser.parseInt((Object) DocEngine.renderText(qp, count), 0);
		int offset = 0;
		for (index = 1; index <= n; index++) {
			Element2 block = new Element2(DocEngine.getResultDoc(qp), getAttMap());
			block.name = name + "_" + index;
			evaluateAttributes(qp, block);
			renderChildrenInto(qp, block);
			block.autoSize();
			if (direction == VERTICAL) {
				block.x = 0;
				block.y = offset;
				offset += block.height;
			} else if (direction == HORIZONTAL) {
				block.x = offset;
				block.y = 0;
				offset += block.width;
			}
			ret.children.add(block);
			DocEngine.checkLoopLimit(index - 1);
		}
		ret.autoSize();
		totalHeight = direction == VERTICAL ? offset : ret.height;
		totalWidth = direction == HORIZONTAL ? offset : ret.width;
		return ret;
	}
}
