/*
 * Chooses a file-upload server and reports it through Handler messages GET_SERVER_ADDRESS_SUCCESS
 * or GET_SERVER_ADDRESS_FAILED. A fetch posts a signed request for the server list on a new
 * ServerListThread. It times an HTTP request to each server's ping page and sorts the servers by
 * elapsed time. It then replaces the static cachedServers with the result. readEDMServer uses a
 * URL stored in preferences when it is under seven days old and matches the current protocol
 * setting. Failing that, it uses cachedServers, and otherwise runs a fetch. selectDefaultEDMServer
 * first obtains a token and then fetches. getEDMServerList returns the whole sorted list without
 * saving it.
 */
package com.huawei.mjet.utility;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;

import com.huawei.mjet.common.Commons;
import com.huawei.mjet.common.LogTools;
import com.huawei.mjet.datastorage.MPPreferences;
import com.huawei.mjet.request.ErrorInterface;
import com.huawei.mjet.request.MPDealError;
import com.huawei.mjet.request.upload.RequestTokenThread;
import com.huawei.mjet.request.upload.bktransmission.BkHttpRequest;
import com.huawei.mjet.request.upload.bktransmission.UploadTool;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * 功能摘要：文件上传选择服务器工具，用于检测选择上传服务器列表中的最佳服务器，缓存默认服务器信息在本地 <br/>
 *
 */
public class MPEdmUtility {
    /**
     * Preference key whose value is sent as hw_system_name, falling back to "HTM".
     */
    public final static String SAVE_EDM_SYSTEM_KEY = "mjet_edm_system_name";

    /**
     * Filled from getServerAddress on the first readEDMServer call in which it is still "".
     */
    public static String DEFAULT_SERVER = "";

    /**
     * On failure, msg.obj is a String reason or the object supplied by the token thread.
     */
    public static final int GET_SERVER_ADDRESS_FAILED = 0x01000000;

    /**
     * On success, msg.obj is a ServerModel, or an ArrayList of ServerModel when a full list was
     * requested.
     */
    public static final int GET_SERVER_ADDRESS_SUCCESS = 0x01000001;

    /**
     * Last sorted list from a fetch. It lives only in memory, and each run with at least one
     * server reassigns it from a worker thread.
     */
    private static ArrayList<ServerModel> cachedServers = new ArrayList<ServerModel>();

    /**
     * <p>
     * 方法摘要：将测试合适的服务器存储到缓存中 <br/>
     * </p>
     */
    public static void saveEDMServer(Context context, String url, String servername) {
        // An empty url writes nothing, so the stored url, name and time keep their previous
        // values.
        if (!url.equals("")) {
            MPPreferences.save(context, "mjet_preferences", "mjet_edm_default_server_url",
                    url);
            MPPreferences.save(context, "mjet_preferences", "mjet_edm_default_server_name",
                    servername);

            // 缓存当前上次获取服务的时间
            MPPreferences.save(context, "mjet_preferences", "mjet_edm_server_cache_time",
                    new Date().getTime());
        }
    }

    /**
     * 读取缓存里存储的表单文件默认服务器信息， 若无则获取默认服务器，结果会写到Handler
     *
     * @param context
     * @param handler
     *
     */
    public static void readEDMServer(final Context context, final Handler handler) {
        if (DEFAULT_SERVER.equals("")) {
            DEFAULT_SERVER = getServerAddress(context, "defaultserver");
        }
        String url = MPPreferences.read(context, "mjet_preferences",
                "mjet_edm_default_server_url", ""); // 缓存的服务器地址
        String servername = MPPreferences.read(context, "mjet_preferences",
                "mjet_edm_default_server_name", ""); // 缓存的服务器名字
        // A missing time reads as 0, so now minus 0 exceeds the limit and any stored url without a
        // time counts as expired.
        long created_at = MPPreferences.read(context, "mjet_preferences",
                "mjet_edm_server_cache_time", 0L); // 缓存时间

        long now_at = new Date().getTime();

        // 缓存的地址是否为https
        boolean EDMHTTPS = url.startsWith("https://");
        // 当前是否使用EDM Uniportal
        boolean CURRENT = Commons.isEDMUniportal(context);

        // 缓存时间是否超过一周
        boolean isTimeOut = now_at - created_at >= (7 * 24 * 60 * 60 * 1000);

        // 缓存地址的协议与当前配置是否不一致
        boolean isPublishChange = EDMHTTPS != CURRENT;

        // 缓存过期或协议不一致时，丢弃缓存的地址
        if (!url.equals("") && (isTimeOut || isPublishChange)) {
            // Blanking the local url sends this call down the no-cache path below.
            url = "";
            saveEDMServer(context, "", "");
        }

        if (url.equals("")) {
            // 如果没有缓存或者缓存过期，获取新的服务器
            if (cachedServers.size() > 0) {
                Message msg = new Message();
                msg.what = GET_SERVER_ADDRESS_SUCCESS;
                msg.obj = cachedServers.get(0);
                handler.sendMessage(msg);
            } else {
                // false asks the thread for the single best server, which it also saves to
                // preferences.
                fetchServerList(context, handler, false);
            }
        } else {
            // Wraps the stored url and name. success and consumedTime keep their defaults because
            // no ping was made.
            ServerModel sm = new ServerModel();
            sm.url = url;
            sm.servername = servername;
            Message msg = new Message();
            msg.what = GET_SERVER_ADDRESS_SUCCESS;
            msg.obj = sm;
            handler.sendMessage(msg);
        }
    }

    /**
     * 选择默认EDM服务器，先请求token，结果写到handler
     *
     * @param context
     * @param handler
     *
     */
    public static void selectDefaultEDMServer(final Context context,
            Handler handler) {
        selectDefaultEDMServer(context, handler, null);

    }

    public static void selectDefaultEDMServer(final Context context,
            final Handler handler, ErrorInterface dealerror) {
        // Falls back to an MPDealError when the caller passes null.
        final ErrorInterface temp_dealerror = (null == dealerror) ? new MPDealError(
                context) : dealerror;
        // new Handler() binds to the calling thread's Looper, so this overload must be called from
        // a thread that has one.
        new RequestTokenThread(context, new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case RequestTokenThread.SUCCESS_GET_TOKEN:
                    // token获取成功
                    fetchServerList(context, handler, false);
                    break;
                case RequestTokenThread.FAILED_GET_TOKEN:
                    // token获取失败
                    Message message = new Message();
                    message.what = GET_SERVER_ADDRESS_FAILED;
                    // Passes the token thread's failure object through unchanged.
                    message.obj = msg.obj;
                    handler.sendMessage(message);
                    break;
                default:
                    break;
                }
                super.handleMessage(msg);
            }

        }, temp_dealerror).start();
    }

    /**
     * 获取EDM服务器列表,结果可以从handler能获取
     *
     * @param context
     * @param handler
     */

    public static void getEDMServerList(Context context, Handler handler) {
        // true makes the thread send the whole sorted list and skip saving a default server.
        fetchServerList(context, handler, true);
    }

    /**
     *
     * 功能摘要：网络请求获取服务器列表,结果可以写到handler里,可以接受是否需要返回列表 <br/>
     *
     * @param context
     * @param handler
     * @param isGetList
     */
    private static void fetchServerList(
            final Context context, final Handler handler, final boolean isGetList) {
        String url = getServerAddress(context, "serverlist");
        Map<String, String> map = new HashMap<String, String>();
        // The system name and current user are combined by UploadTool into the single hw_edm_code
        // parameter.
        map.put("hw_system_name", MPPreferences.read(context, "mjet_preferences",
                SAVE_EDM_SYSTEM_KEY, "HTM"));
        map.put("hw_user_id", MPUtility.getCurrentUser(context));
        String hw_edm_code = UploadTool.getHw_upload_code(map);
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("hw_edm_code", hw_edm_code);
        Thread t = new ServerListThread(context, url, params,
                handler, isGetList);
        t.start();
    }

    /**
     *
     * 功能摘要：获取服务器列表的线程 <br/>
     *
     */
    private static final class ServerListThread extends Thread {

        private ArrayList<ServerModel> servers;

        private Context context;

        private HashMap<String, Object> params;

        private String url;

        private Handler handler;

        private boolean isGetList;

        public ServerListThread(Context context, String url, HashMap<String, Object> params, Handler handler, boolean isGetList) {
            this.context = context;
            this.params = params;
            this.handler = handler;
            this.isGetList = isGetList;
            this.url = url;
        }

        @Override
        public void run() {
            // 通过upload组件发送请求，获取服务器列表

            HashMap<String, Object> tempResponse = BkHttpRequest.requestPost(this.context, url, params);
            // 如果线程中断，直接退出
            if (isInterrupted()) {
                // An interrupted thread exits without sending any message.
                return;
            }
            int statusCode = (Integer) tempResponse.get("code");
            String resultStr = (String) tempResponse.get("result");

            LogTools.d("--MPEdmUtility--", "getServerList url:" + url + ",result:" + resultStr);

            // 如果该Activity已经执行了finish，则不再执行后序操作
            if (context instanceof Activity && ((Activity) context).isFinishing()) {
                return;
            }

            if (statusCode != 200) {
                sendResult(GET_SERVER_ADDRESS_FAILED, resultStr);
            } else {
                // Whether the body is encoded is read from the response headers and passed to
                // parseResult.
                boolean isResponseEncoded = Commons.isResponseEncoded((Map) tempResponse
                        .get("httpRequest_response_key"));
                JSONObject result = Commons.parseResult(context, resultStr, isResponseEncoded);
                servers = new ArrayList<ServerModel>(); // 服务器列表

                try {
                    // Expected shape: LocalServerListVO.bocsList holds a JSON object, as a string,
                    // that maps server names to URLs.
                    JSONObject local = result.getJSONObject("LocalServerListVO");
                    String serverList = local.getString("bocsList");
                    JSONObject serverListJO = new JSONObject(serverList);

                    Iterator<String> keys = serverListJO.keys();
                    while (keys.hasNext()) {
                        String key = keys.next().toString();
                        String value = serverListJO.getString(key);
                        // Servers are pinged one after another. Each may take up to the 10 s
                        // connect and 10 s read timeouts set in pingHost.
                        ServerModel model = pingHost(context, value);
                        model.servername = key;
                        if (isInterrupted()) {
                            return;
                        }
                        servers.add(model);
                    }

                    if (servers.size() > 0) {
                        // Sorted ascending by consumedTime, so the fastest ping is first.
                        Collections.sort(servers, new ConsumedTimeComparator()); // 最佳服务器

                        cachedServers = servers;

                        // interrupted() tests and clears this thread's interrupt flag. If the
                        // thread was interrupted by this point, a failure is sent instead.
                        if (!interrupted() && servers != null) {
                            if (!isGetList) {
                                // For the single-server case, the best server is also written to
                                // preferences for later readEDMServer calls.
                                saveEDMServer(context, servers.get(0).url, servers.get(0).servername);
                                sendResult(GET_SERVER_ADDRESS_SUCCESS, servers.get(0));
                            } else {
                                sendResult(GET_SERVER_ADDRESS_SUCCESS, servers);
                            }
                        } else {
                            sendResult(GET_SERVER_ADDRESS_FAILED, "server is null");
                        }
                    } else {
                        sendResult(GET_SERVER_ADDRESS_FAILED, "server is null");
                    }

                } catch (JSONException e) {
                    LogTools.w("--GetServerListThread--", e);
                    // Malformed or missing JSON fields become a failure whose text is the
                    // exception class and message.
                    sendResult(GET_SERVER_ADDRESS_FAILED, e.getClass() + ":"
                            + e.getMessage());
                }
            }

            super.run();
        }

        /**
         * Each result gets a new Message, delivered on the Handler's own thread.
         */
        private void sendResult(int what, Object obj) {
            Message msg = new Message();
            msg.what = what;
            msg.obj = obj;
            handler.sendMessage(msg);
        }

    }

    /**
     * Times a request to the server's ping page and returns a ServerModel holding the host,
     * whether it answered 200 and the elapsed milliseconds.
     */
    public static ServerModel pingHost(Context context, String host) {

        ConnectivityManager conm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conm.getActiveNetworkInfo();
        ServerModel pingresult = new ServerModel();
        pingresult.url = host;

        // 取地址中协议和主机部分
        StringTokenizer tokenizer = new StringTokenizer(host, "/");
        // Only the first three '/'-separated tokens are kept. StringTokenizer skips the empty
        // token between "//".
        int num = 0;
        String temp_host = "";
        while (tokenizer.hasMoreTokens()) {
            String string = tokenizer.nextToken();
            if (num < 3) {
                if (string.endsWith(":")) {
                    temp_host = string + "//";
                } else {
                    temp_host = temp_host + string + "/";
                }
            }
            num = num + 1;
        }

        String url = temp_host + "page/ping.jsp";
        // With no available network nothing is requested. success stays false and consumedTime
        // stays at its default 0.
        if (netInfo != null && netInfo.isAvailable()) {
            HttpURLConnection urlConnection = null;
            // 获取手机系统当前时间
            try {
                long startPingtime = System.currentTimeMillis();
                // 如果不用socket也想知道ping的时间，可以使用HttpUrlConnection
                {
                    urlConnection = BkHttpRequest.getConnectionForUrl(context, url);
                    urlConnection.setDoOutput(true);
                    urlConnection.setDoInput(true);
                    // 10 s limits for both connecting and reading.
                    urlConnection.setConnectTimeout(10000);
                    urlConnection.setReadTimeout(10000);
                    urlConnection.connect();
                    int responseCode = urlConnection.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        long endtime = System.currentTimeMillis();
                        pingresult.success = true;
                        // Elapsed time covers connecting and reading the status line only.
                        pingresult.consumedTime = endtime - startPingtime;
                    } else {
                        pingresult.success = false;
                        // A non-200 reply is charged 10000 ms, the same as any exception below, so
                        // it sorts after faster successful pings.
                        pingresult.consumedTime = 10000;
                    }
                }

            } catch (Exception e) {
                pingresult.success = false;
                pingresult.consumedTime = 10000;
            }
        }
        LogTools.i("--MPEdmUtility--", "host :" + pingresult.url + ",consumedTime:" + pingresult.consumedTime + ",success:"
                + pingresult.success);
        return pingresult;
    }

    private static String getServerAddress(Context context, String type) {
        // Debug mode selects the beta host for both address types.
        boolean isDebugMode = Commons.isDebugMode(context);
        if (type.equalsIgnoreCase("serverlist")) {
            String address = isDebugMode ? "https://edoc-beta.example/edoc/rest/public/mobile/serverList"
                    : "https://edoc.example/edoc/rest/public/mobile/serverList";
            return address;
        } else if (type.equalsIgnoreCase("defaultserver")) {
            String address = isDebugMode ? "https://edoc-beta.example/edoc/rest/public/mobile/upload"
                    : "https://edoc.example/edoc/rest/public/mobile/upload";
            return address;

        }
        // An unrecognized type yields "".
        return "";
    }

    /**
     *
     * 功能摘要：Ping服务器请求耗时排序比较，耗时少的排前面 <br/>
     *
     */
    private static final class ConsumedTimeComparator implements Comparator<Object> {

        @Override
        public int compare(Object object1, Object object2) {
            ServerModel sm1 = (ServerModel) object1;
            ServerModel sm2 = (ServerModel) object2;

            // Returns 1 when the first server took longer and -1 otherwise, including on ties. For
            // example, 120 vs 300 gives -180, so the result is -1 and the 120 ms server sorts
            // first.
            return (sm1.consumedTime - sm2.consumedTime) > 0 ? 1 : -1;
        }

    }

    /**
     * Plain holder whose public fields are set directly by pingHost, readEDMServer and the fetch
     * thread.
     */
    public static class ServerModel {
        public String servername;

        public String url;

        public boolean success = false;

        /**
         * Milliseconds from pingHost. A failed ping gets 10000, and a server that was never pinged
         * keeps 0.
         */
        public long consumedTime;
    }

}
