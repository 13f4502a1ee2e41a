/*
 * Network helpers built on OkHttp and the Android connectivity services. Reachability is tested in
 * two steps: isHostReachable does a DNS lookup on a separate thread and waits at most 2.5 seconds,
 * and checkUrlReachable then adds a HEAD request; filterReachable uses only the DNS step.
 * sendRequest performs a GET, POST or PUT and wraps the outcome in a Result, and fetchString
 * reduces that outcome to the body or null. getConnectionType packs WiFi and mobile state into bit
 * flags, which checkConnectionState turns into a choice of connection while posting toasts through
 * the caller's UI-thread poster.
 */
package com.ixnovik.app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.ixnovik.app.R;
import com.ixnovik.app.gson.exclusion.GsonFactory;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class NetworkUtils {

    /**
     * Returns the URL itself when its host resolves within 2.5 seconds, and null for a malformed
     * URL, an interrupted wait or no address in time. The lookup runs on its own thread, so a slow
     * DNS answer cannot hold the caller past the join timeout. An address that arrives after the
     * timeout is ignored because getAddress has already been read.
     */
    private static String isHostReachable(String url) {

        URL u;
        try {
            u = new URL(url);
        } catch (MalformedURLException e) {
            return null;
        }

        HostResolver resolver = new HostResolver(u.getHost());
        Thread thread = new Thread(resolver);
        thread.start();
        try {
            thread.join(2500);
        } catch (InterruptedException e) {
            return null;
        }

        InetAddress host = resolver.getAddress();

        return host == null ? null : url;
    }

    public static boolean checkUrlReachable(String url) throws TimeoutException {

        // A host that does not resolve is reported as a timeout, the same as a failed request, so
        // callers cannot tell the two cases apart.
        if (isHostReachable(url) == null)
            throw new TimeoutException();

        // A new client without retry-on-failure is built for each call, unlike the one from
        // createHttpClient.
        OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build();

        Request request = new Request.Builder()
            .url(url)
            .head()
            .build();

        Response response;
        try {
            response = client.newCall(request).execute();
        } catch (IOException e) {
            throw new TimeoutException();
        }

        // isSuccessful looks only at the status code already received, so it can be read after
        // close; any 2xx gives true.
        response.close();
        return response.isSuccessful();
    }

    public static OkHttpClient createHttpClient() {
        return new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build();
    }

    /**
     * Returns bit flags, with 0 when the connectivity service is missing or nothing counts. For
     * example, connected WiFi plus connected mobile gives 1 | 2 = 3.
     */
    public static int getConnectionType(Context context) {

        ConnectivityManager cm =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm == null)
            return 0;

        // Every network is checked, not just the active one, so both bits can be set at once.
        final NetworkInfo[] allNetInfo = cm.getAllNetworkInfo();

        // Bit 1: WiFi connected, bit 2: mobile connected or mobile data enabled.
        int flags = 0;
        for (NetworkInfo info : allNetInfo) {
            if (info.isConnected()) {
                switch (info.getType()) {
                    case ConnectivityManager.TYPE_MOBILE:
                        flags |= 2;
                        break;
                    case ConnectivityManager.TYPE_WIFI:
                        flags |= 1;
                        break;
                }
            }
        }

        // Before Android O only connected networks count. From O on, enabled mobile data sets bit
        // 2 even with no mobile connection, so connected WiFi with data enabled yields 3.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            return flags;
        }

        TelephonyManager tm =
            (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.isDataEnabled()) {
            return flags | 2;
        }

        return flags;
    }

    /**
     * With data, the body is sent as JSON by PUT or POST; without data, the request is a GET. A
     * 2xx response gives a SuccessResult with the body text. Errors give ErrorResult(0) on an I/O
     * failure, the integer "code" field of a JSON error body, or otherwise the HTTP status.
     */
    public static Result<String, Integer> sendRequest(OkHttpClient client, String url, String data,
                                                      boolean put, String... headers) {
        // Headers come as name/value pairs, so an odd count is rejected before anything is sent.
        if(headers.length % 2 != 0) throw new IllegalArgumentException();

        if (client == null) {
            // A null client is replaced by a new retrying client for this call.
            client = createHttpClient();
        }

        Request.Builder requestBuilder = new Request.Builder().url(url);
        // Stepping by 2 up to length-1 visits each pair once; for example, 4 entries give i = 0
        // and i = 2.
        for(int i=0; i<headers.length-1; i+=2) {
            requestBuilder.addHeader(headers[i], headers[i+1]);
        }

        if (data != null) {
            RequestBody requestBody =
                RequestBody.create(MediaType.parse("application/json"), data);
            if(put) {
                requestBuilder.put(requestBody);
            } else {
                requestBuilder.post(requestBody);
            }
        }

        okhttp3.Response response;
        try {
            response = client.newCall(requestBuilder.build()).execute();
        } catch (IOException e) {
            e.printStackTrace();
            return new Result.ErrorResult<>(0);
        }

        ResponseBody responseBody = null;
        String decoded;
        try {
            responseBody = response.body();

            // A missing body returns the HTTP status, even when that status is a success.
            if (responseBody == null)
                return new Result.ErrorResult<>(response.code());

            decoded = responseBody.string();
        } catch (IOException e) {
            e.printStackTrace();
            responseBody.close();
            return new Result.ErrorResult<>(0);
        }

        // An error body like {"code": 42} gives ErrorResult(42). A body that is not JSON or has no
        // integer "code" throws inside the try, so the HTTP status, for example 500, is used
        // instead.
        if (!response.isSuccessful()) {
            try {
                Gson gson = GsonFactory.create();
                JsonObject object = gson.fromJson(decoded, JsonObject.class);
                int code = object.get("code").getAsInt();
                return new Result.ErrorResult<>(code);
            } catch (Exception e) {
                return new Result.ErrorResult<>(response.code());
            }
        }

        return new Result.SuccessResult<>(decoded);
    }

    public static String fetchString(OkHttpClient client, String url, String data,
                                     String... headers) {
        Result<String, Integer> result = sendRequest(client, url, data, false, headers);

        // The error code is dropped, so callers see null for every kind of failure.
        return result.isError() ? null : result.getBody();
    }

    /**
     * Keeps the URLs whose host resolves, in input order. Each lookup can take up to 2.5 seconds,
     * so n unresolvable hosts can block the caller for about n × 2.5 seconds.
     */
    public static ArrayList<String> filterReachable(String[] urls) {
        ArrayList<String> reallyReachable = new ArrayList<>(urls.length);
        for (String url : urls) {
            if (isHostReachable(url) != null) {
                reallyReachable.add(url);
            }
        }

        return reallyReachable;
    }

    /**
     * Updates the security provider through Google Play services. Neither of the two caught
     * exceptions escapes: the repairable one is ignored, and the other is only logged.
     */
    public static void installSecurityProvider(Context context) {
        try {
            ProviderInstaller.installIfNeeded(context);
        } catch (GooglePlayServicesRepairableException ignored) {
            // ignored
        } catch (GooglePlayServicesNotAvailableException e) {
            Log.e("SecurityException", "Google Play Services not available.");
        }
    }

    /**
     * Checks the given connection state and which connection may be used.
     *
     * @param connectionType Flags as returned by {@link #getConnectionType(Context)}.
     * @param mobileUpdate   Whether a toast is shown when no usable connection is found.
     * @return {@code true} for a mobile connection, {@code false} for a WiFi connection, or
     * {@code null} if no connection may be used.
     */
    public static Boolean checkConnectionState(Context context, int connectionType,
                                               String[] alamesaUrl, boolean mobileUpdate,
                                               AppUtils.Consumer<Runnable> uiThreadPoster) {
        // 0 means no network is connected or enabled, and the toast is posted only when
        // mobileUpdate is set.
        if (connectionType == 0) {
            if (mobileUpdate) {
                uiThreadPoster.accept(
                        () -> Toast.makeText(context,
                                context.getString(R.string.connect_to_network_toast),
                                Toast.LENGTH_LONG).show());
            }
            return null;
        }

        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        if (manager == null) return null;

        // Flag 1 picks WiFi (false) and flag 2 picks mobile (true) when at least one update URL's
        // host resolves; otherwise they break to the toast below. Values outside 0..3 also end
        // there.
        switch (connectionType) {
            case 1: // wifi connected only
                //noinspection RedundantIfStatement
                if (!filterReachable(alamesaUrl).isEmpty()) return false;
                else break;
            case 2: // mobile connected or mobile data enabled
                //noinspection RedundantIfStatement
                if (!filterReachable(alamesaUrl).isEmpty()) return true;
                else break;
            // With both bits set, WiFi (false) is chosen when an update address resolves.
            // Otherwise a toast may ask about mobile data, and null is returned instead of
            // choosing mobile.
            case 3: {
                //noinspection RedundantIfStatement
                if (!filterReachable(alamesaUrl).isEmpty()) return false;

                if (mobileUpdate) {
                    uiThreadPoster.accept(
                            () -> Toast.makeText(
                                    context,
                                    context.getString(R.string.ask_mobile_data_with_wifi),
                                    Toast.LENGTH_LONG).show());
                }

                return null;
            }
            default:
                break;
        }

        if (mobileUpdate) {
            uiThreadPoster.accept(
                    () -> Toast.makeText(context,
                            context.getString(R.string.connect_to_network_toast),
                            Toast.LENGTH_LONG).show());
        }
        return null;
    }

    /**
     * Does one blocking DNS lookup on whatever thread runs it. The synchronized accessors make the
     * address written by that thread visible to the thread that reads it after join.
     */
    static class HostResolver implements Runnable {

        private InetAddress address;
        private String host;

        HostResolver(String host) {
            this.host = host;
        }

        public synchronized InetAddress getAddress() {
            return address;
        }

        public synchronized void setAddress(InetAddress address) {
            this.address = address;
        }

        @Override
        public void run() {
            try {
                setAddress(InetAddress.getByName(host));
            } catch (UnknownHostException e) {
                // Address stays null.
            }
        }
    }
}
