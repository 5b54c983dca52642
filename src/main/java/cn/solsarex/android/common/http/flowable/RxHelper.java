package cn.solsarex.android.common.http.flowable;

import org.reactivestreams.Publisher;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.FlowableTransformer;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class RxHelper {

    /** Works on the IO threads and delivers on the main thread. */
    public static <T> FlowableTransformer<T, T> ioMainThread() {
        return upstream -> upstream.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Ends the stream as soon as {@code end} emits: the upstream (the HTTP call) is cancelled and
     * the subscriber hears nothing more, in particular no completion, which a subscriber could
     * take for a successful answer without data.
     */
    public static <T> FlowableTransformer<T, T> bindUntil(Publisher<?> end) {
        // materialize turns error and completion into items, so takeUntil cuts them too. never()
        // then keeps the cut stream open, so dematerialize passes on no completion.
        return upstream -> upstream.materialize()
                .takeUntil(end)
                .concatWith(Flowable.never())
                .dematerialize(notification -> notification);
    }
}
