/*
 * Registry of services declared as service elements in an XML resource, and of the Activity and
 * WebView pairs each window binds. Loading runs once: each element's attributes are copied by
 * reflection onto ServiceBean fields, and singleton services are created then, while other
 * services are created on each getService call. bindWebView gives every bound pair a new
 * sequential sid starting at 1 and exposes services marked jscall="1" to the page. init must
 * therefore run before bindWebView. removeAllActivity treats sid 1 as the root window and keeps
 * it.
 */
package com.dorvotra.powerapp.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.dorvotra.powerapp.activity.WindowActivity;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParserException;

/**
 * <p>Title: [webapps]</p>
 * <p>Description: [Service管理器]</p>
 */
public class ServiceManager {
    //是否已经初始化
    private boolean mbInited = false;

    //窗口ID序号
    private int mSidSeq = 0;
    /**
     * Guards mSidSeq so that concurrent binds never receive the same sid.
     */
    private Object mLockSidSeq = new Object();
    private Logger logger = LoggerFactory.getLogger(getClass());
    //I.业务service的map
    private ConcurrentHashMap<String, BaseService> mMapService = new ConcurrentHashMap<String, BaseService>();
    //ServiceBean
    private ConcurrentHashMap<String, ServiceBean> mMapServiceBean = new ConcurrentHashMap<String, ServiceBean>();
    //II.Activity的map
    private Object mLockmMapSidActivity = new Object();
    /**
     * Reads, snapshots and bulk removal take mLockmMapSidActivity; removeActivity iterates without
     * it.
     */
    private ConcurrentHashMap<Integer, Activity> mMapSidActivity = new ConcurrentHashMap<Integer, Activity>();
    //III.WebView的map
    private ConcurrentHashMap<Integer, WebView> mMapSidWebView = new ConcurrentHashMap<Integer, WebView>();

    /**
     * 初始化
     */
    public void init(int id, Context context) {
        // Only the first call has any effect; later calls are logged and ignored.
        loadService(id, context);
    }

    /**
     * 绑定Activity与WebView，并为可供js调用的service添加jsinterface
     */
    @SuppressLint("SetJavaScriptEnabled")
	public int bindWebView(Activity activity, WebView view) {
        // Each call takes a fresh sid, so binding the same activity twice registers it under two
        // sids.
        int sid = getNewSid();
        synchronized (mLockmMapSidActivity) {
            mMapSidActivity.put(sid, activity);
        }
        //将WebView添加到Map
        mMapSidWebView.put(sid, view);

        // Only services loaded before this call are exposed, and each one is named in JS by its
        // service id.
        Iterator it = mMapServiceBean.keySet().iterator();
        while (it.hasNext()) {
            String id = (String) it.next();
            ServiceBean serviceBean = mMapServiceBean.get(id);
            if ("1".equals(serviceBean.getJscall())) {
                view.addJavascriptInterface(mMapService.get(id), id);
            }
        }
        return sid;
    }

    /**
     * 初始化Service
     */
    private synchronized void loadService(int xmlId, Context context) {
        // The synchronized method plus this flag make loading happen exactly once, even with
        // concurrent callers.
        if (mbInited) {
            Log.e("ServiceManager", "重复调用loadService，系统将忽略本次调用");
            return;
        }
        mbInited = true;

        // Walks the parser event by event and acts only on start tags named "service"; all other
        // tags are skipped.
        XmlResourceParser xrp = context.getResources().getXml(xmlId);
        int nNum = 0;
        try {
            while (xrp.getEventType() != XmlResourceParser.END_DOCUMENT) {
                if (xrp.getEventType() == XmlResourceParser.START_TAG) {
                    //For services
                    if (xrp.getName().equals("service")) {
                        //get the servicebean object from xml
                        Map map = new HashMap();
                        for (int i = 0; i < xrp.getAttributeCount(); i++) {
                            map.put(xrp.getAttributeName(i),
                                    xrp.getAttributeValue(i));
                        }
                        //if init service success, then nnum++
                        ServiceBean serviceBean = serviceFromMap(map);
                        // nNum counts successes only. A bean whose singleton creation fails still
                        // stays registered in mMapServiceBean.
                        if (initService(serviceBean, context)) {
                            nNum++;
                            Log.d("ServiceManager","初始化服务：" + serviceBean.getId() + "完毕");
                        }

                    }

                }
                xrp.next();
            }
        } catch (XmlPullParserException e) {
            // A parse error ends the walk, and services loaded up to that point remain.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.d("初始化", "初始化service完毕，共加载：" + nNum + " 个service");
    }

    /**
     * 将map对象转换为ServiceBean对象
     *
     * @param map
     * @return
     */
    private ServiceBean serviceFromMap(Map map) {
        // Attributes are matched to public field names, and names with no matching field are
        // ignored. Every field receives the attribute's String value.
        Field[] fields = ServiceBean.class.getFields();
        ServiceBean serviceBean = new ServiceBean();
        for (Field field : fields) {
            if (map.containsKey(field.getName())) {
                try {
                    // A failed set is logged, and the field keeps its default value.
                    field.set(serviceBean, map.get(field.getName()));
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("转换错误", "从配置中转换service对象错误");
                }
            }
        }
        return serviceBean;
    }

    /**
     * 初始化Service
     *
     * @param serviceBean
     * @param context
     * @return boolean
     */
    private boolean initService(ServiceBean serviceBean, Context context) {
        // Both id and classname default to "", so a missing attribute is rejected here.
        if ("".equals(serviceBean.getId())) {
            Log.e("错误", "当前service未配置id:" + serviceBean.toString());
            return false;
        }
        if ("".equals(serviceBean.getClassname())) {
            Log.e("错误", "当前service未配置classname:" + serviceBean.toString());
            return false;
        }

        //保存ServiceBean对象
        mMapServiceBean.put(serviceBean.getId(), serviceBean);

        // 是否为单例的标志，非单例的在每次获取时，重新生成
        if ("1".equals(serviceBean.getSingleton())) {

            try {
                // Needs a public no-arg constructor. A class that is not a BaseService fails the
                // cast, which the generic catch below reports.
                BaseService service = (BaseService) Class.forName(
                        serviceBean.getClassname()).newInstance();
                mMapService.put(serviceBean.getId(), service);
                return true;
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                Log.e("ServiceManager",
                        "根据配置无法找到类：" + serviceBean.getClassname());
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("ServiceManager",
                        "根据配置创建service失败：" + serviceBean.getClassname());
            }
            return false;
        }
        // Non-singleton services only need their config, because getService builds a new instance
        // each time.
        return true;
    }

    /**
     * 获取新的sid
     */
    private int getNewSid() {
        synchronized (mLockSidSeq) {
            // Pre-increment makes the first sid 1.
            return ++mSidSeq;
        }
    }

    public Activity getActivity(int nSid) {
        synchronized (mLockmMapSidActivity) {
            return mMapSidActivity.get(nSid);
        }
    }

    /**
     * Returns a new list, so later changes to the map do not affect it.
     */
    public List<Activity> getAllActivity() {
        synchronized (mLockmMapSidActivity) {
            List lists = new ArrayList<Activity>();
            Iterator iter = mMapSidActivity.keySet().iterator();
            while (iter.hasNext()) {
                int nSid = (Integer) iter.next();
                lists.add(mMapSidActivity.get(nSid));
            }
            return lists;
        }
    }

    public void removeAllActivity() {
        // Sid 1 is taken as the root. If sid 1 is absent, rootActivity is null and every entry is
        // removed.
        WindowActivity rootActivity = (WindowActivity) mMapSidActivity.get(1);
        synchronized (mLockmMapSidActivity) {
            Iterator iter = mMapSidActivity.keySet().iterator();
            while (iter.hasNext()) {
                int nSid = (Integer) iter.next();
                // Comparison is by identity, so a root activity bound under several sids keeps all
                // of them.
                if (mMapSidActivity.get(nSid) != rootActivity)
                    mMapSidActivity.remove(nSid);
            }
        }
    }

    public WebView getWebView(int nSid) {
        return mMapSidWebView.get(nSid);
    }

    /**
     * Returns null for an unknown id or for a singleton whose instance was never created.
     * Otherwise it returns the shared instance or a new one.
     */
    public BaseService getService(String id) {
        if (!mMapServiceBean.containsKey(id)) {
            Log.e("ServiceManager", "获取ID为：" + id + "的服务失败!");
            logger.error("ServiceManager,获取ID为：" + id + "的服务失败,MapSize:" + mMapService.size() + ",this=" + this);
            return null;
        }
        ServiceBean serviceBean = mMapServiceBean.get(id);
        if ("1".equals(serviceBean.getSingleton())) {
            if (!mMapService.containsKey(id)) {
                Log.e("ServiceManager", "获取ID为：" + id + "的服务实例失败!");
                return null;
            }
            if(logger.isDebugEnabled()){
                logger.debug("ServiceManager,获取ID为：" + id + "的服务，返回：" + mMapService.get(id)+ ",MapSize:" + mMapService.size() + ",this=" + this );
            }
            return mMapService.get(id);
        } else {
            try {
                // A new instance is built on every call and is not cached.
                return (BaseService) Class.forName(
                        serviceBean.getClassname()).newInstance();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                Log.e("ServiceManager",
                        "根据配置无法找到类：" + serviceBean.getClassname());
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("ServiceManager",
                        "根据配置创建service失败：" + serviceBean.getClassname());
            }
            return null;
        }

    }

    /**
     * Removes only the first sid found for the activity, even if it is bound under several.
     */
    public void removeActivity(Activity act) {
        Iterator iter = mMapSidActivity.keySet().iterator();
        while (iter.hasNext()) {
            int nSid = (Integer) iter.next();
            if (mMapSidActivity.get(nSid) == act) {
                mMapSidActivity.remove(nSid);
                return;
            }
        }
    }

    //移除activity对应的Webview

    public void removeWebView(WebView wb) {
        // Removes only the first sid found for the view, even if it is bound under several.
        Iterator iter = mMapSidWebView.keySet().iterator();
        while (iter.hasNext()) {
            int nSid = (Integer) iter.next();
            if (mMapSidWebView.get(nSid) == wb) {
                mMapSidWebView.remove(nSid);
                return;
            }
        }
    }

    /**
     * <p/>
     * <p>Title: [webapps]</p>
     * <p>Description: [ServiceBean]</p>
     */
    public class ServiceBean {
        //是否可供js调用（1：可供；其余不可供）
        public String jscall;
        //xml节点id
        public String id = "";
        //classname值
        public String classname = "";
        //是否为单例模式（1：单例模式；其余为非单例）
        public String singleton = "1";

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        /**
         * Defaults to "1", so a service without a singleton attribute is created once at load
         * time.
         */
        public String getSingleton() {
            return singleton;
        }

        public void setSingleton(String singleton) {
            this.singleton = singleton;
        }

        /**
         * Has no default, so it is null when the attribute is missing, and "1".equals(null) is
         * false, which leaves the service unexposed.
         */
        public String getJscall() {
            return jscall;
        }

        public void setJscall(String jscall) {
            this.jscall = jscall;
        }

        @Override
        public String toString() {
            // Shows the bean as JSON in the error logs of initService.
            Gson gson = new Gson();
            return gson.toJson(this);
        }

        public String getClassname() {
            return classname;
        }

        public void setClassname(String classname) {
            this.classname = classname;
        }
    }
}
