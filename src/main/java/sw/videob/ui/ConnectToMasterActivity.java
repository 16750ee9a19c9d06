/*
 * Lets the user pick a master from a list that fills in while a discovery scan runs, and returns
 * the chosen entry's nickname and address as the activity result before closing. Discovery starts
 * once the service is bound and again whenever the refresh action is tapped. A receiver registered
 * in onCreate and unregistered in onDestroy reacts to scan-started, master-found and scan-finished
 * broadcasts. It sets the shared scanning flag and invalidates the menu, and onCreateOptionsMenu
 * then reads that flag to show or hide the refresh item.
 */
package sw.videob.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import sw.videob.R;
import sw.videob.util.AppLogger;
import sw.videob.util.ServerEntry;
import sw.videob.util.Utils;

public class ConnectToMasterActivity extends CustomActivity implements AdapterView.OnItemClickListener {
    BaseAdapter adapter;
    /**
     * Written only by the receiver; onCreateOptionsMenu reads it after each menu invalidation.
     */
    boolean scanning = false;
    /**
     * Holds a reference to this activity, so it stays registered only between onCreate and
     * onDestroy.
     */
    private final BroadcastReceiver scanReceiver = new ScanReceiver(this);
    private MenuItem refreshItem;
    private ListView listView;

    @Override
    protected final void onServiceBound()
    {
        super.onServiceBound();
        try {
            // Failures are only logged, so the activity stays open with an empty list and the user
            // can retry through refresh.
            this.getBoostService().discoverMasters();
        } catch (Exception e) {
            AppLogger.error(this.getClass(), "Error while loading available masters");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // indeterminate progress indicator in the action bar
        this.requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
        // Any nonzero theme value selects the dark layout; zero selects the default one.
        if (BrowserActivity.getCurrentTheme() != 0) {
            this.setContentView(R.layout.connect_to_master_dark);
        } else {
            this.setContentView(R.layout.connect_to_master);
        }
        this.listView = ((ListView) this.findViewById(android.R.id.list));
        this.adapter = new PeerListAdapter(this);
        this.listView.setAdapter(this.adapter);
        this.listView.setDivider(null);
        this.listView.setOnItemClickListener(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("shoelacewireless.videobee.BluetoothConnector.MASTER_FOUND_INTENT");
        filter.addAction("shoelacewireless.videobee.BoostService.MASTER_SCAN_STARTED");
        filter.addAction("shoelacewireless.videobee.BoostService.MASTER_SCAN_FINISHED");
        // Paired with unregisterReceiver in onDestroy; dropping either side leaks the receiver or
        // throws on unregister.
        this.registerReceiver(this.scanReceiver, filter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        this.getSupportMenuInflater().inflate(R.menu.refresh_menu_item, menu);
        this.refreshItem = menu.findItem(R.id.refresh_item);
        this.refreshItem.setActionView(R.layout.refresh_item_view);
        this.refreshItem.getActionView().setOnClickListener(new RefreshClickListener(this));
        // While a scan runs, the refresh item is hidden and disabled, so a second discovery cannot
        // be started from it.
        if (this.scanning) {
            this.refreshItem.setVisible(false);
            this.refreshItem.setEnabled(false);
        } else {
            this.refreshItem.setVisible(true);
            this.refreshItem.setEnabled(true);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy()
    {
        this.unregisterReceiver(this.scanReceiver);
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Rows that are not ServerEntry objects are ignored, and the activity stays open.
        if ((this.adapter.getItem(position) instanceof ServerEntry)) {
            String address = ((ServerEntry) this.adapter.getItem(position)).address;
            String nickname = ((ServerEntry) this.adapter.getItem(position)).nickname;
            Intent result = new Intent();
            result.putExtra("com.shoelacewireless.videobee.ui.ConnectToMasterActivity.NICKNAME_EXTRA", nickname);
            result.putExtra("com.shoelacewireless.videobee.ui.ConnectToMasterActivity.ADDRESS_EXTRA", address);
            // The caller gets RESULT_OK with both values under the nickname and address extra keys
            // above.
            this.setResult(RESULT_OK, result);
            this.finish();
        }
    }

    private static final class ScanReceiver extends BroadcastReceiver {
        private ConnectToMasterActivity activity;

        ScanReceiver(ConnectToMasterActivity activity) 
        {
            this.activity = activity;
        }

        @Override
        public final void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("shoelacewireless.videobee.BluetoothConnector.MASTER_FOUND_INTENT".equals(action)) {
                // A found master only triggers a redraw; this receiver adds nothing to the adapter
                // itself.
                this.activity.adapter.notifyDataSetChanged();
            } else {
                if ("shoelacewireless.videobee.BoostService.MASTER_SCAN_FINISHED".equals(action)) {
                    this.activity.scanning = false;
                    // Rebuilds the menu so onCreateOptionsMenu sees scanning == false and shows
                    // refresh again.
                    this.activity.supportInvalidateOptionsMenu();
                    this.activity.setSupportProgressBarIndeterminateVisibility(false);
                    Utils.showToast(this.activity, this.activity.getString(R.string.finished_scanning), Toast.LENGTH_SHORT, Gravity.BOTTOM | Gravity.FILL_HORIZONTAL);
                } else {
                    if ("shoelacewireless.videobee.BoostService.MASTER_SCAN_STARTED".equals(action)) {
                        // Set before invalidating, because the rebuilt menu reads this flag to
                        // hide refresh.
                        this.activity.scanning = true;
                        this.activity.supportInvalidateOptionsMenu();
                        this.activity.setSupportProgressBarIndeterminateVisibility(true);
                        Utils.showToast(this.activity, this.activity.getString(R.string.now_scanning), Toast.LENGTH_SHORT, Gravity.BOTTOM | Gravity.FILL_HORIZONTAL);
                        this.activity.adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private static final class RefreshClickListener implements View.OnClickListener {
        private ConnectToMasterActivity activity;

        RefreshClickListener(ConnectToMasterActivity activity) 
        {
            this.activity = activity;
        }

        @Override
        public final void onClick(View view)
        {
            try {
                // Same handling as onServiceBound: errors are logged and nothing is shown to the
                // user.
                this.activity.getBoostService().discoverMasters();
            } catch (Exception e) {
                AppLogger.error(this.getClass(), "Error while loading available masters");
            }
        }
    }
}
