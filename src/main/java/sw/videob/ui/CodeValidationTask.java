/*
 * Checks a beta access code against a remote endpoint on a background thread and, on success,
 * records that in the default shared preferences before restarting the welcome screen.
 * ProgressTask shows the progress dialog first, then doInBackground runs validateCode, whose
 * result reaches showResult through onPostExecute. The result is null when the code is accepted
 * and the localized incorrect-code message otherwise, so showResult only toasts on failure.
 */
package sw.videob.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import sw.videob.R;
import sw.videob.util.AppLogger;
import sw.videob.util.Utils;

final class CodeValidationTask<Params> extends ProgressTask {
  private WelcomeActivity activity;
  private String code;

  CodeValidationTask(WelcomeActivity activity2, Context context, String message, String code2) {
    // The 55 is stored by ProgressTask as duration and later passed as the last argument to
    // Utils.showToast.
    super(context, message, 55);
    this.activity = activity2;
    this.code = code2;
  }

  private String validateCode() {
    boolean valid;
    valid = false;
    try {
      HttpURLConnection urlConnection = (HttpURLConnection) new URL(
          "https://backend.example/beta/code_validation.php?code="
              + URLEncoder.encode(String.valueOf(this.code), "UTF-8")).openConnection();
      // Only an HTTP 200 answer counts as a valid code; any other status leaves valid false.
      if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
        if (WelcomeActivity.started)
          AppLogger.error(WelcomeActivity.class, "Correct code!");
        valid = true;
        SharedPreferences.Editor editor = PreferenceManager
            .getDefaultSharedPreferences(this.activity).edit();
        // Persisted with apply, so the write finishes asynchronously after this method returns.
        editor.putBoolean("validation_correct", true);
        editor.apply();
      } else {
        if (WelcomeActivity.started)
          AppLogger.error(WelcomeActivity.class, "Incorrect code!");
      }
    } catch (MalformedURLException e) {
      AppLogger.logException(WelcomeActivity.class, "Malformed validation url", e);
    } catch (IOException e) {
      AppLogger.logException(WelcomeActivity.class, "I/O Error opening connection", e);
    }

    // Exceptions also end here with valid false, so a network failure shows the same
    // incorrect-code message as a rejected code.
    return (valid) ? null : this.activity.getString(R.string.beta_code_incorrect);
  }

  @Override
  protected final void showResult(String result) {
    if (this.dialog.isShowing())
      this.dialog.dismiss();
    if (result != null)
      Utils.showToast(this.context, result, Toast.LENGTH_SHORT, this.duration);
    // The restart happens whether or not the code was accepted.
    this.activity.restartWithShareIntent();
  }

  @Override
  protected final Object doInBackground(Object[] params) {
    return validateCode();
  }
}
