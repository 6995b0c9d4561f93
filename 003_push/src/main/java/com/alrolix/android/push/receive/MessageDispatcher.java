/*
 * Declares a class in the receive package with no fields or methods.
 */
package com.alrolix.android.push.receive;

public class MessageDispatcher {
}
