/*
 * Maps numeric error codes to user-facing messages, and unknown codes get a generic failure text.
 * The static map is filled only by the constructor, so getErrMsg needs an instance created first.
 */
package com.pridato.android.bailin.client.ui.components;

import java.util.HashMap;
import java.util.Map;

public class ErrorMessages {
	public static Map<Integer, String> errMsgs = null;

	public ErrorMessages() {
		errMsgs = new HashMap<Integer, String>();
		errMsgs.put(new Integer(-25), "需求中不能包含违禁词汇！");
	}

	public String getErrMsg(int errNo) {
		if (errMsgs.containsKey(new Integer(errNo)))
			return errMsgs.get(new Integer(errNo));
		else
			return "操作失败！";
	}
}
