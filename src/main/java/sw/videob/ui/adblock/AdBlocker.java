/*
 * Loads ad host names, one per line, from the ad-host-list.txt asset into a static set, and tells
 * whether a host or one of its parent domains is listed. loadHosts must run before isAdHost,
 * because hosts is null until then. A failed read is logged and keeps whatever lines were added
 * before the failure.
 */
package sw.videob.ui.adblock;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;

import sw.videob.util.AppLogger;

public class AdBlocker {
  private static Set<String> hosts;

  public static void loadHosts(Context context) {
    // Each call replaces the set, so earlier entries are dropped.
    hosts = new HashSet<>();

    try (BufferedReader reader = new BufferedReader(
        new InputStreamReader(context.getAssets().open("ad-host-list.txt")))) {

      String line;
      while ((line = reader.readLine()) != null) {
        // Lines are stored exactly as read, without trimming, and duplicates collapse in the set.
        hosts.add(line);
      }
    } catch (Exception e) {
      AppLogger.error(AdBlocker.class, "Exception while initializing the adblock hosts");
    }
  }

  // Checks the host's domain suffixes, up to six labels long, against the list
  public static boolean isAdHost(String host) {
    String[] parts = host.split("\\.");
    // Hosts with more than six labels are only checked for their last six labels, so the full name
    // is never looked up.
    int end = (parts.length < 6) ? parts.length : 6;
    boolean ads = false;

    // For "a.b.example.com" the candidates are "com", "example.com", "b.example.com", then the
    // full host, and the loop stops at the first one found.
    for (int i = 1; i <= end && !ads; i++) {
      StringBuilder str = new StringBuilder();
      for (int j = parts.length - 1; j >= parts.length - i; j--) {
        if (str.length() > 0) {
          str.insert(0, ".");
        }
        str.insert(0, parts[j]);
      }
      ads = hosts.contains(str.toString());
    }

    return ads;
  }

}
