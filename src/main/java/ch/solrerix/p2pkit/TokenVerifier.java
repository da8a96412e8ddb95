/*
 * Checks an app token against a remote service synchronously and returns a TokenState.
 * validateToken first resolves the analytics host in an AsyncTask, waiting at most 5 seconds. It
 * then posts a JSON description of the token, node id, bundle id, library and OS version and
 * device model, waiting at most 10 seconds for the reply. A VALID reply also copies the app key,
 * messaging permission and throttling values into DiscoveryConfig. An unreachable host, a timeout,
 * a null response or malformed JSON yields OFFLINE instead of an exception, and both waits block
 * the calling thread.
 */
package ch.solrerix.p2pkit;

import android.os.AsyncTask;
import android.os.Build;

import ch.solrerix.p2pkit.internal.net.HttpRequestTask;
import ch.solrerix.p2pkit.internal.net.RequestCallback;

import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

final class TokenVerifier {

    private static final String logTag = TokenVerifier.class.getSimpleName();

    private TokenVerifier() {
    }

    /**
     * The result starts as OFFLINE, so a failed lookup or a null response returns OFFLINE without
     * any parsing. Non-VALID states are returned without touching DiscoveryConfig.
     */
    @SuppressWarnings("SameParameterValue")
    static AppToken.TokenState validateToken(String token, String bundleId) {
        AppToken.TokenState result = AppToken.TokenState.OFFLINE;
        if (isServerReachable()) {
            try {
                String tokenStatusResponse;
                if ((tokenStatusResponse = requestTokenState(token, bundleId)) != null) {
                    JSONObject json = new JSONObject(tokenStatusResponse);
                    result = AppToken.TokenState.fromCode(json.getInt("tokenState"));
                    if (result.equals(AppToken.TokenState.VALID)) {
                        DiscoveryConfig.setAppKey(json.getString("serverEndpoint"));
                        DiscoveryConfig.setMessagingAllowed(json.getBoolean("messagingAllowed"));
                        // The throttling value arrives in seconds and is stored in milliseconds,
                        // so 30 becomes 30000.
                        DiscoveryConfig.setDiscoveryInfoInterval(json.getInt("discoveryInfoPushThrottling") * 1000);
                        // messagingLimit is optional, and the previous limit stays when it is
                        // absent. A missing required field above raises JSONException, which turns
                        // the result into OFFLINE.
                        if (json.has("messagingLimit")) {
                            DiscoveryConfig.setMessagingLimit(json.getInt("messagingLimit"));
                        }
                    }
                }
            } catch (JSONException e) {
                // ignore
                result = AppToken.TokenState.OFFLINE;
            }
        }
        return result;
    }

    @SuppressWarnings("deprecation")
    private static String requestTokenState(String tokenStr, String bundleId) {
        JSONObject json = new JSONObject();
        try {
            json.put("token", tokenStr);
            json.put("nodeId", DiscoveryConfig.getNodeId());
            json.put("bundleId", bundleId);
            json.put("libVersion", "2.1.3");
            json.put("osName", "Android");
            // Joins codename, release, SDK level and incremental build, each followed by a slash,
            // such as REL/10/29/abc/, then keeps at most 255 characters.
            StringBuilder osVersion = new StringBuilder();
            osVersion.append(Build.VERSION.CODENAME).append("/");
            osVersion.append(Build.VERSION.RELEASE).append("/");
            osVersion.append(Build.VERSION.SDK_INT).append("/");
            osVersion.append(Build.VERSION.INCREMENTAL).append("/");
            json.put("osVersion", osVersion.substring(0, Math.min(osVersion.length(), 255)));

            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            String deviceName = "Unknown";
            // Example: manufacturer foo with model Bar 2 gives Foo Bar 2. A model that already
            // starts with the manufacturer is used alone, and that check is case-sensitive. When
            // both values are null the name stays Unknown.
            if (manufacturer != null || model != null) {
                if (manufacturer == null) {
                    deviceName = capitalizeTruncated(model);
                } else if (model == null) {
                    deviceName = capitalizeTruncated(manufacturer);
                } else if (model.startsWith(manufacturer)) {
                    deviceName = capitalizeTruncated(model);
                } else {
                    String combined = manufacturer + " " + model;
                    deviceName = capitalizeTruncated(combined);
                }
            }
            json.put("deviceModel", deviceName);
        } catch (JSONException e) {
            // ignore
            return null;
        }

        HttpRequestTask requestTask;
        (requestTask =
                new HttpRequestTask(
                        new RequestCallback() {
                            @Override
                            public final void onComplete() {
                                // ignore
                            }
                        },
                        HttpRequestTask.HttpMethod.POST,
                        DiscoveryConfig.getAnalyticsUrl(), json.toString()
                )
        ).execute();

        // Waits up to 10 seconds. A timeout, an interruption or a failure inside the task lands in
        // the catch and yields null, which validateToken reads as OFFLINE. The result is read
        // here, not in the empty callback.
        try {
            return requestTask.get(10L, TimeUnit.SECONDS);
        } catch (Exception e) {
            // ignore
        }

        return null;
    }

    /**
     * Returns an empty string for null or empty input. Otherwise it upper-cases the first
     * character and cuts the result to 255 characters, so bar 2 becomes Bar 2.
     */
    private static String capitalizeTruncated(final String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char c = s.charAt(0);
        if (Character.isUpperCase(c)) {
            return s.substring(0, Math.min(s.length(), 255));
        } else {
            return (Character.toUpperCase(c) + s.substring(1))
                    .substring(0, Math.min(s.length(), 255));
        }
    }

    private static boolean isServerReachable() {
        try {
            // Only element 0 of the split, the part before any colon, gets looked up. A 5-second
            // timeout or any failure counts as unreachable.
            return (Boolean) (new HostReachabilityTask()).execute(
                    DiscoveryConfig.getAnalyticsHost().split(":")
            ).get(
                    5L, TimeUnit.SECONDS);
        } catch (Exception e) {
            // ignore
            return false;
        }
    }

    private static final class HostReachabilityTask extends AsyncTask<String, Void, Boolean> {

        private static Boolean isHostReachable(String ... hosts) {

            boolean result = false;

            try {
                // InetAddress.toString is never empty, so any successful name resolution yields
                // true and only a failed lookup yields false. No connection is opened.
                result = !"".equals(InetAddress.getByName(hosts[0]).toString());
            } catch (Exception e) {
                // host lookup failed, treat as unreachable
            }

            return result;

        }

        @Override
        protected final Boolean doInBackground(String... params) {
            return isHostReachable(params);
        }

    }
}
