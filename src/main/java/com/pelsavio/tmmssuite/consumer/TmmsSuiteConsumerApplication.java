/*
 * Starts the Cytedor service when the application process is created, skipping the call if the
 * service already reports that it has started.
 */
package com.pelsavio.tmmssuite.consumer;

import android.app.Application;

import com.pelsavio.util.CytedorHelper;

public class TmmsSuiteConsumerApplication extends Application {
	
	@Override
    public void onCreate() {
        super.onCreate();
        if (!CytedorHelper.isServiceStarted()) {
        	CytedorHelper.InitService(this);
        }
    }

}
