/*
 * Server-side context for one request: it reads parameters from a request attribute map before the
 * plain request parameters, tracks login sessions keyed by a SESSION_ID cookie, and limits how
 * many contexts exist at once. The limit, serial and validity period are static, are set by
 * loadLicense and are shared by every instance. Each constructor call counts against the limit and
 * must be matched by one release call. The session map is synchronized, and the counter changes
 * only while holding the class lock.
 */
package com.obdatix.doc;

import com.talvezo.util.ColorParser;
import com.talvezo.util.ErrorLog;
import com.talvezo.util.RowSetXml;
import com.talvezo.util.TextUtils;

import java.awt.Color;
import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

// 应用服务端请求上下文
// 可获取前台请求参数，调用端登录会话, license控制
public class RequestContext {

	private HttpServletRequest request;
	private HttpServletResponse response;

	// 序列号及有效期管理
	private static String licensee = "个人";
	private static final String DEFAULT_SERIAL = "0000-0000-0000-0000"; // 未授权时的默认序列号
	private static String serialNo = DEFAULT_SERIAL;
	private static int maxConcurrent = 1;
	private static long validFrom = 0;
	private static long validTo = 0;
	private static Map sessions = Collections.synchronizedMap(new HashMap());

	public static final String paramKey = "XDocParam";
	private static final String xdataKey = "_xdata";

	public static void loadLicense(byte[] data) throws IOException {
		// The data is base64 text; the fields must be read in the order UTF, UTF, int, long, long
		// in which they were written.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(
				TextUtils.base64Decode(new String(data))));
		Date today = new Date();
		serialNo = in.readUTF();
		licensee = in.readUTF();
		maxConcurrent = in.readInt();
		validFrom = in.readLong();
		validTo = in.readLong();
		// Outside the validity period, in epoch milliseconds, the limit drops back to 1.
		if (today.before(new Date(validFrom))
				|| today.after(new Date(validTo))) {
			maxConcurrent = 1;
		}
	}

	/**
	 * Guarded by the RequestContext class lock in acquire and release.
	 */
	private static int currentConcurrent = 0;

	public RequestContext(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// A context is counted before its fields are set; if the limit is reached the constructor
		// throws and no context exists.
		acquire();
		this.request = request;
		this.response = response;
	}

	// 获取前台参数
	// 优先取XDocParam属性中的值，其次取请求参数
	public String getParam(String key) {
		return getParamOrDefault(key, "");
	}

	public String getParamOrDefault(String key, String defaultVal) {
		String ret = null;
		// A map entry with a null value falls through to the request parameter.
		if (request.getAttribute(paramKey) instanceof Map) {
			Object val = ((Map) request.getAttribute(paramKey)).get(key);
			if (val != null) {
				ret = val.toString();
			}
		}
		if (ret == null) {
			ret = request.getParameter(key);
		}
		return ret == null ? defaultVal : ret;
	}

	public int getIntParam(String key, int defaultVal) {
		try {
			// The default is passed as a string when the key is absent and parses back; a
			// non-numeric value such as "12a" also gives the default.
			return Integer.parseInt(getParamOrDefault(key, String
					.valueOf(defaultVal)));
		} catch (Exception e) {
			return defaultVal;
		}
	}

	public double getDoubleParam(String key, double defaultVal) {
		try {
			return Double.parseDouble(getParamOrDefault(key, String
					.valueOf(defaultVal)));
		} catch (Exception e) {
			return defaultVal;
		}
	}

	// 汇总请求参数、会话用户名及XDocParam属性中的参数
	// 图片、颜色、二维数组转换为字符串，_xdata保持原样
	public HashMap getAllParams() {
		HashMap ret = new HashMap();
		Object val;
		for (Enumeration e = request.getParameterNames(); e.hasMoreElements();) {
			val = e.nextElement();
			ret.put(val, request.getParameter((String) val));
		}

		// _username comes only from a known login session or from the attribute map, never from a
		// request parameter of that name.
		if (getSessionId() != null && sessions.containsKey(getSessionId())) {
			ret.put("_username", ((UserProfile) sessions.get(getSessionId()))
					.getUsername());
		} else {
			ret.remove("_username");
			if (request.getAttribute(paramKey) instanceof Map) {
				val = ((Map) request.getAttribute(paramKey)).get("_username");
				if (val != null && val.toString().length() > 0) {
					ret.put("_username", val.toString());
				}
			}
		}

		if (request.getAttribute(paramKey) instanceof Map) {
			Map prop = (Map) request.getAttribute(paramKey);
			for (Object key : prop.keySet()) {
				val = prop.get(key);
				// _username was already resolved above.
				if (key.equals("_username")) {
					continue;
				}
				// _xdata is stored as the object itself, without string conversion, and only when
				// it is not null.
				if (key.equals(xdataKey)) {
					if (prop.get(xdataKey) != null) {
						ret.put(xdataKey, prop.get(xdataKey));
					}
					continue;
				}

				if (val instanceof Image) {
					val = ImageUtil.encode((Image) val);
				} else if (val instanceof Color) {
					val = ColorParser.toHexString((Color) val);
				} else if (val instanceof String[][]) {
					val = RowSetXml.toXml((String[][]) val);
				}
				// Attribute map entries override request parameters of the same name; null values
				// become "".
				ret.put(key.toString(), val != null ? val.toString() : "");
			}
		}

		return ret;
	}

	// 获取sessionid
	// 从Cookie中获取
	public String getSessionId() {
		String ret = null;
		Cookie[] cookies = request.getCookies();
		// Without cookies there is no session id; otherwise the first cookie named SESSION_ID is
		// used.
		if (cookies == null)
			return ret;
		for (int i = 0; i < cookies.length; i++) {
			if (cookies[i].getName().equals("SESSION_ID")) {
				return cookies[i].getValue();
			}
		}
		return ret;
	}

	// 获取当前登录会话
	public UserProfile getSession() {
		// Returns null when there is no cookie or the id is not in the map.
		return (UserProfile) sessions.get(getSessionId());
	}

	// 在响应中添加sessionid
	public void bindSession(String sessionId, UserProfile user)
			throws Exception {
		// The user is stored server-side, and the id goes back to the client as a cookie.
		sessions.put(sessionId, user);
		response.addCookie(new Cookie("SESSION_ID", sessionId));
	}

	// 并发数控制
	private void acquire() throws Exception {
		// The check and the increment happen under one lock; with a limit of 1, a second context
		// fails until the first has been released.
		synchronized (RequestContext.class) {
			if (currentConcurrent + 1 > maxConcurrent) {
				ErrorLog.error("超出最大并发数:" + maxConcurrent);
				throw new Exception("超出最大并发数:" + maxConcurrent);
			}
			currentConcurrent++;
		}
	}

	// 注销
	public String logout() {
		// Only the server-side entry is removed; no cookie is changed.
		sessions.remove(getSessionId());
		return "ok";
	}

	// 释放资源
	public void release() {
		// Lowers the count that acquire raised; it must be called once per context that was
		// constructed.
		synchronized (RequestContext.class) {
			currentConcurrent--;
		}
	}

	public static String getLicenseInfo() {
		StringBuffer sb = new StringBuffer();
		sb.append("XDOC Server ").append("8.3.5");
		// Details appear only when a serial other than the default has been loaded; dates use the
		// short format of the default locale.
		if (!serialNo.equals(DEFAULT_SERIAL)) {
			sb.append("\n授权给: ").append(licensee);
			sb.append("\n序列号: ").append(serialNo);
			DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
			sb.append("\n有效期:").append(df.format(new Date(validFrom)))
					.append("~").append(df.format(new Date(validTo)));
			sb.append("\n最大并发:").append(maxConcurrent);
			sb.append("\n当前并发:").append(currentConcurrent);
		}
		return sb.toString();
	}
}
