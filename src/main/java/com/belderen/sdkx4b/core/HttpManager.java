/*
 * Sends the app's server calls through one Volley queue and turns each reply into an EventBus
 * event. Each public request method builds a form-parameter map (or none, for GET), wraps it with
 * createRequest into a StringRequest keyed by an integer request type, and passes it to
 * addRequest. addRequest cancels any queued request with the same tag, then enqueues on a lazily
 * created queue. ResponseListener reads the flag, payload and message from the reply and switches
 * on the request type to a handler that posts BusEvent codes; transport failures post code -1.
 * Handlers 18 and 19 share cachedGoodVersion, and many methods read or write Preferences.
 */
package com.belderen.sdkx4b.core;

import android.util.Log;

import de.greenrobot.event.EventBus;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.google.gson.reflect.TypeToken;
import com.belderen.sdkx4b.MyApp;
import com.belderen.sdkx4b.Preferences;
import com.belderen.sdkx4b.R;
import com.belderen.sdkx4b.activity.MainActivity;
import com.belderen.sdkx4b.model.AgreementModel;
import com.belderen.sdkx4b.model.BikeInfoModel;
import com.belderen.sdkx4b.model.CancelReasonModel;
import com.belderen.sdkx4b.model.ContactModel;
import com.belderen.sdkx4b.model.ContentsModel;
import com.belderen.sdkx4b.model.CustomerCount;
import com.belderen.sdkx4b.model.EbikeVinModel;
import com.belderen.sdkx4b.model.GoodCategoryModel;
import com.belderen.sdkx4b.model.MainPageModel;
import com.belderen.sdkx4b.model.MechanicInfoModel;
import com.belderen.sdkx4b.model.MechanicModel;
import com.belderen.sdkx4b.model.MyPageModel;
import com.belderen.sdkx4b.model.OrderModel;
import com.belderen.sdkx4b.model.ProfitModel;
import com.belderen.sdkx4b.model.QueryBikeModel;
import com.belderen.sdkx4b.model.QueryCustomerModel;
import com.belderen.sdkx4b.model.QueryOrdersModel;
import com.belderen.sdkx4b.model.QueryRewardModel;
import com.belderen.sdkx4b.model.QueryRewardSumModel;
import com.belderen.sdkx4b.model.ReceiveOrderModel;
import com.belderen.sdkx4b.model.SignModel;
import com.belderen.sdkx4b.model.UnifiedOrderModel;
import com.belderen.sdkx4b.model.VersionModel;
import com.belderen.sdkx4b.util.AppUtils;

import java.lang.reflect.Type;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, so the queue, listeners and cached version are shared by every call; the
 * integer given as request type is also the Volley tag, so reusing a number both shares a handler
 * and lets one call cancel the other.
 */
public class HttpManager {
	private static final String TAG = HttpManager.class.getSimpleName();
	/**
	 * Created on first use by getRequestQueue and null until then, which cancelRequest treats as
	 * nothing to cancel.
	 */
	private static RequestQueue requestQueue;

	/**
	 * One instance serves every request built by createRequest; it holds no per-request state.
	 */
	private static ErrorListener errorListener = new ErrorListener();
	/**
	 * Copied from MyApp.eventBus when the class initialises; the handlers and the error listener
	 * post to this instance.
	 */
	private static EventBus eventBus = MyApp.eventBus;

	/**
	 * Written by handleGoodCategories with the version string from the server and read by
	 * handleGoodCategoriesSaved when the follow-up fetchBanners reply arrives, so the version is
	 * saved with the list only if those two replies come in that order.
	 */
	private static String cachedGoodVersion;

	/**
	 * 用户登录
	 * 
	 * @param username
	 * @param password
	 * @param registrationId
	 */
	public static void loginByPassword(final String username,
			String password, String registrationId) {
		// The username is stored before the request is sent, so it stays saved even when login
		// fails; the reply goes to handleLogin under type and tag 1.
		Preferences.setUsername(username);
		Map<String, String> params = new HashMap<>();
		params.put("username", username);
		params.put("password", password);
		params.put("registrationId", registrationId);
		Log.d("registrationId", registrationId);
		addRequest(createRequest(ServerConfig.LOGIN, params, 1), 1);
	}

	/**
	 * 发送验证码
	 * 
	 * @param phone
	 *            :用户手机
	 */
	public static void sendSmsCode(String phone) {
		// Type 0 separates this request from sendResetCode, which posts to the same endpoint with
		// type 1; their tags (2 and 10) differ, so neither cancels the other and replies reach
		// handleSendCode and handleRegisterResult respectively.
		Map<String, String> params = new HashMap<>();
		params.put("phone", phone);
		params.put("type", "0");
		addRequest(createRequest(ServerConfig.SMS_CODE, params, 2), 2);
	}

	/**
	 * 获得协议
	 */
	public static void fetchAgreement() {
		// params is null, so createRequest picks GET and the handler for type 3 must not read
		// params.
		addRequest(createRequest(ServerConfig.AGREEMENT, null, 3), 3);
	}

	/**
	 * 用户注册
	 * 
	 * @param username
	 *            :用户手机
	 * @param code
	 *            :验证码
	 * @param password
	 *            :用户密码
	 */
	public static void registerAccount(String username, String code,
			String password) {
		// Stores the username up front like loginByPassword; a flag 1 reply is parsed as
		// MechanicModel by handleMechanic and posted with event 9, otherwise 10.
		Preferences.setUsername(username);
		Map<String, String> params = new HashMap<>();
		params.put("username", username);
		params.put("code", code);
		params.put("password", password);
		addRequest(createRequest(ServerConfig.REGISTER, params, 4), 4);
	}

	/**
	 * GET with no parameters; handleJsonArray posts event 11 with the parsed array, and only for
	 * flag 1.
	 */
	public static void fetchConfig() {
		addRequest(createRequest(ServerConfig.CONFIG, null, 5), 5);
	}

	/**
	 * 根据省份加载城市
	 * 
	 * @param provId
	 *            :省份
	 */
	public static void fetchCitiesByProvince(long provId) {
		// No parameter map here. The province id travels in the query string, and the null map
		// selects GET.
		addRequest(createRequest(ServerConfig.CITIES + "?provId=" + provId,
				null, 6), 6);
	}

	/**
	 * 根据城市加载地区
	 * 
	 * @param cityId
	 *            :城市
	 */
	public static void fetchDistrictsByCity(long cityId) {
		// Same query-string GET pattern as fetchCitiesByProvince; handleJsonArrayNullable posts
		// event 13 with null for flag 0 and with the array for flag 1.
		addRequest(createRequest(ServerConfig.DISTRICTS + "?cityId=" + cityId,
				null, 7), 7);
	}

	/**
	 * 提交注册资料
	 * 
	 * @param token
	 *            ：token码
	 * @param img
	 *            获取图片
	 * @param name
	 *            ：名字
	 * @param experience
	 *            ：经验
	 * @param provId
	 *            ：省份Id
	 * @param cityId
	 *            ：城市Id
	 * @param districtId
	 *            ：地区Id
	 * @param cardCode
	 *            ：身份证号
	 * @param cardImg
	 *            ：身份证图片
	 */
	public static void submitMechanicInfo(String token, String img,
			String name, long experience, long provId, long cityId,
			long districtId, String cardCode, String cardImg) {
		// Numeric ids become decimal strings with + "" because the map holds only strings, so
		// provId 32 is sent as "32"; the token is the caller's argument here, not
		// Preferences.getToken().
		Map<String, String> params = new HashMap<>();
		params.put("token", token);
		params.put("img", img);
		params.put("name", name);
		params.put("experience", experience + "");
		params.put("provId", provId + "");
		params.put("cityId", cityId + "");
		params.put("districtId", districtId + "");
		params.put("cardCode", cardCode);
		params.put("cardImg", cardImg);
		addRequest(createRequest(ServerConfig.SUBMIT_MECHANIC, params, 8), 8);
	}

	/**
	 * 获取认证信息
	 * 
	 * @param token
	 */
	public static void fetchMechanicInfo(String token) {
		// Uses the passed token; handleSignList parses the reply as a list of SignModel and posts
		// event 17, or 18 on failure.
		Map<String, String> params = new HashMap<>();
		params.put("token", token);
		addRequest(createRequest(ServerConfig.MECHANIC_INFO, params, 9), 9);
	}

	/**
	 * The reply goes to handleRegisterResult, where flags 1, 5 and 15 each get their own event.
	 */
	public static void sendResetCode(String phone) {
		Map<String, String> params = new HashMap<>();
		params.put("phone", phone);
		params.put("type", "1");
		addRequest(createRequest(ServerConfig.SMS_CODE, params, 10), 10);
	}

	/**
	 * handleSimpleFlag posts event 23 on flag 1 and 24 with the payload otherwise.
	 */
	public static void resetPassword(String username, String code,
			String password) {
		Map<String, String> params = new HashMap<>();
		params.put("username", username);
		params.put("code", code);
		params.put("password", password);
		addRequest(createRequest(ServerConfig.RESET_PASSWORD, params, 11), 11);
	}

	/**
	 * 定位
	 * 
	 * @param lat
	 *            纬度
	 * @param lng
	 *            经度
	 */
	public static void updateLocation(double lat, double lng) {
		// Most requests from here on read the token from Preferences at call time, so a token
		// saved by handleLogin is picked up by the next request.
		Map<String, String> params = new HashMap<>();
		params.put("token", Preferences.getToken());
		// ifFirst is "0" only when the same token had a location accepted less than 60000 ms ago,
		// as recorded by handleUpdateCoord. Example: last success 30 s ago with the same token
		// gives "0"; 90 s ago, or after a token change, gives "1".
		if (Preferences.getToken().equals(Preferences.getLastUpdateCoordToken())
				&& Calendar.getInstance().getTimeInMillis()
						- Preferences.getLastUpdateCoordTime() < 60 * 1000)
			params.put("ifFirst", "0");
		else
			params.put("ifFirst", "1");
		params.put("lat", lat + "");
		params.put("lng", lng + "");
		// While MainActivity.receiveState is true the saved receive mode id is sent as orderType;
		// otherwise the fixed value 4 is sent.
		if (MainActivity.receiveState)
			params.put("orderType", Preferences.getReceiveModeId() + "");
		else
			params.put("orderType", "4");
		// The map travels with the listener, so handleUpdateCoord can read back the token that was
		// actually sent.
		addRequest(createRequest(ServerConfig.UPDATE_LOCATION, params, 12), 12);
	}

	/**
	 * 获取首页
	 */
	public static void fetchMainPage() {
		// handleMainPage caches the raw reply in Preferences before parsing and posts 16 instead
		// of 25 when the mechanic state is below 4.
		Map<String, String> params = new HashMap<>();
		params.put("token", Preferences.getToken());
		addRequest(createRequest(ServerConfig.MAIN_PAGE, params, 13), 13);
	}

	/**
	 * 获取附近订单
	 * 
	 * @param lat
	 *            纬度
	 * @param lng
	 *            经度
	 */
	public static void fetchNearbyOrders(double lat, double lng) {
		// Same endpoint and parameters as fetchAllNearbyOrders but tag 14, so both can be pending
		// at once; this one replies through handleReceiveOrders (27, 29, 28), the other through
		// handleReceiveList (115, 116).
		Map<String, String> params = new HashMap<>();
		params.put("token", Preferences.getToken());
		params.put("lat", lat + "");
		params.put("lng", lng + "");
		params.put("orderType", Preferences.getReceiveModeId() + "");
		addRequest(createRequest(ServerConfig.NEARBY_ORDERS, params, 14), 14);
	}

	/**
	 * 获取余额
	 */
	public static void fetchBalance() {
		// handleSimpleOrder posts event 30 on flag 1 and 31 with the payload otherwise.
		Map<String, String> params = new HashMap<>();
		params.put("token", Preferences.getToken());
		addRequest(createRequest(ServerConfig.BALANCE, params, 15), 15);
	}

	/**
	 * 查询订单
	 * 
	 * @param orderId
	 *            订单号
	 */
	public static void fetchOrderRecord(String orderId) {
		Log.d("orderId", orderId);
		// Sent under tag 16, while checkOrderRecord hits the same endpoint under tag 60; the map
		// is kept so handleOrderDetail can post the orderId back with event 1003 on flags 2, 3 and
		// 5.
		Map<String, String> params = new HashMap<>();
		params.put("token", Preferences.getToken());
		params.put("orderId", orderId);
		addRequest(createRequest(ServerConfig.ORDER_RECORD, params, 16), 16);
	}

	/**
	 * 订单详情
	 * 
	 * @param orderId
	 *            订单号
	 */
	public static void fetchOrderInfo(int orderId) {
		// The int id is sent as its decimal string; handleOrderModel posts event 42 with the
		// parsed OrderModel, or 43.
		Map<String, String> params = new HashMap<>();
		params.put("token", Preferences.getToken());
		params.put("orderId", orderId + "");
		addRequest(createRequest(ServerConfig.ORDER_INFO, params, 17), 17);
	}

	public static void fetchNotices() {
		// Type 18 goes to handleGoodCategories, which compares the returned version with the
		// stored one and may issue fetchBanners.
		Map<String, String> params = new HashMap<>();
		params.put("token", Preferences.getToken());
		addRequest(createRequest(ServerConfig.NOTICES, params, 18), 18);
	}

	public static void fetchBanners() {
		// Called directly, or by handleGoodCategories when the stored goods version is missing or
		// different.
		Map<String, String> params = new HashMap<>();
		params.put("token", Preferences.getToken());
		// handleGoodCategoriesSaved persists the list returned here together with cachedGoodVersion.
		addRequest(createRequest(ServerConfig.BANNERS, params, 19), 19);
	}

	public static void submitRepairGoods(int orderId, String goodsString) {
		// goodsString is passed through unchanged; handleContents posts 46 with a ContentsModel,
		// or 47.
		Map<String, String> params = new HashMap<>();
		params.put("token", Preferences.getToken());
		params.put("orderId", orderId + "");
		params.put("goodsString", goodsString);
		addRequest(createRequest(ServerConfig.REPAIR_GOODS, params, 20), 20);
	}

	public static void fetchRepairStatus(int orderId) {
		// For a flag 1 reply, handleUnifiedOrder needs a form object with a package key; without
		// it the JSONException is caught in onResponse and no event is posted.
		Map<String, String> params = new HashMap<>();
		params.put("token", Preferences.getToken());
		params.put("orderId", orderId + "");
		addRequest(createRequest(ServerConfig.REPAIR_STATUS, params, 21), 21);
	}

	public static void confirmRepairOrder(int orderId) {
		// Tag 50 routes to handleJsonObject: 94 with the parsed object, 95 for flag 2, 96
		// otherwise.
		Map<String, String> params = new HashMap<>();
		params.put("token", Preferences.getToken());
		params.put("orderId", orderId + "");
		addRequest(createRequest(ServerConfig.CONFIRM_REPAIR, params, 50), 50);
	}

	public static void fetchBill(String billId) {
		// handleStringResult posts the payload text with event 51, or 52.
		Map<String, String> params = new HashMap<>();
		params.put("token", Preferences.getToken());
		params.put("billId", billId);
		addRequest(createRequest(ServerConfig.BILL, params, 22), 22);
	}

	public static void fetchOrderList() {
		// handleMyPage stores the raw reply in Preferences, then posts 53 with a MyPageModel.
		Map<String, String> params = new HashMap<>();
		params.put("token", Preferences.getToken());
		addRequest(createRequest(ServerConfig.ORDER_LIST, params, 23), 23);
	}

	public static void fetchFirstOrdersPage() {
		// queryType 0 with page 1 asks for the first page; fetchFirstOrderList sends the same
		// parameters under tag 63 and gets events 121/122 instead of 60/61.
		Map<String, String> params = new HashMap<>();
		params.put("token", Preferences.getToken());
		params.put("queryType", "0");
		params.put("pageNo", "1");
		addRequest(createRequest(ServerConfig.ORDERS_QUERY, params, 29), 29);
	}

	public static void fetchOrdersPage(int pageNo) {
		// queryType 1 asks for a later page; each call cancels a still pending tag 30 request, so
		// only the latest page number's reply is delivered.
		Map<String, String> params = new HashMap<>();
		params.put("token", Preferences.getToken());
		params.put("queryType", "1");
		params.put("pageNo", pageNo + "");
		addRequest(createRequest(ServerConfig.ORDERS_QUERY, params, 30), 30);
	}

	public static void fetchOrderStatus(int orderId) {
		// Same endpoint as fetchOrderDetailPoint but tag 31, so the replies reach different
		// handlers (64/65 against 80/81).
		Map<String, String> params = new HashMap<>();
		params.put("token", Preferences.getToken());
		params.put("orderId", orderId + "");
		addRequest(createRequest(ServerConfig.ORDER_DETAIL, params, 31), 31);
	}

	public static void fetchMonthRevenue(String date, int pageNo) {
		// The type field picks the period: "0" month here, "1" week, "2" day. Replies come through
		// handleMonthProfit as event 66 with a ProfitModel, or 67.
		Map<String, String> params = new HashMap<>();
		params.put("token", Preferences.getToken());
		params.put("startDate", date);
		params.put("type", "0");
		params.put("pageNo", pageNo + "");
		addRequest(createRequest(ServerConfig.REVENUE, params, 32), 32);
	}

	public static void fetchWeekRevenue(String date, int pageNo) {
		// Tag 33 routes to handleWeekProfit, with events 68 and 69.
		Map<String, String> params = new HashMap<>();
		params.put("token", Preferences.getToken());
		params.put("startDate", date);
		params.put("type", "1");
		params.put("pageNo", pageNo + "");
		addRequest(createRequest(ServerConfig.REVENUE, params, 33), 33);
	}

	public static void fetchDayRevenue(String date, int pageNo) {
		// Tag 51 routes to handleDayProfit, with events 97 and 98.
		Map<String, String> params = new HashMap<>();
		params.put("token", Preferences.getToken());
		params.put("startDate", date);
		params.put("type", "2");
		params.put("pageNo", pageNo + "");
		addRequest(createRequest(ServerConfig.REVENUE, params, 51), 51);
	}

	/**
	 * Shares request type and tag 32 with fetchMonthRevenue. Both reach handleMonthProfit, and each
	 * goes through cancelRequest with the other's tag.
	 */
	public static void fetchMonthRevenueByOrderType(int orderQueryType, String date,
			int pageNo) {
		// Identical to fetchMonthRevenue apart from the added orderQueryType field.
		Map<String, String> params = new HashMap<>();
		params.put("token", Preferences.getToken());
		params.put("orderQueryType", orderQueryType + "");
		params.put("startDate", date);
		params.put("type", "0");
		params.put("pageNo", pageNo + "");
		addRequest(createRequest(ServerConfig.REVENUE, params, 32), 32);
	}

	/**
	 * Shares request type and tag 33 with fetchWeekRevenue.
	 */
	public static void fetchWeekRevenueByOrderType(int orderQueryType,
			String date, int pageNo) {
		// Identical to fetchWeekRevenue apart from the added orderQueryType field.
		Map<String, String> params = new HashMap<>();
		params.put("token", Preferences.getToken());
		params.put("orderQueryType", orderQueryType + "");
		params.put("startDate", date);
		params.put("type", "1");
		params.put("pageNo", pageNo + "");
		addRequest(createRequest(ServerConfig.REVENUE, params, 33), 33);
	}

	/**
	 * Shares request type and tag 51 with fetchDayRevenue.
	 */
	public static void fetchDayRevenueByOrderType(int orderQueryType,
			String date, int pageNo) {
		Map<String, String> params = new HashMap<>();
		params.put("token", Preferences.getToken());
		params.put("orderQueryType", orderQueryType + "");
		params.put("startDate", date);
		params.put("type", "2");
		params.put("pageNo", pageNo + "");
		addRequest(createRequest(ServerConfig.REVENUE, params, 51), 51);
	}

	public static void fetchOrderDetailPoint(int orderId) {
		// Tag 34 routes to handleOrderDetailPoint, with events 80 and 81.
		Map<String, String> params = new HashMap<>();
		params.put("token", Preferences.getToken());
		params.put("orderId", orderId + "");
		addRequest(createRequest(ServerConfig.ORDER_DETAIL, params, 34), 34);
	}

	public static void fetchAccountInfo() {
		// handleMechanicInfo parses a MechanicInfoModel and posts 70, or 71.
		Map<String, String> params = new HashMap<>();
		params.put("token", Preferences.getToken());
		addRequest(createRequest(ServerConfig.ACCOUNT_INFO, params, 40), 40);
	}

	public static void changePassword(String oldPassword, String newPassword) {
		// Both passwords go in the POST body; handleChangePassword posts the payload with 72 on
		// flag 1 and 73 otherwise.
		Map<String, String> params = new HashMap<>();
		params.put("token", Preferences.getToken());
		params.put("oldPassword", oldPassword);
		params.put("newPassword", newPassword);
		addRequest(createRequest(ServerConfig.CHANGE_PASSWORD, params, 41), 41);
	}

	public static void sendMessage(String messageContent) {
		// handleSendMessage posts 74 or 75, each carrying the payload text.
		Map<String, String> params = new HashMap<>();
		params.put("token", Preferences.getToken());
		params.put("messageContent", messageContent);
		addRequest(createRequest(ServerConfig.SEND_MESSAGE, params, 42), 42);
	}

	public static void fetchSettings() {
		// Parsed as ContactModel by handleContact, with events 76 and 77.
		Map<String, String> params = new HashMap<>();
		params.put("token", Preferences.getToken());
		addRequest(createRequest(ServerConfig.SETTINGS, params, 43), 43);
	}

	public static void fetchChannelConfig() {
		// No token is sent, only the value AppUtils.getMetaData returns for CHANNEL; the reply is
		// parsed as VersionModel with events 78 and 79.
		Map<String, String> params = new HashMap<>();
		params.put("channel", AppUtils.getMetaData("CHANNEL"));
		addRequest(createRequest(ServerConfig.CHANNEL_CONFIG, params, 44), 44);
	}

	public static void fetchDeductionList(int pageNo) {
		// handleOrdersQuery uses event 82 both for an empty result (flag 0, null) and for a page
		// (flag 1).
		Map<String, String> params = new HashMap<>();
		params.put("token", Preferences.getToken());
		params.put("pageNo", pageNo + "");
		addRequest(createRequest(ServerConfig.DEDUCTION_LIST, params, 45), 45);
	}

	public static void payDeduction(int deductionOrderId) {
		// handlePayDeduction parses the reply as OrderModel, with events 84 and 85.
		Map<String, String> params = new HashMap<>();
		params.put("token", Preferences.getToken());
		params.put("deductionOrderId", deductionOrderId + "");
		addRequest(createRequest(ServerConfig.PAY_DEDUCTION, params, 46), 46);
	}

	public static void cancelDeduction(int deductionOrderId) {
		// handleCancelDeduction parses a UnifiedOrderModel and sets form.package the same way
		// handleUnifiedOrder does, with events 86, 87 and 88.
		Map<String, String> params = new HashMap<>();
		params.put("token", Preferences.getToken());
		params.put("deductionOrderId", deductionOrderId + "");
		addRequest(createRequest(ServerConfig.CANCEL_DEDUCTION, params, 47), 47);
	}

	public static void confirmDeduction(int deductionOrderId) {
		// handleConfirmDeduction posts the parsed JSONObject with 89, 90 for flag 2, 91 otherwise.
		Map<String, String> params = new HashMap<>();
		params.put("token", Preferences.getToken());
		params.put("deductionOrderId", deductionOrderId + "");
		addRequest(
				createRequest(ServerConfig.CONFIRM_DEDUCTION, params, 48), 48);
	}

	public static void fetchBillDetail(String billId) {
		// The payload text goes out with event 92, or 93.
		Map<String, String> params = new HashMap<>();
		params.put("token", Preferences.getToken());
		params.put("billId", billId);
		addRequest(createRequest(ServerConfig.BILL_DETAIL, params, 49), 49);
	}

	public static void bindVin(int orderId, String vin) {
		// bindVin and updateVin send the same fields to the same endpoint; only the tag (53 or 54)
		// and so the event pair (103/104 or 105/106) differ.
		Map<String, String> params = new HashMap<>();
		params.put("token", Preferences.getToken());
		params.put("orderId", orderId + "");
		params.put("vin", vin);
		addRequest(createRequest(ServerConfig.VIN, params, 53), 53);
	}

	public static void updateVin(int orderId, String vin) {
		Map<String, String> params = new HashMap<>();
		params.put("token", Preferences.getToken());
		params.put("orderId", orderId + "");
		params.put("vin", vin);
		addRequest(createRequest(ServerConfig.VIN, params, 54), 54);
	}

	public static void submitRepairOrder(int orderId, String ebikeVin,
			boolean ifGuaranteeRepair, String imgList) {
		// A null VIN is sent as an empty string and ifGuaranteeRepair as "1" or "0";
		// handleOrderInfo posts only order.getOrderInfo() from the parsed OrderModel with event
		// 107.
		Map<String, String> params = new HashMap<>();
		params.put("token", Preferences.getToken());
		params.put("orderId", orderId + "");
		params.put("ebikeVin", ebikeVin == null ? "" : ebikeVin);
		params.put("ifGuaranteeRepair", ifGuaranteeRepair ? "1" : "0");
		params.put("imgList", imgList);
		addRequest(createRequest(ServerConfig.REPAIR_ORDER, params, 55), 55);
	}

	public static void fetchOrderComplete(int orderId) {
		// handleOrderComplete posts 109 with the OrderModel, or 110.
		Map<String, String> params = new HashMap<>();
		params.put("token", Preferences.getToken());
		params.put("orderId", orderId + "");
		addRequest(createRequest(ServerConfig.ORDER_COMPLETE, params, 56), 56);
	}

	public static void submitLocationOrder(double lng, double lat,
			String address, String cityCode, String ebikeVin, String imgList,
			String goodsString) {
		// Coordinates are sent as Java decimal strings, so 31.2 becomes "31.2", and a null VIN
		// becomes an empty string; replies post 111 or 112.
		Map<String, String> params = new HashMap<>();
		params.put("token", Preferences.getToken());
		params.put("lng", lng + "");
		params.put("lat", lat + "");
		params.put("address", address);
		params.put("cityCode", cityCode);
		params.put("ebikeVin", ebikeVin == null ? "" : ebikeVin);
		params.put("imgList", imgList);
		params.put("goodsString", goodsString);
		addRequest(createRequest(ServerConfig.LOCATION_ORDER, params, 57), 57);
	}

	public static void cancelOrder(int orderId, int cancelReasonId,
			String remark) {
		// cancelReasonId is added only when positive; 0 or a negative id leaves the key out, so
		// the server sees only orderId and remark. handleStatus treats flags 0 and 1 alike.
		Map<String, String> params = new HashMap<>();
		params.put("token", Preferences.getToken());
		params.put("orderId", orderId + "");
		if (cancelReasonId > 0)
			params.put("cancelReasonId", cancelReasonId + "");
		params.put("remark", remark);
		addRequest(createRequest(ServerConfig.CANCEL_ORDER, params, 58), 58);
	}

	public static void fetchAllNearbyOrders(double lat, double lng) {
		// See fetchNearbyOrders; this tag 59 variant replies through handleReceiveList.
		Map<String, String> params = new HashMap<>();
		params.put("token", Preferences.getToken());
		params.put("lat", lat + "");
		params.put("lng", lng + "");
		params.put("orderType", Preferences.getReceiveModeId() + "");
		addRequest(createRequest(ServerConfig.NEARBY_ORDERS, params, 59), 59);
	}

	public static void checkOrderRecord(String orderId) {
		Log.d("orderId", orderId);
		// Same endpoint as fetchOrderRecord under tag 60; handleOrderCreated mirrors
		// handleOrderDetail but posts 117/118.
		Map<String, String> params = new HashMap<>();
		params.put("token", Preferences.getToken());
		params.put("orderId", orderId);
		addRequest(createRequest(ServerConfig.ORDER_RECORD, params, 60), 60);
	}

	public static void fetchOrderPreview(int orderId) {
		// Only orderId is sent, no token. handleIntegers posts 119 with null for flag 1 and with
		// an Integer array for flag 2; other flags show a toast and post no event.
		Map<String, String> params = new HashMap<>();
		params.put("orderId", orderId + "");
		addRequest(createRequest(ServerConfig.ORDER_PREVIEW, params, 61), 61);
	}

	public static void fetchOrderFee(int orderId) {
		// The reply must be an object holding a cancelReason array, which handleCancelReasons
		// turns into CancelReasonModel objects for event 120; failures show a toast instead.
		Map<String, String> params = new HashMap<>();
		params.put("token", Preferences.getToken());
		params.put("orderId", orderId + "");
		addRequest(createRequest(ServerConfig.ORDER_FEE, params, 62), 62);
	}

	public static void fetchFirstOrderList() {
		Map<String, String> params = new HashMap<>();
		params.put("token", Preferences.getToken());
		params.put("queryType", "0");
		params.put("pageNo", "1");
		addRequest(createRequest(ServerConfig.ORDERS_QUERY, params, 63), 63);
	}

	public static void fetchWalletInfo() {
		// handleStringList posts event 123 with a List<String> on flag 1 and nothing for any other
		// flag.
		Map<String, String> params = new HashMap<>();
		params.put("token", Preferences.getToken());
		addRequest(createRequest(ServerConfig.WALLET, params, 64), 64);
	}

	public static void fetchProfile() {
		// handleProfile works like handleStringList but posts 124.
		Map<String, String> params = new HashMap<>();
		params.put("token", Preferences.getToken());
		addRequest(createRequest(ServerConfig.PROFILE, params, 65), 65);
	}

	public static void submitMechanicRegistration(String realName, String sex,
			String phone, String idNumber, String wxId, String profession,
			String ebikeBrand, String ebikeModel, String ebikeColor,
			String ebikeVin, String motorNumber, String plateNumber,
			String buyDate, String batteryModel, String batteryBuyDate,
			String idImgs) {
		Map<String, String> params = new HashMap<>();
		// Field names differ from argument names: phone is sent as username, the ebike arguments
		// as vehicleBrandName, vehicleModel, color and vin, buyDate as purchasedDate, and idImgs
		// as imgs. Failures post the server msg with event 126.
		params.put("token", Preferences.getToken());
		params.put("realName", realName);
		params.put("sex", sex);
		params.put("username", phone);
		params.put("idNumber", idNumber);
		params.put("wxId", wxId);
		params.put("profession", profession);
		params.put("vehicleBrandName", ebikeBrand);
		params.put("vehicleModel", ebikeModel);
		params.put("color", ebikeColor);
		params.put("vin", ebikeVin);
		params.put("motorNumber", motorNumber);
		params.put("plateNumber", plateNumber);
		params.put("purchasedDate", buyDate);
		params.put("batteryModelName", batteryModel);
		params.put("batteryDate", batteryBuyDate);
		params.put("imgs", idImgs);
		System.out.print(idImgs);
		addRequest(
				createRequest(ServerConfig.MECHANIC_REGISTER, params, 66), 66);
	}

	public static void fetchMonthlyProfit(int year, int month) {
		// handleRewardSum copies year and month from this map into the parsed model, so they must
		// be integer strings, which building them from ints ensures.
		Map<String, String> params = new HashMap<>();
		params.put("token", Preferences.getToken());
		params.put("year", year + "");
		params.put("month", month + "");
		addRequest(createRequest(ServerConfig.MONTHLY_PROFIT, params, 67), 67);
	}

	public static void fetchMonthlyProfitPaged(int year, int month, int pageNum) {
		// Paged variant on its own endpoint; replies post 129, or 130 with null.
		Map<String, String> params = new HashMap<>();
		params.put("token", Preferences.getToken());
		params.put("year", year + "");
		params.put("month", month + "");
		params.put("pageNum", pageNum + "");
		addRequest(
				createRequest(ServerConfig.MONTHLY_PROFIT_PAGED, params, 68), 68);
	}

	public static void fetchDetailList() {
		// handleCustomerCounts parses a list of CustomerCount and posts 131, or 132 with null.
		Map<String, String> params = new HashMap<>();
		params.put("token", Preferences.getToken());
		addRequest(createRequest(ServerConfig.DETAIL_LIST, params, 69), 69);
	}

	public static void fetchCustomerList(int pageNum) {
		// Tag 70 lists customers; fetchCustomerByPhone uses tag 71 on the same endpoint, so a
		// search does not cancel the plain list.
		Map<String, String> params = new HashMap<>();
		params.put("token", Preferences.getToken());
		params.put("pageNum", pageNum + "");
		addRequest(createRequest(ServerConfig.CUSTOMERS, params, 70), 70);
	}

	public static void fetchCustomerByPhone(String phone, int pageNum) {
		// handleCustomerSearch copies customerPhone back into the result as its search text.
		Map<String, String> params = new HashMap<>();
		params.put("token", Preferences.getToken());
		params.put("customerPhone", phone);
		params.put("pageNum", pageNum + "");
		addRequest(createRequest(ServerConfig.CUSTOMERS, params, 71), 71);
	}

	public static void searchBikes(String phone, int pageNum) {
		// The phone argument is sent under the key search, which handleBikeSearch copies into the
		// QueryBikeModel as its search text.
		Map<String, String> params = new HashMap<>();
		params.put("token", Preferences.getToken());
		params.put("search", phone);
		params.put("pageNum", pageNum + "");
		addRequest(createRequest(ServerConfig.BIKE_SEARCH, params, 72), 72);
	}

	public static void fetchBikeDetail(int id) {
		// handleBikeInfo posts 139 with a BikeInfoModel, or 140 with the server msg.
		Map<String, String> params = new HashMap<>();
		params.put("token", Preferences.getToken());
		params.put("id", id + "");
		addRequest(createRequest(ServerConfig.BIKE_DETAIL, params, 73), 73);
	}

	public static void updateMechanicBike(int vehicleId, int accountId,
			String realName, String sex, String phone, String idNumber,
			String wxId, String profession, String ebikeBrand,
			String ebikeModel, String ebikeColor, String ebikeVin,
			String motorNumber, String plateNumber, String buyDate,
			String batteryModel, String batteryBuyDate, String customerPhone,
			String idImgs) {
		// Sends the owner and vehicle fields of submitMechanicRegistration plus vehicleId,
		// accountId and img, but phone is sent as phone here, not username; replies post 141, or
		// 142 with the msg.
		Map<String, String> params = new HashMap<>();
		params.put("token", Preferences.getToken());
		params.put("vehicleId", vehicleId + "");
		params.put("accountId", accountId + "");
		params.put("realName", realName);
		params.put("sex", sex);
		params.put("phone", phone);
		params.put("idNumber", idNumber);
		params.put("wxId", wxId);
		params.put("profession", profession);
		params.put("vehicleBrandName", ebikeBrand);
		params.put("vehicleModel", ebikeModel);
		params.put("color", ebikeColor);
		params.put("vin", ebikeVin);
		params.put("motorNumber", motorNumber);
		params.put("plateNumber", plateNumber);
		params.put("purchasedDate", buyDate);
		params.put("batteryModelName", batteryModel);
		params.put("batteryDate", batteryBuyDate);
		params.put("img", customerPhone);
		params.put("imgs", idImgs);
		addRequest(createRequest(ServerConfig.MECHANIC_BIKE, params, 74), 74);
	}

	public static void verifyCode(String code) {
		// handleSimpleStatus posts 143, or 144 with the msg.
		Map<String, String> params = new HashMap<>();
		params.put("token", Preferences.getToken());
		params.put("code", code + "");
		addRequest(createRequest(ServerConfig.VERIFY_CODE, params, 75), 75);
	}
	public static void fetchProfileInfo() {
		// handleProfileInfo posts 200 on flag 1 and 201 otherwise, with no payload either way.
		Map<String, String> params = new HashMap<>();
		params.put("token", Preferences.getToken());
		addRequest(createRequest(ServerConfig.PROFILE_INFO, params, 100), 100);
	}

	private static StringRequest createRequest(final String url,
			final Map<String, String> params, final int requestType) {
		// GET when there are no parameters, POST otherwise
		int method = params == null ? Request.Method.GET : Request.Method.POST;
		// Each request gets its own listener holding the type and the same map getParams returns,
		// so handlers such as handleUpdateCoord and handleRewardSum can read back what was sent.
		ResponseListener listener = new ResponseListener(requestType, params);
		// The path, with any query string the caller appended, goes through ServerConfig.getUrl
		// before use.
		StringRequest request = new StringRequest(method, ServerConfig.getUrl(url), listener,
				errorListener) {
			@Override
			protected Map<String, String> getParams() {
				// Volley builds the form-encoded POST body from this map.
				return params;
			}

			@Override
			public Map<String, String> getHeaders() {
				// A new map is built on each call and carries only the sd_version header with a
				// fixed value.
				Map<String, String> headers = new HashMap<>();
				headers.put("sd_version", "3.0.1");
				return headers;
			}
		};

		return request;
	}

	private static class ResponseListener implements Response.Listener<String> {
		/**
		 * requestType selects the handler in onResponse; params is the map that was sent, or null
		 * for GET requests.
		 */
		private int requestType;
		private Map<String, String> params;

		public ResponseListener(int requestType, Map<String, String> params) {
			this.requestType = requestType;
			this.params = params;
		}

		@Override
		public void onResponse(String response) {
			Log.d("volley", "onResponse: result--> " + response);
			// Event 1019 is posted before any parsing for each reply that reaches this listener,
			// including replies that later fail to parse.
			eventBus.post(new BusEvent(1019, null));
			// Integer.MIN_VALUE means no flag was found. When neither "flag" nor "state" is an
			// int, each handler takes its default branch. Handlers without a default
			// (handleJsonArray, handleJsonArrayWithNull, handleJsonArrayNullable,
			// handleStringList, handleProfile) then post nothing.
			int flag = Integer.MIN_VALUE;
			// result comes from the result key, else data; errorMessage from msg. A missing key
			// leaves the value null.
			String result = null;
			String errorMessage = null;
			try {
				JSONObject json = new JSONObject(response);
				try {
					// flag comes from the flag key, falling back to state.
					flag = json.getInt("flag");
				} catch (JSONException e) {
					try {
						flag = json.getInt("state");
					} catch (JSONException e1) {
					}
				}
				try {
					// getString returns the value's text, so a nested object or array arrives as
					// JSON text that the handlers parse again with Gson or org.json.
					result = json.getString("result");
				} catch (JSONException e) {
					try {
						result = json.getString("data");
					} catch (JSONException e1) {
					}
				}
				try {
					errorMessage = json.getString("msg");
				} catch (JSONException e) {
				}
				// Handlers get the extracted payload when one was found, otherwise the whole
				// reply. Example: {"flag":1,"result":[1,2]} gives flag 1 and "[1,2]";
				// {"state":2,"msg":"x"} gives flag 2 and the full text.
				response = result == null ? response : result;
				// Flag 1007 overrides the request type: event 16 is posted and no type handler
				// runs.
				if (flag == 1007)
					eventBus.post(new BusEvent(16, null));
				else
					switch (requestType) {
					case 1:
						handleLogin(flag, response);
						break;
					case 2:
						handleSendCode(flag, response);
						break;
					case 3:
						handleAgreement(flag, response);
						break;
					case 4:
						handleMechanic(flag, response);
						break;
					case 5:
						handleJsonArray(flag, response);
						break;
					case 6:
						handleJsonArrayWithNull(flag, response);
						break;
					case 7:
						handleJsonArrayNullable(flag, response);
						break;
					case 8:
						handleUploadResult(flag, response);
						break;
					case 9:
						handleSignList(flag, response);
						break;
					case 10:
						handleRegisterResult(flag, response);
						break;
					case 11:
						handleSimpleFlag(flag, response);
						break;
					case 12:
						handleUpdateCoord(flag, response, params);
						break;
					case 13:
						handleMainPage(flag, response);
						break;
					case 14:
						handleReceiveOrders(flag, response);
						break;
					case 15:
						handleSimpleOrder(flag, response);
						break;
					case 16:
						handleOrderDetail(flag, response, params);
						break;
					case 17:
						handleOrderModel(flag, response);
						break;
					case 18:
						handleGoodCategories(flag, response);
						break;
					case 19:
						handleGoodCategoriesSaved(flag, response);
						break;
					case 20:
						handleContents(flag, response);
						break;
					case 21:
						handleUnifiedOrder(flag, response);
						break;
					case 22:
						handleStringResult(flag, response);
						break;
					case 23:
						handleMyPage(flag, response);
						break;
					case 29:
						handleOrderQueryFirst(flag, response);
						break;
					case 30:
						handleOrderQueryPage(flag, response);
						break;
					case 31:
						handleOrderStatus(flag, response);
						break;
					case 32:
						handleMonthProfit(flag, response);
						break;
					case 33:
						handleWeekProfit(flag, response);
						break;
					case 34:
						handleOrderDetailPoint(flag, response);
						break;
					case 40:
						handleMechanicInfo(flag, response);
						break;
					case 41:
						handleChangePassword(flag, response);
						break;
					case 42:
						handleSendMessage(flag, response);
						break;
					case 43:
						handleContact(flag, response);
						break;
					case 44:
						handleVersion(flag, response);
						break;
					case 45:
						handleOrdersQuery(flag, response);
						break;
					case 46:
						handlePayDeduction(flag, response);
						break;
					case 47:
						handleCancelDeduction(flag, response);
						break;
					case 48:
						handleConfirmDeduction(flag, response);
						break;
					case 49:
						handleBillDetail(flag, response);
						break;
					case 50:
						handleJsonObject(flag, response);
						break;
					case 51:
						handleDayProfit(flag, response);
						break;
					case 52:
						handleStringFive(flag, response);
						break;
					case 53:
						handleEbikeVin(flag, response);
						break;
					case 54:
						handleUpdateVin(flag, response);
						break;
					case 55:
						handleOrderInfo(flag, response);
						break;
					case 56:
						handleOrderComplete(flag, response);
						break;
					case 57:
						handleLocationOrder(flag, response);
						break;
					case 58:
						handleStatus(flag, response);
						break;
					case 59:
						handleReceiveList(flag, response);
						break;
					case 60:
						handleOrderCreated(flag, response, params);
						break;
					case 61:
						handleIntegers(flag, response);
						break;
					case 62:
						handleCancelReasons(flag, response);
						break;
					case 63:
						handleQueryOrders(flag, response);
						break;
					case 64:
						handleStringList(flag, response);
						break;
					case 65:
						handleProfile(flag, response);
						break;
					case 66:
						handleSimpleMessage(flag, response, errorMessage);
						break;
					case 67:
						handleRewardSum(flag, response, params);
						break;
					case 68:
						handleRewardModel(flag, response);
						break;
					case 69:
						handleCustomerCounts(flag, response);
						break;
					case 70:
						handleCustomerQuery(flag, response);
						break;
					case 71:
						handleCustomerSearch(flag, response, params);
						break;
					case 72:
						handleBikeSearch(flag, response, params);
						break;
					case 73:
						handleBikeInfo(flag, response, errorMessage);
						break;
					case 74:
						handleSimpleNotice(flag, response, errorMessage);
						break;
					case 75:
						handleSimpleStatus(flag, response, errorMessage);
						break;
					case 100:
						handleProfileInfo(flag, response);
						break;
					}
			} catch (JSONException e2) {
				// Reached when the reply is not a JSON object or a handler throws JSONException;
				// no event besides 1019 is posted.
				e2.printStackTrace();
			}
		}
	};
	private static void handleLogin(int flag, String response) {
		// Flag 1 parses a MechanicModel: state 5 posts event 2 with a localized message, state 4
		// stores its token and posts 1, and any other state posts 1 without touching the stored
		// token. Flag 4 posts 3 with the payload; other flags post 2.
		switch (flag) {
		case 1:
			MechanicModel mechanic = AppUtils.gson.fromJson(response, MechanicModel.class);
			if (mechanic.getState() == 5)
				eventBus.post(new BusEvent(2, AppUtils.getString(R.string.login_unable)));
			else if (mechanic.getState() == 4) {
				Preferences.setToken(mechanic.getToken());
				eventBus.post(new BusEvent(1, mechanic));
			} else {
				eventBus.post(new BusEvent(1, mechanic));
			}
			break;

		case 4:
			eventBus.post(new BusEvent(3, response));
			break;
		default:
			eventBus.post(new BusEvent(2, response));
			break;
		}
	}

	private static void handleSendCode(int flag, String response) {
		// Flags 1, 2 and 15 map to events 4, 6 and 99; anything else, including the no-flag value,
		// posts 5.
		switch (flag) {
		case 1:
			eventBus.post(new BusEvent(4, null));
			break;
		case 2:
			eventBus.post(new BusEvent(6, response));
			break;
		case 15:
			eventBus.post(new BusEvent(99, response));
			break;
		default:
			eventBus.post(new BusEvent(5, response));
			break;
		}
	}

	private static void handleAgreement(int flag, String response) {
		switch (flag) {
		case 1:
			AgreementModel agreement = AppUtils.gson.fromJson(response, AgreementModel.class);
			eventBus.post(new BusEvent(7, agreement));
			break;
		default:
			eventBus.post(new BusEvent(8, response));
			break;
		}
	}

	private static void handleMechanic(int flag, String response) {
		// Same MechanicModel parsing as handleLogin, but the state is not checked and no token is
		// saved.
		switch (flag) {
		case 1:
			MechanicModel mechanic = AppUtils.gson.fromJson(response, MechanicModel.class);
			eventBus.post(new BusEvent(9, mechanic));
			break;
		default:
			eventBus.post(new BusEvent(10, response));
			break;
		}
	}

	private static void handleJsonArray(int flag, String response) throws JSONException {
		JSONArray result;
		// Posts only for flag 1; new JSONArray throws if the payload is not an array, and
		// onResponse catches it.
		switch (flag) {
		case 1:
			result = new JSONArray(response);
			eventBus.post(new BusEvent(11, result));
			break;
		}
	}

	private static void handleJsonArrayWithNull(int flag, String response) throws JSONException {
		JSONArray result;
		// Event 12 carries null for flag 0 and the array for flag 1, so subscribers tell empty
		// from loaded by the null; other flags post nothing.
		switch (flag) {
		case 0:
			eventBus.post(new BusEvent(12, null));
			break;
		case 1:
			result = new JSONArray(response);
			eventBus.post(new BusEvent(12, result));
			break;
		}
	}

	private static void handleJsonArrayNullable(int flag, String response) throws JSONException {
		JSONArray result;
		// Same scheme as handleJsonArrayWithNull, with event 13.
		switch (flag) {
		case 0:
			eventBus.post(new BusEvent(13, null));
			break;
		case 1:
			result = new JSONArray(response);
			eventBus.post(new BusEvent(13, result));
			break;
		}
	}

	private static void handleUploadResult(int flag, String response) {
		// Flags 1 and 5 both post 14, with null and with the payload respectively, so subscribers
		// tell them apart by the value.
		switch (flag) {
		case 1:
			eventBus.post(new BusEvent(14, null));
			break;
		case 5:
			eventBus.post(new BusEvent(14, response));
			break;
		default:
			eventBus.post(new BusEvent(15, response));
			break;
		}
	}

	private static void handleSignList(int flag, String response) {
		// The TypeToken supplies the generic List<SignModel> type, which a class literal cannot
		// express for Gson.
		switch (flag) {
		case 1:
			Type type = new TypeToken<List<SignModel>>() {
			}.getType();
			List<SignModel> sign = AppUtils.gson.fromJson(response, type);
			eventBus.post(new BusEvent(17, sign));
			break;
		default:
			eventBus.post(new BusEvent(18, response));
			break;
		}
	}

	private static void handleRegisterResult(int flag, String response) {
		// Four outcomes: flag 1 posts 20, 5 posts 22, 15 posts 100, anything else 21.
		switch (flag) {
		case 1:
			eventBus.post(new BusEvent(20, null));
			break;
		case 5:
			eventBus.post(new BusEvent(22, response));
			break;
		case 15:
			eventBus.post(new BusEvent(100, response));
			break;
		default:
			eventBus.post(new BusEvent(21, response));
			break;
		}
	}

	private static void handleSimpleFlag(int flag, String response) {
		switch (flag) {
		case 1:
			eventBus.post(new BusEvent(23, null));
			break;
		default:
			eventBus.post(new BusEvent(24, response));
			break;
		}
	}

	private static void handleUpdateCoord(int flag, String response, Map<String, String> params) {
		// Only a flag 1 reply records the token and time that updateLocation compares against; a
		// failure keeps the old values. Neither outcome posts an event, both are only logged.
		switch (flag) {
		case 1:
			VolleyLog.d(AppUtils.getString(R.string.httpmanage_update_coord_success));
			// params is the map updateLocation built, so the stored token is the one actually sent
			// even if the preference changed meanwhile.
			Preferences.setLastUpdateCoordToken(params.get("token"));
			Preferences.setLastUpdateCoordTime(Calendar.getInstance().getTimeInMillis());
			break;
		default:
			VolleyLog.d(AppUtils.getString(R.string.httpmanage_update_coord_fail), response);
			break;
		}
	}

	private static void handleMainPage(int flag, String response) {
		switch (flag) {
		case 1:
			// Cached before parsing, so the raw page is kept even when the mechanic state leads to
			// event 16, the same code onResponse posts for flag 1007.
			Preferences.setMainPage(response);
			MainPageModel mainPage = AppUtils.gson.fromJson(response, MainPageModel.class);
			if (mainPage.getMechanicState() < 4)
				eventBus.post(new BusEvent(16, null));
			else
				eventBus.post(new BusEvent(25, mainPage));
			break;
		default:
			eventBus.post(new BusEvent(26, response));
			break;
		}
	}

	private static void handleReceiveOrders(int flag, String response) {
		// Flags 0 and 1 share event 27, null for none and a list otherwise; flag 2 posts 29 and
		// other flags 28.
		switch (flag) {
		case 0:
			eventBus.post(new BusEvent(27, null));
			break;
		case 1:
			List<ReceiveOrderModel> orders = AppUtils.gson.fromJson(response,
					new TypeToken<List<ReceiveOrderModel>>() {
			}.getType());
			eventBus.post(new BusEvent(27, orders));
			break;
		case 2:
			eventBus.post(new BusEvent(29, null));
			break;
		default:
			eventBus.post(new BusEvent(28, response));
			break;
		}
	}

	private static void handleSimpleOrder(int flag, String response) {
		switch (flag) {
		case 1:
			eventBus.post(new BusEvent(30, null));
			break;
		default:
			eventBus.post(new BusEvent(31, response));
			break;
		}
	}

	private static void handleOrderDetail(int flag, String response, Map<String, String> params) {
		OrderModel order;
		// Flag 1 posts 40 with the order and then 1004 with its date. Flags 2, 3 and 5 first post
		// 1003 with the orderId string that was sent, then 41 with the payload; other flags post
		// only 41.
		switch (flag) {
		case 1:
			order = AppUtils.gson.fromJson(response, OrderModel.class);
			eventBus.post(new BusEvent(40, order));
			eventBus.post(new BusEvent(1004, order.getDate()));
			break;
		case 2:
			eventBus.post(new BusEvent(1003, params.get("orderId")));
			eventBus.post(new BusEvent(41, response));
			break;
		case 3:
			eventBus.post(new BusEvent(1003, params.get("orderId")));
			eventBus.post(new BusEvent(41, response));
			break;
		case 5:
			eventBus.post(new BusEvent(1003, params.get("orderId")));
			eventBus.post(new BusEvent(41, response));
			break;
		default:
			eventBus.post(new BusEvent(41, response));
			break;
		}
	}

	private static void handleOrderModel(int flag, String response) {
		switch (flag) {
		case 1:
			OrderModel order = AppUtils.gson.fromJson(response, OrderModel.class);
			eventBus.post(new BusEvent(42, order));
			break;
		default:
			eventBus.post(new BusEvent(43, response));
			break;
		}
	}

	private static void handleGoodCategories(int flag, String response) {
		// The payload is a goods version. When it is null or differs from
		// Preferences.getGoodVersion(), fetchBanners is issued and nothing is posted now, event 44
		// following from handleGoodCategoriesSaved; when it matches, the stored list is parsed and
		// posted with 44. Example: stored "v3" and reply "v4" cause a fetch; a later reply "v4"
		// uses the cache.
		switch (flag) {
		case 1:
			// Stored before the comparison so the follow-up reply can save it with the new list.
			cachedGoodVersion = response;
			if (!(response != null && response.equals(Preferences.getGoodVersion()))) {
				fetchBanners();
				break;
			} else {
				List<GoodCategoryModel> goodCategories = AppUtils.gson.fromJson(Preferences.getGood(),
						new TypeToken<List<GoodCategoryModel>>() {
				}.getType());
				eventBus.post(new BusEvent(44, goodCategories));
			}
			break;
		default:
			eventBus.post(new BusEvent(45, response));
			break;
		}

	}

	private static void handleGoodCategoriesSaved(int flag, String response) {
		// List and version are saved only when both are non-null, but event 44 is posted with the
		// parsed list either way.
		switch (flag) {
		case 1:
			if (response != null && cachedGoodVersion != null) {
				Preferences.setGood(response);
				Preferences.setGoodVersion(cachedGoodVersion);
			}
			List<GoodCategoryModel> goodModel = AppUtils.gson.fromJson(response,
					new TypeToken<List<GoodCategoryModel>>() {
			}.getType());

			eventBus.post(new BusEvent(44, goodModel));
			break;
		default:
			eventBus.post(new BusEvent(45, response));
			break;
		}

	}

	private static void handleContents(int flag, String response) {
		switch (flag) {
		case 1:
			ContentsModel contents = AppUtils.gson.fromJson(response, ContentsModel.class);
			eventBus.post(new BusEvent(46, contents));
			break;
		default:
			eventBus.post(new BusEvent(47, response));
			break;
		}
	}

	private static void handleUnifiedOrder(int flag, String response) throws JSONException {
		// Gson fills the model, then form.package is read from the raw JSON and set with
		// setPackage. A flag 1 reply without form or package throws JSONException, which
		// onResponse catches, so no event is posted.
		switch (flag) {
		case 1:
			UnifiedOrderModel unifiedOrder = AppUtils.gson.fromJson(response, UnifiedOrderModel.class);
			JSONObject jsonObject = new JSONObject(response);
			JSONObject object = jsonObject.getJSONObject("form");
			unifiedOrder.getForm().setPackage(object.getString("package"));
			eventBus.post(new BusEvent(48, unifiedOrder));
			break;
		case 2:
			eventBus.post(new BusEvent(49, response));
			break;
		default:
			eventBus.post(new BusEvent(50, response));
			break;
		}
	}

	private static void handleJsonObject(int flag, String response) throws JSONException {
		JSONObject result;
		switch (flag) {
		case 1:
			result = new JSONObject(response);
			eventBus.post(new BusEvent(94, result));
			break;
		case 2:
			eventBus.post(new BusEvent(95, response));
			break;
		default:
			eventBus.post(new BusEvent(96, response));
			break;
		}
	}

	private static void handleStringResult(int flag, String response) {
		switch (flag) {
		case 1:
			eventBus.post(new BusEvent(51, response));
			break;
		default:
			eventBus.post(new BusEvent(52, response));
			break;
		}
	}

	private static void handleMyPage(int flag, String response) {
		// The raw payload is saved with Preferences.setMyPage before it is parsed.
		switch (flag) {
		case 1:
			Preferences.setMyPage(response);
			MyPageModel myPage = AppUtils.gson.fromJson(response, MyPageModel.class);
			eventBus.post(new BusEvent(53, myPage));
			break;
		default:
			eventBus.post(new BusEvent(54, response));
			break;
		}
	}

	private static void handleOrderQueryFirst(int flag, String response) {
		// Event 60 serves both an empty first page (flag 0, null) and a loaded one (flag 1).
		switch (flag) {
		case 0:
			eventBus.post(new BusEvent(60, null));
			break;
		case 1:
			QueryOrdersModel queryOrders = AppUtils.gson.fromJson(response, QueryOrdersModel.class);
			eventBus.post(new BusEvent(60, queryOrders));
			break;
		default:
			eventBus.post(new BusEvent(61, response));
			break;
		}
	}

	private static void handleOrderQueryPage(int flag, String response) {
		// Same scheme for later pages, with events 62 and 63.
		switch (flag) {
		case 0:
			eventBus.post(new BusEvent(62, null));
			break;
		case 1:
			QueryOrdersModel queryOrders = AppUtils.gson.fromJson(response, QueryOrdersModel.class);
			eventBus.post(new BusEvent(62, queryOrders));
			break;
		default:
			eventBus.post(new BusEvent(63, response));
			break;
		}
	}

	private static void handleOrderStatus(int flag, String response) {
		switch (flag) {
		case 1:
			OrderModel order = AppUtils.gson.fromJson(response, OrderModel.class);
			eventBus.post(new BusEvent(64, order));
			break;
		default:
			eventBus.post(new BusEvent(65, response));
			break;
		}
	}

	private static void handleMonthProfit(int flag, String response) {
		// fetchMonthRevenue and fetchMonthRevenueByOrderType both arrive here; the posted event
		// does not record which of them sent the request.
		switch (flag) {
		case 1:
			ProfitModel profit = AppUtils.gson.fromJson(response, ProfitModel.class);
			eventBus.post(new BusEvent(66, profit));
			break;
		default:
			eventBus.post(new BusEvent(67, response));
			break;
		}
	}

	private static void handleWeekProfit(int flag, String response) {
		switch (flag) {
		case 1:
			ProfitModel profit = AppUtils.gson.fromJson(response, ProfitModel.class);
			eventBus.post(new BusEvent(68, profit));
			break;
		default:
			eventBus.post(new BusEvent(69, response));
			break;
		}
	}

	private static void handleDayProfit(int flag, String response) {
		switch (flag) {
		case 1:
			ProfitModel profit = AppUtils.gson.fromJson(response, ProfitModel.class);
			eventBus.post(new BusEvent(97, profit));
			break;
		default:
			eventBus.post(new BusEvent(98, response));
			break;
		}
	}

	private static void handleOrderDetailPoint(int flag, String response) {
		switch (flag) {
		case 1:
			OrderModel order = AppUtils.gson.fromJson(response, OrderModel.class);
			eventBus.post(new BusEvent(80, order));
			break;
		default:
			eventBus.post(new BusEvent(81, response));
			break;
		}
	}

	private static void handleMechanicInfo(int flag, String response) {
		switch (flag) {
		case 1:
			MechanicInfoModel mechanicInfo = AppUtils.gson.fromJson(response, MechanicInfoModel.class);
			eventBus.post(new BusEvent(70, mechanicInfo));
			break;
		default:
			eventBus.post(new BusEvent(71, response));
			break;
		}
	}

	private static void handleChangePassword(int flag, String response) {
		switch (flag) {
		case 1:
			eventBus.post(new BusEvent(72, response));
			break;
		default:
			eventBus.post(new BusEvent(73, response));
			break;
		}
	}

	private static void handleSendMessage(int flag, String response) {
		switch (flag) {
		case 1:
			eventBus.post(new BusEvent(74, response));
			break;
		default:
			eventBus.post(new BusEvent(75, response));
			break;
		}

	}

	private static void handleContact(int flag, String response) {
		switch (flag) {
		case 1:
			ContactModel contact = AppUtils.gson.fromJson(response, ContactModel.class);
			eventBus.post(new BusEvent(76, contact));
			break;
		default:
			eventBus.post(new BusEvent(77, response));
			break;
		}
	}

	private static void handleVersion(int flag, String response) {
		switch (flag) {
		case 1:
			VersionModel version = AppUtils.gson.fromJson(response, VersionModel.class);
			eventBus.post(new BusEvent(78, version));
			break;
		default:
			eventBus.post(new BusEvent(79, response));
			break;
		}
	}

	private static void handleOrdersQuery(int flag, String response) {
		switch (flag) {
		case 0:
			eventBus.post(new BusEvent(82, null));
			break;
		case 1:
			QueryOrdersModel queryOrders = AppUtils.gson.fromJson(response, QueryOrdersModel.class);
			eventBus.post(new BusEvent(82, queryOrders));
			break;
		default:
			eventBus.post(new BusEvent(83, response));
			break;
		}
	}

	private static void handlePayDeduction(int flag, String response) {
		switch (flag) {
		case 1:
			OrderModel order = AppUtils.gson.fromJson(response, OrderModel.class);
			eventBus.post(new BusEvent(84, order));
			break;
		default:
			eventBus.post(new BusEvent(85, response));
			break;
		}
	}

	private static void handleCancelDeduction(int flag, String response) throws JSONException {
		// Same parsing as handleUnifiedOrder, with events 86, 87 and 88.
		switch (flag) {
		case 1:
			UnifiedOrderModel unifiedOrder = AppUtils.gson.fromJson(response, UnifiedOrderModel.class);
			JSONObject jsonObject = new JSONObject(response);
			JSONObject object = jsonObject.getJSONObject("form");
			unifiedOrder.getForm().setPackage(object.getString("package"));
			eventBus.post(new BusEvent(86, unifiedOrder));
			break;
		case 2:
			eventBus.post(new BusEvent(87, response));
			break;
		default:
			eventBus.post(new BusEvent(88, response));
			break;
		}
	}

	private static void handleConfirmDeduction(int flag, String response) throws JSONException {
		JSONObject result;
		switch (flag) {
		case 1:
			result = new JSONObject(response);
			eventBus.post(new BusEvent(89, result));
			break;
		case 2:
			eventBus.post(new BusEvent(90, response));
			break;
		default:
			eventBus.post(new BusEvent(91, response));
			break;
		}
	}

	private static void handleBillDetail(int flag, String response) {
		switch (flag) {
		case 1:
			eventBus.post(new BusEvent(92, response));
			break;
		default:
			eventBus.post(new BusEvent(93, response));
			break;
		}
	}

	private static void handleStringFive(int flag, String response) {
		switch (flag) {
		case 1:
			eventBus.post(new BusEvent(101, response));
			break;
		default:
			eventBus.post(new BusEvent(102, response));
			break;
		}
	}

	private static void handleEbikeVin(int flag, String response) {
		switch (flag) {
		case 1:
			EbikeVinModel vin = AppUtils.gson.fromJson(response, EbikeVinModel.class);
			eventBus.post(new BusEvent(103, vin));
			break;
		default:
			eventBus.post(new BusEvent(104, response));
			break;
		}
	}

	private static void handleUpdateVin(int flag, String response) {
		switch (flag) {
		case 1:
			EbikeVinModel vin = AppUtils.gson.fromJson(response, EbikeVinModel.class);
			eventBus.post(new BusEvent(105, vin));
			break;
		default:
			eventBus.post(new BusEvent(106, response));
			break;
		}
	}

	private static void handleOrderInfo(int flag, String response) {
		switch (flag) {
		case 1:
			OrderModel order = AppUtils.gson.fromJson(response, OrderModel.class);
			eventBus.post(new BusEvent(107, order.getOrderInfo()));
			break;
		default:
			eventBus.post(new BusEvent(108, response));
			break;
		}
	}

	private static void handleOrderComplete(int flag, String response) {
		switch (flag) {
		case 1:
			OrderModel order = AppUtils.gson.fromJson(response, OrderModel.class);
			eventBus.post(new BusEvent(109, order));
			break;
		default:
			eventBus.post(new BusEvent(110, response));
			break;
		}
	}

	private static void handleLocationOrder(int flag, String response) {
		switch (flag) {
		case 1:
			OrderModel order = AppUtils.gson.fromJson(response, OrderModel.class);
			eventBus.post(new BusEvent(111, order));
			break;
		default:
			eventBus.post(new BusEvent(112, response));
			break;
		}
	}

	private static void handleStatus(int flag, String response) {
		// Flags 0 and 1 fall through to the same event 113.
		switch (flag) {
		case 0:
		case 1:
			eventBus.post(new BusEvent(113, response));
			break;
		default:
			eventBus.post(new BusEvent(114, response));
			break;
		}
	}

	private static void handleReceiveList(int flag, String response) {
		// Mirrors handleReceiveOrders with events 115 and 116, except that flag 2 has no event of
		// its own and posts 116.
		switch (flag) {
		case 0:
			eventBus.post(new BusEvent(115, null));
			break;
		case 1:
			List<ReceiveOrderModel> orders = AppUtils.gson.fromJson(response,
					new TypeToken<List<ReceiveOrderModel>>() {
			}.getType());
			eventBus.post(new BusEvent(115, orders));
			break;
		default:
			eventBus.post(new BusEvent(116, response));
			break;
		}
	}

	private static void handleOrderCreated(int flag, String response, Map<String, String> params) {
		OrderModel order;
		// Mirrors handleOrderDetail for tag 60 replies, with 117 and 118 in place of 40 and 41;
		// events 1003 and 1004 are shared.
		switch (flag) {
		case 1:
			order = AppUtils.gson.fromJson(response, OrderModel.class);
			eventBus.post(new BusEvent(117, order));
			eventBus.post(new BusEvent(1004, order.getDate()));
			break;
		case 2:
			eventBus.post(new BusEvent(1003, params.get("orderId")));
			eventBus.post(new BusEvent(118, response));
			break;
		case 3:
			eventBus.post(new BusEvent(1003, params.get("orderId")));
			eventBus.post(new BusEvent(118, response));
			break;
		case 5:
			eventBus.post(new BusEvent(1003, params.get("orderId")));
			eventBus.post(new BusEvent(118, response));
			break;
		default:
			eventBus.post(new BusEvent(118, response));
			break;
		}
	}

	private static void handleIntegers(int flag, String response) {
		// Flag 1 posts 119 with null and flag 2 with the decoded Integer array; other flags show a
		// toast through AppUtils and post no event, so subscribers waiting on 119 get nothing.
		switch (flag) {
		case 1:
			eventBus.post(new BusEvent(119, null));
			break;
		case 2:
			Integer[] reimburseGoods = AppUtils.gson.fromJson(response, Integer[].class);
			eventBus.post(new BusEvent(119, reimburseGoods));
			break;
		default:
			AppUtils.showCenterToast(R.string.toast_reimburse_goods_fail);
			break;
		}
	}

	private static void handleCancelReasons(int flag, String response) throws JSONException {
		// The cancelReason array is turned back into text with toString and handed to Gson with a
		// List<CancelReasonModel> type.
		switch (flag) {
		case 1:
			JSONObject jsonObject = new JSONObject(response);
			List<CancelReasonModel> list = AppUtils.gson.fromJson(
					jsonObject.getJSONArray("cancelReason").toString(),
					new TypeToken<List<CancelReasonModel>>() {
			}.getType());
			eventBus.post(new BusEvent(120, list));
			break;
		default:
			AppUtils.showCenterToast(R.string.toast_get_cancel_reason_fail);
			break;
		}
	}

	private static void handleQueryOrders(int flag, String response) {
		switch (flag) {
		case 0:
			eventBus.post(new BusEvent(121, null));
			break;
		case 1:
			QueryOrdersModel queryOrders = AppUtils.gson.fromJson(response, QueryOrdersModel.class);
			eventBus.post(new BusEvent(121, queryOrders));
			break;
		default:
			eventBus.post(new BusEvent(122, response));
			break;
		}
	}

	private static void handleStringList(int flag, String response) {
		// Only flag 1 posts; for any other flag callers receive no event.
		List<String> list;
		switch (flag) {
		case 1:
			list = AppUtils.gson.fromJson(response, new TypeToken<List<String>>() {
			}.getType());
			eventBus.post(new BusEvent(123, list));
			break;
		}
	}

	private static void handleProfile(int flag, String response) {
		List<String> list;
		switch (flag) {
		case 1:
			list = AppUtils.gson.fromJson(response, new TypeToken<List<String>>() {
			}.getType());
			eventBus.post(new BusEvent(124, list));
			break;
		}
	}

	private static void handleSimpleMessage(int flag, String response, String errorMessage) {
		// A failure posts the server msg, not the payload, which is null if the reply had no msg.
		switch (flag) {
		case 1:
			eventBus.post(new BusEvent(125, null));
			break;
		default:
			eventBus.post(new BusEvent(126, errorMessage));
			break;
		}
	}

	private static void handleRewardSum(int flag, String response, Map<String, String> params) {
		// year and month come from the sent parameters, not the reply. Integer.valueOf reads them
		// back from strings fetchMonthlyProfit built from ints, e.g. 2 becomes "2" and back to 2.
		switch (flag) {
		case 1:
			QueryRewardSumModel queryRewardSum = AppUtils.gson.fromJson(response,
					QueryRewardSumModel.class);
			queryRewardSum.setYear(Integer.valueOf(params.get("year")));
			queryRewardSum.setMonth(Integer.valueOf(params.get("month")));
			eventBus.post(new BusEvent(127, queryRewardSum));
			break;
		default:
			eventBus.post(new BusEvent(128, null));
			break;
		}
	}

	private static void handleRewardModel(int flag, String response) {
		// A failure posts 130 with null, so no server message reaches the subscriber.
		switch (flag) {
		case 1:
			QueryRewardModel queryReward = AppUtils.gson.fromJson(response, QueryRewardModel.class);
			eventBus.post(new BusEvent(129, queryReward));
			break;
		default:
			eventBus.post(new BusEvent(130, null));
			break;
		}
	}

	private static void handleCustomerCounts(int flag, String response) {
		switch (flag) {
		case 1:
			List<CustomerCount> customerCounts = AppUtils.gson.fromJson(response,
					new TypeToken<List<CustomerCount>>() {
			}.getType());
			eventBus.post(new BusEvent(131, customerCounts));
			break;
		default:
			eventBus.post(new BusEvent(132, null));
			break;
		}
	}

	private static void handleCustomerQuery(int flag, String response) {
		switch (flag) {
		case 1:
			QueryCustomerModel queryCustomerNew = AppUtils.gson.fromJson(response,
					QueryCustomerModel.class);
			eventBus.post(new BusEvent(133, queryCustomerNew));
			break;
		default:
			eventBus.post(new BusEvent(134, null));
			break;
		}
	}

	private static void handleCustomerSearch(int flag, String response, Map<String, String> params) {
		// The sent customerPhone is attached as the search text so the subscriber can match the
		// result to its query.
		switch (flag) {
		case 1:
			QueryCustomerModel queryCustomerSearching = AppUtils.gson.fromJson(response,
					QueryCustomerModel.class);
			queryCustomerSearching.setSearchText(params.get("customerPhone"));
			eventBus.post(new BusEvent(135,
					queryCustomerSearching));
			break;
		default:
			eventBus.post(new BusEvent(136, null));
			break;
		}
	}

	private static void handleBikeSearch(int flag, String response, Map<String, String> params) {
		// Copies the sent search value into the model before posting 137.
		switch (flag) {
		case 1:
			QueryBikeModel queryBike = AppUtils.gson.fromJson(response, QueryBikeModel.class);
			queryBike.setSearchText(params.get("search"));
			eventBus.post(new BusEvent(137, queryBike));
			break;
		default:
			eventBus.post(new BusEvent(138, null));
			break;
		}
	}

	private static void handleBikeInfo(int flag, String response, String errorMessage) {
		switch (flag) {
		case 1:
			BikeInfoModel bikeInfo = AppUtils.gson.fromJson(response, BikeInfoModel.class);
			eventBus.post(new BusEvent(139, bikeInfo));
			break;
		default:
			eventBus.post(new BusEvent(140, errorMessage));
			break;
		}
	}

	private static void handleSimpleNotice(int flag, String response, String errorMessage) {
		switch (flag) {
		case 1:
			eventBus.post(new BusEvent(141, null));
			break;
		default:
			eventBus.post(new BusEvent(142, errorMessage));
			break;
		}
	}

	private static void handleSimpleStatus(int flag, String response, String errorMessage) {
		switch (flag) {
		case 1:
			eventBus.post(new BusEvent(143, null));
			break;
		default:
			eventBus.post(new BusEvent(144, errorMessage));
			break;
		}
	}

	private static void handleProfileInfo(int flag, String response) {
		// Neither outcome carries a payload; the code alone reports success (200) or failure
		// (201).
		switch (flag) {
		case 1:
			eventBus.post(new BusEvent(200, null));
			break;
		default:
			eventBus.post(new BusEvent(201, null));
		}
	}

	private static class ErrorListener implements Response.ErrorListener {
		@Override
		public void onErrorResponse(VolleyError error) {
			VolleyLog.d("response error: ERROR--> %s", error.getMessage());
			eventBus.post(new BusEvent(-1, error));
		}

	}

	/**
	 * synchronized so that concurrent first calls create one queue; MyApp.getInstance() supplies
	 * the context.
	 */
	public static synchronized RequestQueue getRequestQueue() {
		if (requestQueue == null)
			requestQueue = Volley.newRequestQueue(MyApp.getInstance());
		return requestQueue;
	}

	/**
	 * requests the queue to add a request and cancels previous request with the
	 * same tag.
	 *
	 * @param request
	 *            the request
	 * @param tag
	 *            the tag
	 */
	public static <T> void addRequest(Request<T> request, int tag) {
		// The default timeout is 10000 ms.
		addRequest(request, tag, 10000);
	}

	public static <T> void addRequest(Request<T> request, int tag, int timeout) {
		// Tag 0 skips cancellation and leaves the request untagged. For any other tag the pending
		// request with the same tag is cancelled first, so Volley does not deliver its reply and
		// only the latest call's listener runs.
		if (tag != 0) {
			HttpManager.cancelRequest(Integer.valueOf(tag));
			request.setTag(Integer.valueOf(tag));
		}
		// Zero retries and a backoff multiplier of 0 give one attempt that times out after the
		// given milliseconds, 10000 through the two-argument overload.
		request.setRetryPolicy(new DefaultRetryPolicy(timeout, 0, 0));
		HttpManager.addToQueue(request);
	}

	/**
	 * requests the queue to add a request.
	 *
	 * @param request
	 *            the request
	 */
	public static <T> void addToQueue(Request<T> request) {
		// Any exception thrown while building the VolleyLog.d arguments is caught here, so the request is
		// still queued.
		try {
			VolleyLog.d("Adding request to queue: TAG--> %s  URL--> %s  PARAMS--> %s",
					request.getTag(), request.getUrl(), request.getBody() != null ? new String(
							request.getBody()) : null);
		} catch (AuthFailureError e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// getRequestQueue creates the queue on first use.
		getRequestQueue().add(request);
	}

	/**
	 * request will be canceled by tag
	 *
	 * @param tag
	 */
	public static void cancelRequest(Object tag) {
		// Reads the field instead of calling getRequestQueue, so cancelling never creates a queue;
		// before the first request nothing is cancelled.
		if (requestQueue != null)
			requestQueue.cancelAll(tag);
	}
}
