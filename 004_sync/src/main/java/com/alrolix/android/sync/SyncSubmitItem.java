/*
 * One entry of the T_SUBMIT_ITEMS queue, mapped by xUtils annotations. The tests read back
 * tab_name and pk_value either as the entity's class name with its id, or as "file" with an
 * absolute path that may carry "@path:" and a second path.
 */
package com.alrolix.android.sync;

import java.util.Date;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * 待提交到服务器的队列项，表数据行或文件
 *
 */
@Table(name = "T_SUBMIT_ITEMS")
public class SyncSubmitItem {
    /**
     * The database generates this value on save, so a new item can leave it at 0.
     */
    @Column(name = "id", isId = true, autoGen = true)
    private int id;
    // 实体类名，文件为"file"
    @Column(name = "tab_name")
    private String table;
    // 主键值，文件为其路径
    @Column(name = "pk_value")
    private String pkValue;
    /**
     * This column and the five below have setters but no getters here, so they are read only
     * through the table.
     */
    @Column(name = "submited")
    private boolean submited;
    @Column(name = "cjr")
    private String cjr;
    @Column(name = "cjsj")
    private Date cjsj;
    @Column(name = "xgr")
    private String xgr;
    @Column(name = "xgsj")
    private Date xgsj;
    @Column(name = "orgid")
    private String orgid;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public String getPkValue() {
        return pkValue;
    }

    public void setPkValue(String pkValue) {
        this.pkValue = pkValue;
    }

    public void setSubmited(boolean submited) {
        this.submited = submited;
    }

    public void setCjr(String cjr) {
        this.cjr = cjr;
    }

    public void setCjsj(Date cjsj) {
        this.cjsj = cjsj;
    }

    public void setXgr(String xgr) {
        this.xgr = xgr;
    }

    public void setXgsj(Date xgsj) {
        this.xgsj = xgsj;
    }

    public void setOrgid(String orgid) {
        this.orgid = orgid;
    }
}
