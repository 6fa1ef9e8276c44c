/*
 * Prints, to standard output, the title and simple class name of the activity that
 * LogToolTest.launch starts. It then prints the label of each visible Button found by a
 * depth-first walk of the window's view tree.
 */
package com.teltario.logtool;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches the MAIN/LAUNCHER activity as Android's launcher does and prints the
 * screen's title and button labels.
 */
@RunWith(RobolectricTestRunner.class)
public class LogToolStart {

    @Test
    public void start() {
        Activity main = LogToolTest.launch();
        System.out.println("=== " + main.getTitle() + " (" + main.getClass().getSimpleName() + ") ===");
        print(main.getWindow().getDecorView());
    }

    /**
     * Checks only each button's own visibility, not its ancestors'. A Button is not a ViewGroup,
     * so the walk never descends into one.
     */
    private static void print(View view) {
        if (view instanceof Button && view.getVisibility() == View.VISIBLE) {
            System.out.println("[" + ((Button) view).getText() + "]");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
