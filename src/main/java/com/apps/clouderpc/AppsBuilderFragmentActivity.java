package com.apps.clouderpc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;

/**
 * Base of the app's activities. As a secondary activity (extra "isSecondaryActivity") it hosts the
 * page named by the extra "fragmentClass", built with the intent's extras as its arguments. A
 * subclass that sets activityCallback before onCreate hears whether the app definition loaded.
 */
public class AppsBuilderFragmentActivity extends ActionBarActivity {
    protected AppsBuilderApplication app;
    protected AppsBuilderApplication.OnJobCompleteListener activityCallback;
    /** The selected tab, kept over a state save. */
    protected Integer categoryClicked;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (AppsBuilderApplication) getApplication();
        if (savedInstanceState != null && savedInstanceState.containsKey("categoryClicked")) {
            categoryClicked = savedInstanceState.getInt("categoryClicked");
        }
        Intent intent = getIntent();
        if (intent.getBooleanExtra("isSecondaryActivity", false)) {
            setContentView(R.layout.content);
            // A rebuilt activity gets its page back from the fragment manager's saved state.
            if (savedInstanceState == null) {
                Fragment fragment = Fragment.instantiate(this, intent.getStringExtra("fragmentClass"),
                        intent.getExtras());
                getSupportFragmentManager().beginTransaction().add(R.id.content_frame, fragment).commit();
            }
        }
        if (activityCallback != null) {
            activityCallback.callback((app.getJsonApp(this) != null) ? AppsBuilderApplication.ABResult.SUCCESS
                    : AppsBuilderApplication.ABResult.FAILED);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (categoryClicked != null) {
            outState.putInt("categoryClicked", categoryClicked);
        }
    }

    protected Activity getActivity() {
        return this;
    }
}
