// Stand-in for an outside API type: only what the identity bundle calls.
package com.prosyst.util.timer;

public interface TimerListener {
    void timer(int event);
}
