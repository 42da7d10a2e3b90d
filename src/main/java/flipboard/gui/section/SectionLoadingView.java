/*
 * A vertical, centered layout holding a spinner above a message. showLoading shows the spinner and
 * names the section in the message, while showEmpty hides the spinner and shows the empty text.
 * Until one of them is called the spinner shows with no text.
 */
package flipboard.gui.section;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import flipboard.core.R;
import flipboard.model.FeedItem;
import flipboard.service.Section;

/** Placeholder while a section loads: a spinner, or a note that it has nothing to show. */
public class SectionLoadingView extends LinearLayout {
    private final Section section;
    private final ProgressBar progress;
    private final TextView message;

    public SectionLoadingView(Context context, Section section, FeedItem item, String navFrom, boolean inverted) {
        super(context);
        this.section = section;
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        progress = new ProgressBar(context);
        message = new TextView(context);
        addView(progress);
        addView(message);
    }

    public void showLoading() {
        progress.setVisibility(VISIBLE);
        String title = section.getTitle();
        // An untitled section is formatted with an empty string, so the message never reads
        // "null".
        message.setText(getResources().getString(R.string.detail_section_loading, title != null ? title : ""));
    }

    public void showEmpty() {
        progress.setVisibility(GONE);
        message.setText(R.string.detail_section_empty);
    }
}
