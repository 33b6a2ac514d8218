/*
 * Expands a counting loop into one result box of repeated blocks: from and to are rendered and
 * parsed, then each number in the inclusive range gets its own evaluated copy of the children,
 * placed one after another along direction.
 */
package com.obdatix.doc;

import com.hg.sql.SqlSession;
import com.talvezo.util.AttrUtil;
import com.talvezo.util.HgException;
import com.talvezo.util.NumberParser;

import java.util.HashMap;

/**
 * A counting loop, tag "for": its content is repeated for each number from "from" to "to", stacked
 * as direction says; "i" reads that number.
 */
public class CountLoopElement extends LoopBlock {
	/** First and last number; may be templates. */
	public String from, to;

	public CountLoopElement(XDoc doc) {
		super(doc);
	}

	public CountLoopElement(XDoc doc, HashMap map) {
		super(doc, map);
	}

	protected void initIdentity() {
		super.initIdentity();
		bodyText = "for";
		from = to = "1";
	}

	protected DocNode createCopy(XDoc doc) {
		return new CountLoopElement(doc, getAttMap());
	}

	public Object clone() {
		return new CountLoopElement(doc, getAttMap());
	}

	public void setAttMap(HashMap map) {
		super.setAttMap(map);
		from = AttrUtil.getString(map, "from", from);
		to = AttrUtil.getString(map, "to", to);
		extraAttributes.remove("from");
		extraAttributes.remove("to");
	}

	public HashMap getAttMap() {
		HashMap map = super.getAttMap();
		map.put("from", from);
		map.put("to", to);
		map.putAll(templateAttrs);
		return map;
	}

	public DocNode evaluate(SqlSession qp) throws HgException {
		Element2 ret = new Element2(DocEngine.getResultDoc(qp), getAttMap());
		evaluateAttributes(qp, ret);
		// Unparsable bounds become 0; when start exceeds n, no block is made and ret holds only
		// its evaluated attributes.
		int start = NumberParser.parseInt(DocEngine.renderText(qp, from), 0);
		int n = NumberParser.parseInt(DocEngine.renderText(qp, to), 0);
		int offset = 0;
		// index is the inherited loop counter, set before the children render so that they read
		// the current number.
		for (index = start; index <= n; index++) {
			Element2 block = new Element2(DocEngine.getResultDoc(qp), getAttMap());
			block.name = name + "_" + index;
			evaluateAttributes(qp, block);
			renderChildrenInto(qp, block);
			block.autoSize();
			if (direction == VERTICAL) {
				block.x = 0;
				// Blocks stack by a running offset: heights 10, 20 and 15 for numbers 2 to 4 put
				// them at y 0, 10 and 30, leaving offset 45.
				block.y = offset;
				offset += block.height;
			} else if (direction == HORIZONTAL) {
				block.x = offset;
				block.y = 0;
				offset += block.width;
			}
			ret.children.add(block);
			DocEngine.checkLoopLimit(index - start);
		}
		ret.autoSize();
		// Along the stacking axis the total is the summed offset; across it, the size of the
		// auto-sized result box.
		totalHeight = direction == VERTICAL ? offset : ret.height;
		totalWidth = direction == HORIZONTAL ? offset : ret.width;
		return ret;
	}
}
