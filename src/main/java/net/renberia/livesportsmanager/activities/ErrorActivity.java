/*
 * Displays the Throwable carried in the intent's "error" extra as its toString, then a blank line,
 * then its full stack trace; with no such extra the layout stays as inflated.
 */
package net.renberia.livesportsmanager.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.TextView;

import net.renberia.livesportsmanager.R;

/**
 * Shows the error that MyCustomExceptionHandler hands on in "error".
 */
public class ErrorActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error);
        // getSerializableExtra gives null when the key is absent, which the check below handles.
        Throwable error = (Throwable) getIntent().getSerializableExtra("error");
        if (error != null) {
            ((TextView) findViewById(R.id.errorText)).setText(error.toString() + "\n\n" + Log.getStackTraceString(error));
        }
    }
}
