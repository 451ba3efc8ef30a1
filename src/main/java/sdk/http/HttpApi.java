package sdk.http;

import android.content.Context;

import sdk.http.impl.RequestExecutor;

/**
 * API请求方法类，通过该类向服务端发送请求
 * 
 */
public class HttpApi {

	// GET请求方法
	public final static String METHOD_GET = "get";
	// POST请求方法
	public final static String METHOD_POST = "post";

	// 执行器
	private static RequestExecutor executor = new RequestExecutor();

	private HttpApi() {
	}

	/**
	 * 发送请求，最终结果通过ResponseCallback返回
	 * 
	 * @param did
	 *            作为请求参数did发送
	 * @param uri
	 *            请求地址
	 * @param method
	 *            （get 和 post选其一） 对应GET和POST两种请求方式
	 * @param params
	 *            请求参数，由用户提供
	 * @param callback
	 *            请求回调
	 */
	public static void send(Context context, int did, String uri,
			String method, RequestParams params, ResponseCallback callback) {
		// All calls share one static executor and its client. Constructing SessionInitializer sets
		// up SdkContext; until then send reports 30003 through onError.
		executor.send(context, did, uri, method, params, callback);
	}

	public static void init(Context context) {
		executor.init(context);
	}

}
