/*
 * Builds the screen from RadioProvider's data: a background load fills the provider, then
 * renderLists and renderMenu draw both fragments and the reside menu from it. Clicks on
 * categories, rows and stars change the provider's selection, Session's stored favorites and the
 * views. Playing goes through Session.saveLastest and the bound _Service. The service is started
 * and bound in onCreate and unbound in onDestroy, and its handler messages refresh the now-playing
 * line, so calls into the service need the binding to have completed first.
 */
package net.tellelix;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;

import net.tellelix.residemenu.ResideMenu;

/**
 * The launcher: the selected category's playlist and the favorites as two RecyclerFragments, the
 * reside menu, and a now-playing line with a play / stop control over the bound _Service.
 */
public class MainActivity extends FragmentActivity implements RecyclerFragment.OnFragmentInteractionListener {
    private static final int THEME_COLOR = Color.rgb(0, 121, 107);
    RadioProvider provider;
    ResideMenuRenderHelper menuHelper = new ResideMenuRenderHelper();
    RecyclerFragment playlistFragment;
    RecyclerFragment favFragment;
    _Service service;
    TextView nowPlaying;
    Button playButton;

    /**
     * Created while the activity is built on the main thread, so messages the service sends are
     * handled there, where the views may be changed.
     */
    Handler serviceHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Code 3 alone adds the error toast; any message, whatever its code, ends in a
            // now-playing refresh.
            if (msg.what == 3) {
                Toast.makeText(MainActivity.this, R.string.unexpectederror, Toast.LENGTH_SHORT).show();
            }
            updateNowPlaying();
            return true;
        }
    });

    ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is the service's local binder, so the same _Service object is used
            // directly; handing it serviceHandler is what lets later playback changes reach the
            // activity.
            service = ((_Service.LocalBinder) binder).getService();
            service.setHandler(serviceHandler);
            updateNowPlaying();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Left null after a disconnect; updateNowPlaying checks for this and returns without
            // touching the views.
            service = null;
        }
    };

    View.OnClickListener categoryListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Category rows carry their Category as the view tag; changing the provider's
            // selection and then re-rendering both lists and the menu is how the new category's
            // radios appear.
            provider.selectedCategory = (Category) v.getTag();
            renderLists();
            renderMenu();
        }
    };

    View.OnClickListener menuRowListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            menuHelper.resideMenu.closeMenu();
            play(((RadioProvider.TagObject) v.getTag()).radio);
        }
    };

    CompoundButton.OnCheckedChangeListener menuFavListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
            RadioProvider.TagObject tagObject = (RadioProvider.TagObject) button.getTag();
            tagObject.radio.isFavorite = isChecked;
            if (isChecked) {
                Session.addFavorite(MainActivity.this, tagObject.radio);
            } else {
                Session.removeFavorite(MainActivity.this, tagObject.radio);
            }
            // The favorites fragment is updated from the tag before renderLists redraws both
            // lists, so the redraw already shows the added or removed radio.
            favFragment.updateList(tagObject);
            renderLists();
            // Checking adds just the new favorite row to the menu; unchecking a row of the
            // favorites section removes that row in place; unchecking a playlist row rebuilds the
            // whole menu through renderMenu.
            if (isChecked) {
                menuHelper.addFavoriteRuntime(tagObject.radio, menuRowListener, this);
            } else if (tagObject.type == RadioProvider.TagObject.FAVORITES) {
                menuHelper.removeFavoriteRuntime(button);
                // The radio's playlist row in the menu follows.
                RadioCustomMenuItem row = menuHelper.resideMenu.layoutLeftMenu.findViewWithTag(
                        new RadioProvider.TagObject(tagObject.radio, 0, RadioProvider.TagObject.PLAYLIST));
                // Null when the menu shows no playlist row for this radio, for example when the
                // selected category does not hold it.
                if (row != null) {
                    // The listener is detached while the star is unchecked, since setChecked would
                    // otherwise run this method again for the playlist row and rebuild the menu.
                    row.toggleButton.setOnCheckedChangeListener(null);
                    row.toggleButton.setChecked(false);
                    row.toggleButton.setOnCheckedChangeListener(this);
                }
            } else {
                renderMenu();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        provider = RadioProvider.getInstace(this);
        nowPlaying = findViewById(R.id.now_playing);
        playButton = findViewById(R.id.play_stop);
        playlistFragment = RecyclerFragment.newInstance("PLAYLIST", null);
        favFragment = RecyclerFragment.newInstance("FAV", null);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.playlist, playlistFragment)
                .add(R.id.favorites, favFragment)
                .commit();
        // The menu is set up before the data load below starts, since both the menu button and
        // renderMenu, called when the load ends, use menuHelper.resideMenu.
        menuHelper.initMenu(this, THEME_COLOR, Typeface.DEFAULT);
        findViewById(R.id.menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menuHelper.resideMenu.isOpened()) {
                    menuHelper.resideMenu.closeMenu();
                } else {
                    menuHelper.resideMenu.openMenu(ResideMenu.DIRECTION_LEFT);
                }
            }
        });
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (service.isPlaying()) {
                    service.stop();
                } else {
                    service.play();
                }
                updateNowPlaying();
            }
        });
        Intent intent = new Intent(this, _Service.class);
        // Starting the service as well as binding it keeps it running after unbindService in
        // onDestroy, so playback outlives the activity.
        startService(intent);
        bindService(intent, connection, Context.BIND_AUTO_CREATE);
        // The provider's data is loaded off the main thread; onPostExecute then draws on the main
        // thread, even after a JSONException, with whatever the provider holds.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    provider.updateData(false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                renderLists();
                renderMenu();
            }
        }.execute();
    }

    @Override
    protected void onDestroy() {
        unbindService(connection);
        super.onDestroy();
    }

    /**
     * Needs provider.selectedCategory to be set, as its name becomes the playlist title.
     */
    void renderLists() {
        ((TextView) findViewById(R.id.playlist_title)).setText(provider.selectedCategory.getName());
        playlistFragment.renderer.renderList();
        favFragment.renderer.renderList();
    }

    void renderMenu() {
        // Each call empties the menu and refills it in a fixed order: the category strip, the
        // favorites section, then the selected category's radios.
        menuHelper.resideMenu.layoutLeftMenu.removeAllViews();
        menuHelper.renderCategories(categoryListener);
        menuHelper.renderFavoriteRadios(menuRowListener, menuFavListener);
        menuHelper.renderRadioList(menuRowListener, menuFavListener);
    }

    void play(Radio radio) {
        // play() takes no radio, so the choice is stored as the latest radio before the service is
        // told to play.
        Session.saveLastest(this, radio);
        service.play();
        updateNowPlaying();
    }

    void updateNowPlaying() {
        if (service == null) {
            return;
        }
        String name = provider.getLatestRadio().getName();
        String song = service.getLastplayedSong();
        // With radio "Anatolia FM" and last song "Anatolia Morning" the line reads "Anatolia FM -
        // Anatolia Morning"; with no song yet it is just the radio name.
        nowPlaying.setText(song == null ? name : name + " - " + song);
        playButton.setText(service.isPlaying() ? R.string.stop : R.string.play);
    }

    @Override
    public void onFragmentInteraction(Uri uri, RadioProvider.TagObject tagObject) {
        String action = uri.toString();
        if ("action://playRadio".equals(action)) {
            play(tagObject.radio);
        } else if ("action://favListChanged".equals(action)) {
            favFragment.updateList(tagObject);
            favFragment.renderer.renderList();
            renderMenu();
        } else if ("action://radioPropertyChanged".equals(action)) {
            playlistFragment.renderer.renderList();
            renderMenu();
        }
    }
}
