/*
 * Collects a stored-procedure expression, a start time and a repeat period with its unit, and
 * writes them as an add_task(...) call. The expression passed to the constructor is stored before
 * buildLayout so it can prefill the first field. The start time defaults to the current time
 * string, and the period defaults to 5.
 */
package com.hg.mgr;

import com.talvezo.util.DateFormats;
import com.talvezo.util.NumberParser;

public class ScheduleTaskDialog extends BaseEditDialog{
    private String funcExp;
    public ScheduleTaskDialog(com.hg.swing.DbConnection con,String func){
        connection = con;
        objectLabel = "任务";
        funcExp = func;
        buildLayout();
    }
    public void setDialogSize(){
        setSize(380,180);
    }
    public void initFields(){
        items.add(new com.hg.swing.FormField("func_exp","存储过程",new com.hg.swing.InputField(funcExp)));
        items.add(new com.hg.swing.FormField("start_time","开始时间",new com.hg.swing.InputField(DateFormats.nowString())));
        // The unit choices carry the codes s, m, h and d, shown as seconds, minutes, hours and
        // days.
        com.hg.swing.EditableComboBox cbo = new com.hg.swing.EditableComboBox();
        cbo.addItem(new com.hg.swing.ComboItem("s","秒"));
        cbo.addItem(new com.hg.swing.ComboItem("m","分钟"));
        cbo.addItem(new com.hg.swing.ComboItem("h","小时"));
        cbo.addItem(new com.hg.swing.ComboItem("d","天"));
        items.add(new com.hg.swing.FormField("period","周期",new com.hg.swing.InputField("5")));
        items.add(new com.hg.swing.FormField("period_unit","周期单位",cbo));
    }
    protected void onShow(){
        
    }
    protected String buildSql(){
        StringBuffer ret = new StringBuffer("add_task(");
        ret.append(quoteValue("func_exp")).append(", ");
        ret.append(quoteValue("start_time")).append(", ");
        // The period is written as an integer from NumberParser.parseInt, with 1 as its second
        // argument, and the unit value follows it at once. Both sit inside one quoted literal, so
        // 5 with unit s becomes '5s'.
        ret.append("'").append(NumberParser.parseInt(getValue("period"),1)).append(getValue("period_unit")).append("'");
        ret.append(")");
        return ret.toString();
    }
    /**
     * A task has no object name here, so the empty string is returned.
     */
    protected String getObjectName(){ 
        return "";
    }
}
