/*
 * Central place for the app's progress dialogs. Each method shows a dialog at once with an empty
 * title and one string resource as its message, and returns it so the caller can dismiss it when
 * the operation ends.
 */
package com.pridato.android.bangongweixiu.client.ui.components;

import android.app.ProgressDialog;
import android.content.Context;

import com.pridato.android.bangongweixiu.R;

/**
 * 该类用来统一管理客户端可能需要显示的进度框
 *
 */
public class CustomProgressDialog {
	
	/**
	 * The boolean arguments make the dialog indeterminate, a spinner with no percentage, and
	 * cancelable, so the back key closes it; every method in this class passes the same pair.
	 */
	public static ProgressDialog showForCmdGotIt(Context context){
		return ProgressDialog.show(context, "", context.getResources().getText(R.string.gotit_prompt), true, true);
	}
	
	public static ProgressDialog showForCmdFinishIt(Context context){
		return ProgressDialog.show(context, "", context.getResources().getText(R.string.finishit_prompt), true, true);
	}

	/**
	 * Takes its text from the context's resources, so the message follows the device language when
	 * localized strings exist.
	 */
	public static ProgressDialog showForCmdLogin(Context context){
		return ProgressDialog.show(context, "", context.getResources().getText(R.string.login_prompt), true, true);
	}
	
	/**
	 * Differs from showForCmdLogin only in its message resource.
	 */
	public static ProgressDialog showForCmdAutoLogin(Context context){
		return ProgressDialog.show(context, "", context.getResources().getText(R.string.auto_login_prompt), true, true);
	}
	
	public static ProgressDialog showForGetFriends(Context context){
		return ProgressDialog.show(context, "", context.getResources().getText(R.string.get_friends), true, true);
	}
	
	public static ProgressDialog showForCmdRegister(Context context){
		return ProgressDialog.show(context, "", context.getResources().getText(R.string.register_prompt), true, true);
	}
	
	public static ProgressDialog showForCmdGetCheckCode(Context context){
		return ProgressDialog.show(context, "", context.getResources().getText(R.string.gettingCheckCode), true, true);
	}

	/**
	 * Nothing here ties a dialog to its operation; the caller keeps the returned reference and
	 * dismisses it after the post finishes or fails.
	 */
	public static ProgressDialog showForCmdPost(Context context){
		return ProgressDialog.show(context, "", context.getResources().getText(R.string.post_prompt), true, true);
	}
	
	public static ProgressDialog showForCstSend(Context context){
		return ProgressDialog.show(context, "", context.getResources().getText(R.string.sending_consult), true, true);
	}
	
	public static ProgressDialog showForCmdReply(Context context){
		return ProgressDialog.show(context, "", context.getResources().getText(R.string.reply_prompt), true, true);
	}
	
	public static ProgressDialog showForSubmitSetting(Context context){
		return ProgressDialog.show(context, "", context.getResources().getText(R.string.setting_prompt), true, true);
	}
	
	/**
	 * Each call creates a new dialog, so calling twice without dismissing the first stacks two
	 * dialogs.
	 */
	public static ProgressDialog showForInit(Context context){
		return ProgressDialog.show(context, "", context.getResources().getText(R.string.initing),true,true);
	}
	
	public static ProgressDialog showForSearch(Context context){
		return ProgressDialog.show(context, "",context.getResources().getText(R.string.Searching),true,true);
	}
	
	public static ProgressDialog showForGetUserProfile(Context context){
		return ProgressDialog.show(context,"",context.getResources().getText(R.string.get_user_profile),true,true);
	}

	public static ProgressDialog showForGetRequest(Context context) {
		return ProgressDialog.show(context,"",context.getResources().getText(R.string.get_request),true,true);
	}

	public static ProgressDialog showForUpdateMyProvides(Context context) {
		return ProgressDialog.show(context,"",context.getResources().getText(R.string.updating_my_provides),true,true);
	}

	public static ProgressDialog showForGetFriendRequests(Context context) {
		return ProgressDialog.show(context,"",context.getResources().getText(R.string.get_friend_request),true,true);
	}

	public static ProgressDialog showForAddProvide(Context context) {
		return ProgressDialog.show(context,"",context.getResources().getText(R.string.adding_provide),true,true);
	}

	public static ProgressDialog showForDeleteProvide(Context context) {
		return ProgressDialog.show(context,"",context.getResources().getText(R.string.deleting_provide),true,true);
	}

	/**
	 * Same pattern as the others, using the loading_data message.
	 */
	public static ProgressDialog showLoadData(Context context) {
		return ProgressDialog.show(context,"",context.getResources().getText(R.string.loading_data),true,true);
	}

	public static ProgressDialog showGetProviders(Context context) {
		return ProgressDialog.show(context,"",context.getResources().getText(R.string.getting_providers),true,true);
	}

}
