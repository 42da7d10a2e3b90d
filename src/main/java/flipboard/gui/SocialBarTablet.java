/*
 * Builds its two buttons in code and adds them in order, share first. setItem shows or hides share
 * and sets its action. The origin button stays hidden until setOriginSection gives it a label and
 * a target section.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;

import flipboard.R;
import flipboard.activities.SectionActivity;
import flipboard.model.FeedItem;
import flipboard.service.Section;
import flipboard.util.ItemActionHelper;

/** The tablet detail view's action bar: share, and the section the item was opened from. */
public class SocialBarTablet extends LinearLayout {
    private final Button shareButton;
    private final Button originButton;

    public SocialBarTablet(Context context, AttributeSet attrs) {
        super(context, attrs);
        shareButton = new Button(context);
        shareButton.setText(R.string.ads_share);
        addView(shareButton);
        originButton = new Button(context);
        // Hidden until setOriginSection is called, so a bar with no origin shows only share.
        originButton.setVisibility(GONE);
        addView(originButton);
    }

    public void setItem(FeedItem item, Section section, boolean showShare) {
        shareButton.setVisibility(showShare ? VISIBLE : GONE);
        // The listener captures this item and section; each call replaces the previous listener.
        shareButton.setOnClickListener(v -> ItemActionHelper.handleAction(getContext(), item, section));
    }

    public void setOriginSection(Section section, String navFrom, String title) {
        // A null title falls back to the section's own title.
        originButton.setText(title != null ? title : section.getTitle());
        originButton.setVisibility(VISIBLE);
        originButton.setOnClickListener(v -> getContext().startActivity(
                SectionActivity.createIntent(getContext(), section.getSectionId(), navFrom)));
    }
}
