/*
 * A small working replacement of the maker's embedded data/SQL engine (com.hg.sql), which no
 * package registry serves. Written from its callers in this code base: only the members they use.
 */
package com.hg.sql.func;

import com.hg.sql.SqlParams;
import com.hg.sql.SqlSession;
import com.hg.sql.TextLine;
import com.talvezo.util.HgException;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The base of the functions registered in {@link com.hg.sql.FuncRegistry}. A subclass declares
 * its parameters in defParams (and minParam/maxParam; maxParam defaults to the number declared)
 * and computes its value in calculate from the arguments keyed by parameter name. The engine sets
 * the session, the expression scope and the bound row before each call: data is a RowSet with
 * the row at rowIndex when dataStyle is 2, otherwise a Row (or null when no row is bound).
 */
public abstract class Function {
	protected int minParam;

	protected int maxParam = -1;

	protected ArrayList defParams = new ArrayList();

	protected SqlSession conn;

	protected SqlParams blkExp;

	protected Object data;

	protected int dataStyle;

	protected int rowIndex;

	protected abstract Object calculate(HashMap params) throws HgException;

	/**
	 * Checks the argument count, maps the positional arguments onto the parameter names
	 * (VARCHAR parameters get the text of the value, BOOLEAN ones a Boolean; null arguments are
	 * left out) and calculates.
	 */
	public Object call(String name, List args, SqlSession conn, SqlParams blkExp, Object data,
			int dataStyle, int rowIndex) throws HgException {
		int max = maxParam < 0 ? defParams.size() : maxParam;
		if (args.size() < minParam || args.size() > max) {
			throw new HgException(name + " takes " + minParam + ".." + max + " arguments, not "
					+ args.size());
		}
		this.conn = conn;
		this.blkExp = blkExp;
		this.data = data;
		this.dataStyle = dataStyle;
		this.rowIndex = rowIndex;
		HashMap params = new HashMap();
		for (int i = 0; i < args.size(); i++) {
			TextLine def = (TextLine) defParams.get(i);
			Object v = args.get(i);
			if (v != null && def.type == Types.VARCHAR && !(v instanceof String)) {
				v = v instanceof Double && ((Double) v).doubleValue() == Math.rint(((Double) v).doubleValue())
						? String.valueOf(((Double) v).longValue()) : v.toString();
			} else if (v != null && def.type == Types.BOOLEAN && !(v instanceof Boolean)) {
				v = Boolean.valueOf(v instanceof Number ? ((Number) v).doubleValue() != 0
						: v.toString().trim().equalsIgnoreCase("true"));
			}
			if (v != null) {
				params.put(def.name, v);
			}
		}
		return calculate(params);
	}
}
