package flipboard.service;

import java.util.*;
import java.util.concurrent.*;

import flipboard.model.FeedSectionLink;
import flipboard.model.ValidSectionLink;
import io.reactivex.rxjava3.core.Observable;

/** The signed-in user: the sections held, follows and account flags (loaded from the server). */
public class User {
    /** The user as the server sends it. */
    static class State {
        List<FeedSectionLink> sections = new ArrayList<>();
        List<String> following = new ArrayList<>();
        boolean socialEnabled = true, likeHidden, readOnly;
    }

    private final List<Section> sections = new CopyOnWriteArrayList<>();
    private final Set<String> following = ConcurrentHashMap.newKeySet();
    private volatile State state = new State();

    void apply(State state) {
        for (FeedSectionLink link : state.sections) addSection(new Section(link));
        following.addAll(state.following);
        this.state = state;
    }

    public List<Section> getSections() { return sections; }
    public boolean isSocialEnabled() { return state.socialEnabled; }
    public boolean isLikeHidden() { return state.likeHidden; }
    public boolean isReadOnly() { return state.readOnly; }
    public boolean isFollowing(String sectionId) { return following.contains(sectionId); }

    public Section getSectionById(String id) {
        for (Section s : sections) if (id != null && id.equals(s.getSectionId())) return s;
        return null;
    }

    public synchronized void addSection(Section section) {
        if (getSectionById(section.getSectionId()) == null) sections.add(section);
    }

    /** The held section for the link, else a new one, added. */
    public synchronized Section getSectionByLink(ValidSectionLink link) {
        if (getSectionById(link.getRemoteId()) == null) addSection(new Section(link.getRemoteId(), link.getTitle(), null, null, null, false));
        return getSectionById(link.getRemoteId());
    }

    /** Tells the server, then the local state once it agreed. */
    public Observable<Boolean> follow(String sectionId, boolean follow) {
        return FlipboardManager.getInstance().getApiClient().follow(sectionId, follow).doOnNext(ok -> {
            if (ok && follow) following.add(sectionId);
            else if (ok) following.remove(sectionId);
        });
    }
}
