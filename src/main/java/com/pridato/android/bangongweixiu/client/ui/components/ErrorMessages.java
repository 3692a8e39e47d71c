/*
 * Maps numeric error codes to user-facing messages; only code -25 has its own text, and any other
 * code gets a generic failure message.
 */
package com.pridato.android.bangongweixiu.client.ui.components;

import java.util.HashMap;
import java.util.Map;

public class ErrorMessages {
	public static Map<Integer, String> errMsgs;
	
	public ErrorMessages(){
		// The map is static but built here, so getErrMsg needs at least one instance to have been
		// constructed; each new instance replaces the shared map.
		errMsgs = new HashMap<Integer, String>();
		
		errMsgs.put(new Integer(-25), "需求中不能包含违禁词汇！");
	}

	public String getErrMsg(int errNo) {
		if(errMsgs.containsKey(new Integer(errNo)))
			return errMsgs.get(new Integer(errNo));
		return "操作失败！";
	}
}
