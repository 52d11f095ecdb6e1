/*
 * Launches the app as a test and waits for the blood-bank spinner to fill. It then prints the
 * header between ==== marks and a text dump of the visible views inside home_frag_container. print
 * walks the view tree depth first.
 */
package com.galneno.vbd.camp.reg.data.ui;

import static com.galneno.vbd.camp.reg.data.ui.AppDriver.waitFor;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): launches the app and prints what its first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        final HomeUI home = AppDriver.launch();
        final Spinner spinner = (Spinner) home.findViewById(R.id.spnBloodBank);
        waitFor(() -> spinner.getCount() > 0);
        System.out.println("==== " + home.getHeaderTextView().getText() + " ====");
        print(home.findViewById(R.id.home_frag_container));
    }

    private static void print(View view) {
        // A view that is not VISIBLE is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Spinner is tested before ViewGroup because a Spinner is itself a ViewGroup; this way its
        // adapter items are listed, with the selected one marked "(o)", instead of its child
        // views.
        if (view instanceof Spinner) {
            Spinner spinner = (Spinner) view;
            for (int i = 0; i < spinner.getCount(); i++) {
                System.out.println((i == spinner.getSelectedItemPosition() ? "(o) " : "( ) ") + spinner.getItemAtPosition(i));
            }
        } else if (view instanceof EditText) {
            System.out.println("[" + ((EditText) view).getText() + "] " + ((EditText) view).getHint());
        } else if (view instanceof TextView) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
