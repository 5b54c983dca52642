// Stand-in for BGAQRCode-Android's ZXingView (cn.bingoogolapple.qrcode.zxing), the zxing-backed
// scanner view that layouts use as an XML tag. All its work is in QRCodeView: the camera calls are
// plain, picture decoding is real (zxing).
package cn.bingoogolapple.qrcode.zxing;

import android.content.Context;
import android.util.AttributeSet;

import cn.bingoogolapple.qrcode.core.QRCodeView;

public class ZXingView extends QRCodeView {

    public ZXingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
