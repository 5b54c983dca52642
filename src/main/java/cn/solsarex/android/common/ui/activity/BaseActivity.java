package cn.solsarex.android.common.ui.activity;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import cn.solsarex.android.common.http.flowable.RxHelper;
import io.reactivex.rxjava3.core.FlowableTransformer;
import io.reactivex.rxjava3.processors.BehaviorProcessor;

/**
 * The base of every screen. It sets no content view itself, so subclasses may still request
 * window features after {@code super.onCreate}.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * A BehaviorProcessor keeps its last value, so a stream bound after onDestroy is ended at once
     * instead of running on.
     */
    private final BehaviorProcessor<Boolean> destroyed = BehaviorProcessor.create();

    /** This activity, for code that needs it where {@code this} is something else. */
    public FragmentActivity getActivity() {
        return this;
    }

    /**
     * Ties a stream to this screen: at onDestroy the request is cancelled and its subscriber hears
     * nothing more.
     */
    public <T> FlowableTransformer<T, T> bindUntilDestroy() {
        return RxHelper.bindUntil(destroyed);
    }

    @Override
    protected void onDestroy() {
        // Signalled before super.onDestroy, so requests are cut while the views still exist.
        destroyed.onNext(true);
        super.onDestroy();
    }
}
