/*
 * Answers an HTTP request with XML built by a pluggable XData class named in the doc.xdata
 * property. handle loads that class by reflection, copies every request parameter into a
 * RequestParams, and calls object, model or data according to _func. The result becomes a dom4j
 * document; any exception yields a response element with the message and stack trace instead.
 * Either document is written out as UTF-8 XML.
 */
package com.hg.xdoc;

import com.talvezo.util.HgException;
import com.talvezo.util.SysMgr;
import com.talvezo.util.XmlUtil;
import com.talvezo.util.RequestParams;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.XMLWriter;

public class XDataRequestHandler
{
    /**
     * Set by each handle call and read only within that same call.
     */
    private HttpServletRequest request;
    private RequestParams params;
    private XData xdata;

    /**
     * doc.xdata的值如果是空的，就不响应该请求
     */
    public void handle(HttpServletRequest request, HttpServletResponse response)
    {
        String xdataClassName = SysMgr.getProperty("doc.xdata");
        if (!(xdataClassName.length() > 0)) {
            return;
        }
        Document document = null;
        try {
            // Must run before the first getParameter call so parameter values decode as UTF-8.
            request.setCharacterEncoding("UTF-8");
            // The class needs a public no-argument constructor; one that is not an XData fails the
            // cast and ends in the error document.
            this.xdata = (XData) Class.forName(xdataClassName).newInstance();
            this.request = request;
            this.params = new RequestParams();
            Enumeration names = this.request.getParameterNames();
            while (names.hasMoreElements()) {
                String name = (String) names.nextElement();
                this.params.put(name, request.getParameter(name));
            }
            Object xdata = null;
            String funcName = this.params.getString("_func");
            if (funcName.equals("object")) {
                xdata = this.xdata.object();
            } else if (funcName.equals("model")) {
                // _id is passed on its own and also stays in the full parameter map.
                xdata = this.xdata.model(this.params.getString("_id"), this.params.toMap());
            } else if (funcName.equals("data")) {
                xdata = this.xdata.data(this.params.getString("_id"), this.params.toMap());
            } else {
                // Any other _func value is serialized as an empty string rather than rejected.
                xdata = "";
            }
            document = XmlUtil.fromObj(xdata, this.xdata.getName());
        } catch (Exception e) {
            document = DocumentHelper.createDocument();
            Element root = document.addElement("response");
            // A null message becomes empty text.
            root.addElement("error").setText(e.getMessage() != null ? e.getMessage() : "");
            root.addElement("cause").addCDATA(HgException.getStackTraceMsg(e));
        }
        response.setContentType("text/xml;charset=UTF-8");
        try {
            XMLWriter writer = new XMLWriter(response.getWriter());
            writer.write(document);
            writer.flush();
            writer.close();
        } catch (Exception e) {
            // write failures are ignored
        }
    }

}
