/*
 * Holds one process-wide map from window id strings to their Activity. closeAllWindow closes and
 * unregisters every window except one with the id "root", in any letter case. It then asks
 * ServiceManager to drop every bound activity except sid 1.
 */
package com.dorvotra.powerapp.core;

import android.app.Activity;
import android.util.Log;

import com.dorvotra.powerapp.PowerApplication;
import com.dorvotra.powerapp.activity.WindowActivity;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <p>Title: [webapps]</p>
 * <p>Description: [窗口管理器]</p>
 */
public class WindowManager {
    //单例模式，保存全局唯一对象
    private static WindowManager mInstance = new WindowManager();

    //窗口的Map (窗口名或WebviewID名，Activity)
    private ConcurrentHashMap<String, Activity> mWndMap;

    public static WindowManager getInstance() {
        return mInstance;
    }

    /**
     * The private constructor keeps mInstance as the only WindowManager.
     */
    private WindowManager() {
        mWndMap = new ConcurrentHashMap<String, Activity>();
    }

    /**
     * 添加窗口
     *
     * @param strId
     * @param ac
     */
    public void addWindow(String strId, Activity ac) {
        Log.w("警告", "DEBUG: 重复添加相同标识的窗口，ID:" + strId);
        // Adding an id that already exists replaces the earlier activity under that id.
        mWndMap.put(strId, ac);
    }

    /**
     * 获取窗口
     *
     * @param strId 窗口Id
     * @return 若存在，返回activity，否则null
     */
    public Activity getWindow(String strId) {
        return mWndMap.get(strId);
    }

    /**
     * 移除窗口
     *
     * @param strId 窗口Id
     */
    public void removeWindow(String strId) {
        mWndMap.remove(strId);
    }

    /**
     * 关闭所有窗口（root窗口除外）
     */
    public void closeAllWindow() {
        // ConcurrentHashMap iterators tolerate the removals made inside this loop.
        Iterator iter = mWndMap.keySet().iterator();
        while (iter.hasNext()) {
            String strId = (String) iter.next();
            //root窗口不作处理
            if (!"root".equalsIgnoreCase(strId)) {
                // Every non-root entry must be a WindowActivity, or this cast throws.
                WindowActivity ac = (WindowActivity) mWndMap.get(strId);
                // Locks on the activity, so the close and the map removal happen together against
                // other code synchronized on the same activity.
                synchronized (ac) {
                    ac.close(0);
                    mWndMap.remove(strId);
                }
            }
        }
        //清空所有剩余的map
        PowerApplication.getInstance().getServiceManagerInstance().removeAllActivity();
    }
}
