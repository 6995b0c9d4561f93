package com.alrolix.android.sync;

import org.xutils.db.annotation.Table;

/**
 * The app's entity of table T_B, with the columns of T_A.
 */
@Table(name = "T_B")
public class TB extends TA {
}
