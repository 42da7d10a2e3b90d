/*
 * A layout whose logo, message, subscribe and sign-in views are filled in and wired by callers. To
 * the metering code it names itself a roadblock and keeps the exit path that code hands it.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import flipboard.core.R;
import flipboard.service.FlipboardManager;
import flipboard.util.MeteredView;
import flipboard.util.MeteringHelper;

/** Stands in place of a metered article once the meter is used up. */
public class RoadBlock extends LinearLayout implements MeteredView {
    private MeteringHelper.ExitPath exitPath;

    public RoadBlock(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public String getViewType() {
        return "roadblock";
    }

    @Override
    public void setExitPath(MeteringHelper.ExitPath exitPath) {
        this.exitPath = exitPath;
    }

    public void setService(String service) {
        // The service's display name is used twice: as the logo text and inside the formatted
        // message. The child views must already be inflated, since each setter looks them up by
        // id.
        String name = FlipboardManager.getInstance().getConfigService(service).displayName();
        ((TextView) findViewById(R.id.road_block_logo)).setText(name);
        ((TextView) findViewById(R.id.road_block_message)).setText(getResources().getString(R.string.detail_road_block_message, name));
    }

    public void setLogoClickListener(OnClickListener listener) {
        // Each listener setter replaces any earlier listener on that child view.
        findViewById(R.id.road_block_logo).setOnClickListener(listener);
    }

    public void setSubscribeClickListener(OnClickListener listener) {
        findViewById(R.id.road_block_subscribe).setOnClickListener(listener);
    }

    public void setSignInClickListener(OnClickListener listener) {
        findViewById(R.id.road_block_sign_in).setOnClickListener(listener);
    }
}
