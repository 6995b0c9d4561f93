/*
 * Class-level annotation holding an integer request code, retained at runtime so reflection can
 * read it.
 */
package com.alrolix.android.permission.plus;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 请求码
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PermissionRequestCode {
    int code();
}
