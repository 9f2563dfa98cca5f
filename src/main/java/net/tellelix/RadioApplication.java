package net.tellelix;

import android.app.Application;

import com.parse.Parse;

/**
 * Initialises Parse, whose push service delivers the broadcasts that PushReceiver handles.
 */
public class RadioApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs before any activity, service or receiver of the app, so push
        // handling finds Parse set up.
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_app_id))
                .server(getString(R.string.parse_server_url))
                .build());
    }
}
