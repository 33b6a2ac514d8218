package com.hg.doc.func;

import com.hg.sql.func.Function;
import com.talvezo.util.HgException;

import java.nio.charset.Charset;
import java.util.HashMap;

/**
 * CHARSET(): the name of the default character set of the running program.
 */
public class FuncCharset extends Function{
	public FuncCharset(){
		minParam = 0;
		maxParam = 0;
	}
	protected Object calculate(HashMap params) throws HgException {
		return Charset.defaultCharset().name();
	}

}
