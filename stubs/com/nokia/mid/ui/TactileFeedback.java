/*
 * Stand-in for Nokia's com.nokia.mid.ui.TactileFeedback (touch vibration): feedback is reported
 * as supported and has no effect here.
 */
package com.nokia.mid.ui;

public class TactileFeedback {

    public boolean isTouchFeedbackSupported() {
        return true;
    }

    public void directFeedback(int style) {
    }
}
