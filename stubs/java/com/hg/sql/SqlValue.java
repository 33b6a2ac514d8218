/*
 * A small working replacement of the maker's embedded data/SQL engine (com.hg.sql), which no
 * package registry serves. Written from its callers in this code base: only the members they use.
 */
package com.hg.sql;

import com.hg.data.Field;
import com.hg.data.RowSet;
import com.hg.data.Row;
import com.hg.sql.func.Function;
import com.talvezo.util.HgException;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An expression of the engine, parsed once and evaluated against a session. It knows literals
 * ('text' with '' for a quote and the backslash escapes \n, \r, \t and \x for x, as
 * TextUtils.quote writes them; numbers, null, true, false), names, arithmetic (+ - * / %; + of a
 * non-number concatenates), concatenation (||), comparison (= <> != < > <= >=, is [not] null),
 * logic (and, or, not), the built-in functions nvl, decode, trim, to_int, double and the aggregates
 * count, sum, avg, max, min, dcount (distinct count), link and dlink (the values, or the distinct
 * values, joined by a separator: ',' in a query's group, else ',' unless a third argument gives
 * one), and the functions of {@link FuncRegistry}. A name is a column of the bound row (where
 * the row is an XML node, one "$XPATH" column, a name without a dot is read as xv('./name') reads
 * it: q a child element, @id an attribute), else a variable of the scope ({@link SqlParams}), else
 * whatever {@link #resolver} gives for it (P.x, A.obj.att, ...; $m.title is given as m.title, as
 * DocEngine.renderTemplate gives $p.x = ... to its setValue). case when c then v ... [else e]
 * end gives the value of the first condition that holds (as the designer's 条件属性 write it).
 * <p>
 * The same parser reads the queries of {@link SqlSession#query}: select list with aliases (or *,
 * or a bare "from ..." for all columns), from a table function such as s(name), xs('/path'), hs() or a
 * parenthesized subquery, where, group by and order by [asc|desc]. An aggregate call with one
 * argument sums up the rows of its group; with a RowSet as first argument, as in sum(s(x), f), it
 * sums up the second argument over the rows of that RowSet.
 */
public class SqlValue {
	/** The type code of a RowSet value (the parameter type of table arguments). */
	static final int ROWSET = 9001;

	private static final Set AGGREGATES = new HashSet(Arrays.asList(new String[] { "COUNT", "SUM",
			"AVG", "MAX", "MIN", "DCOUNT", "LINK", "DLINK" }));

	private static final Set RESERVED = new HashSet(Arrays.asList(new String[] { "SELECT", "FROM",
			"WHERE", "GROUP", "ORDER", "BY", "AS", "AND", "OR", "NOT", "IS", "NULL", "ASC", "DESC" }));

	public static FieldAccessor resolver;

	public Object value;

	/** The java.sql.Types code of value; DATE when it is a java.util.Date. */
	public int type = Types.NULL;

	private final SqlParams params;

	private final Node node;

	public SqlValue(SqlParams params, String text) throws HgException {
		this.params = params;
		Parser p = new Parser(text);
		node = p.expr();
		p.expectEnd();
	}

	/**
	 * Evaluates the expression into value and type; session may be null.
	 */
	public void eval(SqlSession session) throws HgException {
		value = node.eval(new Ctx(session, params, null, -1, null));
		type = typeOf(value);
	}

	/** The value with the row at index of set bound (for conditions on stored rows). */
	Object eval(SqlSession session, RowSet set, int index) throws HgException {
		return node.eval(new Ctx(session, params, set, index, null));
	}

	/** Runs the query text sql. */
	static RowSet query(SqlSession session, SqlParams params, String sql) throws HgException {
		Parser p = new Parser(sql);
		Select s = p.query();
		p.expectEnd();
		return s.run(new Ctx(session, params, null, -1, null));
	}

	static int typeOf(Object v) {
		if (v == null) {
			return Types.NULL;
		} else if (v instanceof String) {
			return Types.VARCHAR;
		} else if (v instanceof Long) {
			return Types.BIGINT;
		} else if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
			return Types.INTEGER;
		} else if (v instanceof Double || v instanceof Float) {
			return Types.DOUBLE;
		} else if (v instanceof BigDecimal) {
			return Types.DECIMAL;
		} else if (v instanceof Boolean) {
			return Types.BOOLEAN;
		} else if (v instanceof java.sql.Timestamp) {
			return Types.TIMESTAMP;
		} else if (v instanceof Date) {
			return Types.DATE;
		} else if (v instanceof RowSet) {
			return ROWSET;
		}
		return Types.OTHER;
	}

	/** The truth of a value: a Boolean, a non-zero number, or the text "true". */
	static boolean truth(Object v) {
		if (v instanceof Boolean) {
			return ((Boolean) v).booleanValue();
		} else if (v instanceof Number) {
			return ((Number) v).doubleValue() != 0;
		}
		return v != null && v.toString().trim().equalsIgnoreCase("true");
	}

	/** The text of a value: "" for null, whole doubles without ".0". */
	static String text(Object v) {
		if (v == null) {
			return "";
		} else if (v instanceof Double && ((Double) v).doubleValue() == Math.rint(((Double) v).doubleValue())
				&& !((Double) v).isInfinite()) {
			return String.valueOf(((Double) v).longValue());
		}
		return v.toString();
	}

	/** The number a value stands for, or null when it is none (null, "", other text). */
	static Number num(Object v) {
		if (v instanceof Number) {
			return (Number) v;
		} else if (!(v instanceof String)) {
			return null;
		}
		String s = ((String) v).trim();
		try {
			return s.matches("[-+]?\\d{1,18}") ? (Number) Long.valueOf(s) : Double.valueOf(s);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static boolean integral(Number n) {
		return n instanceof Long || n instanceof Integer || n instanceof Short || n instanceof Byte;
	}

	private static boolean empty(Object v) {
		return v == null || "".equals(v);
	}

	/** Orders two non-null values: as numbers when one is a number and both read as one. */
	static int compare(Object a, Object b) {
		if (a instanceof Date && b instanceof Date) {
			return ((Date) a).compareTo((Date) b);
		}
		if (a instanceof Number || b instanceof Number) {
			Number x = num(a), y = num(b);
			if (x != null && y != null) {
				return integral(x) && integral(y) ? Long.compare(x.longValue(), y.longValue())
						: Double.compare(x.doubleValue(), y.doubleValue());
			}
		}
		if (a instanceof Boolean || b instanceof Boolean) {
			return Boolean.valueOf(truth(a)).compareTo(Boolean.valueOf(truth(b)));
		}
		return text(a).compareTo(text(b));
	}

	private static Number number(Object v, String op) throws HgException {
		Number n = num(v);
		if (n == null) {
			throw new HgException("not a number for " + op + ": " + v);
		}
		return n;
	}

	private static Object arith(String op, Object a, Object b) throws HgException {
		if (op.equals("||")) {
			return text(a) + text(b);
		}
		if (op.equals("+") && (a instanceof String && num(a) == null || b instanceof String && num(b) == null)) {
			return a == null || b == null ? null : text(a) + text(b);
		}
		if (empty(a) || empty(b)) {
			return null;
		}
		Number x = number(a, op), y = number(b, op);
		char o = op.charAt(0);
		if (integral(x) && integral(y)) {
			long l = x.longValue(), r = y.longValue();
			if ((o == '/' || o == '%') && r == 0) {
				throw new HgException("division by zero");
			}
			switch (o) {
			case '+':
				return Long.valueOf(l + r);
			case '-':
				return Long.valueOf(l - r);
			case '*':
				return Long.valueOf(l * r);
			case '%':
				return Long.valueOf(l % r);
			default:
				return l % r == 0 ? (Object) Long.valueOf(l / r) : (Object) Double.valueOf((double) l / r);
			}
		}
		double l = x.doubleValue(), r = y.doubleValue();
		if ((o == '/' || o == '%') && r == 0) {
			throw new HgException("division by zero");
		}
		switch (o) {
		case '+':
			return Double.valueOf(l + r);
		case '-':
			return Double.valueOf(l - r);
		case '*':
			return Double.valueOf(l * r);
		case '%':
			return Double.valueOf(l % r);
		default:
			return Double.valueOf(l / r);
		}
	}

	/** Folds the non-empty values with an aggregate. */
	private static Object aggregate(String name, List vals, String sep) throws HgException {
		List vs = new ArrayList();
		for (Iterator it = vals.iterator(); it.hasNext();) {
			Object v = it.next();
			if (!empty(v) && !(name.startsWith("D") && vs.contains(v))) {
				vs.add(v);
			}
		}
		if (name.endsWith("COUNT")) {
			return Long.valueOf(vs.size());
		} else if (name.endsWith("LINK")) {
			StringBuffer b = new StringBuffer();
			for (int i = 0; i < vs.size(); i++) {
				b.append(i > 0 ? sep : "").append(text(vs.get(i)));
			}
			return b.toString();
		} else if (vs.isEmpty()) {
			return null;
		} else if (name.equals("MAX") || name.equals("MIN")) {
			Object best = vs.get(0);
			for (int i = 1; i < vs.size(); i++) {
				int k = compare(vs.get(i), best);
				if (name.equals("MAX") ? k > 0 : k < 0) {
					best = vs.get(i);
				}
			}
			return best;
		}
		Object sum = Long.valueOf(0);
		for (int i = 0; i < vs.size(); i++) {
			sum = arith("+", number(sum, name), number(vs.get(i), name));
		}
		return name.equals("SUM") ? sum : Double.valueOf(((Number) sum).doubleValue() / vs.size());
	}

	/** What an expression sees: the session, the scope and the bound row or group. */
	static final class Ctx {
		final SqlSession session;

		final SqlParams params;

		final RowSet set;

		final int index;

		/** The row indexes of set that an aggregate sums up, or null outside a grouped query. */
		final List group;

		Ctx(SqlSession session, SqlParams params, RowSet set, int index, List group) {
			this.session = session;
			this.params = params;
			this.set = set;
			this.index = index;
			this.group = group;
		}

		Ctx at(RowSet s, int i) {
			return new Ctx(session, params, s, s == null ? -1 : i, null);
		}
	}

	abstract static class Node {
		abstract Object eval(Ctx c) throws HgException;
	}

	static final class Lit extends Node {
		final Object v;

		Lit(Object v) {
			this.v = v;
		}

		Object eval(Ctx c) {
			return v;
		}
	}

	static final class Name extends Node {
		final String name;

		Name(String name) {
			this.name = name;
		}

		Object eval(Ctx c) throws HgException {
			if (c.set != null && c.index >= 0) {
				int i = c.set.fieldIndex(name);
				if (i >= 0) {
					return c.set.getCellValue(c.index, i);
				} else if (c.set.fieldSize() == 1 && c.set.fieldAt(0).name.equals("$XPATH") && name.indexOf('.') < 0) {
					return new Call("xv", Collections.singletonList(new Lit("./" + name)), false).eval(c);
				}
			}
			Object v = c.params == null ? null : c.params.get(name);
			if (v != null) {
				return v;
			} else if (resolver != null) {
				return resolver.getValue(c.session, c.params, name.startsWith("$") ? name.substring(1) : name);
			}
			throw new HgException("unknown name: " + name);
		}
	}

	static final class Unary extends Node {
		final String op;

		final Node arg;

		Unary(String op, Node arg) {
			this.op = op;
			this.arg = arg;
		}

		Object eval(Ctx c) throws HgException {
			Object v = arg.eval(c);
			if (op.equals("NOT")) {
				return Boolean.valueOf(!truth(v));
			}
			return arith("-", Long.valueOf(0), v);
		}
	}

	static final class IsNull extends Node {
		final Node arg;

		final boolean not;

		IsNull(Node arg, boolean not) {
			this.arg = arg;
			this.not = not;
		}

		Object eval(Ctx c) throws HgException {
			return Boolean.valueOf(empty(arg.eval(c)) != not);
		}
	}

	/** case when c then v ... [else e] end: the value of the first condition that holds. */
	static final class Case extends Node {
		final List args;

		Case(List args) {
			this.args = args;
		}

		Object eval(Ctx c) throws HgException {
			for (int i = 0; i + 1 < args.size(); i += 2) {
				if (truth(((Node) args.get(i)).eval(c))) {
					return ((Node) args.get(i + 1)).eval(c);
				}
			}
			return args.size() % 2 == 1 ? ((Node) args.get(args.size() - 1)).eval(c) : null;
		}
	}

	static final class Bin extends Node {
		final String op;

		final Node l, r;

		Bin(String op, Node l, Node r) {
			this.op = op;
			this.l = l;
			this.r = r;
		}

		Object eval(Ctx c) throws HgException {
			if (op.equals("AND")) {
				return Boolean.valueOf(truth(l.eval(c)) && truth(r.eval(c)));
			} else if (op.equals("OR")) {
				return Boolean.valueOf(truth(l.eval(c)) || truth(r.eval(c)));
			}
			Object a = l.eval(c), b = r.eval(c);
			if ("+-*/%||".indexOf(op) >= 0) {
				return arith(op, a, b);
			} else if (a == null || b == null) {
				return Boolean.FALSE;
			}
			int k = compare(a, b);
			boolean t = op.equals("=") ? k == 0 : op.equals("<>") || op.equals("!=") ? k != 0
					: op.equals("<") ? k < 0 : op.equals(">") ? k > 0 : op.equals("<=") ? k <= 0 : k >= 0;
			return Boolean.valueOf(t);
		}
	}

	static final class Call extends Node {
		final String name;

		final List args;

		final boolean star;

		Call(String name, List args, boolean star) {
			this.name = name.toUpperCase();
			this.args = args;
			this.star = star;
		}

		/** An aggregate over the rows of a group (not the RowSet form). */
		boolean groupAggregate() {
			return AGGREGATES.contains(name) && (star || args.size() == 1);
		}

		private Node arg(int i) {
			return (Node) args.get(i);
		}

		private void arity(int min, int max) throws HgException {
			if (args.size() < min || args.size() > max) {
				throw new HgException(name + " takes " + min + ".." + max + " arguments, not " + args.size());
			}
		}

		Object eval(Ctx c) throws HgException {
			if (AGGREGATES.contains(name)) {
				return evalAggregate(c);
			} else if (name.equals("NVL")) {
				arity(2, 2);
				Object v = arg(0).eval(c);
				return empty(v) ? arg(1).eval(c) : v;
			} else if (name.equals("DECODE")) {
				arity(3, Integer.MAX_VALUE);
				Object v = arg(0).eval(c);
				for (int i = 1; i + 1 < args.size(); i += 2) {
					Object w = arg(i).eval(c);
					if (empty(v) ? empty(w) : !empty(w) && compare(v, w) == 0) {
						return arg(i + 1).eval(c);
					}
				}
				return args.size() % 2 == 0 ? arg(args.size() - 1).eval(c) : null;
			} else if (name.equals("TRIM")) {
				arity(1, 1);
				Object v = arg(0).eval(c);
				return v == null ? null : text(v).trim();
			} else if (name.equals("TO_INT")) {
				arity(1, 1);
				Object v = arg(0).eval(c);
				return empty(v) ? null : Long.valueOf(number(v, name).longValue());
			} else if (name.equals("DOUBLE")) {
				arity(1, 1);
				Object v = arg(0).eval(c);
				return empty(v) ? null : Double.valueOf(number(v, name).doubleValue());
			}
			Function f = FuncRegistry.create(name);
			if (f == null) {
				throw new HgException("unknown function: " + name);
			}
			List vals = new ArrayList();
			for (int i = 0; i < args.size(); i++) {
				vals.add(arg(i).eval(c));
			}
			boolean row = c.set != null && c.index >= 0;
			return f.call(name, vals, c.session, c.params, row ? c.set : null, row ? 2 : 0, c.index);
		}

		private Object evalAggregate(Ctx c) throws HgException {
			List vals = new ArrayList();
			if (c.group != null && groupAggregate()) {
				for (int i = 0; i < c.group.size(); i++) {
					int idx = ((Integer) c.group.get(i)).intValue();
					vals.add(star ? Boolean.TRUE : arg(0).eval(c.at(c.set, idx)));
				}
				return aggregate(name, vals, ",");
			}
			if (star) {
				throw new HgException(name + "(*) outside a query");
			}
			arity(1, 3);
			Object first = arg(0).eval(c);
			if (first instanceof RowSet) {
				RowSet rs = (RowSet) first;
				for (int i = 0; i < rs.size(); i++) {
					vals.add(args.size() > 1 ? arg(1).eval(c.at(rs, i)) : name.equals("COUNT") ? Boolean.TRUE
							: rs.getCellValue(i, 0));
				}
			} else {
				vals.add(first);
			}
			return aggregate(name, vals, args.size() > 2 ? text(arg(2).eval(c)) : ",");
		}
	}

	static boolean hasAggregate(Node n) {
		if (n instanceof Call) {
			Call call = (Call) n;
			if (call.groupAggregate()) {
				return true;
			}
			for (int i = 0; i < call.args.size(); i++) {
				if (hasAggregate((Node) call.args.get(i))) {
					return true;
				}
			}
		} else if (n instanceof Bin) {
			return hasAggregate(((Bin) n).l) || hasAggregate(((Bin) n).r);
		} else if (n instanceof Unary) {
			return hasAggregate(((Unary) n).arg);
		} else if (n instanceof IsNull) {
			return hasAggregate(((IsNull) n).arg);
		}
		return false;
	}

	/** A parsed query. items is null for all columns of the source. */
	static final class Select {
		List items;

		/** A Node (table function) or a Select. */
		Object from;

		Node where;

		final List groupBy = new ArrayList();

		final List orderBy = new ArrayList();

		final List orderDesc = new ArrayList();

		RowSet run(Ctx c) throws HgException {
			RowSet src = null;
			if (from instanceof Select) {
				src = ((Select) from).run(c);
			} else if (from != null) {
				Object v = ((Node) from).eval(c);
				if (!(v instanceof RowSet)) {
					throw new HgException("not a table: " + v);
				}
				src = (RowSet) v;
			}
			if (items == null && src == null) {
				throw new HgException("select * without from");
			}
			List rows = new ArrayList();
			for (int i = 0; i < (src == null ? 1 : src.size()); i++) {
				if (where == null || truth(where.eval(c.at(src, i)))) {
					rows.add(Integer.valueOf(i));
				}
			}
			boolean agg = !groupBy.isEmpty();
			for (int j = 0; items != null && j < items.size(); j++) {
				agg |= hasAggregate(((Item) items.get(j)).expr);
			}
			List units = new ArrayList();
			if (agg) {
				Map groups = new LinkedHashMap();
				for (int i = 0; i < rows.size(); i++) {
					List key = new ArrayList();
					for (int g = 0; g < groupBy.size(); g++) {
						key.add(text(((Node) groupBy.get(g)).eval(c.at(src, ((Integer) rows.get(i)).intValue()))));
					}
					List members = (List) groups.get(key);
					if (members == null) {
						groups.put(key, members = new ArrayList());
					}
					members.add(rows.get(i));
				}
				units.addAll(groups.values());
				if (units.isEmpty() && groupBy.isEmpty()) {
					units.add(new ArrayList());
				}
			} else {
				for (int i = 0; i < rows.size(); i++) {
					units.add(Collections.singletonList(rows.get(i)));
				}
			}
			ArrayList fields = new ArrayList();
			if (items == null) {
				for (int j = 0; j < src.fieldSize(); j++) {
					fields.add(new Field(src.fieldAt(j).name, src.fieldAt(j).type));
				}
			} else {
				for (int j = 0; j < items.size(); j++) {
					Item it = (Item) items.get(j);
					int si = src != null && it.alias == null && it.expr instanceof Name ? src
							.fieldIndex(((Name) it.expr).name) : -1;
					fields.add(si >= 0 ? new Field(src.fieldAt(si).name, src.fieldAt(si).type)
							: new Field(it.alias != null ? it.alias : it.text, Types.NULL));
				}
			}
			List out = new ArrayList();
			for (int u = 0; u < units.size(); u++) {
				List unit = (List) units.get(u);
				int first = unit.isEmpty() ? -1 : ((Integer) unit.get(0)).intValue();
				Ctx rc = new Ctx(c.session, c.params, src, src == null ? -1 : first, agg ? unit : null);
				Object[] vals = new Object[fields.size()];
				for (int j = 0; j < vals.length; j++) {
					vals[j] = items == null ? src.getCellValue(first, j) : ((Item) items.get(j)).expr.eval(rc);
				}
				Object[] keys = new Object[orderBy.size()];
				for (int k = 0; k < keys.length; k++) {
					keys[k] = orderKey((Node) orderBy.get(k), rc, src, fields, vals);
				}
				out.add(new Object[][] { vals, keys });
			}
			Collections.sort(out, new Comparator() {
				public int compare(Object o1, Object o2) {
					Object[] a = ((Object[][]) o1)[1], b = ((Object[][]) o2)[1];
					for (int k = 0; k < a.length; k++) {
						int r = a[k] == null ? (b[k] == null ? 0 : -1) : b[k] == null ? 1 : SqlValue.compare(a[k], b[k]);
						if (r != 0) {
							return ((Boolean) orderDesc.get(k)).booleanValue() ? -r : r;
						}
					}
					return 0;
				}
			});
			RowSet rs = new RowSet(fields);
			for (int u = 0; u < out.size(); u++) {
				Object[] vals = ((Object[][]) out.get(u))[0];
				Row row = rs.add();
				for (int j = 0; j < vals.length; j++) {
					row.set(j, vals[j]);
					Field f = (Field) fields.get(j);
					if (f.type == Types.NULL && vals[j] != null) {
						f.type = typeOf(vals[j]);
					}
				}
			}
			for (int j = 0; j < fields.size(); j++) {
				if (((Field) fields.get(j)).type == Types.NULL) {
					((Field) fields.get(j)).type = Types.VARCHAR;
				}
			}
			return rs;
		}

		/** An order key: a select-list alias or position, else the expression on the row. */
		private static Object orderKey(Node n, Ctx rc, RowSet src, List fields, Object[] vals) throws HgException {
			if (n instanceof Lit && ((Lit) n).v instanceof Long) {
				int pos = ((Long) ((Lit) n).v).intValue();
				if (pos < 1 || pos > vals.length) {
					throw new HgException("order by position " + pos + " out of 1.." + vals.length);
				}
				return vals[pos - 1];
			}
			if (n instanceof Name && (src == null || src.fieldIndex(((Name) n).name) < 0)) {
				for (int j = 0; j < fields.size(); j++) {
					if (((Field) fields.get(j)).name.equalsIgnoreCase(((Name) n).name)) {
						return vals[j];
					}
				}
			}
			return n.eval(rc);
		}
	}

	static final class Item {
		Node expr;

		String alias;

		String text;
	}

	static final class Tok {
		final int kind, start, end;

		final String text;

		Tok(int kind, String text, int start, int end) {
			this.kind = kind;
			this.text = text;
			this.start = start;
			this.end = end;
		}
	}

	/** Tokenizer and recursive-descent parser of expressions and queries. */
	static final class Parser {
		private static final int END = 0, NUM = 1, STR = 2, ID = 3, QID = 4, OP = 5;

		private final String src;

		private final List toks = new ArrayList();

		private int p;

		Parser(String src) throws HgException {
			this.src = src;
			int i = 0, n = src.length();
			while (i < n) {
				char ch = src.charAt(i);
				int st = i;
				if (Character.isWhitespace(ch)) {
					i++;
					continue;
				} else if (ch == '\'' || ch == '"') {
					StringBuilder b = new StringBuilder();
					for (i++;; i++) {
						if (i >= n) {
							throw new HgException("unterminated " + ch + " in: " + src);
						} else if (ch == '\'' && src.charAt(i) == '\\' && i + 1 < n) {
							char e = src.charAt(++i);
							b.append(e == 'n' ? '\n' : e == 'r' ? '\r' : e == 't' ? '\t' : e);
						} else if (src.charAt(i) != ch) {
							b.append(src.charAt(i));
						} else if (i + 1 < n && src.charAt(i + 1) == ch) {
							b.append(ch);
							i++;
						} else {
							break;
						}
					}
					i++;
					toks.add(new Tok(ch == '\'' ? STR : QID, b.toString(), st, i));
					continue;
				} else if (Character.isDigit(ch)) {
					while (i < n && (Character.isDigit(src.charAt(i)) || src.charAt(i) == '.')) {
						i++;
					}
					toks.add(new Tok(NUM, src.substring(st, i), st, i));
					continue;
				} else if (Character.isLetter(ch) || ch == '_' || ch == '$' || ch == '@') {
					i++;
					while (i < n && (Character.isLetterOrDigit(src.charAt(i)) || "_$.".indexOf(src.charAt(i)) >= 0)) {
						i++;
					}
					toks.add(new Tok(ID, src.substring(st, i), st, i));
					continue;
				}
				String two = i + 1 < n ? src.substring(i, i + 2) : "";
				if (Arrays.asList(new String[] { "||", "<=", ">=", "<>", "!=" }).contains(two)) {
					i += 2;
				} else if ("+-*/%=<>(),".indexOf(ch) >= 0) {
					i++;
				} else {
					throw new HgException("unexpected '" + ch + "' at " + i + " in: " + src);
				}
				toks.add(new Tok(OP, src.substring(st, i), st, i));
			}
			toks.add(new Tok(END, "", n, n));
		}

		private int kind() {
			return ((Tok) toks.get(p)).kind;
		}

		private String tok() {
			return ((Tok) toks.get(p)).text;
		}

		private int pos(int i) {
			return ((Tok) toks.get(i)).start;
		}

		private HgException error(String what) {
			return new HgException("expected " + what + " at " + pos(p) + " in: " + src);
		}

		private boolean isKw(String kw) {
			return kind() == ID && tok().equalsIgnoreCase(kw);
		}

		private boolean acceptKw(String kw) {
			if (isKw(kw)) {
				p++;
				return true;
			}
			return false;
		}

		private void expectKw(String kw) throws HgException {
			if (!acceptKw(kw)) {
				throw error(kw);
			}
		}

		private boolean isOp(String op) {
			return kind() == OP && tok().equals(op);
		}

		private boolean acceptOp(String op) {
			if (isOp(op)) {
				p++;
				return true;
			}
			return false;
		}

		private void expectOp(String op) throws HgException {
			if (!acceptOp(op)) {
				throw error("'" + op + "'");
			}
		}

		void expectEnd() throws HgException {
			if (kind() != END) {
				throw error("end");
			}
		}

		/** An alias (a name that is no keyword), or null. */
		private String alias() throws HgException {
			boolean as = acceptKw("as");
			if (kind() == QID || kind() == ID && !RESERVED.contains(tok().toUpperCase())) {
				String a = kind() == QID ? tok() : tok().toUpperCase();
				p++;
				return a;
			} else if (as) {
				throw error("alias");
			}
			return null;
		}

		Select query() throws HgException {
			if (acceptOp("(")) {
				Select s = query();
				expectOp(")");
				return s;
			}
			Select s = new Select();
			if (!isKw("from")) {
				expectKw("select");
				s.items = acceptOp("*") ? null : new ArrayList();
				while (s.items != null) {
					Item it = new Item();
					int start = pos(p);
					it.expr = expr();
					it.text = src.substring(start, ((Tok) toks.get(p - 1)).end);
					it.alias = alias();
					s.items.add(it);
					if (!acceptOp(",")) {
						break;
					}
				}
			}
			if (acceptKw("from")) {
				s.from = isOp("(") ? (Object) query() : (Object) unary();
				alias();
			}
			if (acceptKw("where")) {
				s.where = expr();
			}
			if (acceptKw("group")) {
				expectKw("by");
				do {
					s.groupBy.add(expr());
				} while (acceptOp(","));
			}
			if (acceptKw("order")) {
				expectKw("by");
				do {
					s.orderBy.add(expr());
					boolean desc = acceptKw("desc");
					if (!desc) {
						acceptKw("asc");
					}
					s.orderDesc.add(Boolean.valueOf(desc));
				} while (acceptOp(","));
			}
			return s;
		}

		Node expr() throws HgException {
			Node l = and();
			while (acceptKw("or")) {
				l = new Bin("OR", l, and());
			}
			return l;
		}

		private Node and() throws HgException {
			Node l = not();
			while (acceptKw("and")) {
				l = new Bin("AND", l, not());
			}
			return l;
		}

		private Node not() throws HgException {
			return acceptKw("not") ? new Unary("NOT", not()) : cmp();
		}

		private Node cmp() throws HgException {
			Node l = add();
			if (acceptKw("is")) {
				boolean not = acceptKw("not");
				expectKw("null");
				return new IsNull(l, not);
			}
			if (kind() == OP && Arrays.asList(new String[] { "=", "<>", "!=", "<", ">", "<=", ">=" }).contains(tok())) {
				String op = tok();
				p++;
				return new Bin(op, l, add());
			}
			return l;
		}

		private Node add() throws HgException {
			Node l = mul();
			while (isOp("+") || isOp("-") || isOp("||")) {
				String op = tok();
				p++;
				l = new Bin(op, l, mul());
			}
			return l;
		}

		private Node mul() throws HgException {
			Node l = unary();
			while (isOp("*") || isOp("/") || isOp("%")) {
				String op = tok();
				p++;
				l = new Bin(op, l, unary());
			}
			return l;
		}

		private Node unary() throws HgException {
			if (acceptOp("-")) {
				return new Unary("-", unary());
			}
			acceptOp("+");
			return primary();
		}

		private Node primary() throws HgException {
			String t = tok();
			switch (kind()) {
			case NUM:
				p++;
				try {
					return new Lit(t.indexOf('.') >= 0 || t.length() > 18 ? (Object) Double.valueOf(t) : (Object) Long.valueOf(t));
				} catch (NumberFormatException e) {
					throw new HgException("bad number " + t + " in: " + src);
				}
			case STR:
				p++;
				return new Lit(t);
			case QID:
				p++;
				return new Name(t);
			case ID:
				String u = t.toUpperCase();
				if (u.equals("NULL") || u.equals("TRUE") || u.equals("FALSE")) {
					p++;
					return new Lit(u.equals("NULL") ? null : Boolean.valueOf(u.equals("TRUE")));
				} else if (u.equals("CASE")) {
					p++;
					List parts = new ArrayList();
					while (acceptKw("when")) {
						parts.add(expr());
						expectKw("then");
						parts.add(expr());
					}
					if (acceptKw("else")) {
						parts.add(expr());
					}
					expectKw("end");
					return new Case(parts);
				} else if (RESERVED.contains(u)) {
					throw error("a value");
				}
				p++;
				if (!acceptOp("(")) {
					return new Name(t);
				}
				List args = new ArrayList();
				if (acceptOp("*")) {
					expectOp(")");
					return new Call(t, args, true);
				}
				if (!acceptOp(")")) {
					do {
						args.add(expr());
					} while (acceptOp(","));
					expectOp(")");
				}
				return new Call(t, args, false);
			default:
				if (acceptOp("(")) {
					Node n = expr();
					expectOp(")");
					return n;
				}
				throw error("a value");
			}
		}
	}
}
