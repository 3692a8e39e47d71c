/*
 * Declares the commands the screens call on the session's command service, where each method is
 * one server request or one session operation and any of them may throw RemoteException. The calls
 * that fetch or log in report failure through null, false or -1, as each note says. The posting
 * and editing calls instead hand back a CommitResult. getLastError pairs with addProvide and
 * deleteProvideById: after one of them fails, the reason is read with that separate call, and it
 * has to be read before the next add or delete replaces it.
 */
package com.pridato.android.bangongweixiu.service.serviceIpc;

import android.os.RemoteException;

import com.pridato.android.bangongweixiu.parcelableBeans.CommitResult;
import com.pridato.android.bangongweixiu.parcelableBeans.Profile;
import com.pridato.android.bangongweixiu.parcelableBeans.Provide;
import com.pridato.android.bangongweixiu.parcelableBeans.Provider;
import com.pridato.android.bangongweixiu.parcelableBeans.Request;

import java.util.List;

/**
 * 命令接口：界面通过SessionManager.getCmdService()调用，每个方法对应一次服务器请求或一项会话操作。
 * Calls block on the network, so screens make them from worker threads.
 */
public interface ICommand {

	/** 登录，失败返回null */
	public Profile login(String imsi, String mobile, String username, String password, double latitude, double longitude) throws RemoteException;

	/** 请求发送短信验证码 */
	public void getCheckCode(String mobile) throws RemoteException;

	/** 注册，返回用户id，失败返回-1 */
	public int register(String checkcode, String imsi, String accountname, String password, String email, String mobile, int invcode, double latitude, double longitude) throws RemoteException;

	/** 上传通讯录号码，返回其中已注册的好友，失败返回null */
	public List<Profile> sendAllNumbers(String allnumbers, String mostcontactfriends) throws RemoteException;

	/** 同步一次我的求助、回复和消息，失败返回false */
	public boolean syncAllData() throws RemoteException;

	/** 附近最新的求助，失败返回null */
	public List<Request> getLatestRequests(double latitude, double longitude) throws RemoteException;

	/** 附近更早的一页求助，失败返回null */
	public List<Request> getPreviousRequests(int page, double latitude, double longitude) throws RemoteException;

	/**
	 * Posts a request with its name, pay as text, an int time limit, a description and the
	 * position. phoneNumbers carries the chosen recipients packed into one string, and the outcome
	 * comes back in the CommitResult.
	 */
	public CommitResult postRequest(String name, String pay, int exptime, String description, double latitude, double longitude, String phoneNumbers) throws RemoteException;

	/**
	 * Takes the same inputs as postRequest plus show, an int flag rather than a boolean.
	 */
	public CommitResult postConsult(String name, String pay, int exptime, String description, double latitude, double longitude, int show, String phoneNumbers) throws RemoteException;

	/** 附近能提供该服务的商家，失败返回null */
	public List<Provider> getProviers(String requestName, double latitude, double longitude) throws RemoteException;

	/** 最近一次添加或删除服务失败的原因 */
	public String getLastError() throws RemoteException;

	/**
	 * Returns the added Provide. When adding fails, getLastError holds the reason.
	 */
	public Provide addProvide(String name, String description, String photoPath) throws RemoteException;

	/**
	 * Addresses the provide by its id and reports through a CommitResult. A failure also leaves
	 * its reason for getLastError.
	 */
	public CommitResult deleteProvideById(int provideId) throws RemoteException;

	/**
	 * Takes any user's id, so it can fetch another user's provides as well as one's own.
	 */
	public List<Provide> getProvidesByUserId(int userId) throws RemoteException;

	/** 清除新消息通知 */
	public void clearNotification() throws RemoteException;

	/** 清零通知上的未读消息数 */
	public void clearMessageNum() throws RemoteException;

	/** 正在聊天界面上的对方用户id，-1表示没有 */
	public void informSecondLevelStatus(int userId) throws RemoteException;

	/**
	 * Takes both a request id and a reply id, whereas reply takes only the request and addMessage
	 * only the reply.
	 */
	public CommitResult requestFinish(int reqId, int repId) throws RemoteException;

	public CommitResult reply(int reqId, String content) throws RemoteException;

	/**
	 * Addresses an existing reply by its id, unlike reply, which starts from the request id.
	 */
	public CommitResult addMessage(int repId, String content) throws RemoteException;

	/**
	 * Reports with a plain boolean, unlike the other updating calls, which return a CommitResult.
	 */
	public boolean updateMessageStatus(int msgId) throws RemoteException;

	public CommitResult uploadHeadImg(String path) throws RemoteException;

	/**
	 * Takes a checkcode and an imsi like register, together with the new email, mobile and
	 * nickname.
	 */
	public CommitResult updateEmailMobile(String checkcode, String imsi, String email, String mobile, String nickname) throws RemoteException;

	/** 好友的求助：page为0或-1取最新的，大于0取更早的一页；失败返回null */
	public List<Request> getFriendRequests(String friendId, int page, double latitude, double longitude) throws RemoteException;
}
