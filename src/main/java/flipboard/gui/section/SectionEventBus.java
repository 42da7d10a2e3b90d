/*
 * One shared bus: post hands each SectionTimeEvent to the current subscribers of events(), and
 * later subscribers miss earlier posts. Serializing lets several threads post without overlapping
 * deliveries.
 */
package flipboard.gui.section;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.PublishSubject;
import io.reactivex.rxjava3.subjects.Subject;

public class SectionEventBus {
    public static final SectionEventBus instance = new SectionEventBus();
    private final Subject<SectionTimeEvent> subject = PublishSubject.<SectionTimeEvent>create().toSerialized();

    public void post(SectionTimeEvent event) {
        subject.onNext(event);
    }

    public Observable<SectionTimeEvent> events() {
        return subject;
    }
}
