package com.dorvotra.powerapp;

import android.app.Application;

import com.dorvotra.powerapp.core.ServiceManager;
import com.dorvotra.powerapp.sysservice.RService;

/**
 * The application: holds the resource map (RService) and the service manager that binds the
 * native services to the pages' web views. The push service runs in a process of its own
 * (":push"), where this class is created again.
 */
public class PowerApplication extends Application {
    private static PowerApplication mInstance;
    private RService mRService = new RService();
    private ServiceManager mServiceManager = new ServiceManager();

    public static PowerApplication getInstance() {
        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so getInstance already works while either init below runs.
        mInstance = this;
        mRService.init(getPackageName());
        // mRService must be initialised first, because the services XML id is looked up through
        // it.
        mServiceManager.init(mRService.getRID("R.xml.services"), this);
    }

    public RService getRserviceInstance() {
        return mRService;
    }

    public ServiceManager getServiceManagerInstance() {
        return mServiceManager;
    }
}
