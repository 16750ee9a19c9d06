/*
 * Shows the saved video bookmarks in a list and keeps each visible row's download state current. A
 * receiver registered in onResume and unregistered in onPause reacts to progress, new-bookmark and
 * download-ended broadcasts by redrawing rows, rebuilding the adapter or starting the next
 * download. updateDownloadStats queries the bound service and hands the results to a
 * DownloadStatsUpdater posted on mainHandler, so views are only touched on the main thread. Every
 * service call sits in its own try block that logs the failure and leaves defaults in place. A
 * long press opens a dialog to play, browse, export or remove a bookmark.
 */
package sw.videob.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import sw.videob.R;
import sw.videob.StorageInfo;
import sw.videob.stats.Analytics;
import sw.videob.storage.BookmarkStore;
import sw.videob.storage.DownloadManager;
import sw.videob.storage.VideoBookmark;
import sw.videob.ui.videoplayer.VideoPlayerActivity;
import sw.videob.util.AppLogger;
import sw.videob.util.Storage;
import sw.videob.util.Utils;

public class MyVideosActivity extends CustomActivity implements OnItemClickListener, OnItemLongClickListener {
	
	ListView listView;
	/**
	 * Stays null when onCreate finds no bookmarks; the receiver creates it when the first bookmark
	 * is added, and code that uses it checks for null first.
	 */
	MyVideosAdapter adapter;
	View footerView;
	/**
	 * Set only in onCreateOptionsMenu, so it is null until the menu has been built.
	 */
	private TextView freeSpaceText;
	/**
	 * Row layout chosen in onCreate to match the current theme.
	 */
	int itemLayoutId;
	/**
	 * Runs on the background looper thread that onCreate starts and onDestroy quits.
	 */
	Handler fetchHandler;
	/**
	 * Bound to the main looper, so anything posted here may touch views.
	 */
	Handler mainHandler;
	/**
	 * Concurrent map, so entries can be read and written from both the main thread and the fetch
	 * thread.
	 */
	ConcurrentMap<String,Bitmap> thumbnails;
	
	Bitmap cancelIcon;
	// Keys of the thumbnails being loaded, so each one is loaded once
	final Set<String> loaders = new HashSet<String>();
	
	/**
	 * The extras carry the bookmark's global and browse URIs under fully qualified string keys.
	 */
	private void playVideo(final VideoBookmark bookmark){
		Intent intent = new Intent(MyVideosActivity.this,VideoPlayerActivity.class);
		intent.putExtra("shoelacewireless.videobee.ui.videoplayer.VideoPlayerActivity.GLOBAL_URI_EXTRA", bookmark.getGlobalUri());
		intent.putExtra("shoelacewireless.videobee.VideoPlayerActivity.VIDEO_BROWSING_URI", bookmark.getBrowseUri() );
		intent.putExtra("shoelacewireless.videobee.ui.videoplayer.VideoPlayerActivity.PERSONALIZED_URI_EXTRA", "shoelacewireless.videobee.ui.videoplayer.VideoPlayerActivity.NO_PERSONALIZED_URI");
		intent.putExtra("shoelacewireless.videobee.VideoPlayerActivity.PLAYED_FROM_INTERNAL_STORAGE", "");
	    startActivity(intent);
	}
	
	//Fetches the download state of a video from the service and shows it in the given row
	void updateDownloadStats(ViewHolder holder, String uri){
		// The defaults are what the row shows when the service calls below fail, so a failure
		// gives zero progress and a hidden speed panel rather than an exception.
		double fraction = 0.0;
		long bytesDone = 0L;
		long bytesTotal = 0L;
		String activeUri = null;
		try {
			// If this or a later call in the block throws, the fields assigned so far keep their
			// values and the rest stay at their defaults. For example, bytesDone can be filled
			// while fraction stays 0.0.
			bytesDone = getBoostService().getDownloadStatus(uri).getDownloadedBytes();
			bytesTotal = getBoostService().getContentLength(uri);
			// If the total is 0 and nothing is downloaded, the division is 0/0 and gives NaN,
			// which the updater's int cast turns into 0%.
			fraction = (double)bytesDone / bytesTotal;
			activeUri = getBoostService().getActiveDownloadUri();
		}
		catch(Exception e){
			AppLogger.error(MyVideosActivity.class, "Error communicating with MicroCast: " + e.getMessage());
		}
		double wifiSpeed = 0.0;
		double mobileSpeed = 0.0;
		double groupSpeed = 0.0;
		boolean groupActive = false;
		// The speeds get their own try block, so a failure in the status block above still lets
		// them show.
		try {
			wifiSpeed = getBoostService().getWifiSpeed();
			mobileSpeed = getBoostService().getMobileSpeed();
			groupSpeed = getBoostService().getGroupSpeed();
			// && binds tighter than ||, so the group counts as active when it is enabled with at
			// least one peer, or whenever it is connected. Example: enabled, 0 peers and connected
			// gives true.
			if(getBoostService() != null && (getBoostService().isGroupEnabled() && getBoostService().getGroupPeerCount() > 0 || getBoostService().isGroupConnected()))
				groupActive = true;
		}
		catch(Exception e){
			AppLogger.error(MyVideosActivity.class, "Error communicating with MicroCast: " + e.getMessage());
		}
		boolean showProgress = false;
		try {
			showProgress = getBoostService().isDownloading(uri);
		}
		catch(Exception e){
			AppLogger.error(MyVideosActivity.class, "Error communicating with MicroCast: " + e.getMessage());
		}
		// The values are copied into the updater now and applied later on the main thread.
		mainHandler.post(new DownloadStatsUpdater(this, holder, fraction, bytesDone, bytesTotal, wifiSpeed, mobileSpeed, groupSpeed, groupActive, uri, activeUri, showProgress));
	}
	
	/**
	 * Called on the main thread once a thumbnail is cached: the load is over and the rows are
	 * redrawn to show it.
	 */
	void removeLoader(String key){
		// The key leaves the set, so a later request for the same thumbnail can start a new load.
		loaders.remove(key);
		if(adapter != null)
			adapter.notifyDataSetChanged();
	}
	
	final void updateFreeSpace(){
		String formatedBytes = Utils.formatSize(StorageInfo.getAvailableBytes());
		String freeSpaceStr = String.format(getString(R.string.free_space_text), formatedBytes);
		// The menu may not exist yet; onCreateOptionsMenu calls this method again once the view
		// exists.
		if(freeSpaceText != null)
			freeSpaceText.setText(freeSpaceStr);
	}
	
	final void openPage(final VideoBookmark bookmark){
		// A bookmark without a browse URI does nothing, so a tap on an unplayable video with no
		// page is ignored.
		if((bookmark.getBrowseUri() != null) && (bookmark.getBrowseUri().length() > 0)){
			Intent intent = new Intent(this, BrowserActivity.class);
			intent.setData(Uri.parse(bookmark.getBrowseUri()));
			AppLogger.error(MyVideosActivity.class, "Opening page: "  + bookmark.getBrowseUri());
			intent.putExtra("shoelacewireless.videobee.ui.BrowserActivty.INVOKDED_FROM_INSIDE", "true");
			startActivity(intent);
		}
	}
	
	final void updateEmptyState(){
		// An adapter that is still null means no list was ever built, which counts as empty.
		if((adapter == null) || (adapter.itemCount() == 0)){
			findViewById(R.id.empty_list_tip).setVisibility(View.VISIBLE);
			findViewById(R.id.empty_list_tip_divider).setVisibility(View.VISIBLE);
		}
		else {
			findViewById(R.id.empty_list_tip).setVisibility(View.GONE);
			findViewById(R.id.empty_list_tip_divider).setVisibility(View.GONE);
		}
	}
	
	//We need a receiver to handle the intent that has been sent after the download was started
	//and the broadcast intent with download progress
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context ctx, Intent intent) {
			String intentAction = intent.getAction();
			if(intentAction.equals(DownloadManager.PROGRESS_ACTION)) {
				String uri = intent.getStringExtra(DownloadManager.URI_EXTRA);
				// Completion, start and percentage are mutually exclusive here; the first extra
				// present decides, and the row refresh below runs for all three.
				if(intent.hasExtra(DownloadManager.COMPLETE_ACTION)){
					//Download complete	
					Utils.showToast(MyVideosActivity.this, MyVideosActivity.this.getText(R.string.videobee_download_complete).toString(), Toast.LENGTH_SHORT, Gravity.FILL_HORIZONTAL | Gravity.TOP);
					BrowserActivity.showCompleteNotification(MyVideosActivity.this);
				}
				else if(intent.hasExtra(DownloadManager.STARTED_ACTION)){
					//Download started
					Utils.showToast(MyVideosActivity.this, MyVideosActivity.this.getText(R.string.videobee_download_started).toString(), Toast.LENGTH_SHORT, Gravity.FILL_HORIZONTAL | Gravity.TOP);
					BrowserActivity.showStartedNotification(MyVideosActivity.this);
				}
				else if(intent.hasExtra(DownloadManager.PERCENTAGE_EXTRA)){
					int percentage = intent.getIntExtra(DownloadManager.PERCENTAGE_EXTRA, 0);
					BrowserActivity.showDownloadProgress(MyVideosActivity.this, percentage);
				}
				
				// Only rows on screen are searched, because rows off screen are rebound with fresh
				// data when they scroll in.
				int startVis = listView.getFirstVisiblePosition();
				int endVis = listView.getLastVisiblePosition();
				for(int i = startVis; i <= endVis; i ++){
					//Find the entry that matches the progress report
					VideoBookmark bookmark = (VideoBookmark)listView.getItemAtPosition(i);
					// The footer row has no data object, so getItemAtPosition returns null for it
					// and it is skipped.
					if(bookmark == null)
						continue;
					if(uri.equals(bookmark.getGlobalUri())){
						//Found it, so we need to update it
						final View view = listView.getChildAt(i - startVis);
						final int position = i;
						mainHandler.post(new Runnable(){

							@Override
							public void run() {
								// Passing the existing row as the convert view makes the adapter
								// rebind that same view in place instead of inflating a new one.
								listView.getAdapter().getView(position, view, listView);
							}
						});
						// One row per video URI is assumed, so the search stops at the first
						// match.
						break;
					}
				}
			}
			else if(intentAction.equals("shoelacewireless.videobee.videodownload.ADDED_VIDEO_BOOKMARK_ACTION")){
				//A new video has been added. Time to refresh
				if(adapter == null){
					// This branch builds the first adapter when the list started empty; the
					// bookmarks are read here on the receiver's thread, while the else branch
					// reads them inside its runnable.
					adapter = new MyVideosAdapter(MyVideosActivity.this, MyVideosActivity.this, BookmarkStore.getBookmarks(MyVideosActivity.this));
					//Do on UI thread
					MyVideosActivity.this.runOnUiThread(new Runnable(){
						public final void run(){
							// The footer is added before setAdapter, which older ListView versions
							// require, just as onCreate does.
							listView.addFooterView(footerView,null,false);
				    		listView.setAdapter(adapter);
				    		updateEmptyState();
						}
					});
					
				}
				else {
					//Do on UI thread
					MyVideosActivity.this.runOnUiThread(new Runnable(){
						public final void run(){
							adapter.setItems(BookmarkStore.getBookmarks(MyVideosActivity.this));
				    		adapter.notifyDataSetChanged();
				    		updateEmptyState();
						}
					});
				}
			}
			else if(intentAction.equals("shoelacewireless.videobee.BoostService.DOWNLOAD_TERMINATED_INTENT")){
				// The service call runs on its own thread so the receiver returns without waiting
				// for it.
				new Thread(new Runnable(){
					public final void run(){
						try {
							getBoostService().startNextDownload();
						}
						catch(Exception e){
							AppLogger.error(MyVideosActivity.class, "Error communicating with microcast: " + e.getMessage());
						}
					}
				}).start();			
			}
		}

	};

	@Override
	protected final void onServiceBound() {
		AppLogger.error(MyVideosActivity.class, "Microcast service available");
		// Rows drawn while the service was unbound could not get their state, so they are redrawn
		// now that service calls can succeed.
		if(adapter != null)
			adapter.notifyDataSetChanged();
	}

	@Override
	protected final void onServiceUnbound() {
		AppLogger.error(MyVideosActivity.class,  "Microcast service NOT available");
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// Theme 0 selects the light layouts for the screen, the rows and the footer; any other
    	// theme selects the dark ones.
    	if(BrowserActivity.getCurrentTheme() == 0){
	    	setContentView(R.layout.my_videos);
	    	this.itemLayoutId = R.layout.video_bookmark_list_entry;
    	}
    	else {
    		setContentView(R.layout.my_videos_dark);
	    	this.itemLayoutId = R.layout.video_bookmark_list_entry_dark;
    	}
    	this.listView = (ListView) findViewById(android.R.id.list);
    	
    	LayoutInflater inflater = getLayoutInflater();
    	if(BrowserActivity.getCurrentTheme() == 0)
    		this.footerView = inflater.inflate(R.layout.video_bookmark_list_footer,null);
    	else 
    		this.footerView = inflater.inflate(R.layout.video_bookmark_list_footer_dark,null);
    	
    	//Generate the list items and set them as the adapter items
    	List<VideoBookmark> bookmarks = BookmarkStore.getBookmarks(this);
    	// With no bookmarks, no adapter or footer is attached; the ADDED bookmark broadcast
    	// attaches both later.
    	if(bookmarks.size() > 0){
    		this.adapter = new MyVideosAdapter(this, this, bookmarks);
    		listView.addFooterView(footerView,null,false);
    		listView.setAdapter(this.adapter);
    	}
    	else
    		listView.setAdapter(null);
    	listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        
        // The looper thread lives until onDestroy quits it, and fetchHandler posts work to it.
        HandlerThread thread = new HandlerThread("Bookmark Data Fetch", Process.THREAD_PRIORITY_DEFAULT);
    	thread.start();
    	this.fetchHandler = new Handler(thread.getLooper());
    	this.mainHandler = new Handler(MyVideosActivity.this.getApplication().getMainLooper());
    	
    	this.thumbnails = new ConcurrentHashMap<String,Bitmap>();
    	this.cancelIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_cancel);
    }	
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getSupportMenuInflater().inflate(R.menu.my_videos_menu_item, menu);
        MenuItem freeSpaceItem = menu.findItem(R.id.free_space);
        // The free-space text is shown in an action view, and its TextView is kept so
        // updateFreeSpace can refresh it.
        freeSpaceItem.setActionView(R.layout.my_videos_menu_item_view);
        this.freeSpaceText = (TextView) freeSpaceItem.getActionView().findViewById(R.id.free_space_text);
        updateFreeSpace();
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
			final VideoBookmark bookmark = (VideoBookmark)parent.getItemAtPosition(position);
			boolean isReady = false;
			try {
				// A failed service call leaves isReady false, so the tap opens the video's page
				// instead of playing it.
				isReady = this.getBoostService().isPlayable(bookmark.getGlobalUri());
			} catch (Exception e) {
				AppLogger.error(MyVideosActivity.class, "Error communicating with MicroCast: " + e.getMessage());
			}
			if(isReady){
				//Play
				playVideo(bookmark);
			}
			else {
				//Not playable yet, so open the page of the video
				this.openPage(bookmark);
			}
	}
    
    @Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, final int position,
			long id) {
    	final VideoBookmark bookmark = (VideoBookmark)parent.getItemAtPosition(position);
    	View alertView = null;
    	LayoutInflater inflater = this.getLayoutInflater();
    	// Before API 14 a layout without rounded corners is used; this check repeats for each
    	// dialog in this class.
    	if(android.os.Build.VERSION.SDK_INT < 14)
    		alertView = inflater.inflate(R.layout.dialog_video_bookmark_option_no_round_corner, null);
    	else
    		alertView = inflater.inflate(R.layout.dialog_video_bookmark_option, null);
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		final AlertDialog dialog = builder.create();
		// The custom view is set with zero spacing so it fills the dialog.
		dialog.setView(alertView, 0, 0, 0, 0);
		// The row is kept so the remove action can fade it out.
		final View rowView = view;
		
		TextView titleView = (TextView) alertView.findViewById(R.id.title);
		titleView.setText(bookmark.getTitle());
		
		View playOption;
		playOption = alertView.findViewById(R.id.play);

		playOption.setOnClickListener(new View.OnClickListener() {
			
			public final void onClick(View v) {
				playVideo(bookmark);
				dialog.cancel();
			}
		});
		
		View browseOption;
		browseOption = alertView.findViewById(R.id.browse);
		
		browseOption.setOnClickListener(new View.OnClickListener() {
			
			public final void onClick(View v) {
				openPage(bookmark);
				dialog.cancel();
			}
		});
		
		View exportOption;
		exportOption = alertView.findViewById(R.id.export);
		
		exportOption.setOnClickListener(new View.OnClickListener() {
			
			public final void onClick(View v) {
				long videoSize = 0;
				String contentType = "";
				try {
					// Export cannot choose a destination without a size, so a failure here ends
					// the export with a toast.
					videoSize = getBoostService().getFileSize(bookmark.getGlobalUri());
				}
				catch(Exception e){
					//File size not found
					AppLogger.error(MyVideosActivity.class, "Exception while getting file size");
					Utils.showToast(MyVideosActivity.this, MyVideosActivity.this.getString(R.string.export_failed_no_file_size), Toast.LENGTH_LONG, Gravity.CENTER);
					dialog.cancel();
					return;
				}
				
				try  {
					// A failure here leaves contentType empty, which only means the file gets no
					// extension.
					contentType = getBoostService().getContentType(bookmark.getGlobalUri());
				}
				catch(Exception e){
					//Can't get file type but continue
					AppLogger.error(MyVideosActivity.class, "Exception while getting content type");
				}
				String directory = "";
				// External downloads are used when the file fits there, otherwise the app's
				// internal files directory, otherwise the export stops. Example: a 500 MB video
				// with 200 MB free externally and 1 GB internally goes to the files directory.
				if(videoSize > Storage.getExternalAvailableBytes()){
					//Not enough external space
					AppLogger.error(MyVideosActivity.class, "Not enough external storage space");
					if(videoSize > Storage.getInternalAvailableBytes()){
						//Not enough internal space 
						AppLogger.error(MyVideosActivity.class, "Not enough internal storage space");
						Utils.showToast(MyVideosActivity.this, MyVideosActivity.this.getString(R.string.export_failed_not_enough_space), Toast.LENGTH_LONG, Gravity.CENTER);
						dialog.cancel();
						return;
					}
					else
						directory = MyVideosActivity.this.getFilesDir().getAbsolutePath();		
				}
				else {
					//Save the video in External Storage/downloads file directory
					directory = Environment.getExternalStoragePublicDirectory(
		            		Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
				}
				//Determine the file name as a function fo the page title
				String fileName = bookmark.getTitle();
				// Spaces become underscores, every non-word character is dropped, and runs of
				// underscores collapse into one. Example: "A - B" becomes "A_-_B", then "A__B",
				// then "A_B".
				fileName = fileName.replaceAll(" ", "_").replaceAll("\\W+", "").replaceAll("_+", "_");
				int MAX_FILENAME_SIZE = 25;
				// The name is cut to 25 characters before the extension is added, so the extension
				// is never cut off.
				if(fileName.length() > MAX_FILENAME_SIZE)
					fileName = fileName.substring(0, MAX_FILENAME_SIZE);
				// The extension is the subtype after "video/", used only if it is 1 to 10
				// characters long. Example: "video/mp4" gives ".mp4", while a bare "video/" is not
				// longer than 6 and gives no extension.
				if((contentType.length() > 6) && contentType.startsWith("video/")){
					String ext = contentType.substring(6);
					int MAX_EXTENSION_LENGTH = 10;
					if(ext.length() <= MAX_EXTENSION_LENGTH)
						fileName += "."  + ext;
				}
				
				View customDialog;
				//Ask the user to confirm the export destination
				LayoutInflater inflater = MyVideosActivity.this.getLayoutInflater();
		    	if(android.os.Build.VERSION.SDK_INT < 14)
		    		customDialog = inflater.inflate(R.layout.dialog_confirmation_no_round_corner, null);
			    else
			    	customDialog = inflater.inflate(R.layout.dialog_confirmation, null);
			    TextView dialogTitle = (TextView)customDialog.findViewById(R.id.dialog_title);
			    dialogTitle.setText(MyVideosActivity.this.getString(R.string.export_file_dialog_title));
			    TextView destinationText = (TextView)customDialog.findViewById(R.id.dialog_info);
			    destinationText.setText(directory + "/" + fileName);
				AlertDialog.Builder builder = new AlertDialog.Builder(MyVideosActivity.this);
								
				// The confirm button passes the destination worked out above to the export
				// listener, so the path shown is the path used.
				builder.setCancelable(true).setPositiveButton(R.string.ok, new MyVideosActivity.ExportDialogOnClickListener(bookmark, directory, fileName))
							.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){

								public final void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
								
							});	
				AlertDialog confirmDialog = builder.create();
				confirmDialog.setView(customDialog, 0, 0, 0, 0);
				confirmDialog.show();
				// The options dialog closes as soon as the confirmation opens, so only one dialog
				// stays on screen.
				dialog.cancel();
			}
		});
		
		View removeOption;
		removeOption = alertView.findViewById(R.id.remove);
		
		removeOption.setOnClickListener(new View.OnClickListener() {
			
			@SuppressLint("NewApi")
			public final void onClick(View v) {
				//Removing the video from MicroCast
				try {
					// A failure to remove the video from the service is only logged; the bookmark
					// is still removed from the list below.
					getBoostService().removeVideo(bookmark.getGlobalUri());
				}
				catch(Exception e){
					AppLogger.error(MyVideosActivity.class, "Error communicating with MicroCast: " + e.getMessage());
				}
				// withEndAction needs API 16.
				if(android.os.Build.VERSION.SDK_INT >= 16){
					try {
						// The bookmark, the file and the list entry are removed after the
						// one-second fade ends. Alpha is then reset to 1 because the ListView
						// reuses this row view for other items.
						rowView.animate().setDuration(1000).alpha(0).withEndAction(new Runnable(){
	
							public final void run() {
								BookmarkStore.removeBookmark(MyVideosActivity.this, bookmark.getId());
								MyVideosActivity.this.deleteFile(bookmark.getFileName());
								// Bookmark rows come before the footer, so a list position indexes
								// the adapter's items directly.
								adapter.items.remove(position);
								adapter.notifyDataSetChanged();
								rowView.setAlpha(1);
							}});
					}
					catch(Exception exception){
						//If animation fails, then do the old way, no animation
						BookmarkStore.removeBookmark(MyVideosActivity.this, bookmark.getId());
						MyVideosActivity.this.deleteFile(bookmark.getFileName());
						adapter.items.remove(position);
						adapter.notifyDataSetChanged();
					}
				}
				else {
					//For older devices no animation 
					BookmarkStore.removeBookmark(MyVideosActivity.this, bookmark.getId());
					MyVideosActivity.this.deleteFile(bookmark.getFileName());
					adapter.items.remove(position);
					adapter.notifyDataSetChanged();
				}
				// The dialog closes right away, while the fade may still be running.
				dialog.cancel();
			}
		});
		
		boolean isReady = false;
		try {
			isReady = this.getBoostService().isPlayable(bookmark.getGlobalUri());
		} catch (Exception e) {
			AppLogger.error(MyVideosActivity.class, "Error communicating with MicroCast: " + e.getMessage());
		}
		// Play and export need a playable video, so both options and their dividers are hidden
		// until the service reports one; they are set before the dialog is shown.
		if(!isReady){
			playOption.setVisibility(View.GONE);
			alertView.findViewById(R.id.play_divider).setVisibility(View.GONE);
			exportOption.setVisibility(View.GONE);
			alertView.findViewById(R.id.export_divider).setVisibility(View.GONE);
		}
		else {
			playOption.setVisibility(View.VISIBLE);
			alertView.findViewById(R.id.play_divider).setVisibility(View.VISIBLE);
			exportOption.setVisibility(View.VISIBLE);
			alertView.findViewById(R.id.export_divider).setVisibility(View.VISIBLE);
		}

		dialog.show();
		return true;
	}
    
    /**
     * Holds the bookmark, directory and file name fixed when the confirmation was built, and
     * starts the export when OK is pressed.
     */
    final class ExportDialogOnClickListener implements android.content.DialogInterface.OnClickListener {
    	
    	private final VideoBookmark bookmark;
    	private final String directory;
    	private final String fileName; 
    	
    	public ExportDialogOnClickListener(VideoBookmark bookmark, String directory, String fileName) {
			super();
			this.bookmark = bookmark;
			this.directory = directory;
			this.fileName = fileName;
		}

    	public final void onClick(DialogInterface dialog, int which) {
    		//Start progress task
    		ProgressTask task = new ProgressTask(MyVideosActivity.this, MyVideosActivity.this.getString(R.string.export_file_in_progress), Gravity.CENTER){

				@Override
				protected final void showResult(String result) {
					if(dialog.isShowing())
						dialog.dismiss();
					if(result != null)
						Utils.showToast(context, result, Toast.LENGTH_SHORT, duration);
				}

				@Override
				protected final Object doInBackground(Object... params) {
					// The export runs through ProgressTask, and its string result goes to
					// showResult for the toast.
					return exportFile();
				}
				
				private final String exportFile(){
					try {
						 // If the service is unbound, or if exportVideo throws, the failure
						 // message is returned instead of the success message.
						 if(MyVideosActivity.this.getBoostService() != null){
							 //Save the video file
							 MyVideosActivity.this.getBoostService().exportVideo(bookmark.getGlobalUri(), directory, fileName);
							 return MyVideosActivity.this.getString(R.string.export_file_success);
						 }
					}
					catch(Exception e){
						//log error
						AppLogger.logException(MyVideosActivity.class, "Error writing file", e);
					}
					return MyVideosActivity.this.getString(R.string.export_file_failure);
				}
    			
    		};
    		task.execute();
    		// The confirmation closes at once while the task keeps running.
    		dialog.dismiss();
    	}
    	
    }
    
    @Override
    protected void onPause() {
    	// This undoes the registration made in onResume, so the receiver is registered only while
    	// the screen is in the foreground.
    	this.unregisterReceiver(this.receiver);
    	
    	//Log appopriate metrics
    	Map<String,String> parameters = new HashMap<String,String>();
    	// The bookmark count is reported only when an adapter exists.
    	if(this.adapter != null)
    		parameters.put("Number_Video_Bookmarks", "" + this.adapter.itemCount());
    	try {
    		// If the first call throws, neither service value is recorded; if only the second
    		// throws, the first is kept.
    		parameters.put("Number_Video_Downloads", "" + this.getBoostService().getNumberOfDownloads());
    		parameters.put("Local_Storage_Size", "" + this.getBoostService().getLocalStorageSize());
    	}
    	catch(Exception e){
			AppLogger.error(MyVideosActivity.class, "Error communicating with microcast" + e.getMessage());
		} 	
		// Device storage is read outside the service block, so it is always reported.
		parameters.put("Available_Storage_Size", "" + StorageInfo.getAvailableBytes());
    	Analytics.logEventWithParams("My_Videos_Activity_Pause", parameters);	
    	
    	super.onPause();
    }
    
    @Override
    protected void onDestroy() {
    	// Ends the looper thread that onCreate started for this instance.
    	fetchHandler.getLooper().quit();
    	super.onDestroy();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	//For the data sync during the download
    	final IntentFilter filter = new IntentFilter();
		filter.addAction(DownloadManager.PROGRESS_ACTION);
		filter.addAction("shoelacewireless.videobee.videodownload.ADDED_VIDEO_BOOKMARK_ACTION");
		filter.addAction("shoelacewireless.videobee.BoostService.DOWNLOAD_TERMINATED_INTENT");
		// The receiver is registered again on each resume, matching the unregister in onPause.
		this.registerReceiver(this.receiver, filter);
		
		//Show or hide the empty list tip
		updateEmptyState();   		
    	
    	List<VideoBookmark> bookmarks = BookmarkStore.getBookmarks(this);
    	//Request a review once two more bookmarks were added since the last prompt
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	boolean reviewAccepted = prefs.getBoolean("shoelacewireless.videobee.ui.videoplayer.VideoPlayerActivity.GIVE_REVIEW_ACCEPTED", false);
    	int numberBookmarksLastPrompted = prefs.getInt("shoelacewireless.videobee.ui.MyVideosActivity.NUMBER_BOOKMARKS_WHEN_PROMPTED_REVIEW_PREF", 0);
    	// A prompt is due once the bookmark count reaches the count stored at the last prompt plus
    	// 2. Example: stored 0 with 2 bookmarks prompts and stores 2, and the next prompt comes at
    	// 4. Accepting sets the flag that stops all later prompts.
    	if(!reviewAccepted && (bookmarks.size() >= numberBookmarksLastPrompted + 2)){
    		//Ask user if they are willing to review videoBee
    		LayoutInflater inflater = this.getLayoutInflater();
    		View dialogView;
    		if(Build.VERSION.SDK_INT < 14)
    			dialogView = inflater.inflate(R.layout.dialog_request_review_no_round_corner, null);
    		else
    			dialogView = inflater.inflate(R.layout.dialog_request_review, null);

			//Set message
			TextView dialogTitle = (TextView) dialogView.findViewById(R.id.dialog_title);
			dialogTitle.setText(this.getString(R.string.help_review_videobee_title));
			
			TextView message = (TextView)dialogView.findViewById(R.id.dialog_info);
			message.setText(this.getString(R.string.help_review_videobee_description));
			message.setLineSpacing(0, 1.2f);
			
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	
    		builder.setCancelable(true).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
    			public final void onClick(DialogInterface dialog, int which){
    				SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(MyVideosActivity.this).edit();
    				prefsEditor.putBoolean("shoelacewireless.videobee.ui.videoplayer.VideoPlayerActivity.GIVE_REVIEW_ACCEPTED", true);
    				prefsEditor.apply();

    	    		Intent intent = new Intent();
    	    		// The review address comes from a string resource and is opened with
    	    		// ACTION_VIEW.
    	    		intent.setData(Uri.parse(getString(R.string.update_url)));
    	    		 intent.setAction(Intent.ACTION_VIEW);
    	    		startActivity(intent);
    	    		showToast(getString(R.string.help_videobee_with_5stars));
    				dialog.dismiss();
    			}
    		}).setNegativeButton(R.string.maybe_later, new DialogInterface.OnClickListener(){
	    			public final void onClick(DialogInterface dialog, int which){
	    				dialog.dismiss();
	    			}
    		});
    		AlertDialog dialog = builder.create();
    		dialog.setView(dialogView, 0, 0, 0, 0);
    		dialog.show();
    		//Keep number of bookmarks when last prompted for a video review
        	SharedPreferences.Editor prefsEditor = prefs.edit();
        	// The count is saved when the dialog is shown, whatever the answer, so pressing "maybe
        	// later" also waits for two more bookmarks.
        	prefsEditor.putInt("shoelacewireless.videobee.ui.MyVideosActivity.NUMBER_BOOKMARKS_WHEN_PROMPTED_REVIEW_PREF", bookmarks.size());
        	prefsEditor.apply();
    	}
    }


}
