/*
 * Shows a screen where the user picks how downloads use the network (mobile only, wifi only, dual,
 * smart dual or none). It stores the choice as five mutually exclusive boolean preferences and
 * sends a matching boost level to a bound service. onResume binds the service and registers two
 * receivers, and onPause undoes all three, so the two must stay paired. refreshNetworkSelection
 * reconciles the stored choice with the live wifi state and reruns on resume, on service
 * connection, on each connectivity broadcast and after the wifi dialogs; applyPreference writes
 * the preferences, updates the radios and calls the service. Static dialog helpers ask the user to
 * connect or disconnect wifi when the chosen mode and the connection disagree.
 */
package sw.videob.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import sw.videob.BoostService;
import sw.videob.BoostServiceStub;
import sw.videob.R;
import sw.videob.RemoteBoostService;
import sw.videob.stats.Analytics;
import sw.videob.util.AppLogger;
import sw.videob.util.NetworkUtils;
import sw.videob.util.Utils;

/**
 * Overrides showToast from CustomActivity, so the boost broadcast and the settings-return check
 * both show their toasts in this screen's long, bottom, full-width style.
 */
public class SelectNetworkActivity extends CustomActivity
{
    /**
     * Guards the read-decide-write of preferences and radio buttons. refreshNetworkSelection holds
     * it while calling applyPreference, which takes it again; this nesting works because Java
     * monitors are reentrant for the thread that already holds them.
     */
    private Object                lock                  = new Object();

    /**
     * Reruns the reconciliation on each connectivity change, so a wifi-based choice falls back to
     * mobile when wifi drops and a mobile choice turns into wifi when wifi connects.
     */
    private BroadcastReceiver     connectivityReceiver  = new BroadcastReceiver()
                                                        {
                                                            private SelectNetworkActivity ourActivity = SelectNetworkActivity.this;

                                                            public final void
                                                            onReceive( final Context context,
                                                                       final Intent intent )
                                                            {
                                                                ourActivity.refreshNetworkSelection();
                                                            }
                                                        };

    /**
     * Listens for the boost service's start-boosting action, registered in onResume; receivers
     * registered without a handler run onReceive on the main thread, so the toast needs no thread
     * switch.
     */
    private BroadcastReceiver     boostReceiver         = new BroadcastReceiver()
                                                        {
                                                            private SelectNetworkActivity ourActivity = SelectNetworkActivity.this;

                                                            @Override
                                                            public final void
                                                            onReceive( final Context context,
                                                                       final Intent intent )
                                                            {
                                                                ourActivity.showToast( getString( R.string.boosting_a_peer ) );
                                                            }
                                                        };

    /**
     * Remote handle to the boost service. It is null until onServiceConnected runs and again after
     * a disconnect, which is why applyPreference checks it before each call.
     */
    RemoteBoostService            boostControl          = null;

    /**
     * Static, so it holds the latest dialog from either helper, and each new dialog overwrites it.
     * onPause dismisses whatever it holds so the dialog does not outlive the paused screen.
     */
    private static AlertDialog    dialog                = null;

    private ServiceConnection     boostControlConnection = new ServiceConnection()
                                                        {
                                                            private SelectNetworkActivity ourActivity = SelectNetworkActivity.this;

                                                            public final void
                                                            onServiceConnected(
                                                                                final ComponentName className,
                                                                                final IBinder service )
                                                            {
                                                                // Wraps the raw binder in the service interface,
                                                                // then refreshes. A choice made before binding only
                                                                // reached the preferences and radios, so this
                                                                // refresh is what pushes its boost level to the
                                                                // service.
                                                                ourActivity.boostControl = BoostServiceStub.asInterface( service );
                                                                ourActivity.refreshNetworkSelection();
                                                            }

                                                            public final void
                                                            onServiceDisconnected(
                                                                                   final ComponentName className )
                                                            {
                                                                // With the handle cleared, applyPreference skips the
                                                                // remote call until a new connection arrives.
                                                                ourActivity.boostControl = null;
                                                            }
                                                        };

    /**
     * Asks the user to turn wifi on. OK opens the system wifi settings with request code 1, which
     * onActivityResult checks on return. Cancel reruns refreshNetworkSelection, which with wifi
     * still off moves a wifi, dual or smart dual choice back to mobile. setCancelable(false) stops
     * the back key from closing the dialog without one of the two buttons.
     */
    public static void
    showConnectWifiDialog( final Activity activity )
    {
        final LayoutInflater inflater = activity.getLayoutInflater();

        View dialogContent = null;
        // Before Ice Cream Sandwich the alternative confirmation layout is inflated. Both layouts
        // must supply dialog_title and dialog_info, because the lookups below assume them.
        if ( android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH )
            dialogContent = inflater.inflate( R.layout.dialog_confirmation_no_round_corner, null );
        else
            dialogContent = inflater.inflate( R.layout.dialog_confirmation, null );

        final TextView title = (TextView) dialogContent.findViewById( R.id.dialog_title );
        title.setText( activity.getString( R.string.connect_wifi ) );

        final TextView message = (TextView) dialogContent.findViewById( R.id.dialog_info );
        message.setText( activity.getString( R.string.request_connect_wifi ) );

        // The activity passed in must be a SelectNetworkActivity, because the Cancel listener
        // casts it to call refreshNetworkSelection.
        final AlertDialog.Builder builder = new AlertDialog.Builder( activity );
        builder.setCancelable( false )
               .setPositiveButton( R.string.ok,
                                   new SelectNetworkActivity.ConnectWifiDialogListener( activity ) )
               .setNegativeButton( R.string.cancel,
                                   new SelectNetworkActivity.CancelDismissSelectNetworkDialogListener(
                                                                                                       activity ) );
        dialog = builder.create();
        // The custom content is set on the created dialog with zero spacing on every side, rather
        // than through the builder.
        dialog.setView( dialogContent, 0, 0, 0, 0 );

        dialog.show();
    }

    /**
     * Asks the user to turn wifi off after choosing mobile while wifi is connected. OK turns wifi
     * off in the background and then refreshes. Cancel refreshes at once, and because wifi is
     * still connected the mobile choice becomes wifi.
     */
    public static void
    showDisconnectWifiDialog( final Activity activity )
    {
        final LayoutInflater inflater = activity.getLayoutInflater();

        View dialogContent = null;
        if ( android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH )
            dialogContent = inflater.inflate( R.layout.dialog_confirmation_no_round_corner, null );
        else
            dialogContent = inflater.inflate( R.layout.dialog_confirmation, null );

        final TextView title = (TextView) dialogContent.findViewById( R.id.dialog_title );
        title.setText( activity.getString( R.string.disconnect_wifi ) );

        final TextView message = (TextView) dialogContent.findViewById( R.id.dialog_info );
        message.setText( activity.getString( R.string.request_disconnect_wifi ) );

        final AlertDialog.Builder builder = new AlertDialog.Builder( activity );
        builder.setCancelable( false )
               .setPositiveButton( R.string.ok,
                                   new SelectNetworkActivity.DisconnectWifiDialogListener( activity ) )
               .setNegativeButton( R.string.cancel,
                                   new SelectNetworkActivity.CancelDismissSelectNetworkDialogListener(
                                                                                                       activity ) );

        dialog = builder.create();
        dialog.setView( dialogContent, 0, 0, 0, 0 );
        dialog.show();
    }

    /**
     * Makes preference the single active mode. It writes true for that key and false for the other
     * four, checks only the matching radio, and sends the boost level (mobile 2, wifi 1, dual 3,
     * smart dual 4, none 0) if the service is bound. A key that matches none of the five changes
     * no preference or radio but still sends the default level 2. Because it touches views, it
     * must run on the UI thread.
     */
    private void
    applyPreference( final String preference )
    {
        int boostLevel = 2;
        synchronized ( this.lock ) {
            final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences( this );
            final SharedPreferences.Editor editor = sharedPreferences.edit();

            if ( preference.equals( "pref_download_cellular" ) ) {
                boostLevel = 2;

                editor.putBoolean( "pref_download_cellular", true );
                editor.putBoolean( "pref_download_wifi", false );
                editor.putBoolean( "pref_download_dual", false );
                editor.putBoolean( "pref_smart_download_dual", false );
                editor.putBoolean( "pref_download_none", false );
                // apply() writes to disk asynchronously but updates the in-memory preferences at
                // once, so a refresh straight after reads the new values.
                editor.apply();

                final RadioButton mobileRadio = (RadioButton) findViewById( R.id.select_networks_mobile_radio );
                mobileRadio.setChecked( true );
                final RadioButton wifiRadio = (RadioButton) findViewById( R.id.select_networks_wifi_radio );
                wifiRadio.setChecked( false );
                final RadioButton dualRadio = (RadioButton) findViewById( R.id.select_networks_dual_radio );
                dualRadio.setChecked( false );
                final RadioButton smartDualRadio = (RadioButton) findViewById( R.id.select_networks_smart_dual_radio );
                smartDualRadio.setChecked( false );
                final RadioButton noneRadio = (RadioButton) findViewById( R.id.select_networks_none_radio );
                noneRadio.setChecked( false );

            }
            else if ( preference.equals( "pref_download_wifi" ) ) {
                boostLevel = 1;

                editor.putBoolean( "pref_download_cellular", false );
                editor.putBoolean( "pref_download_wifi", true );
                editor.putBoolean( "pref_download_dual", false );
                editor.putBoolean( "pref_smart_download_dual", false );
                editor.putBoolean( "pref_download_none", false );
                editor.apply();

                final RadioButton mobileRadio = (RadioButton) findViewById( R.id.select_networks_mobile_radio );
                mobileRadio.setChecked( false );
                final RadioButton wifiRadio = (RadioButton) findViewById( R.id.select_networks_wifi_radio );
                wifiRadio.setChecked( true );
                final RadioButton dualRadio = (RadioButton) findViewById( R.id.select_networks_dual_radio );
                dualRadio.setChecked( false );
                final RadioButton smartDualRadio = (RadioButton) findViewById( R.id.select_networks_smart_dual_radio );
                smartDualRadio.setChecked( false );
                final RadioButton noneRadio = (RadioButton) findViewById( R.id.select_networks_none_radio );
                noneRadio.setChecked( false );
            }
            else if ( preference.equals( "pref_download_dual" ) ) {
                boostLevel = 3;

                editor.putBoolean( "pref_download_cellular", false );
                editor.putBoolean( "pref_download_wifi", false );
                editor.putBoolean( "pref_download_dual", true );
                editor.putBoolean( "pref_smart_download_dual", false );
                editor.putBoolean( "pref_download_none", false );
                editor.apply();

                final RadioButton mobileRadio = (RadioButton) findViewById( R.id.select_networks_mobile_radio );
                mobileRadio.setChecked( false );
                final RadioButton wifiRadio = (RadioButton) findViewById( R.id.select_networks_wifi_radio );
                wifiRadio.setChecked( false );
                final RadioButton dualRadio = (RadioButton) findViewById( R.id.select_networks_dual_radio );
                dualRadio.setChecked( true );
                final RadioButton smartDualRadio = (RadioButton) findViewById( R.id.select_networks_smart_dual_radio );
                smartDualRadio.setChecked( false );
                final RadioButton noneRadio = (RadioButton) findViewById( R.id.select_networks_none_radio );
                noneRadio.setChecked( false );

            }
            else if ( preference.equals( "pref_smart_download_dual" ) ) {
                boostLevel = 4;

                editor.putBoolean( "pref_download_cellular", false );
                editor.putBoolean( "pref_download_wifi", false );
                editor.putBoolean( "pref_download_dual", false );
                editor.putBoolean( "pref_smart_download_dual", true );
                editor.putBoolean( "pref_download_none", false );
                editor.apply();

                final RadioButton mobileRadio = (RadioButton) findViewById( R.id.select_networks_mobile_radio );
                mobileRadio.setChecked( false );
                final RadioButton wifiRadio = (RadioButton) findViewById( R.id.select_networks_wifi_radio );
                wifiRadio.setChecked( false );
                final RadioButton dualRadio = (RadioButton) findViewById( R.id.select_networks_dual_radio );
                dualRadio.setChecked( false );
                final RadioButton smartDualRadio = (RadioButton) findViewById( R.id.select_networks_smart_dual_radio );
                smartDualRadio.setChecked( true );
                final RadioButton noneRadio = (RadioButton) findViewById( R.id.select_networks_none_radio );
                noneRadio.setChecked( false );
            }
            else if ( preference.equals( "pref_download_none" ) ) {
                boostLevel = 0;

                editor.putBoolean( "pref_download_cellular", false );
                editor.putBoolean( "pref_download_wifi", false );
                editor.putBoolean( "pref_download_dual", false );
                editor.putBoolean( "pref_smart_download_dual", false );
                editor.putBoolean( "pref_download_none", true );
                editor.apply();

                final RadioButton mobileRadio = (RadioButton) findViewById( R.id.select_networks_mobile_radio );
                mobileRadio.setChecked( false );
                final RadioButton wifiRadio = (RadioButton) findViewById( R.id.select_networks_wifi_radio );
                wifiRadio.setChecked( false );
                final RadioButton dualRadio = (RadioButton) findViewById( R.id.select_networks_dual_radio );
                dualRadio.setChecked( false );
                final RadioButton smartDualRadio = (RadioButton) findViewById( R.id.select_networks_smart_dual_radio );
                smartDualRadio.setChecked( false );
                final RadioButton noneRadio = (RadioButton) findViewById( R.id.select_networks_none_radio );
                noneRadio.setChecked( true );
            }

            try {
                // A RemoteException is only logged. The preferences and radios keep the new choice
                // even when the service never receives the level.
                if ( boostControl != null ) boostControl.setBoostLevel( boostLevel );
            }
            catch ( final RemoteException e ) {
                AppLogger.error( this.getClass(),
                                 "Error communicating with MicroCast service." );
            }
        }
    }

    @Override
    public final void
    showToast( final String message )
    {
        Utils.showToast( this, message, Toast.LENGTH_LONG, Gravity.BOTTOM | Gravity.FILL_HORIZONTAL );
    }

    /**
     * Reconciles the stored mode with the live wifi state and reapplies it, which also resends the
     * boost level. Wifi is sampled once before locking, so every branch judges the same state.
     */
    public final void
    refreshNetworkSelection()
    {
        final boolean wifiConnected = NetworkUtils.isWifiConnected( this );

        synchronized ( this.lock ) {
            final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences( this );

            // With nothing stored yet, the defaults follow the connection. If wifi is connected,
            // wifiOnly is true and cellOnly false; if wifi is down it is the reverse, so a first
            // run picks wifi or mobile to match.
            final boolean wifiOnly = sharedPrefs.getBoolean( "pref_download_wifi",
                                                             wifiConnected );
            final boolean cellOnly = sharedPrefs.getBoolean( "pref_download_cellular",
                                                             !wifiConnected );
            final boolean dualMode = sharedPrefs.getBoolean( "pref_download_dual",
                                                             false );
            final boolean smartDualMode = sharedPrefs.getBoolean( "pref_smart_download_dual",
                                                                  false );
            final boolean none = sharedPrefs.getBoolean( "pref_download_none",
                                                         false );

            // The branches are checked in this order. Each matched applyPreference call leaves
            // exactly one key true. Mobile and wifi both resolve to wifi when connected and to
            // mobile otherwise, while dual and smart dual keep their mode only with wifi. Example:
            // smart dual is stored and wifi drops, so cellular is written and level 2 sent; when
            // wifi returns, the stored key is cellular, so the mode becomes wifi, not smart dual.
            if ( cellOnly ) {
                if ( wifiConnected ) this.applyPreference( "pref_download_wifi" );
                else this.applyPreference( "pref_download_cellular" );
            }
            else if ( wifiOnly ) {
                if ( wifiConnected ) this.applyPreference( "pref_download_wifi" );
                else this.applyPreference( "pref_download_cellular" );
            }
            else if ( dualMode ) {
                if ( wifiConnected ) this.applyPreference( "pref_download_dual" );
                else this.applyPreference( "pref_download_cellular" );
            }
            else if ( smartDualMode ) {
                if ( wifiConnected ) this.applyPreference( "pref_smart_download_dual" );
                else this.applyPreference( "pref_download_cellular" );
            }
            else if ( none ) this.applyPreference( "pref_download_none" );
        }

    }

    @Override
    protected void
    onActivityResult( final int requestCode, final int resultCode, final Intent data )
    {
        // Request code 1 comes from the wifi settings screen opened by ConnectWifiDialogListener.
        // Only a toast is shown here; the mode itself is settled by the refresh in onResume, which
        // runs after this callback when the user returns.
        if ( requestCode == 1 ) if ( !NetworkUtils.isWifiConnected( this ) ) showToast( getString( R.string.wifi_not_connected ) );
        super.onActivityResult( requestCode, resultCode, data );
    }

    @Override
    protected void
    onCreate( final Bundle savedInstanceState )
    {
        // Window features must be requested before content is set, so this precedes
        // setContentView; the progress spinner is then hidden.
        requestWindowFeature( Window.FEATURE_INDETERMINATE_PROGRESS );
        super.onCreate( savedInstanceState );
        // Theme 0 loads select_networks and any other value loads the dark variant. Both must
        // contain every view id looked up here and in applyPreference.
        if ( BrowserActivity.getCurrentTheme() == 0 ) {
            setContentView( R.layout.select_networks );
        }
        else {
            setContentView( R.layout.select_networks_dark );
        }
        setProgressBarIndeterminateVisibility( false );

        final View mobileButton = findViewById( R.id.button_select_mobile );
        mobileButton.setOnClickListener( new View.OnClickListener()
        {
            private SelectNetworkActivity ourActivity = SelectNetworkActivity.this;

            @Override
            public final void
            onClick( final View v )
            {
                Analytics.logEvent( "Tap_Select_Mobile_Mode" );
                this.ourActivity.applyPreference( "pref_download_cellular" );
                // Mobile is applied first, and then the user is asked to turn wifi off if it is
                // connected. Without a disconnect, the next refresh would turn the mobile choice
                // into wifi.
                if ( NetworkUtils.isWifiConnected( this.ourActivity ) ) SelectNetworkActivity.showDisconnectWifiDialog( this.ourActivity );
            }
        } );

        final View wifiButton = findViewById( R.id.button_select_wifi );
        wifiButton.setOnClickListener( new View.OnClickListener()
        {
            private SelectNetworkActivity ourActivity = SelectNetworkActivity.this;

            @Override
            public final void
            onClick( final View v )
            {
                Analytics.logEvent( "Tap_Select_Wifi_Mode" );
                this.ourActivity.applyPreference( "pref_download_wifi" );
                // Wifi, dual and smart dual all need a connection. If there is none, the user is
                // asked to connect, and declining lets the refresh fall back to mobile; the dual
                // and smart dual buttons below follow the same pattern.
                if ( !NetworkUtils.isWifiConnected( this.ourActivity ) ) SelectNetworkActivity.showConnectWifiDialog( this.ourActivity );
            }
        } );

        final View dualButton = findViewById( R.id.button_select_dual );
        dualButton.setOnClickListener( new View.OnClickListener()
        {
            private SelectNetworkActivity ourActivity = SelectNetworkActivity.this;

            @Override
            public final void
            onClick( final View v )
            {
                Analytics.logEvent( "Tap_Select_Dual_Mode" );
                this.ourActivity.applyPreference( "pref_download_dual" );
                if ( !NetworkUtils.isWifiConnected( this.ourActivity ) ) SelectNetworkActivity.showConnectWifiDialog( this.ourActivity );
            }
        } );

        final View smartDualButton = findViewById( R.id.button_select_smart_dual );
        smartDualButton.setOnClickListener( new View.OnClickListener()
        {
            private SelectNetworkActivity ourActivity = SelectNetworkActivity.this;

            @Override
            public final void
            onClick( final View v )
            {
                Analytics.logEvent( "Tap_Select_Smart_Dual_Mode" );
                this.ourActivity.applyPreference( "pref_smart_download_dual" );
                if ( !NetworkUtils.isWifiConnected( this.ourActivity ) ) SelectNetworkActivity.showConnectWifiDialog( this.ourActivity );
            }
        } );

        final View noneButton = findViewById( R.id.button_select_none );
        noneButton.setOnClickListener( new View.OnClickListener()
        {
            private SelectNetworkActivity ourActivity = SelectNetworkActivity.this;

            @Override
            public final void
            onClick( final View v )
            {
                Analytics.logEvent( "Tap_Select_None_Mode" );
                // None shows no dialog, because refreshNetworkSelection keeps it regardless of
                // wifi.
                this.ourActivity.applyPreference( "pref_download_none" );
            }
        } );

    }

    @Override
    protected void
    onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void
    onPause()
    {
        // Dismisses any open dialog, then undoes the bind and both registrations from onResume.
        // unbindService and unregisterReceiver throw if the matching onResume step did not happen,
        // so the two methods must change together.
        if ( dialog != null ) dialog.dismiss();
        this.unbindService( this.boostControlConnection );
        this.unregisterReceiver( this.connectivityReceiver );
        this.unregisterReceiver( this.boostReceiver );
        super.onPause();
    }

    @Override
    protected void
    onResume()
    {
        super.onResume();

        // BIND_AUTO_CREATE starts the service if needed, and the connection callback later sets
        // boostControl and refreshes again. The refresh at the end of this method runs at once,
        // usually before that, so at that point it only updates the preferences and radios.
        this.bindService( new Intent( this, BoostService.class ),
                          this.boostControlConnection,
                          BIND_AUTO_CREATE );
        this.registerReceiver( this.connectivityReceiver,
                               new IntentFilter( ConnectivityManager.CONNECTIVITY_ACTION ) );
        this.registerReceiver( this.boostReceiver,
                               new IntentFilter( "shoelacewireless.videobee.BoostService.START_BOOSTING_INTENT" ) );
        this.refreshNetworkSelection();
    }

    /**
     * Positive action of the connect-wifi dialog. It opens the system wifi settings for a result
     * with request code 1 and tells the user to come back after connecting.
     */
    private static class ConnectWifiDialogListener implements DialogInterface.OnClickListener
    {
        private final Activity activity;

        ConnectWifiDialogListener( final Activity uiActivity )
        {
            this.activity = uiActivity;
        }

        public final void
        onClick( final DialogInterface unused, final int which )
        {
            final Intent intent = new Intent( Settings.ACTION_WIFI_SETTINGS );

            this.activity.startActivityForResult( intent, 1 );
            Utils.showToast( this.activity, activity.getString( R.string.connect_wifi_then_back ), Toast.LENGTH_LONG, Gravity.BOTTOM | Gravity.FILL_HORIZONTAL );
        }

    };

    /**
     * Positive action of the disconnect-wifi dialog. It turns wifi off on a background task, waits
     * for the connection to drop, then refreshes so the mobile choice sticks.
     */
    private static class DisconnectWifiDialogListener implements DialogInterface.OnClickListener
    {
        private final Activity activity;

        DisconnectWifiDialogListener( final Activity uiActivity )
        {
            this.activity = uiActivity;
        }

        public final void
        onClick( final DialogInterface dialog, final int which )
        {
            new ProgressTask( this.activity, this.activity.getString( R.string.turning_off_wifi ), Gravity.BOTTOM | Gravity.FILL_HORIZONTAL )
            {
                private final Activity activity;
                {
                    // Copied from the outer listener in an instance initializer, so the background
                    // work and the posted runnable use the same activity.
                    this.activity = DisconnectWifiDialogListener.this.activity;
                }

                @Override
                protected final Object
                doInBackground( final Object... params )
                {
                    NetworkUtils.disableWifi( this.activity );

                    // Poll until wifi is down or the timeout has passed
                    try {
                        // Polls at most sTimeoutMs / sPollIntervalMs times (integer division) and
                        // stops early once wifi reports disconnected. For example, a 5000 ms
                        // timeout and a 250 ms interval allow 20 sleeps, about 5 seconds. If the
                        // time runs out, the refresh below still runs with wifi up, which turns
                        // the mobile choice into wifi.
                        for ( int i = 0; i < NetworkUtils.sTimeoutMs / NetworkUtils.sPollIntervalMs
                                         && NetworkUtils.isWifiConnected( this.activity ); ++i )
                            Thread.sleep( NetworkUtils.sPollIntervalMs );
                    }
                    catch ( final InterruptedException ex ) {
                        // An interrupt ends the wait early. It is only logged, and the refresh
                        // below still runs.
                        AppLogger.error( NetworkUtils.class,
                                         "Error: Interrupted while waiting for bluetooth to turn off" );
                    }

                    // The refresh changes the radio buttons, so it runs on the UI thread.
                    this.activity.runOnUiThread( new Runnable()
                    {
                        // The cast requires the dialog's activity to be a SelectNetworkActivity,
                        // as with the Cancel listener.
                        public final void
                        run()
                        {
                            ( (SelectNetworkActivity) activity ).refreshNetworkSelection();
                        }
                    } );

                    // Returned as the task's result after the refresh has been posted to the UI
                    // thread.
                    return this.activity.getString( R.string.wifi_is_off );
                }
            }.execute();
        }
    }

    /**
     * Negative action of both dialogs. It closes the dialog and reruns the refresh, which settles
     * the mode against the unchanged wifi state: a wifi choice without wifi becomes mobile, and a
     * mobile choice with wifi becomes wifi.
     */
    private static class CancelDismissSelectNetworkDialogListener implements DialogInterface.OnClickListener
    {
        private final Activity activity;

        CancelDismissSelectNetworkDialogListener( final Activity uiActivity )
        {
            this.activity = uiActivity;
        }

        public final void
        onClick( final DialogInterface dialog, final int id )
        {
            dialog.cancel();
            ( (SelectNetworkActivity) this.activity ).refreshNetworkSelection();
        }
    }
}
