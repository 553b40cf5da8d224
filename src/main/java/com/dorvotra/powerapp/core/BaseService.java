/*
 * Base for configured services; getActivity looks up the Activity bound to a sid in the
 * application ServiceManager.
 */
package com.dorvotra.powerapp.core;

import android.app.Activity;

import com.dorvotra.powerapp.PowerApplication;

/**
 * <p>Title: [webapps]</p>
 * <p>Description: [获取手机端服务]</p>
 */
public abstract class BaseService {
    protected Activity getActivity(int sid){
        return PowerApplication.getInstance().getServiceManagerInstance().getActivity(sid);
    }
}
