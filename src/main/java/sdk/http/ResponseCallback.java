package sdk.http;

/**
 * API接口回调类，包括成功，失败，链接结束三个回调接口
 * 
 */
public interface ResponseCallback {

	// 成功回调
	public void onResponse(int statusCode, String response);

	// 失败回调
	public void onError(int statusCode, String response, Throwable e);

	// 链接结束回调
	public void onFinish();
}
