/*
 * Produces a document through DocEngine as a task run by a ProgressDialog and hands the result to
 * the viewer. The constructor starts the dialog and rethrows any HgException that run has stored
 * in error by then.
 */
package com.obdatix.doc;

import com.hg.swing.ProgressDialog;
import com.talvezo.util.HgException;

import java.util.HashMap;

/**
 * 在后台生成文档并交给视图显示的任务
 */
public class XdataTask implements Runnable {
	private DocViewer handler;
	private XDoc doc;
	private HashMap params;

	public HgException error;

	/**
	 * 构造异步任务并执行
	 *
	 * @param handler 视图窗口
	 * @param doc     文档
	 * @param params  条件参数
	 */
	public XdataTask(DocViewer handler, XDoc doc, HashMap params) throws HgException {
		this.handler = handler;
		this.doc = doc;
		this.params = params;

		new ProgressDialog(this).start();
		if (error != null) {
			throw error;
		}
	}

	public void run() {
		try {
			// POJO数据源先取得数据，失败时忽略
			if (DocLoader.connector != null && DocLoader.connector.isConnected() && doc.xdataUrl.toUpperCase().startsWith("POJO:")) {
				try {
					// Strips the five-character POJO: prefix and stores the fetched object's XML
					// in params under _xdata before execution.
					params.put("_xdata", DocLoader.connector.getPojo(doc.xdataUrl.substring(5), params).asXML());
				} catch (Exception e) {
				}
			}
			handler.showDocument(DocEngine.execute(null, doc, params));
		} catch (HgException e) {
			error = e;
		}
	}
}
