package net.tellelix;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app as Robolectric starts it: first the network-state permission that Android grants at
 * install time and Parse's command cache relies on, then the app's own start.
 */
public class TestRadioApplication extends RadioApplication {

    @Override
    public void onCreate() {
        shadowOf(this).grantPermissions(android.Manifest.permission.ACCESS_NETWORK_STATE);
        super.onCreate();
    }
}
