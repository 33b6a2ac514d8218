package com.obdatix.doc;

import com.hg.sql.SqlSession;
import com.talvezo.util.AttrUtil;
import com.talvezo.util.HgException;

import java.util.HashMap;

/**
 * A conditional block, tag "if": its content goes into the result only when the condition holds.
 * tarType "content" or "text" puts the content inline in place of the box.
 */
public class ConditionElement extends Element2 {
	public String condition;
	public String tarType;

	public ConditionElement(XDoc doc) {
		super(doc);
	}

	public ConditionElement(XDoc doc, HashMap map) {
		super(doc, map);
	}

	protected void initIdentity() {
		super.initIdentity();
		bodyText = "if";
		condition = "true";
		tarType = "rect";
		lineColor = null;
	}

	protected DocNode createCopy(XDoc doc) {
		return new ConditionElement(doc, getAttMap());
	}

	public Object clone() {
		return new ConditionElement(doc, getAttMap());
	}

	public void setAttMap(HashMap map) {
		super.setAttMap(map);
		condition = AttrUtil.getString(map, "condition", condition);
		tarType = AttrUtil.getString(map, "tarType", tarType);
		extraAttributes.remove("condition");
		extraAttributes.remove("tarType");
	}

	public HashMap getAttMap() {
		HashMap map = super.getAttMap();
		map.put("condition", condition);
		map.put("tarType", tarType);
		map.putAll(templateAttrs);
		return map;
	}

	/** A box with the evaluated content when the condition holds, else null. */
	public DocNode evaluate(SqlSession qp) throws HgException {
		if (!DocEngine.evalCondition(qp, condition)) {
			return null;
		}
		Element2 result = new Element2(DocEngine.getResultDoc(qp), getAttMap());
		evaluateAttributes(qp, result);
		renderChildrenInto(qp, result);
		return result;
	}
}
