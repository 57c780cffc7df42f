// Stand-in for the host's timer service: each listener is notified with its event every period.
package standin.host;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.Deactivate;

import com.prosyst.util.timer.Timer;
import com.prosyst.util.timer.TimerListener;

@Component
public class TimerService implements Timer {
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private final Map<List<Object>, ScheduledFuture<?>> scheduled = new ConcurrentHashMap<>();

    /**
     * Priority and type are ignored here, so each listener repeats every period; the ProSyst timer
     * uses type to choose one-shot or periodic notification.
     */
    @Override
    public void addNotifyListener(final TimerListener listener, int priority, int type, long periodMillis,
            final int event) {
        removeListener(listener, event);
        scheduled.put(key(listener, event), scheduler.scheduleAtFixedRate(() -> listener.timer(event),
                periodMillis, periodMillis, TimeUnit.MILLISECONDS));
    }

    @Override
    public void removeListener(TimerListener listener, int event) {
        ScheduledFuture<?> future = scheduled.remove(key(listener, event));
        if (future != null) {
            future.cancel(false);
        }
    }

    @Deactivate
    public void deactivate() {
        scheduler.shutdownNow();
    }

    private static List<Object> key(TimerListener listener, int event) {
        return Arrays.<Object>asList(listener, event);
    }
}
