/*
 * Serves the document-server requests by reading _func and replying with a success XML envelope,
 * raw document bytes or Properties text. init must run once before any request: it loads the
 * licence and prepares the user-folder root, the shared static cache and the listener class.
 * service builds a RequestContext, wraps dispatch in a fresh listener, and turns any exception
 * into a success="false" reply unless output was already committed. Client paths pass through
 * relPath and target, which place them under the caller's folder, or under another user's folder
 * for "@owner/..." when readable finds a share covering them.
 */
package com.obdatix.doc;

import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.SqlSession;
import com.hg.xdoc.ServerListener;
import com.talvezo.util.AttrUtil;
import com.talvezo.util.CharsetDetector;
import com.talvezo.util.HgConfig;
import com.talvezo.util.HgException;
import com.talvezo.util.SysMgr;
import com.talvezo.util.XmlUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * The document server behind XDocServlet: answers the "_func" requests of XDocClient (open, reg,
 * close, uinfo, setuinfo, about, dirlist, doclist, params, mkdir, remove, share, unshare, copy,
 * rename, up, down, run, to, query, pojo, xdataconf, env) with &lt;response success=".."&gt; XML
 * replies, or the raw content for down, run, to, pojo and xdataconf, and Properties text for env.
 * <p>
 * Each request holds a RequestContext (session cookie, parameters, the licence's concurrency
 * limit) and is wrapped by the ServerListener. Users and their folders are UserProfiles under the
 * directory of setting doc.userDir (default WEB-INF/xdoc/ below SysMgr.homePath); a path
 * "@owner/rest" names another user's shared entry (read only). Settings: doc.cache=true runs
 * through DocCache (cache directory doc.cacheDir, default the temp directory's xdoccache),
 * doc.serverListener names the ServerListener class (default ServerLogListener), doc.xdataconf
 * the xdataconf file.
 */
public class DocServlet {

	/**
	 * Shared by all requests and set only by init; dispatch and runDoc use it without a null
	 * check, so init must come first.
	 */
	private static DocCache cache;
	/**
	 * Null means no listener runs: either the setting was empty or the class failed to load.
	 */
	private static Class listenerClass;

	/**
	 * Reads the settings, loads the licence (LicenseChecker), creates the user store and the
	 * cache. Called once by XDocServlet.init after SysMgr.homePath is set.
	 */
	public static void init() {
		SysMgr.init();
		LicenseChecker.verifyLicense();
		// Backslashes become slashes so the paths built later by appending "/" stay consistent on
		// every platform.
		String dir = SysMgr.getRealPath(SysMgr.getProperty("doc.userDir", "WEB-INF/xdoc/")).replace('\\', '/');
		if (!dir.endsWith("/")) {
			dir += "/";
		}
		new File(dir).mkdirs();
		UserProfile.init(dir);
		// The cache key is the path after this prefix, so it starts with "/".
		cache = new DocCache(dir.substring(0, dir.length() - 1),
				SysMgr.getRealPath(SysMgr.getProperty("doc.cacheDir", SysMgr.getTmpPath() + "xdoccache")));
		// Only the exact text "true" enables caching; any other value, including "TRUE", leaves it
		// off.
		cache.setEnabled(SysMgr.getProperty("doc.cache", "false").equals("true"));
		String lc = SysMgr.getProperty("doc.serverListener", ServerLogListener.class.getName());
		try {
			// A listener class that cannot be loaded is logged and disables listeners instead of
			// making init fail.
			listenerClass = lc.length() > 0 ? Class.forName(lc) : null;
		} catch (Exception e) {
			listenerClass = null;
			com.talvezo.util.ErrorLog.error("ServerListener " + lc + ": " + e);
		}
	}

	public void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Must come before any parameter is read, or non-ASCII parameters are decoded with the
		// container's default charset.
		request.setCharacterEncoding("UTF-8");
		RequestContext ctx;
		try {
			ctx = new RequestContext(request, response);
		} catch (Exception e) {
			writeError(response, e);
			return;
		}
		ServerListener listener = null;
		try {
			if (listenerClass != null) {
				// A new listener instance per request, so listener state is never shared between
				// concurrent requests.
				listener = (ServerListener) listenerClass.newInstance();
				listener.before(request, response);
			}
			dispatch(ctx, ctx.getParam("_func"), request, response);
			if (listener != null) {
				// after runs only on success; on failure onException runs instead.
				listener.after();
			}
		} catch (Exception e) {
			if (listener != null) {
				listener.onException(e);
			}
			// Once bytes have been committed, for example part of a download, reset is impossible,
			// so the partial output stays and no error XML is added.
			if (!response.isCommitted()) {
				response.reset();
				writeError(response, e);
			}
		} finally {
			// Runs on success and on failure alike, but only for a context that was actually
			// built.
			ctx.release();
		}
	}

	private void dispatch(RequestContext ctx, String func, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// open, reg and about come before the session lookup, so they work without a login.
		if (func.equals("open")) {
			String name = ctx.getParam("_username");
			if (!UserProfile.authenticate(request, name, ctx.getParam("_userpass"))) {
				throw new HgException("用户名或口令错误");
			}
			// Every successful login gets a new random session id.
			ctx.bindSession(UUID.randomUUID().toString(), UserProfile.getUser(name));
			writeText(response, "ok");
			return;
		}
		if (func.equals("reg")) {
			UserProfile.createUser(requestParams(request));
			writeText(response, "ok");
			return;
		}
		if (func.equals("about")) {
			writeText(response, RequestContext.getLicenseInfo());
			return;
		}
		// The session may be null here: close and run are handled before the login check, and run
		// can take its user from a parameter.
		UserProfile user = ctx.getSession();
		if (func.equals("close")) {
			writeText(response, ctx.logout());
			return;
		}
		if (func.equals("run")) {
			runDoc(ctx, user, func, response);
			return;
		}
		if (user == null) {
			throw new HgException("未登录");
		}
		if (func.equals("uinfo")) {
			writeMap(response, user.toMap());
		} else if (func.equals("setuinfo")) {
			HashMap props = requestParams(request);
			// name is removed so setuinfo cannot change which user the profile belongs to.
			props.remove("name");
			user.updateFrom(props);
			writeText(response, "ok");
		} else if (func.equals("dirlist") || func.equals("doclist")) {
			list(user, ctx.getParam("_dir"), func.equals("dirlist"), response);
		} else if (func.equals("params")) {
			// Read access (write false), so parameters of a document shared by another user can
			// also be listed.
			writeRows(response, "NAME,CAPTION,VALUE,INPUT_TYPE,OPTION", paramRows(
					DocLoader.load(target(user, ctx.getParam("_dir"), false).getPath())));
		} else if (func.equals("mkdir")) {
			File f = target(user, ctx.getParam("_dir"), true);
			// An existing folder counts as success; mkdirs also creates missing parent folders.
			if (!f.isDirectory() && !f.mkdirs()) {
				throw new HgException("不能建立目录" + ctx.getParam("_dir"));
			}
			writeText(response, "ok");
		} else if (func.equals("remove")) {
			File f = target(user, ctx.getParam("_dir"), true);
			if (!f.exists()) {
				throw new HgException("不存在" + ctx.getParam("_dir"));
			}
			// Depth-first; the first entry that cannot be deleted stops it with an exception, and
			// entries already deleted stay deleted.
			delete(f);
			cache.remove(f.getPath());
			writeText(response, "ok");
		} else if (func.equals("share") || func.equals("unshare")) {
			// Called only to validate the path and reject read-only "@owner" paths; the returned
			// file is not needed.
			target(user, ctx.getParam("_dir"), true);
			user.setShare(relPath(ctx.getParam("_dir")), func.equals("share"));
			writeText(response, "ok");
		} else if (func.equals("copy")) {
			File src = target(user, ctx.getParam("_dir"), false);
			File dir = target(user, ctx.getParam("_tardir"), true);
			// The separator appended to both paths makes the test compare whole path components.
			// For example, src /u/a with target /u/a/b gives "/u/a/b/", which starts with "/u/a/"
			// and is refused, while target /u/ab is allowed.
			if ((dir.getPath() + File.separator).startsWith(src.getPath() + File.separator)) {
				throw new HgException("不能复制到自身:" + ctx.getParam("_dir"));
			}
			// The copy keeps the source's name inside the target folder.
			copy(src, new File(dir, src.getName()));
			cache.remove(new File(dir, src.getName()).getPath());
			writeText(response, "ok");
		} else if (func.equals("rename")) {
			File f = target(user, ctx.getParam("_dir"), true);
			String name = ctx.getParam("_tarname");
			// Rejecting separators keeps the new name in the same folder; rejecting a leading dot
			// keeps the entry reachable, since relPath refuses dot names.
			if (name.length() == 0 || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0 || name.startsWith(".")) {
				throw new HgException("无效名称" + name);
			}
			if (!f.renameTo(new File(f.getParentFile(), name))) {
				throw new HgException("不能重命名" + ctx.getParam("_dir"));
			}
			// The cache entry is dropped under the old path.
			cache.remove(f.getPath());
			writeText(response, "ok");
		} else if (func.equals("up")) {
			File f = target(user, ctx.getParam("_dir"), true);
			// Creates missing folders so a file can be uploaded into a folder that does not exist
			// yet.
			f.getParentFile().mkdirs();
			CharsetDetector.copy(request.getInputStream(), new FileOutputStream(f), true);
			cache.remove(f.getPath());
			writeText(response, "ok");
		} else if (func.equals("down")) {
			// Read access, so a shared document of another user can be downloaded.
			File f = target(user, ctx.getParam("_dir"), false);
			if (!f.isFile()) {
				throw new HgException("不存在" + ctx.getParam("_dir"));
			}
			response.setContentType("application/octet-stream");
			CharsetDetector.copy(new FileInputStream(f), response.getOutputStream(), false);
		} else if (func.equals("to")) {
			runDoc(ctx, user, func, response);
		} else if (func.equals("env")) {
			// The server's Java system properties, as the desktop client shows its own ("JDK环境").
			response.setContentType("text/plain;charset=ISO-8859-1");
			// Properties.store writes ISO-8859-1 with escapes, which is why the content type names
			// that charset.
			System.getProperties().store(response.getOutputStream(), null);
		} else if (func.equals("query")) {
			query(ctx, response);
		} else if (func.equals("pojo")) {
			HashMap params = ctx.getAllParams();
			// Only the document's own parameters reach the POJO loader.
			params.remove("_func");
			params.remove("_class");
			writeXml(response, DocEngine.loadPojoXData(ctx.getParam("_class"), params));
		} else if (func.equals("xdataconf")) {
			Document doc;
			try {
				doc = XmlUtil.createSAXReader().read(HgConfig.getConfIn("doc.xdataconf", "xdataconf.xml"));
			} catch (Exception e) {
				// A missing or unreadable configuration yields an empty xdataconf root rather than
				// an error reply.
				doc = DocumentHelper.createDocument(DocumentHelper.createElement("xdataconf"));
			}
			writeXml(response, doc);
		} else {
			throw new HgException("不支持的功能:" + func);
		}
	}

	/**
	 * Runs (func "run") or only converts (func "to") the document _dir with the request's
	 * parameters and sends it in _format (default xdoc), scaled by _scale. Without a session the
	 * user comes from a forwarded XDocParam "_username" (RequestContext.getAllParams).
	 */
	private void runDoc(RequestContext ctx, UserProfile user, String func, HttpServletResponse response)
			throws Exception {
		HashMap params = ctx.getAllParams();
		if (user == null) {
			if (AttrUtil.getString(params, "_username").length() == 0) {
				throw new HgException("未登录");
			}
			// The user is looked up by name only; the password is not checked here.
			user = UserProfile.getUser(AttrUtil.getString(params, "_username"));
		}
		String path = target(user, ctx.getParam("_dir"), false).getPath();
		String format = AttrUtil.getString(params, "_format", "");
		if (format.length() == 0) {
			format = "xdoc";
		}
		// The final func and format go into params, so both the cache lookup and the writer see
		// them.
		params.put("_func", func);
		params.put("_format", format);
		// Output is buffered whole, so a failure while rendering leaves the response uncommitted
		// and service can still send error XML.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (cache.isEnabled()) {
			CharsetDetector.copy(new FileInputStream(cache.resolveFile(path, params)), out, true);
		} else {
			XDoc result = DocLoader.load(path);
			result.url = path;
			if (func.equals("run")) {
				// Only "run" executes the document; "to" converts the document as it is stored.
				result = DocEngine.execute(null, result, params);
			}
			result.scale = AttrUtil.getDouble(params, "_scale", 1.0);
			DocIO.writeFormat(result, out, format, params);
		}
		response.setContentType(contentType(format));
		response.getOutputStream().write(out.toByteArray());
	}

	/**
	 * Case-insensitive mapping; the "htm" prefix covers both htm and html. For example, "PNG"
	 * gives "image/png", and an unknown format gives application/octet-stream.
	 */
	private static String contentType(String format) {
		String f = format.toLowerCase();
		if (f.equals("xdoc") || f.equals("svg") || f.equals("xaml")) {
			return "text/xml;charset=UTF-8";
		} else if (f.equals("pdf")) {
			return "application/pdf";
		} else if (f.startsWith("htm")) {
			return "text/html;charset=UTF-8";
		} else if (f.equals("txt") || f.equals("csv")) {
			return "text/plain;charset=UTF-8";
		} else if (f.equals("png") || f.equals("gif") || f.equals("bmp")) {
			return "image/" + f;
		} else if (f.equals("jpg")) {
			return "image/jpeg";
		}
		return "application/octet-stream";
	}

	/** The rows of _func=params: one per document parameter; "sql:" options are queried. */
	private static List paramRows(XDoc doc) throws Exception {
		List rows = new ArrayList();
		for (int i = 0; i < doc.params.size(); i++) {
			NamedValue nv = (NamedValue) doc.params.get(i);
			HashMap row = new HashMap();
			row.put("NAME", nv.name);
			row.put("CAPTION", nv.getDisplayName());
			row.put("VALUE", nv.value);
			row.put("INPUT_TYPE", nv.type);
			// Notes starting with "sql:" are replaced by options queried for the document; other
			// notes are passed on as they are.
			row.put("OPTION", nv.note.startsWith("sql:") ? DocLoader.loadSqlOptions(doc, nv.note) : nv.note);
			rows.add(row);
		}
		return rows;
	}

	/** _func=query: _sql on the data source _conn of the server's database, at most _rows rows. */
	private void query(RequestContext ctx, HttpServletResponse response) throws Exception {
		// An empty document serves only as the holder of the connection opened next.
		XDoc doc = new XDoc();
		SqlSession st = DocEngine.openConnection(doc);
		if (st == null) {
			throw new HgException("没有数据库连接");
		}
		try {
			RowSet rs = doc.getRowSet(st, ctx.getParam("_conn"), ctx.getParam("_sql"));
			int max = ctx.getIntParam("_rows", 0);
			// A _rows of 0 or less means all rows. For example, _rows=10 over 4 rows gives 4.
			int n = max > 0 ? Math.min(max, rs.size()) : rs.size();
			StringBuffer fields = new StringBuffer();
			for (int j = 0; j < rs.fieldSize(); j++) {
				fields.append(j > 0 ? "," : "").append(rs.fieldAt(j).name);
			}
			List rows = new ArrayList();
			for (int i = 0; i < n; i++) {
				Row r = rs.get(i);
				HashMap row = new HashMap();
				for (int j = 0; j < rs.fieldSize(); j++) {
					// Null values are sent as "".
					row.put(rs.fieldAt(j).name, r.get(j) == null ? "" : r.get(j).toString());
				}
				rows.add(row);
			}
			writeRows(response, fields.toString(), rows);
		} finally {
			// Both are closed even when the query or the XML writing throws.
			doc.closeConn();
			st.close();
		}
	}

	/** dirlist (folders: NAME, SHARE) or doclist (files: NAME, SIZE, DATE, SHARE) of a folder. */
	private void list(UserProfile user, String dir, boolean folders, HttpServletResponse response) throws Exception {
		File d = target(user, dir, false);
		String rel = relPath(dir);
		// For "@owner" paths, share flags and read checks use the owner's profile and the path
		// inside the owner's folder.
		UserProfile owner = rel.startsWith("@") ? UserProfile.getUser(ownerName(rel)) : user;
		String ownRel = rel.startsWith("@") ? ownRelPath(rel) : rel;
		File[] files = d.listFiles();
		// listFiles returns null for a missing path or a file, and that becomes an empty row list.
		if (files == null) {
			files = new File[0];
		}
		Arrays.sort(files);
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		List rows = new ArrayList();
		for (int i = 0; i < files.length; i++) {
			File f = files[i];
			String childRel = ownRel.length() == 0 ? f.getName() : ownRel + "/" + f.getName();
			// Dot-files are hidden, only the requested kind is kept, and in another user's folder
			// each child is checked on its own, since sharing can apply to single entries.
			if (f.getName().startsWith(".") || f.isDirectory() != folders
					|| (owner != user && !readable(owner, user, childRel))) {
				continue;
			}
			HashMap row = new HashMap();
			row.put("NAME", f.getName());
			row.put("SHARE", String.valueOf(owner.isPathShared(childRel)));
			if (!folders) {
				row.put("SIZE", String.valueOf(f.length()));
				row.put("DATE", df.format(new Date(f.lastModified())));
			}
			rows.add(row);
		}
		writeRows(response, folders ? "NAME,SHARE" : "NAME,SIZE,DATE,SHARE", rows);
	}

	/**
	 * The file of path dir for user: below the user's folder, or below another user's folder for
	 * "@owner/rest" when the owner shares rest (or a folder above it) with the user; those are
	 * read only. ".." is refused.
	 */
	private static File target(UserProfile user, String dir, boolean write) throws Exception {
		String rel = relPath(dir);
		if (rel.startsWith("@")) {
			// Writes into another user's folder are refused before the owner is even looked up.
			if (write) {
				throw new HgException("只读:" + dir);
			}
			UserProfile owner = UserProfile.getUser(ownerName(rel));
			String ownRel = ownRelPath(rel);
			if (!readable(owner, user, ownRel)) {
				throw new HgException("无权访问:" + dir);
			}
			// A bare "@owner" gives an empty rest, which names the owner's folder itself if
			// readable allows it.
			return new File(owner.getUserDir() + ownRel);
		}
		return new File(user.getUserDir() + rel);
	}

	/**
	 * Walks up the path until a share grants access. For example, "a/b/c" checks "a/b/c", then
	 * "a/b", then "a", and returns false once no slash is left.
	 */
	private static boolean readable(UserProfile owner, UserProfile user, String rel) {
		String p = rel;
		while (!owner.canAccess(user.getUsername(), p)) {
			if (p.lastIndexOf('/') < 0) {
				return false;
			}
			p = p.substring(0, p.lastIndexOf('/'));
		}
		return true;
	}

	private static String relPath(String dir) throws HgException {
		// Normalises separators and strips leading and trailing slashes; for example, "\x\y\"
		// becomes "x/y", and "" stays "", which names the user's own folder.
		String rel = dir.replace('\\', '/');
		while (rel.startsWith("/")) {
			rel = rel.substring(1);
		}
		while (rel.endsWith("/")) {
			rel = rel.substring(0, rel.length() - 1);
		}
		String[] parts = rel.split("/");
		for (int i = 0; i < parts.length; i++) {
			// "." names are the users' own files (.cfg) and "..": neither is reachable.
			if (parts[i].startsWith(".")) {
				throw new HgException("无效路径:" + dir);
			}
		}
		return rel;
	}

	private static String ownerName(String rel) {
		int i = rel.indexOf('/');
		// "@bob/x/y" gives "bob"; "@bob" alone also gives "bob".
		return i < 0 ? rel.substring(1) : rel.substring(1, i);
	}

	private static String ownRelPath(String rel) {
		int i = rel.indexOf('/');
		// "@bob/x/y" gives "x/y"; "@bob" alone gives "".
		return i < 0 ? "" : rel.substring(i + 1);
	}

	private static void delete(File f) throws HgException {
		File[] children = f.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			delete(children[i]);
		}
		if (!f.delete()) {
			throw new HgException("不能删除" + f.getName());
		}
	}

	/**
	 * Recursively copies folders, creating each destination folder first.
	 */
	private static void copy(File src, File dest) throws IOException {
		if (src.isDirectory()) {
			dest.mkdirs();
			File[] children = src.listFiles();
			for (int i = 0; children != null && i < children.length; i++) {
				copy(children[i], new File(dest, children[i].getName()));
			}
		} else if (!dest.equals(src)) {
			CharsetDetector.copy(new FileInputStream(src), new FileOutputStream(dest), true);
		}
	}

	/** The request parameters without _func, as reg and setuinfo take them. */
	private static HashMap requestParams(HttpServletRequest request) {
		HashMap ret = new HashMap();
		for (java.util.Enumeration e = request.getParameterNames(); e.hasMoreElements();) {
			String k = (String) e.nextElement();
			if (!k.equals("_func")) {
				// Only the first value of a repeated parameter is kept.
				ret.put(k, request.getParameter(k));
			}
		}
		return ret;
	}

	private static Element result(Document doc, String dataType) {
		// Every success reply shares this envelope; dataType tells the client how to read result.
		Element root = doc.addElement("response").addAttribute("success", "true");
		return root.addElement("result").addAttribute("dataType", dataType);
	}

	private static void writeText(HttpServletResponse response, String text) throws IOException {
		Document doc = DocumentHelper.createDocument();
		result(doc, "other").setText(text);
		writeXml(response, doc);
	}

	private static void writeMap(HttpServletResponse response, Map map) throws IOException {
		Document doc = DocumentHelper.createDocument();
		Element v = result(doc, "map").addElement("value");
		for (Object k : map.keySet()) {
			Object val = map.get(k);
			v.addAttribute(k.toString(), val == null ? "" : val.toString());
		}
		writeXml(response, doc);
	}

	private static void writeRows(HttpServletResponse response, String fields, List rows) throws IOException {
		Document doc = DocumentHelper.createDocument();
		Element r = result(doc, "rowset").addAttribute("fields", fields);
		for (int i = 0; i < rows.size(); i++) {
			Map row = (Map) rows.get(i);
			Element e = r.addElement(XmlUtil.ITEM);
			for (Object k : row.keySet()) {
				// Each row value must be a String, because of the cast.
				e.addAttribute(k.toString(), XmlUtil.attEncode((String) row.get(k)));
			}
		}
		writeXml(response, doc);
	}

	private static void writeError(HttpServletResponse response, Exception ex) throws IOException {
		Document doc = DocumentHelper.createDocument();
		Element root = doc.addElement("response").addAttribute("success", "false");
		// Falls back to toString when the exception has no message.
		root.addElement("error").setText(ex.getMessage() != null ? ex.getMessage() : ex.toString());
		root.addElement("cause").addCDATA(HgException.getStackTraceMsg(ex));
		writeXml(response, doc);
	}

	private static void writeXml(HttpServletResponse response, Document doc) throws IOException {
		response.setContentType("text/xml;charset=UTF-8");
		OutputStream os = response.getOutputStream();
		// Compact output with no indentation; the stream is flushed but left open for the
		// container.
		XMLWriter writer = new XMLWriter(os, OutputFormat.createCompactFormat());
		writer.write(doc);
		writer.flush();
	}
}
