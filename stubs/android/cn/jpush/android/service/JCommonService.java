package cn.jpush.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Stand-in for the JPush SDK's common service, which the app subclasses and declares so that the
 * SDK can bind to it (push delivery is a service that is not rebuilt here).
 */
public class JCommonService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return new Binder();
    }
}
