/*
 * Contract that turns a name string into an Android Dialog for display.
 */
package com.alrolix.android.permission.plus;

import android.app.Dialog;

public interface IDeniedTipBuilder {
    Dialog build(String name);
}
