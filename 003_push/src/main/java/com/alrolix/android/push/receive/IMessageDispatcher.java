/*
 * Contract that takes a received PushBody and dispatches it.
 */
package com.alrolix.android.push.receive;

public interface IMessageDispatcher {
	
	void dispatch(PushBody body);
}
