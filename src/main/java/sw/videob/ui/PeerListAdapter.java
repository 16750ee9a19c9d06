package sw.videob.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import sw.videob.R;
import sw.videob.RemoteBoostService;
import sw.videob.util.AppLogger;
import sw.videob.util.ServerEntry;

/**
 * Two-section list: a "local new" header followed by active entries (found by this scan), then a
 * "last joined" header followed by entries that are primary but not active. Entries that are
 * neither are not listed. A section with no entries gets no header.
 */
final class PeerListAdapter extends BaseAdapter {
	private ConnectToMasterActivity activity;
	private ServerEntry[] peers;
	private String nearbyLabel;
	private String lastJoinedLabel;
	private int lastJoinedCount;
	private int nearbyCount;
	
	PeerListAdapter(final ConnectToMasterActivity activity){
		super();
		this.activity = activity;
		// The first section's header goes to the masters found now, the second's to the group
		// last joined that was not found.
		nearbyLabel = activity.getString(R.string.local_new);
		lastJoinedLabel = activity.getString(R.string.last_joined);
		peers = new ServerEntry[0];
	}
	
	private synchronized int getLastJoinedHeaderPosition(){
		// Example: 2 nearby and 3 last joined give row 0 header, rows 1-2 nearby, row 3 header,
		// rows 4-6 last joined. This returns 3 and getCount returns 7. With nothing nearby, the
		// last-joined header sits at 0.
		return lastJoinedCount == 0 ? -1 : nearbyCount == 0 ? 0 : nearbyCount+1;
	}
	
	private synchronized int getNearbyHeaderPosition(){
		return nearbyCount == 0 ? -1 : 0;
	}
	
	@Override
	public final synchronized int getCount(){
		final int nearby = nearbyCount > 0 ? nearbyCount+1 : 0;
		final int lastJoined = lastJoinedCount > 0 ? lastJoinedCount+1 : 0;
		return nearby + lastJoined;
	}

	@Override
	public final synchronized Object getItem(final int position){
		Object object = null;
		if (position == getNearbyHeaderPosition()){
			object = nearbyLabel;
		} else if (position == getLastJoinedHeaderPosition()){
			object = lastJoinedLabel;
		} else if (position < nearbyCount+1){
			int index = 1;
			for (final ServerEntry peer : peers){
				if (peer.active){
					if (index == position){
						object = peer;
						break;
					}
					++index;
				}
			}
		} else {
			// Starts one past the last-joined header: nearbyCount+2, or 1 when nothing is nearby.
			int index = nearbyCount > 0 ? nearbyCount+1 : 0;
			++index;
			for (final ServerEntry peer : peers){
				if (peer.active){
					continue;
				} else if (peer.primary){
					if (index == position){
						object = peer;
						break;
					}
					++index;
				}
			}
		}
		return object;
	}

	@Override
	public final synchronized long getItemId(final int position){
		return position;
	}

	@Override
	public final synchronized int getItemViewType(final int position){
		// Type 1 is a header and 0 an entry; getViewTypeCount must stay 2.
		return position == getNearbyHeaderPosition()
				|| position == getLastJoinedHeaderPosition() ? 1 : 0;
	}
	@Override
	public final synchronized View getView(final int position, final View convertView, final ViewGroup parent) {
        View view = null;

        if (position == getNearbyHeaderPosition()
        		|| position == getLastJoinedHeaderPosition()){
        	if (BrowserActivity.getCurrentTheme() == 0){
        		view = activity.getLayoutInflater().inflate(R.layout.list_header, parent, false);
        	} else {
        		view = activity.getLayoutInflater().inflate(R.layout.list_header_dark, parent, false);
        	}
			view.setEnabled(false);			
			((TextView) view.findViewById(R.id.header_text)).setText(getItem(position).toString());
        } else {
        	if (BrowserActivity.getCurrentTheme() == 0){
        		view = activity.getLayoutInflater().inflate(R.layout.group_entry, parent, false);
        	} else {
        		view = activity.getLayoutInflater().inflate(R.layout.group_entry_dark, parent, false);
        	}			
			final TextView ttv = (TextView) view.findViewById(R.id.address);
			final ServerEntry item = (ServerEntry) getItem(position);
			// Positions out of range give null, and the row is left without text.
			if (item != null){
				String text = item.nickname;
				if (text == null){
					text = activity.getString(R.string.bluetooth_device_without_name);
				}
				ttv.setText(text);				
				ttv.setEnabled(true);
			}
        }
        return view;		
	}

	@Override
	public final synchronized int getViewTypeCount(){
		return 2;
	}
	
	/**
	 * Refetches the peers and recounts before notifying, so the counts always match the array. No
	 * service or a failed fetch empties the list. Synchronized with the getters so none of them
	 * sees the counts mid-update.
	 */
	@Override
	public final synchronized void notifyDataSetChanged(){
		final RemoteBoostService service = activity.getBoostService();
		if (service == null){
			peers = new ServerEntry[0];
		} else {
			try {
				peers = service.getMasters();
			} catch (Exception e){
				AppLogger.logException(getClass(), "Error while collecting list of peers", e);
				peers = new ServerEntry[0];
			}
		}
		nearbyCount = 0;
		lastJoinedCount = 0;
		for (final ServerEntry peer : peers){
			if (peer.active){
        		++nearbyCount;
        	} else if (peer.primary){
        		++lastJoinedCount;
        	}
		}
		super.notifyDataSetChanged();
	}


}
