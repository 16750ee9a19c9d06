/*
 * Lets a signed-in user post a link and an editable message to their own feed with a POST to the
 * Graph path me/feed. One field, pendingAction, holds the wish to post across asynchronous steps:
 * the post button sets it, and it runs once the session reports a token update or the login button
 * delivers the user. executePendingAction clears it, then sets it again if the user or publish
 * permission is still missing. Each lifecycle call is passed on to the UiLifecycleHelper so it can
 * track the session, and pendingAction is saved and restored by its enum name across recreation.
 */
package sw.videob.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.LoginButton;
import com.facebook.widget.ProfilePictureView;

import sw.videob.R;
import sw.videob.stats.Analytics;
import sw.videob.util.AppLogger;

/**
 * Facebook Share Activity is a user interface that lets the user post a video
 * link with a message to their Facebook feed.
 */
public class FacebookShareActivity extends CustomActivity {
	/**
	 * NONE means no post is waiting; any other value is kept in the saved instance state so a
	 * rotation during a permission request does not lose the post.
	 */
	PendingAction pendingAction = PendingAction.NONE;
	private LoginButton loginButton;
	/**
	 * Set only by the login button's user-info callback; while it is null, a post stays deferred.
	 */
	GraphUser user;
	private ProfilePictureView profilePictureView;
	private TextView nameTextView;
	private TextView userNameTextView;
	private EditText messageEditText;
	private View postStatusButton;
	/**
	 * Empty rather than null when the intent carries no link extra, because onCreate sets it to an
	 * empty string first.
	 */
	private String videoLink;
	private String shareMessage;
	private UiLifecycleHelper uiLifecycleHelper;

	/**
	 * A cancelled or refused permission request while a post waits shows a dialog and drops the
	 * post. A token update, which is what a publish grant produces, retries it. The profile views
	 * are refreshed on every call.
	 */
	private Session.StatusCallback sessionStatusCallback = new Session.StatusCallback() {
		@Override
		public final void call(Session session, SessionState state,
				Exception exception) {
			if (pendingAction != PendingAction.NONE
					&& (exception instanceof FacebookOperationCanceledException || exception instanceof FacebookAuthorizationException)) {
				new AlertDialog.Builder(FacebookShareActivity.this)
						.setTitle(R.string.cancelled)
						.setMessage(R.string.permission_not_granted)
						.setPositiveButton(R.string.ok, null).show();
				pendingAction = PendingAction.NONE;
			} else if (state == SessionState.OPENED_TOKEN_UPDATED) {
				executePendingAction();
			}
			refreshProfileViews();
		}
	};

	/**
	 * Only logs; the helper receives it in onActivityResult for results of native share dialogs.
	 */
	private FacebookDialog.Callback dialogCallback = new FacebookDialog.Callback() {
		@Override
		public final void onComplete(FacebookDialog.PendingCall pendingCall,
				Bundle data) {
			AppLogger.debug(FacebookShareActivity.class, "Success!");
		}

		@Override
		public final void onError(FacebookDialog.PendingCall pendingCall,
				Exception error, Bundle data) {
			AppLogger.debug(FacebookShareActivity.class,
					String.format("Error: %s", error.toString()));
		}
	};

	final void refreshProfileViews() {
		// if the person is logged in and a user object has been fetched, image
		// and username will be filled in
		Session session = Session.getActiveSession();
		boolean personIsLoggedIn = (session != null && session.isOpened());
		if (personIsLoggedIn && user != null) {
			profilePictureView.setProfileId(user.getId());
			nameTextView.setText(user.getFirstName());
			userNameTextView.setText("@" + user.getUsername());
		} else {
			profilePictureView.setProfileId(null);
			nameTextView.setText(null);
			userNameTextView.setText(null);
		}
	}

	/**
	 * Performs the pending action if it can be done now, otherwise keeps it
	 * pending.
	 */
	final void executePendingAction() {

		// The value is read before the field is reset so the branch below can set it again when
		// posting is not yet possible.
		PendingAction perfromAction = pendingAction;
		// clear the pending action because it will be performed immediately
		pendingAction = PendingAction.NONE;
		switch (perfromAction) {
		case NONE:
			break;
		case POST_STATUS_UPDATE:
			// Both the fetched user and the publish_actions permission are needed. If either is
			// missing, the post is re-armed so the next token update or user fetch retries it.
			if (user != null && hasPublishPermission()) {
				final Bundle parameters = new Bundle();
				parameters.putString("link", videoLink);
				// The text is read from the field at send time, not from shareMessage, so the
				// user's edits are what gets posted.
				String msg = ((EditText) findViewById(R.id.facebook_post_message)).getText().toString();
				parameters.putString("message", msg);
				AppLogger.error(FacebookShareActivity.class,"msg = "+msg);
				final Request postStatusUpdateRequest = new Request(
						Session.getActiveSession(), "me/feed", parameters,
						HttpMethod.POST, new Request.Callback() {
							@Override
							public final void onCompleted(Response response) {
								// The toast shows either the success string or the server's error
								// text. The same test then picks the analytics event, so each
								// completed request logs exactly one of the two.
								showToast(response.getError() == null ? getString(R.string.successfully_posted_post)
										: response.getError().getErrorMessage());

								if (response.getError() != null) {
									Analytics.logEvent("Manual_Facebook_Share_Fails");
								} else {
									Analytics
											.logEvent("Manual_Facebook_Share_Succeeds");
								}
							}
						});
				postStatusUpdateRequest.executeAsync();
			} else {
				pendingAction = PendingAction.POST_STATUS_UPDATE;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * False when there is no active session; otherwise it depends only on the granted permission
	 * list.
	 */
	static boolean hasPublishPermission() {
		Session session = Session.getActiveSession();
		return session != null
				&& session.getPermissions().contains("publish_actions");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The helper needs activity results to finish login and permission flows, which then reach
		// sessionStatusCallback.
		uiLifecycleHelper.onActivityResult(requestCode, resultCode, data,
				dialogCallback);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		uiLifecycleHelper = new UiLifecycleHelper(FacebookShareActivity.this,
				sessionStatusCallback);
		uiLifecycleHelper.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			String name = savedInstanceState
					.getString("shoelacewireless.videobee.ui.FacebookShareActivity:PendingAction");
			// fromName falls back to NONE, so a missing key or an unknown name restores nothing.
			pendingAction = PendingAction.fromName(name);
		}

		setContentView(R.layout.facebook_share_status);

		loginButton = (LoginButton) findViewById(R.id.login_button);
		// A user fetch retries a deferred post, for example one tapped before the user info
		// arrived.
		loginButton.setUserInfoChangedCallback(new LoginButton.UserInfoChangedCallback() {
			@Override
			public final void onUserInfoFetched(GraphUser user) {
				FacebookShareActivity.this.user = user;
				refreshProfileViews();
				executePendingAction();
			}
		});

		profilePictureView = (ProfilePictureView) findViewById(R.id.profilePicture);
		nameTextView = (TextView) findViewById(R.id.facebook_name);
		userNameTextView = (TextView) findViewById(R.id.facebook_user_name);

		postStatusButton = findViewById(R.id.facebook_post_status);
		// Without an open session this only shows a toast. Otherwise it marks the post as pending
		// and either sends it now or asks for publish_actions. The answer to that request comes
		// back through sessionStatusCallback, which then runs the post.
		postStatusButton.setOnClickListener(new View.OnClickListener() {

			public final void onClick(View view) {
				Session session = Session.getActiveSession();
				boolean personIsLoggedIn = (session != null && session.isOpened());
				if (!personIsLoggedIn) {
					showToast(getString(R.string.error_need_login_facebook));
				} else {
					Session facebookSession = Session.getActiveSession();
					if (facebookSession != null) {
						pendingAction = PendingAction.POST_STATUS_UPDATE;
						if (hasPublishPermission()) {
							executePendingAction();
						} else if (facebookSession.isOpened()) {
							facebookSession
									.requestNewPublishPermissions(new Session.NewPermissionsRequest(
											FacebookShareActivity.this,
											"publish_actions"));
						}
					}
				}
			}
		});
		videoLink = "";
		if (getIntent()
				.hasExtra(
						"shoelacewireless.videobee.ui.FacebookSahreActivity.VIDEO_LINK_TO_SHARE_EXTRA")) {
			videoLink = getIntent()
					.getExtras()
					.getString(
							"shoelacewireless.videobee.ui.FacebookSahreActivity.VIDEO_LINK_TO_SHARE_EXTRA");
		}

		shareMessage = "";
		if (getIntent()
				.hasExtra(
						"shoelacewireless.videobee.ui.FacebookSahreActivity.MESSAGE_TO_SHARE_EXTRA")) {
			shareMessage = getIntent()
					.getExtras()
					.getString(
							"shoelacewireless.videobee.ui.FacebookSahreActivity.MESSAGE_TO_SHARE_EXTRA");
		}

		messageEditText = (EditText) findViewById(R.id.facebook_post_message);
		messageEditText.setText(shareMessage);
		// Places the cursor after the prefilled message and asks for the soft keyboard so the user
		// can keep typing.
		messageEditText.setSelection(messageEditText.getText().length());
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(messageEditText, InputMethodManager.SHOW_IMPLICIT);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		uiLifecycleHelper.onDestroy();
	}

	@Override
	public void onPause() {

		// The helper is paused before the timed analytics event ends and before the superclass
		// runs.
		uiLifecycleHelper.onPause();
		Analytics.endTimedEvent("Facebook_Share_Activity");
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		uiLifecycleHelper.onResume();
		refreshProfileViews();
		Analytics.logTimedEvent("Facebook_Share_Activity", true);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		uiLifecycleHelper.onSaveInstanceState(outState);

		// Stored by enum name, which PendingAction.fromName turns back into the constant in
		// onCreate.
		outState.putString(
				"shoelacewireless.videobee.ui.FacebookShareActivity:PendingAction",
				pendingAction.name());
	}

	/**
	 * What waits for the session: nothing, or the post.
	 */
	enum PendingAction {
		NONE, POST_STATUS_UPDATE;

		/** The action with this name; NONE for null or an unknown name. */
		static PendingAction fromName(String name) {
			for (PendingAction action : values()) {
				if (action.name().equals(name))
					return action;
			}
			return NONE;
		}
	}
}
