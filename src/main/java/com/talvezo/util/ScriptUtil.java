package com.talvezo.util;

import java.util.Iterator;
import java.util.Map;

import bsh.EvalError;
import bsh.Interpreter;

/**
 * BeanShell scripts.
 */
public class ScriptUtil {
	public static Object eval(String script) throws HgException {
		return eval(script, null);
	}

	/**
	 * Runs the script with the map's entries as variables and returns its value.
	 */
	public static Object eval(String script, Map vars) throws HgException {
		Interpreter bsh = new Interpreter();
		try {
			if (vars != null) {
				for (Iterator it = vars.entrySet().iterator(); it.hasNext();) {
					Map.Entry e = (Map.Entry) it.next();
					bsh.set(String.valueOf(e.getKey()), e.getValue());
				}
			}
			return bsh.eval(script);
		} catch (EvalError e) {
			throw new HgException("脚本错误: " + e.getMessage(), e);
		}
	}
}
