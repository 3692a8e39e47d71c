package com.pridato.android.bailin.service.serviceIpc;

import android.os.RemoteException;

import com.pridato.android.bailin.parcelableBeans.CommitResult;
import com.pridato.android.bailin.parcelableBeans.Profile;
import com.pridato.android.bailin.parcelableBeans.Provide;
import com.pridato.android.bailin.parcelableBeans.Provider;
import com.pridato.android.bailin.parcelableBeans.Request;

import java.util.List;

/**
 * 界面向服务端发出的命令. All but getLastError, clearNotification, clearMessageNum and
 * informSecondLevelStatus go to the server, so screens call them off the UI thread.
 */
public interface ICommand {
	/** 登陆, null on failure */
	Profile login(String imsi, String mobile, String username, String password, double latitude,
			double longitude) throws RemoteException;

	/** the server's message for the last failed add or delete of a provide */
	String getLastError() throws RemoteException;

	Provide addProvide(String name, String description, String imagePath) throws RemoteException;

	CommitResult deleteProvideById(int provideId) throws RemoteException;

	List<Provide> getProvidesByUserId(int userId) throws RemoteException;

	/** 附近的商家, nearby first */
	List<Provider> getProviers(String reqName, double latitude, double longitude) throws RemoteException;

	/** friendsPhone: the chosen providers' numbers "p1,p2," or null */
	CommitResult postRequest(String name, String pay, int expTime, String description, double latitude,
			double longitude, String friendsPhone) throws RemoteException;

	/** 咨询好友; friendsPhone: "id<->phone," for each friend, or null */
	CommitResult postConsult(String name, String pay, int expTime, String description, double latitude,
			double longitude, int show, String friendsPhone) throws RemoteException;

	CommitResult requestFinish(int requestId, int replyId) throws RemoteException;

	/** page 0 or less: the newest ones; page above 0: that older page. An ArrayList, or null */
	List<Request> getFriendRequests(String friendId, int page, double latitude, double longitude)
			throws RemoteException;

	/** msg of the result is the new head image's URL */
	CommitResult uploadHeadImg(String localPath) throws RemoteException;

	CommitResult updateEmailMobile(String checkcode, String imsi, String email, String mobile, String nickname)
			throws RemoteException;

	/** 第一次回复一个请求; repid of the result is the new thread */
	CommitResult reply(int requestId, String message) throws RemoteException;

	CommitResult addMessage(int replyId, String message) throws RemoteException;

	boolean updateMessageStatus(int messageId) throws RemoteException;

	/** 清除新消息通知 */
	void clearNotification() throws RemoteException;

	/** 清零通知里的新消息数 */
	void clearMessageNum() throws RemoteException;

	/** the user whose chat is on screen, -1 for none: his messages raise no notification */
	void informSecondLevelStatus(int userId) throws RemoteException;

	/** 发送验证码短信 */
	void getCheckCode(String mobile) throws RemoteException;

	/** 注册; the new user's id, or -1 */
	int register(String checkcode, String imsi, String mobile, int invitecode, double latitude,
			double longitude) throws RemoteException;

	/** the registered users among the phone's contacts, or null */
	List<Profile> getFriends() throws RemoteException;

	/** 附近最新的请求 */
	List<Request> getLatestRequests(double latitude, double longitude) throws RemoteException;

	/** 附近更早的请求, page from 1 */
	List<Request> getPreviousRequests(int page, double latitude, double longitude) throws RemoteException;

	Request getRequestById(int requestId) throws RemoteException;

	/** 同步: fetches what is new since the last sync and hands it to the screens */
	boolean syncAllData() throws RemoteException;
}
