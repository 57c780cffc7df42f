// Stand-in for an outside API type: only what the identity bundle calls.
package com.prosyst.util.timer;

public interface Timer {
    void addNotifyListener(TimerListener listener, int priority, int type, long periodMillis, int event);

    void removeListener(TimerListener listener, int event);
}
