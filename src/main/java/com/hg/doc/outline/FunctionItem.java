/*
 * Field entry whose children are aggregate expressions over that field, each wrapped in {% %}. The
 * column is the resolved owner name, a comma, then the path. Paths starting with ./ are written as
 * xv(quoted path) instead. Its own insertion text is the display name for the owner and path.
 */
package com.hg.doc.outline;

import com.obdatix.doc.DocEditor;
import com.obdatix.doc.NameResolver;
import com.hg.sql.SqlText;
import com.talvezo.util.HgException;

import java.util.ArrayList;

public class FunctionItem extends BaseItem
{
    private String fieldName;

    public String path;

    public FunctionItem(DocEditor view, String name, String fieldName, String path)
    {
        super(view, name);
        // An empty name gets a fixed fallback label, so the entry is never blank.
        if (this.label.length() == 0)
        {
            this.label = "文本";
        }
        this.fieldName = fieldName;
        this.path = path;
    }

    public ArrayList children() throws HgException
    {
        String prefix = new StringBuffer().append(NameResolver.resolveName(docRef, fieldName, false, false)).append(",").toString();

        String column;
        if (path.startsWith("./"))
        {
            column = new StringBuffer().append(prefix).append("xv(").append(SqlText.quote(path)).append(")").toString();
        }
        else
        {
            column = new StringBuffer().append(prefix).append(path).toString();
        }

        String[][] funcs = {
                {"sum", "求和"},
                {"count", "计数"},
                {"dcount", "非重复计数"},
                {"avg", "平均"},
                {"max", "最大"},
                {"min", "最小"},
                {"link", "合并字符串"},
                {"dlink", "合并非重复字符串"},
        };

        ArrayList list = new ArrayList();
        for (int i = 0; i < funcs.length; i ++)
        {
            // Functions whose key contains link, that is link and dlink, get a quoted comma as an
            // extra argument; with owner T and path x, sum gives {%sum(T,x)%} and link gives
            // {%link(T,x,',')%}.
            list.add(new OutlineNode(new ValueItem(funcs[i][1],
                    new StringBuffer().append("{%").append(funcs[i][0]).append("(")
                    .append(column).append(funcs[i][0].indexOf("link") >= 0 ? ",','" : "")
                    .append(")%}")
                    .toString())));
        }

        return list;
    }

    public String text()
    {
        return NameResolver.displayName(docRef, fieldName, path, true);
    }

}
