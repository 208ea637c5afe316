/*
 * Provides one shared client for the app's JSON backend, built with Retrofit from the endpoint in
 * the "tmclient.url" system property or the built-in default. The four device and account calls
 * are asynchronous: they hand the request to Retrofit and turn its success or failure into one
 * ResponseCallback call. The event-score and build-number calls are synchronous: they block the
 * calling thread, then return the parsed reply, or null once any exception has been logged.
 */
package com.pelsavio.util;

import android.util.Log;

import com.pelsavio.rest.request.DeviceActivateRequest;
import com.pelsavio.rest.request.ForceUpdateRequest;
import com.pelsavio.rest.request.LinkSocialAccountRequest;
import com.pelsavio.rest.request.RegisterPushRequest;
import com.pelsavio.rest.request.SendDrLevelInfoRequest;
import com.pelsavio.rest.request.UpdateDeviceInfoRequest;
import com.pelsavio.rest.response.AwsBuildNumberResponse;
import com.pelsavio.rest.response.AwsDrLevelResponse;
import com.pelsavio.rest.response.AwsResponse;
import com.pelsavio.rest.response.ResponseError;

import java.util.HashMap;
import java.util.Map;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.http.QueryMap;

public class TMClient {
	static private final String TAG = TMClient.class.getSimpleName();
	/**
	 * Created eagerly when the class initializes, so the endpoint is read once and later changes
	 * to the system property have no effect.
	 */
	static private TMClient tmClient = new TMClient();
	
	private AwsService awsService;
	
	private static final String AWSURL = "https://backend.example";

	private TMClient() {
		String address = null;
		RestAdapter restAdapter = null;
		
		AppContext.get();
		// System.getProperty returns AWSURL when the property is unset, so a test or debug run can
		// point the client elsewhere by setting it before first use.
		address = System.getProperty("tmclient.url", AWSURL);
		
		restAdapter = new RestAdapter.Builder().setEndpoint(address).build();
		// Retrofit builds the AwsService proxy here; each interface method becomes an HTTP call to
		// the endpoint plus its annotated path.
		awsService = restAdapter.create(AwsService.class);
	}
	
	public static TMClient getInstance() {
		return tmClient;
	}

	/**
	 * On success the callback gets the parsed body and a null error; on failure it gets a null
	 * body and a ResponseError holding the Retrofit error's string form. The three methods below
	 * follow the same pattern for their own paths.
	 */
	public void awsActivateDevice(DeviceActivateRequest activateRequest, final ResponseCallback responseCallback) {
		awsService.activateDevice(activateRequest, new Callback<AwsResponse>() {
			@Override
			public void success(AwsResponse resp, Response response) {
				responseCallback.onResponse(resp, null);
			}
			@Override
			public void failure(RetrofitError retrofitError) {
				ResponseError err = new ResponseError(retrofitError.toString());
				responseCallback.onResponse(null, err);
			}
		});
	}
		
	public void awsRegisterPush(RegisterPushRequest registerPushRequest, final ResponseCallback responseCallback) {
		awsService.registerPushNotification(registerPushRequest, new Callback<AwsResponse>() {
			@Override
			public void success(AwsResponse resp, Response response) {
				responseCallback.onResponse(resp, null);
			}
			@Override
			public void failure(RetrofitError retrofitError) {
				ResponseError err = new ResponseError(retrofitError.toString());
				responseCallback.onResponse(null, err);
			}
		});
	}

	public void awsLinkSocialAccount(LinkSocialAccountRequest linkSocialAccountRequest, final ResponseCallback responseCallback) {
		awsService.linkSocialAccount(linkSocialAccountRequest, new Callback<AwsResponse>() {
			@Override
			public void success(AwsResponse resp, Response response) {
				responseCallback.onResponse(resp, null);
			}
			@Override
			public void failure(RetrofitError retrofitError) {
				ResponseError err = new ResponseError(retrofitError.toString());
				responseCallback.onResponse(null, err);
			}
		});
	}

	public void awsUpdateDeviceInfo(UpdateDeviceInfoRequest updateDeviceInfoRequest, final ResponseCallback responseCallback) {
		awsService.updateDeviceInfo(updateDeviceInfoRequest, new Callback<AwsResponse>() {
			@Override
			public void success(AwsResponse resp, Response response) {
				responseCallback.onResponse(resp, null);
			}
			@Override
			public void failure(RetrofitError retrofitError) {
				ResponseError err = new ResponseError(retrofitError.toString());
				responseCallback.onResponse(null, err);
			}
		});
	}

	/**
	 * Posts to the calculateEventScore path on the calling thread, so it must not run on a thread
	 * that cannot block; any failure is only logged and shows up as a null return.
	 */
	public AwsDrLevelResponse awsSendDrLevelInfo(SendDrLevelInfoRequest drLevelInfoRequest) {
		AwsDrLevelResponse resp = null;
		try {
			resp = awsService.sendDrLevelInfo(drLevelInfoRequest);
		} catch(Exception e) {
			Log.e(TAG, e.toString());
		}
		return resp;
	}

	/**
	 * Posts the request to the calculateEventScore path, like awsSendDrLevelInfo, and returns the
	 * parsed reply or null.
	 */
	public AwsDrLevelResponse awsQueryDrLevelInfo(SendDrLevelInfoRequest drLevelInfoRequest) {
		AwsDrLevelResponse resp = null;
		try {
			resp = awsService.sendDrLevelInfo(drLevelInfoRequest);
		} catch(Exception e) {
			Log.e(TAG, e.toString());
		}
		return resp;
	}

	public AwsBuildNumberResponse awsForceUpdate(ForceUpdateRequest forceUpdateRequest) {
		// Copies the request fields into query parameters; launchCount goes through
		// String.valueOf, so 3 is sent as launchCount=3. A null request throws here, outside the
		// try, so the caller gets the exception instead of null.
		Map<String, String> map = new HashMap<String, String>();
		map.put("vid", forceUpdateRequest.getVid());
		map.put("pid", forceUpdateRequest.getPid());
		map.put("uid", forceUpdateRequest.getUid());
		map.put("version", forceUpdateRequest.getVersion());
		map.put("build", forceUpdateRequest.getBuild());
		map.put("lang", forceUpdateRequest.getLang());
		map.put("launchCount", String.valueOf(forceUpdateRequest.getLaunchCount()));

		AwsBuildNumberResponse resp = null;
		try {
			resp = awsService.getBuildNumber(map);
		} catch(Exception e) {
			Log.e(TAG, e.toString());
		}
		return resp;
	}

	/**
	 * The response and error arguments are never both non-null; callers check the error first.
	 */
	public interface ResponseCallback {
		void onResponse(AwsResponse response, ResponseError error);
	}

	/**
	 * Methods that take a Callback run asynchronously and return nothing; methods that declare a
	 * return type run synchronously and throw RetrofitError on failure.
	 */
	private interface AwsService {
		@Headers({"Content-Type:application/json"})
		@POST("/api/deviceActivation")
		void activateDevice(@Body DeviceActivateRequest deviceActivateRequest, Callback<AwsResponse> awsResponseCallback);	
		
		@Headers({"Content-Type:application/json"})
		@POST("/api/registerPushNotification")
		void registerPushNotification(@Body RegisterPushRequest registerPushRequest, Callback<AwsResponse> awsResponseCallback);

		@Headers({"Content-Type:application/json"})
		@POST("/api/linkSocialAccount")
		void linkSocialAccount(@Body LinkSocialAccountRequest linkSocialAccountRequest, Callback<AwsResponse> awsResponseCallback);

		@Headers({"Content-Type:application/json"})
		@POST("/api/updateDeviceInfo")
		void updateDeviceInfo(@Body UpdateDeviceInfoRequest updateDeviceInfoRequest, Callback<AwsResponse> awsResponseCallback);

		@Headers({"Content-Type:application/json"})
		@POST("/api/calculateEventScore")
		AwsDrLevelResponse sendDrLevelInfo(@Body SendDrLevelInfoRequest sendDrLevelInfoRequest);

		/**
		 * The map entries become the query string, for example
		 * /api/getBuildNumber?vid=…&build=…&launchCount=3.
		 */
		@GET("/api/getBuildNumber")
		AwsBuildNumberResponse getBuildNumber(@QueryMap Map<String, String> map);
	}	
}
