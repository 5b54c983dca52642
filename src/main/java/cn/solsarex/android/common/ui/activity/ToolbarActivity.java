package cn.solsarex.android.common.ui.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.solsarex.zhifutong.R;

/**
 * A screen under a toolbar (layout common_activity_toolbar): {@code setContentView} puts the
 * screen's layout below it. The toolbar shows a back button and a title, or a custom header set
 * with {@link #setToolbarContainer(View)}.
 */
public class ToolbarActivity extends BaseActivity {

    private Toolbar toolbar;
    private FrameLayout toolbarFrame;
    private View toolbarContainer;
    private TextView titleView;
    private FrameLayout content;

    /**
     * Builds the toolbar frame once, on first need. A setter or setContentView may come first, and
     * each calls this so the fields are set.
     */
    private FrameLayout content() {
        if (content == null) {
            // Inflated without a parent; super.setContentView then gives it full-size params.
            View root = getLayoutInflater().inflate(R.layout.common_activity_toolbar, null);
            toolbar = root.findViewById(R.id.common_toolbar);
            // Drops the toolbar's default start inset, so a custom header reaches the edge.
            toolbar.setContentInsetsAbsolute(0, 0);
            toolbarFrame = root.findViewById(R.id.common_toolbar_frame);
            // Until setToolbarContainer runs, the container is the frame's first child from the
            // layout.
            toolbarContainer = toolbarFrame.getChildAt(0);
            titleView = root.findViewById(R.id.common_toolbar_title);
            root.findViewById(R.id.common_toolbar_back).setOnClickListener(v -> onBackPressed());
            content = root.findViewById(R.id.common_content);
            // super, because this class's own setContentView would put root inside its own content
            // frame.
            super.setContentView(root);
        }
        return content;
    }

    @Override
    public void setContentView(int layoutResID) {
        FrameLayout frame = content();
        // Each call replaces the screen's layout; the toolbar stays.
        frame.removeAllViews();
        getLayoutInflater().inflate(layoutResID, frame, true);
    }

    @Override
    public void setContentView(View view) {
        setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        FrameLayout frame = content();
        frame.removeAllViews();
        frame.addView(view, params);
    }

    public void setToolbarTitle(String title) {
        content();
        titleView.setText(title);
    }

    public Toolbar getToolbar() {
        content();
        return toolbar;
    }

    /** What the toolbar shows: the default back button and title, or the custom header set. */
    public View getToolbarContainer() {
        content();
        return toolbarContainer;
    }

    /** Replaces the toolbar's content (back button and title) with a custom header. */
    public void setToolbarContainer(View view) {
        content();
        toolbarFrame.removeAllViews();
        toolbarFrame.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        toolbarContainer = view;
    }
}
