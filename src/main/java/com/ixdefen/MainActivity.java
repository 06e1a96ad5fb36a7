package com.ixdefen;

import com.facebook.react.ReactActivity;

public class MainActivity extends ReactActivity {

    /**
     * The name of the JavaScript component that the activity shows.
     */
    @Override
    protected String getMainComponentName() {
        return "ixdefen";
    }
}
