package com.alrolix.android.graphic;

/**
 * 图片显示配置<br>
 * 随加载请求传递给加载器。<br>
 */
public class DisplayOption {
}
