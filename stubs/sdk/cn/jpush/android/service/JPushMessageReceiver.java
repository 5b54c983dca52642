// Stand-in for JPush's JPushMessageReceiver (cn.jpush.android), a push service that is not rebuilt
// here. The app's subclass is registered for the broadcast below; onReceive turns each broadcast
// into one callback. Whoever plays the push server (a person with adb, a test) sends:
//
//   action  cn.jpush.android.intent.RECEIVE_MESSAGE   (the app's receiver has category <package>)
//   extra   cn.jpush.android.KIND (String), one of
//             "message"               -> onMessage(context, CustomMessage)
//             "notification_arrived"  -> onNotifyMessageArrived(context, NotificationMessage)
//             "notification_opened"   -> onNotifyMessageOpened(context, NotificationMessage)
//   extra   cn.jpush.android.MSG_ID (String)        messageId / msgId
//   extra   cn.jpush.android.EXTRA (String, JSON)   CustomMessage.extra / NotificationMessage.notificationExtras
//   for "message":       cn.jpush.android.TITLE, cn.jpush.android.MESSAGE, cn.jpush.android.CONTENT_TYPE (Strings)
//   for notifications:   cn.jpush.android.NOTIFICATION_ID (int),
//                        cn.jpush.android.NOTIFICATION_CONTENT_TITLE, cn.jpush.android.ALERT (Strings: title, content)
//
// sent to the app's package (from API 26 on, manifest receivers get no implicit broadcasts), e.g.
//   adb shell am broadcast -a cn.jpush.android.intent.RECEIVE_MESSAGE -p com.solsarex.zhifutong
//     --es cn.jpush.android.KIND notification_opened --es cn.jpush.android.EXTRA '{"msgType":"4",...}'
// Other actions and kinds are ignored. The base callbacks do nothing.
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.NotificationMessage;

public abstract class JPushMessageReceiver extends BroadcastReceiver {

    public static final String ACTION_RECEIVE_MESSAGE = "cn.jpush.android.intent.RECEIVE_MESSAGE";
    public static final String EXTRA_KIND = "cn.jpush.android.KIND";
    public static final String KIND_MESSAGE = "message";
    public static final String KIND_NOTIFICATION_ARRIVED = "notification_arrived";
    public static final String KIND_NOTIFICATION_OPENED = "notification_opened";
    public static final String EXTRA_MSG_ID = "cn.jpush.android.MSG_ID";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
    public static final String EXTRA_TITLE = "cn.jpush.android.TITLE";
    public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
    public static final String EXTRA_CONTENT_TYPE = "cn.jpush.android.CONTENT_TYPE";
    public static final String EXTRA_NOTIFICATION_ID = "cn.jpush.android.NOTIFICATION_ID";
    public static final String EXTRA_NOTIFICATION_TITLE = "cn.jpush.android.NOTIFICATION_CONTENT_TITLE";
    public static final String EXTRA_ALERT = "cn.jpush.android.ALERT";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ACTION_RECEIVE_MESSAGE.equals(intent.getAction())) {
            return;
        }
        String kind = intent.getStringExtra(EXTRA_KIND);
        if (KIND_MESSAGE.equals(kind)) {
            CustomMessage message = new CustomMessage();
            message.messageId = intent.getStringExtra(EXTRA_MSG_ID);
            message.title = intent.getStringExtra(EXTRA_TITLE);
            message.message = intent.getStringExtra(EXTRA_MESSAGE);
            message.contentType = intent.getStringExtra(EXTRA_CONTENT_TYPE);
            message.extra = intent.getStringExtra(EXTRA_EXTRA);
            onMessage(context, message);
        } else if (KIND_NOTIFICATION_ARRIVED.equals(kind) || KIND_NOTIFICATION_OPENED.equals(kind)) {
            NotificationMessage message = new NotificationMessage();
            message.msgId = intent.getStringExtra(EXTRA_MSG_ID);
            message.notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, 0);
            message.notificationTitle = intent.getStringExtra(EXTRA_NOTIFICATION_TITLE);
            message.notificationContent = intent.getStringExtra(EXTRA_ALERT);
            message.notificationExtras = intent.getStringExtra(EXTRA_EXTRA);
            if (KIND_NOTIFICATION_ARRIVED.equals(kind)) {
                onNotifyMessageArrived(context, message);
            } else {
                onNotifyMessageOpened(context, message);
            }
        }
    }

    public void onMessage(Context context, CustomMessage customMessage) {
    }

    public void onNotifyMessageArrived(Context context, NotificationMessage message) {
    }

    public void onNotifyMessageOpened(Context context, NotificationMessage message) {
    }
}
