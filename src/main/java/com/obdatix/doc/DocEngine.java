/*
 * Generates a result document from a source document. execute puts the source and result documents
 * into the session under XDOC_KEY and RESXDOC_KEY. It then loads external XML data, evaluates
 * paragraphs, shapes and metadata templates into the new document, and can run a second pass that
 * expands running heads. The expression functions registered in the static block reach both
 * documents through those session attributes, which exist only while execute runs. The other
 * helpers render {% %} templates and #...# page tokens through the SQL expression engine, load XML
 * from prefixed sources, evaluate visibility conditions, cap query rows and print.
 */
package com.obdatix.doc;

import com.hg.data.RowSet;
import com.hg.sql.FuncRegistry;
import com.hg.sql.SqlCondition;
import com.hg.sql.SqlParams;
import com.hg.sql.SqlSession;
import com.hg.sql.SqlText;
import com.hg.sql.SqlValue;
import com.talvezo.util.AttrUtil;
import com.talvezo.util.ConfigUtil;
import com.talvezo.util.DateFormats;
import com.talvezo.util.ErrorLog;
import com.talvezo.util.HgException;
import com.talvezo.util.JsonUtil;
import com.talvezo.util.NumberParser;
import com.talvezo.util.RowSetXml;
import com.talvezo.util.ScriptUtil;
import com.talvezo.util.SysMgr;
import com.talvezo.util.TextUtils;
import com.talvezo.util.XmlUtil;
import com.hg.vdb.DbManager;
import com.hg.vdb.SourceHolder;

import java.awt.Graphics2D;
import java.awt.TexturePaint;
import java.awt.image.BufferedImage;
import java.io.StringReader;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.DocAttributeSet;
import javax.print.attribute.HashDocAttributeSet;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.OrientationRequested;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class DocEngine {
    /**
     * Session attribute key for the document being evaluated; execute, openConnection,
     * getCurrentDoc and resolveDoc all read or write it.
     */
    public static final String XDOC_KEY = "$XDOC$";
    /**
     * Session attribute key for the document being built; execute sets it before evaluation and
     * removes it in its finally block.
     */
    public static final String RESXDOC_KEY = "$RESXDOC$";

    /**
     * These three keys are filled only when the source document has runHead set; execute stores
     * the collected heads and two empty lists under them before the second expansion pass.
     */
    public static final String HEAD_PARAS_KEY = "headParas";
    public static final String HEAD_PARA_INXS_KEY = "headParaInxs";
    public static final String HEAD_PARA_ROWS_KEY = "headParaRows";
    public static HashMap cache = new HashMap();
    /**
     * Row cap applied by queryLimited; zero or a negative value means no cap, and the static block
     * starts it at zero.
     */
    public static int rowLimit;

    static{
        // Runs once at class load and registers each expression function by a long name and,
        // mostly, a short alias that maps to the same class (DOC_VAL and V both load FuncDocVal).
        // It also sets the global resolver that SqlValue uses for variables, including $name=
        // assignments in renderTemplate.
        SysMgr.init();
        String pre = "com.hg.doc.func.";
        FuncRegistry.funcClasses.put("DOC_VAL", pre + "FuncDocVal");
        FuncRegistry.funcClasses.put("DOC_ATT", pre + "FuncDocAtt");
        FuncRegistry.funcClasses.put("DOC_PARAM", pre + "FuncDocParam");
        FuncRegistry.funcClasses.put("DOC_SET", pre + "FuncDocSet");
        FuncRegistry.funcClasses.put("DOC_QRY", pre + "FuncDocQry");
        FuncRegistry.funcClasses.put("DOC_META", pre + "FuncDocMeta");
        FuncRegistry.funcClasses.put("DOC_TRANS", pre + "FuncDocTrans");
        FuncRegistry.funcClasses.put("DOC_XVAL", pre + "FuncDocXVal");
        FuncRegistry.funcClasses.put("DOC_XNAME", pre + "FuncDocXName");
        FuncRegistry.funcClasses.put("DOC_XSET", pre + "FuncDocXSet");
        FuncRegistry.funcClasses.put("XTABLE", pre + "FuncDocXTable");
        FuncRegistry.funcClasses.put("V", pre + "FuncDocVal");
        FuncRegistry.funcClasses.put("A", pre + "FuncDocAtt");
        FuncRegistry.funcClasses.put("P", pre + "FuncDocParam");
        FuncRegistry.funcClasses.put("S", pre + "FuncDocSet");
        FuncRegistry.funcClasses.put("Q", pre + "FuncDocQry");
        FuncRegistry.funcClasses.put("T", pre + "FuncDocTrans");
        FuncRegistry.funcClasses.put("M", pre + "FuncDocMeta");
        FuncRegistry.funcClasses.put("XV", pre + "FuncDocXVal");
        FuncRegistry.funcClasses.put("XN", pre + "FuncDocXName");
        FuncRegistry.funcClasses.put("XS", pre + "FuncDocXSet");
        FuncRegistry.funcClasses.put("CHARSET", pre + "FuncCharset");
        FuncRegistry.funcClasses.put("PRINTER", pre + "FuncPrinter");
        FuncRegistry.funcClasses.put("HS", pre + "FuncDocHSet");
        FuncRegistry.funcClasses.put("HI", pre + "FuncDocHInx");
        FuncRegistry.funcClasses.put("HT", pre + "FuncDocHTxt");
        SqlValue.resolver = new DocFieldResolver();
        rowLimit = 0;
    }

    public DocEngine() {
    }

    /**
     * Parses the XML text with XmlWriter.parse and passes it to execute unchanged. A null session
     * makes execute open and close its own.
     */
    public static XDoc executeSource(SqlSession rt, String source, Map params) throws
        HgException {
        XDoc sourceDoc = XmlWriter.parse(source);
        return execute(rt, sourceDoc, params);
    }

    public static XDoc execute(SqlSession st, XDoc sourceDoc, Map srcParams) throws
        HgException {
        XDoc resultDoc = new XDoc();
        // Records whether the session was opened here, so the finally block closes only that one;
        // a session supplied by the caller stays open.
        boolean manageConn = st == null;
        if (st == null) {
            st = openConnection(sourceDoc);
        }
        // An empty map replaces null so setParamVals and the containsKey test below need no null
        // checks.
        if (srcParams == null) {
            srcParams = new HashMap();
        }
        // Both documents must be in the session before any evaluation, because the registered
        // functions look them up there.
        st.attributes.put(RESXDOC_KEY, resultDoc);
        st.attributes.put(XDOC_KEY, sourceDoc);
        try {
            sourceDoc.setParamVals(srcParams);
            // The _runinput parameter defaults to "false" when it is absent.
            sourceDoc.runInput = NumberParser.parseBoolean(sourceDoc.getParam(
                "_runinput", "false", st));
            resultDoc.metaMap.putAll(sourceDoc.metaMap);
            Object xdata = null;

            // A present _xdata wins over any URL, even when its value is null; in that case xdata
            // is left as it was. A string is parsed as XML. If parsing fails, the text is wrapped
            // as CDATA under an xdata root, so "a<b" becomes <xdata><![CDATA[a<b]]></xdata>. Any
            // other object is converted by XmlUtil.fromObj.
            if (srcParams.containsKey("_xdata")) {
                xdata = srcParams.get("_xdata");
                if (xdata != null) {
                    if (xdata instanceof String) {
                        try {
                            sourceDoc.xdata = parseXml(AttrUtil.getString(srcParams,
                                "_xdata", ""));
                        } catch (DocumentException e) {
                            sourceDoc.xdata = DocumentHelper.createDocument();
                            sourceDoc.xdata.addElement("xdata")
                                .addCDATA( (String) xdata);
                        }
                    }
                    else {
                        sourceDoc.xdata = XmlUtil.fromObj(xdata);
                    }
                }
            }
            else {
                // Without _xdata, the _xdataurl parameter overrides the document's own URL. The
                // "POJO:" prefix is matched case-insensitively and its five characters are cut
                // off, so "pojo:a.B" names class a.B. The loader gets a clone of paramVals rather
                // than the map itself.
                sourceDoc.xdataUrl = AttrUtil.getString(srcParams, "_xdataurl",
                                                   sourceDoc.xdataUrl);

                if (sourceDoc.xdataUrl.toUpperCase().startsWith("POJO:")) {
                    sourceDoc.xdata = loadPojoXData(sourceDoc.xdataUrl.
                                                    substring(5), (Map)
                                                    sourceDoc.paramVals.clone());
                }
                else {
                    sourceDoc.readXData(st);
                }
            }
            // Clears the xpath stack and every cached query, so rows cached by an earlier run of
            // the same source document are not reused. The cast expects each rowSetMap value to be
            // a CachedQuery.
            sourceDoc.xpathStack.clear();
            for (Iterator iterator = sourceDoc.rowSetMap.keySet().iterator();
                 iterator.hasNext(); ) {
                Object value = sourceDoc.rowSetMap.get(iterator.next());
                ( (CachedQuery) value).clearCache();
            }
            resultDoc.setPaper(sourceDoc.getPaper());
            resultDoc.url = sourceDoc.url;
            // Paragraphs and shapes are wrapped in one temporary Element2 and evaluated together.
            // The evaluated children are then split again: Control instances go to shapeList and
            // everything else to paraList, each keeping its order.
            Element2 contract = new Element2(sourceDoc);
            contract.children.addAll(sourceDoc.paraList);
            contract.children.addAll(sourceDoc.shapeList);
            contract = (Element2) contract.evaluate(st);
            for (int i = 0; i < contract.children.size(); i++) {
                if (contract.children.get(i) instanceof Control) {
                    resultDoc.shapeList.add(contract.children.get(i));
                }
                else {
                    resultDoc.paraList.add(contract.children.get(i));
                }
            }
            // The back and front rectangles are evaluated on their own, outside the wrapped body.
            resultDoc.backRect = (Element2) sourceDoc.backRect.evaluate(st);
            resultDoc.frontRect = (Element2) sourceDoc.frontRect.evaluate(st);
            resultDoc.column = sourceDoc.column;

            resultDoc.layoutFlow = sourceDoc.layoutFlow;
            resultDoc.sizeType = sourceDoc.sizeType;
            resultDoc.excursion = sourceDoc.excursion;
            // metaMap was copied raw at the start. Every key except modifyDate is now rendered as
            // a template and overwritten, so modifyDate keeps its raw value. createDate is then
            // always replaced with the current time.
            Object[] keyArr = sourceDoc.metaMap.keySet().toArray();
            for (int i = 0; i < keyArr.length; i++) {
                if (! ( (String) keyArr[i]).equals("modifyDate")) {
                    resultDoc.metaMap.put( (String) keyArr[i],
                                          renderText(st,
                        sourceDoc.getMeta( (String) keyArr[i])));
                }
            }
            resultDoc.metaMap.put("createDate", DateFormats.nowString());
            // Second pass for running heads. HeadPara.collect works on the already evaluated
            // result, and the two empty lists are filled during expansion. The wrapper is reloaded
            // with the evaluated paragraphs and shapes, expanded in place, and the result lists
            // are replaced by what it yields.
            if (sourceDoc.runHead) {
                st.attributes.put(HEAD_PARAS_KEY, HeadPara.collect(resultDoc));

                st.attributes.put(HEAD_PARA_INXS_KEY, new ArrayList());

                st.attributes.put(HEAD_PARA_ROWS_KEY, new ArrayList());
                contract.children.clear();
                contract.children.addAll(resultDoc.paraList);
                contract.children.addAll(resultDoc.shapeList);
                contract.expandChildren(st);

                resultDoc.paraList = contract.getParagraphs();

                resultDoc.shapeList = contract.getShapes();
            }
        }
        finally {
            // Runs even when evaluation throws: the document's connection is closed, both session
            // keys are removed, and the session is closed only if execute opened it.
            sourceDoc.closeConn();
            st.attributes.remove(XDOC_KEY);
            st.attributes.remove(RESXDOC_KEY);
            if (manageConn) {
                st.close();
            }
        }

        return resultDoc;
    }

    /**
     * A null or empty printer name selects the default print service. Any other name must equal
     * exactly the name of a service that supports Printable output. If no service is found, an
     * HgException is thrown whose message says that the named print service does not exist.
     */
    public static void printDoc(XDoc doc, String printer) throws HgException {
        PrintRequestAttributeSet attr = new HashPrintRequestAttributeSet();
        DocFlavor flavor = DocFlavor.SERVICE_FORMATTED.PRINTABLE;
        PrintService[] printers = PrintServiceLookup.
            lookupPrintServices(flavor, attr);

        PrintService service = null;
        if (printer == null || printer.length() == 0) {
            service = PrintServiceLookup.lookupDefaultPrintService();
        }
        else {
            for (int i = 0; i < printers.length; i++) {
                if (printers[i].getName().equals(printer)) {
                    service = printers[i];
                    break;
                }
            }
        }

        if (service != null) {
            attr.add(new JobName("XDOC", Locale.getDefault()));
            // Page width and height are divided by 96 to get inches. For example, 794 by 1123
            // gives about 8.27 by 11.70 inches, and MediaSize.findMedia returns the closest
            // standard size.
            PageSetup page = doc.getPaper();
            attr.add(MediaSize.findMedia(page.getWidth() / 96f,
                                         page.getHeight() / 96f,
                MediaSize.INCH));
            attr.add(new MediaPrintableArea(0, 0,
                                            page.getWidth() / 96f,
                                            page.getHeight() / 96f,
                                            MediaPrintableArea.INCH));
            // Landscape only when the width is strictly greater than the height; a square page
            // prints portrait.
            if (page.width > page.height) {
                attr.add(OrientationRequested.LANDSCAPE);
            }
            else {
                attr.add(OrientationRequested.PORTRAIT);
            }
            DocPrintJob job = service.createPrintJob();
            DocAttributeSet docAttr = new HashDocAttributeSet();
            PrintState ps = new PrintState(doc);
            SimpleDoc sdoc = new SimpleDoc(ps, flavor, docAttr);
            // The document's scale is set to 0.75 only for the print call and is restored in
            // finally, even if printing fails; any exception is rethrown as HgException.
            double scale = doc.scale;
            try {
                doc.scale = 0.75;
                job.print(sdoc, attr);
            }
            catch (Exception e) {
                throw new HgException(e);
            }
            finally {
                doc.scale = scale;
            }
        }
        else {
            throw new HgException("打印服务" + printer + "不存在");
        }
    }

    /**
     * An empty expression or "true" (any case) gives true, and "false" gives false, without
     * evaluation. Otherwise the text is split by SqlText.split and only the first piece is tested
     * against the session.
     */
    public static boolean evalCondition(SqlSession st, String expr) throws
        HgException {
        if (expr.length() == 0 || expr.equalsIgnoreCase("true")) {
            return true;
        }
        else if (expr.equalsIgnoreCase("false")) {
            return false;
        }
        else {
            String[] conds = SqlText.split(expr);
            return new SqlCondition(null, conds[0]).test(st);
        }
    }

    /**
     * Calls renderTemplate with checkSymbol false, so '#' characters in the values are left as
     * they are.
     */
    public static String renderText(SqlSession st, String str) {
        return renderTemplate(st, str, false);
    }

    // Replaces {% expr %} blocks with their values; {% $name=expr %} assigns a variable instead
    // and {% !statement %} runs a statement and inserts its result.
    public static String renderTemplate(SqlSession st, String str, boolean checkSymbol) {
        StringBuffer buff = new StringBuffer();
        // Each pass copies the text before "{%", drops the marker and looks for "%}" in the rest.
        // str shrinks on every pass while buff collects the output.
        int beginx = str.indexOf("{%");
        if (beginx >= 0) {
            for (; beginx >= 0; beginx = str.indexOf("{%")) {
                if (beginx > 0) {
                    buff.append(str.substring(0, beginx));
                }
                str = str.substring(beginx + 2);
                int endx = str.indexOf("%}");
                // endx of 0 means an empty "{%%}", which is dropped. A negative endx means there
                // is no closing marker: "{%" is put back and the loop ends, so the rest is copied
                // literally.
                if (endx > 0) {
                    String sub = str.substring(0, endx).trim();
                    if (sub.length() > 0) {
                        try {
                            String varName = null;
                            // An assignment is split at the first '=', but the scan stops at the
                            // first single quote, so an '=' inside a string literal is not used.
                            // "$x='a=b'" gives varName "$x" and the expression "'a=b'". In
                            // "$f('=')" the quote comes first, so varName stays null and the whole
                            // block is evaluated and output.
                            if (sub.startsWith("$") && sub.indexOf('=') > 0) {
                                for (int i = 0;
                                     i < sub.length() && sub.charAt(i) != '\'';
                                     i++) {
                                    if (sub.charAt(i) == '=') {
                                        varName = sub.substring(0, i).trim();
                                        sub = sub.substring(i + 1);
                                        break;
                                    }
                                }
                            }
                            String result = "";
                            // The '!' test looks at the first character after any assignment, so
                            // "$x=!stmt" runs a statement while "$x= !stmt" is treated as an
                            // expression.
                            if (sub.charAt(0) != '!') {
                                String[] conds = SqlText.split(sub);
                                SqlValue sv = new SqlValue(null, conds[0]);

                                sv.eval(st);
                                // A date is formatted with DateFormats. A row set gives only the
                                // cell at row 0, column 0, or "" when it has no rows or fields.
                                // With checkSymbol, '#' is doubled so that a later
                                // expandPageTokens pass turns "##" back into "#" instead of
                                // reading a token.
                                if (sv.type == Types.DATE) {
                                    result = DateFormats.format( (Date) sv.
                                        value);
                                }
                                else if (sv.value instanceof RowSet) {
                                    RowSet rs = (RowSet) sv.value;
                                    if (rs.size() > 0 && rs.fieldSize() > 0) {
                                        if (checkSymbol &&
                                            rs.getCellValue(0, 0).toString().
                                            indexOf("#") >= 0) {
                                            result = TextUtils.replace(rs.
                                                getCellValue(
                                                0, 0).toString(), "#", "##");
                                        }
                                        else {
                                            result = NumberParser.toText(
                                                rs.getCellValue(0, 0));
                                        }
                                    }
                                }
                                else {
                                    if (checkSymbol && sv.value != null &&
                                        sv.value.toString().indexOf("#") >= 0) {
                                        result = TextUtils.replace(sv.value.
                                            toString(), "#", "##");
                                    }
                                    else {
                                        result = NumberParser.toText(sv.value);
                                    }
                                }
                            }
                            else {
                                // A statement runs on the session. A row set result is converted
                                // whole by RowSetXml.toText rather than reduced to one cell.
                                sub = sub.substring(1).trim();
                                if (sub.length() > 0) {
                                    st.execute(sub, new SqlParams(null));

                                    if (st.result instanceof RowSet) {
                                        result = RowSetXml.toText( (RowSet) st.result);
                                    }
                                    else {
                                        if (checkSymbol &&
                                            st.result.toString().indexOf("#") >=
                                            0) {
                                            result = TextUtils.replace(st.result.
                                                toString(), "#", "##");
                                        }
                                        else {
                                            result = NumberParser.toText(st.
                                                result);
                                        }
                                    }
                                    // Clearing the session result stops the next statement block
                                    // from seeing a value left over from this one.
                                    st.result = null;
                                }
                            }
                            // With an assignment, the value is stored through the resolver under
                            // the name without its leading '$', and nothing is written to the
                            // output.
                            if (varName != null) {
                                if (varName.length() > 0) {
                                    SqlValue.resolver.setValue(st, null,
                                                              varName.
                                                              substring(1),
                                        result);
                                }
                            }
                            else {
                                buff.append(result);
                            }
                        }
                        catch (Exception e) {
                            if (st != null) {
                                buff.append("{%").
                                    append(str.substring(0, endx)).
                                    append("/*").
                                    append(e.getMessage()).
                                    append("*/").
                                    append("%}");
                            }
                        }
                    }
                    str = str.substring(endx + 2);
                }
                else if (endx == 0) {
                    str = str.substring(2);
                }
                else {
                    str = "{%" + str;
                    break;
                }
            }
        }
        // Appends whatever text follows the last block, or the whole input when it has no "{%".
        buff.append(str);
        return buff.toString();
    }

    /**
     * When rowLimit is positive and exceeded, only the first rowLimit rows are copied into a new
     * RowSet with cloned fields; 250 rows with a limit of 100 give 100. Otherwise the original row
     * set is returned.
     */
    public static RowSet queryLimited(SqlSession rt, String sql) throws HgException {
        RowSet rs = rt.query(sql);
        if (rowLimit > 0 && rs.size() > rowLimit) {
            RowSet result = new RowSet(rs.cloneFields());
            for (int i = 0; i < rowLimit; i++) {
                result.add(rs.get(i));
            }
            return result;
        }
        else {
            return rs;
        }
    }

    /**
     * doc.db defaults to "$ram" and its credentials default to "hg". If connecting fails, it falls
     * back to "$ram" with the default credentials and turns auto-commit off. If that also fails,
     * the error is logged and null is returned, as it is when doc.db is set empty. On success the
     * document is stored under XDOC_KEY and a DocConnectionSource is installed as the session's
     * connection source.
     */
    public static SqlSession openConnection(XDoc doc) {
        SqlSession st = null;
        if (SysMgr.getProperty("doc.db", "$ram").length() > 0) {
            try {
                st = DbManager.getInstance().connect(SysMgr.getProperty("doc.db", "$ram"),
                                     SysMgr.getProperty("doc.dbuser", "hg"),
                                     SysMgr.getProperty("doc.dbpass", "hg"));
            }
            catch (Exception e) {
                try {
                    st = DbManager.getInstance().connect("$ram", "hg", "hg");
                    st.setAutoCommit(false);
                }
                catch (Exception e0) {
                    ErrorLog.error(HgException.getStackTraceMsg(e0));
                }
            }
        }
        if (st != null) {
            st.attributes.put(XDOC_KEY, doc);
            st.connSource = new SourceHolder();
            ( (SourceHolder) st.connSource).source = new DocConnectionSource(st, doc);
        }
        return st;
    }

    public static XDoc getCurrentDoc(SqlSession st) {
        return (XDoc) st.attributes.get(XDOC_KEY);
    }

    /**
     * The result document is in the session only while execute is running.
     */
    public static XDoc getResultDoc(SqlSession st) {
        return (XDoc) st.attributes.get(RESXDOC_KEY);
    }

    public static void setCurrentDoc(SqlSession st, XDoc sourceDoc) {
        st.attributes.put(XDOC_KEY, sourceDoc);
    }

    public static void setResultDoc(SqlSession st, XDoc resultDoc) {
        st.attributes.put(RESXDOC_KEY, resultDoc);
    }

    /**
     * Only a Control with a non-empty visibleExpr can be hidden. "false" and "true" are matched in
     * any case. Any other condition is tested without a session, using only PAGENO and PAGECOUNT
     * from the document's current view, and any error makes the node visible.
     */
    public static boolean isVisible(DocNode n) {
        boolean visible = true;
        if (n instanceof Control) {
            if ( ( (Control) n).visibleExpr.length() > 0) {
                String s = ( (Control) n).visibleExpr;
                if (s.equalsIgnoreCase("false")) {
                    visible = false;
                }
                else if (!s.equalsIgnoreCase("true")) {
                    try {
                        SqlParams params = new SqlParams(null);
                        params.values.put("PAGENO",
                                             new Long(n.doc.getViewPageNo()));
                        params.values.put("PAGECOUNT",
                                             new Long(n.doc.getViewPageCount()));
                        String[] conds = SqlText.split(s);
                        SqlCondition scond = new SqlCondition(params, conds[0]);
                        visible = scond.test(null);
                    }
                    catch (Exception e1) {
                        visible = true;
                    }
                }
            }
        }
        return visible;
    }

    /**
     * Tries three ways in turn: a getXData(Map) method invoked on the class, a constructor taking
     * the Map, then a no-argument constructor. The object produced is converted by
     * XmlUtil.fromObj. Any failure, including an unknown class, is not thrown; the exception
     * object itself is converted to XML and returned.
     */
    public static Document loadPojoXData(String className, Map inMap) {
        Object loader = null;
        Object ret;
        try {
            Class cls = Class.forName(className);
            try {
                try {
                    Class[] caseClassArr = new Class[] {Map.class};
                    ret = cls.getMethod("getXData", caseClassArr).invoke(cls,
                        new Object[] {inMap});
                }
                catch (Exception e) {
                    Class[] caseClassArr = new Class[] {Map.class};
                    ret = cls.getConstructor(caseClassArr).
                        newInstance(new Object[] {inMap});
                }
            }
            catch (Exception ex) {
                loader = cls.newInstance();
                ret = loader;
            }
            return XmlUtil.fromObj(ret);
        }
        catch (Exception ex) {
            return XmlUtil.fromObj(ex);
        }
    }

    // Replaces #expr# tokens, which may use PAGENO, PAGECOUNT, HEADING and XDOC; "##" yields "#".
    public static String expandPageTokens(String text, XDoc doc) {
        // Text that is empty or has no '#' is returned as it is, without building parameters.
        if (text.length() <= 0 || text.indexOf("#") < 0) {
            return text;
        }
        String str = text;
        StringBuffer buff = new StringBuffer();
        SqlParams params = null;
        int beginx = str.indexOf("#");
        // The parameters are built once and shared by every token. XDOC lets resolveDoc find the
        // document even though evaluation runs without a session.
        params = new SqlParams(null);
        params.values.put("PAGENO", new Long(doc.getViewPageNo()));
        params.values.put("PAGECOUNT",
                             new Long(doc.getViewPageCount()));
        params.values.put("HEADING", doc.getViewHeading());
        params.values.put("XDOC", doc);
        if (beginx >= 0) {
            // On page 2 of 5, "Page #PAGENO# of #PAGECOUNT#" becomes "Page 2 of 5". "##" becomes
            // one "#". A '#' with no closing '#' and the text after it are copied literally.
            for (; beginx >= 0; beginx = str.indexOf("#")) {
                if (beginx > 0) {
                    buff.append(str.substring(0, beginx));
                }
                String sub = str.substring(beginx + 1);
                int endx = sub.indexOf("#");
                if (endx > 0) {
                    String sub2 = sub.substring(0, endx).trim();
                    // A blank token such as "# #" produces no output.
                    if (sub2.length() > 0) {
                        try {
                            String[] conds = SqlText.split(sub2);
                            SqlValue sv = new SqlValue(params, conds[0]);

                            sv.eval(null);

                            if (sv.type == Types.DATE) {
                                buff.append(DateFormats.format( (Date) sv.
                                    value));
                            }
                            else if (sv.value instanceof RowSet) {
                                RowSet rs = (RowSet) sv.value;
                                if (rs.size() > 0 && rs.fieldSize() > 0) {
                                    buff.append(rs.getCellValue(0, 0));
                                }
                            }
                            else {
                                // The value is appended directly, so a null value appears as the
                                // text "null".
                                buff.append(sv.value);
                            }
                        }
                        catch (Exception e) {
                            buff.append("#").append(sub.substring(0, endx)).
                                append("/*").
                                append(e.getMessage()).
                                append("*/").
                                append("#");
                        }
                    }
                    str = sub.substring(endx + 1);
                }
                else if (endx == 0) {
                    buff.append("#");
                    str = sub.substring(1);
                }
                else {
                    str = '#' + sub;
                    break;
                }
            }
        }
        buff.append(str);
        return buff.toString();
    }

    /**
     * The prefix is matched on an upper-case copy, but each payload is cut from the original text,
     * so its case is kept. Most failures return an error document instead of throwing.
     */
    public static Document loadDocument(SqlSession st, String vs) throws HgException {
        String vmsg = vs.toUpperCase();
        if (vmsg.startsWith("SQL:")) {
            String sql = vs.substring(4);
            if (sql.length() > 0) {
                try {
                    RowSet rs = st.query(sql);
                    return DocumentHelper.parseText(RowSetXml.toXml(rs));
                }
                catch (Exception e) {
                    return errorDocument(e);

                }
            }
            else {
                // An empty query after "SQL:" gives an error document with an empty message.
                return errorDocument(new Exception(""));
            }
        }
        else if (vmsg.startsWith("XDOC:")) {
            // The payload is split at its first comma into type and id, so "XDOC:t,abc" loads id
            // "abc" of type "t". Without a comma the substring call throws and an error document
            // is returned.
            String m = vs.substring(5);
            try {
                int pos = m.indexOf(",");
                String type = m.substring(0, pos);
                String id = m.substring(pos + 1);
                XDoc doc = DocLoader.load(id, type);
                return XmlWriter.toDom(doc);

            }
            catch (Exception e) {
                return errorDocument(e);

            }
        }
        else if (vmsg.startsWith("BSH:")) {
            ConfigUtil.checkLibrary("bsh");
            Object obj = ScriptUtil.eval(vs.substring(4));
            return XmlUtil.fromObj(obj);
        }
        else if (vmsg.startsWith("POJO:")) {
            return loadPojoXData(vs.substring(5), new HashMap());
        }
        else if (vmsg.startsWith("XML:") || vmsg.startsWith("<?XML")) {
            if (vmsg.startsWith("XML:")) {
                vs = vs.substring(4);
            }
            try {
                return parseXml(vs);
            }
            catch (DocumentException e) {
                return errorDocument(e);
            }
        }
        else if (vmsg.startsWith("JSON:")) {
            return JsonUtil.toDocument(vs.substring(5));
        }
        else {
            // Text without a known prefix is passed unchanged to XmlUtil.read.
            return XmlUtil.read(vs);
        }
    }

    // Parses XML text without resolving external entities or DTDs.
    private static Document parseXml(String text) throws DocumentException {
        // If the reader rejects these features, the exception is ignored. Parse errors still reach
        // callers as DocumentException: execute wraps the text as CDATA and loadDocument returns
        // an error document.
        SAXReader reader = new SAXReader();
        try {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        }
        catch (SAXException e) {
            // the parser does not support these features; read with its defaults
        }
        return reader.read(new StringReader(text));
    }

    /**
     * The root DocumentException element gets the Class.toString() form, such as "class
     * java.lang.Exception", and the exception's message as attributes.
     */
    private static Document errorDocument(Throwable e) {
        Document doc = DocumentHelper.createDocument();
        Element exn = doc.addElement("DocumentException");
        exn.addAttribute("class", e.getClass().toString());
        exn.addAttribute("message", e.getMessage());
        return doc;
    }

    // For SWF output, texture images smaller than 48 pixels are enlarged by a whole factor
    public static TexturePaint enlargePaint(Graphics2D pg, TexturePaint pt) {
        // Only an exact match on this graphics class name triggers the change; every other paint
        // is returned unchanged.
        if (pg.getClass().getName().equals(
            "org.freehep.graphicsio.swf.SWFGraphics2D")) {
            int minSize = 48;
            if (pt.getImage().getWidth() < minSize ||
                pt.getImage().getHeight() < minSize) {
                // Each axis gets the factor ceil(48 / size), so a 10 by 60 image gets factors 5
                // and 1 and a 50 by 60 tile. The image is drawn stretched over the larger bitmap,
                // and the anchor rectangle is kept, so the tile covers the same area on the page.
                int newWidth = (int) Math.ceil( (double) minSize /
                                               pt.getImage().getWidth());
                int newHeight = (int) Math.ceil( (double) minSize /
                                                pt.getImage().getHeight());
                BufferedImage bimg = new BufferedImage(pt.getImage().getWidth() *
                    newWidth, pt.getImage().getHeight() * newHeight,
                    BufferedImage.TYPE_INT_ARGB);
                Graphics2D bg = (Graphics2D) bimg.getGraphics();
                bg.drawImage(pt.getImage(), 0, 0, bimg.getWidth(),
                             bimg.getHeight(), null);
                bg.dispose();
                pt = new TexturePaint(bimg, pt.getAnchorRect());
            }
        }
        return pt;
    }

    /**
     * The session takes precedence. The XDOC parameter is used only when there is no session,
     * which is how expandPageTokens passes its document, and null comes back when neither holds
     * one.
     */
    public static XDoc resolveDoc(SqlSession st, SqlParams params) {
        XDoc doc = null;
        if (st != null) {
            doc = (XDoc) st.attributes.get(XDOC_KEY);
        }
        else if (params != null) {
            Object obj = params.get("XDOC");
            if (obj instanceof XDoc) {
                doc = (XDoc) obj;
            }
        }
        return doc;

    }

    /**
     * The limit is enforced only when DocConstants.UNSET is positive. A value equal to it passes,
     * and a larger one throws an HgException whose message says the maximum loop count was
     * exceeded and includes the limit.
     */
    public static void checkLoopLimit(int value) throws HgException {
        if (DocConstants.UNSET > 0 && value > DocConstants.UNSET) {
            throw new HgException("超出最大循环数:" + DocConstants.UNSET);
        }
    }

}
