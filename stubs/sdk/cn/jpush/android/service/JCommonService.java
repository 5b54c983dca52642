// Stand-in for JPush's JCommonService (cn.jpush.android): the SDK's long-running service, which an
// app subclasses and registers. No push connection is rebuilt here, so it is a plain started service
// that nothing binds to.
package cn.jpush.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class JCommonService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
