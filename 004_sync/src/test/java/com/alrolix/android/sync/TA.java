package com.alrolix.android.sync;

import java.util.Date;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * The app's entity of table T_A, as an app declares it.
 */
@Table(name = "T_A")
public class TA {
    @Column(name = "ID", isId = true, autoGen = false)
    public long id;
    @Column(name = "NAME")
    public String name;
    @Column(name = "XGSJ")
    public Date xgsj;

    /**
     * Needed because declaring the value constructor removes the default one.
     */
    public TA() {
    }

    public TA(long id, String name, long xgsj) {
        this.id = id;
        this.name = name;
        this.xgsj = new Date(xgsj);
    }
}
