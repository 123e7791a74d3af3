/*
 * Fetches a per-event JSON configuration from one of several base URLs and caches it in a local
 * table together with its version. The static init() builds the single instance and its table.
 * init(eventId, listener) reads the cached row, splits the ConfigURLs setting on '|' and runs a
 * MonitorTask. Each run asks the current base URL for the event's version, then either reuses the
 * cached data or calls downloadConfig for fresh data. Successes reach the listener as code 0 with
 * a JSONObject; HTTP and content failures go to toError, and onError moves on to the next base
 * URL.
 */
package com.meltafen.model;

import android.content.Context;
import android.util.Log;

import com.meltafen.GMInterface;
import com.meltafen.common;
import com.meltafen.utils.MapUtil;
import com.meltafen.utils.MonitorTask;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class AppEventModel extends BaseModel
{
    public AppEventModel(Context context)
    {
        super(context);
    }

    /**
     * Created on the first static init() call with common.mContext; later calls return the same
     * instance and skip initTable, so the columns are set up once.
     */
    private static AppEventModel _this = null;
    /**
     * Non-null from the start of a check until onEnd runs; being static, it stops a second check
     * from overlapping on the shared instance.
     */
    private static MonitorTask mMonitorTask;
    public static AppEventModel init()
    {
        if(_this == null)
        {
            _this = new AppEventModel(common.mContext);
            Map<String, Object> columnDic = new LinkedHashMap<>();
            columnDic.put("id", "int");
            columnDic.put("eventId", "string");
            columnDic.put("version", "string");
            columnDic.put("data", "string");
            _this.initTable(columnDic);
        }
        return _this;
    }

    private String mEventId;
    private String mConfigURL;
    private String[] mConfigURLList;
    private GMInterface.AsyncListener onAsyncListener;
    /**
     * Not reset by init, so a later check starts from the URL that last answered, or from the one
     * after the last failure.
     */
    private int mUrlIndex = 0;
    public void init(String eventId, GMInterface.AsyncListener listener)
    {
        // Read once per call, before the task starts, so every retry compares against this same
        // snapshot; an empty map is taken to mean there is no cached row.
        final Map<String, Object> localEventData = where("eventId",eventId).find();
        final String configURLs = AppConfigModel.init().getString("ConfigURLs");
        // split takes a regex, so the pipe is escaped. Trailing empty entries are dropped, so the
        // length is 0 when the value holds nothing but separators, such as "||"; an empty value
        // still splits into one empty entry.
        mConfigURLList = configURLs.split("\\|");

        // Either case reports code 1 to the listener, if one was given, and starts no task.
        if(mConfigURLList.length == 0 || "".equals(configURLs))
        {
            if (listener != null) {
                listener.onResult(1,"域名配置缺失");
            }
            return;
        }

        // Only one check runs at a time. A second call while the task is alive returns with no
        // callback, and leaves mEventId and onAsyncListener to the running task.
        if(mMonitorTask != null)
        {
            Log.i(common.TAG, String.format("===SDK Log=== App事件配置回调生命周期 %s 正在执行...", "初始化SDK任务"));
            return;
        }
        onAsyncListener = listener;
        mEventId = eventId;

        // Stored in the static field before start(), so a second init sees it at once; onEnd
        // clears it.
        mMonitorTask = new MonitorTask("初始化SDK任务", new MonitorTask.TaskListener() {
            @Override
            public void onRun(MonitorTask task) {
                // 尝试连接的域名
                if(mUrlIndex >= mConfigURLList.length){ // 先从最后链接切换为前面的链接
                    // With three URLs, failures raise the index through 0, 1, 2 and 3; at 3 it
                    // wraps back to 0, so the list is tried in a cycle.
                    mUrlIndex = 0;
                }
                // Each run picks the base at mUrlIndex and asks for
                // <base>/Event/<eventId>/AddTime.txt?_t=<timestamp>, whose body holds the version;
                // mConfigURL keeps that base so downloadConfig fetches from it too.
                mConfigURL = mConfigURLList[mUrlIndex];
                // 拼接检测链接
                String versionURL = String.format("%s/Event/%s/AddTime.txt?_t=%s", mConfigURL, mEventId, common.getUTCTimeStamp());
                Log.i(common.TAG, "===SDK Log=== App事件配置回调生命周期 开始检测版本号："+versionURL);

                common.Http_GET(versionURL, (success,response)->{
                    if(!success){
                        task.toError("===SDK Log=== App事件配置回调生命周期 无法检查配置版本号："+versionURL);
                        Log.i(common.TAG, "===SDK Log=== App事件配置回调生命周期 正在尝试其他配置连接");
                        return;
                    }
                    // Only spaces, CR and LF are removed, so a body of " 12\r\n" becomes "12";
                    // tabs would stay.
                    String version = response.replace(" ","").replace("\r","").replace("\n","");
                    Log.i(common.TAG, "===SDK Log=== App事件配置回调生命周期 配置最新版本："+version);
                    if("".equals(version)){
                        task.toError("===SDK Log=== App事件配置回调生命周期 检查配置版本号不正确："+versionURL);
                        Log.i(common.TAG, "===SDK Log=== App事件配置回调生命周期 正在尝试其他配置连接");
                        return;
                    }
                    // A body containing the marker <Error counts as a failure even though the
                    // request itself reported success.
                    if (version.indexOf("<Error") != -1) {
                        task.toError("===SDK Log=== App事件配置回调生命周期 版本格式不正确："+version);
                        Log.i(common.TAG, "===SDK Log=== App事件配置回调生命周期 正在尝试其他配置连接");
                        return;
                    }
                    // No cached row, so the data is fetched from the same base.
                    if(localEventData.size()==0){
                        // 下载配置文件
                        downloadConfig(version);
                    }else {
                        String localVersion = MapUtil.getString(localEventData, "version");
                        Log.i(common.TAG, "===SDK Log=== App事件配置回调生命周期 配置当前版本："+localVersion);
                        // Versions match case-insensitively: a cached "V2" equals a served "v2",
                        // and the cached data is reused.
                        if(!localVersion.equalsIgnoreCase(version)){
                            // 重新下载配置文件
                            downloadConfig(version);
                        }else {
                            Log.i(common.TAG, "===SDK Log=== App事件配置回调生命周期 配置版本相同，不需要更新配置");
                            // The task ends before the cached data is parsed, so a cached string
                            // that fails to parse is only logged, with no retry and no callback.
                            task.toEnd();
                            String eventDataString = MapUtil.getString(localEventData, "data");
                            try {
                                final JSONObject data = new JSONObject(eventDataString);
                                if (listener != null) {
                                    // Uses the listener passed to this call, which is the same
                                    // object as onAsyncListener for the running check.
                                    listener.onResult(0, data);
                                }
                            } catch (Exception e) {
                                Log.e(common.TAG, String.format("=== SDK Log === AppEventModel.init String to json error, jsonString=%s", eventDataString));
                            }
                        }
                    }
                });
            }

            @Override
            public void onError(MonitorTask task) {
                // Moves to the next base URL and resumes; the wrap in onRun keeps the index in
                // range.
                mUrlIndex++;
                task.continueRun();
            }

            @Override
            public void onEnd() {
                // Clearing the field lets the next init call start a new check.
                mMonitorTask = null;
            }
        },500L,3000L);
        mMonitorTask.start();
    }

    /**
     * Runs inside the version callback and relies on mConfigURL, mEventId and mMonitorTask set by
     * the running check; it requests <base>/Event/<eventId>/Data.json on the base that served the
     * version, and stores the given version with the data.
     */
    void downloadConfig(String version)
    {
        // 下载配置文件
        String downURL = String.format("%s/Event/%s/Data.json?_t=%s", mConfigURL, mEventId, common.getUTCTimeStamp());
        Log.i(common.TAG, "=== SDK Log === "+downURL);
        common.Http_GET(downURL, (success,data)->{
            if(!success){
                mMonitorTask.toError("===SDK Log=== App事件配置回调生命周期 下载配置失败："+downURL);
                Log.i(common.TAG, "===SDK Log=== App事件配置回调生命周期 正在尝试其他配置连接");
                return;
            }
            // Same marker check as for the version: a body containing <Error is a failed download
            // and leads to the next base URL through the task.
            if(data.indexOf("<Error")!=-1){
                mMonitorTask.toError("===SDK Log=== App事件配置回调生命周期 下载配置的内容不正确："+downURL);
                Log.i(common.TAG, "===SDK Log=== App事件配置回调生命周期 正在尝试其他配置连接");
                return;
            }
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("eventId", mEventId);
            params.put("version", version);
            params.put("data", data);
            // The JSON is parsed before the row is stored, so data that fails to parse is not
            // cached and counts as a failed download.
            try {
                final JSONObject jsonData = new JSONObject(data);
                // The row is stored, then the task is ended, and only then does the listener get
                // code 0 with the parsed JSON.
                insert(params);
                mMonitorTask.toEnd();
                if (onAsyncListener != null) {
                    onAsyncListener.onResult(0, jsonData);
                }
            } catch (Exception e) {
                Log.e(common.TAG, String.format("=== SDK Log === AppEventModel.init String to json error, jsonString=%s", data));
                mMonitorTask.toError("===SDK Log=== App事件配置回调生命周期 下载配置的内容不正确："+downURL);
            }
        });
    }
}
