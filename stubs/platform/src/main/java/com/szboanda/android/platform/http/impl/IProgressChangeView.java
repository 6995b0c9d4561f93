package com.szboanda.android.platform.http.impl;

/**
 * Stands in for the platform library's IProgressChangeView: a view that shows a request's progress.
 */
public interface IProgressChangeView {
}
