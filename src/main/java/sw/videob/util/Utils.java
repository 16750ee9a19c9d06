package sw.videob.util;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

import sw.videob.R;

public class Utils {

    Utils() {
    }

    /**
     * Returns the length of an AddressFamily in octets
     */
    public static int addressLength(int family) {
	switch (family) {
	case 1:
	    return 4;
	case 2:
	    return 16;
	}
	throw new IllegalArgumentException("unknown address family");
    }

    /*
     * Calculate the unsigned difference between two input.
     */
    public static int unsignedDifference(long input, long another) {
	if (input < 0 || input > 4294967295L)
	    throw new IllegalArgumentException(input + " out of range");
	if (another < 0 || another > 4294967295L)
	    throw new IllegalArgumentException(another + " out of range");
	long diff = input - another;
	if (diff >= 4294967295L)
	    diff -= 4294967296L;
	else if (diff < -4294967295L)
	    diff += 4294967296L;
	return (int) diff;
    }

    /**
     * Returns the AddressFamily of an address.
     */
    public static int addressFamily(InetAddress address) {
	if (address instanceof Inet4Address)
	    return 1;
	if (address instanceof Inet6Address)
	    return 2;
	throw new IllegalArgumentException("unknown address family");
    }

    /**
     * Formats one bit rate into a normalized string. Returns N/A if the
     * bitrate is NaN.
     */
    public static String formatBitrate(double bitrate) {
	if (Double.isNaN(bitrate))
	    return "N/A";
	String str = "";
	double rate = bitrate;
	if (bitrate / 1000.0 / 100.0 > 1.0) {
	    str = str + "M";
	    rate = bitrate / 1000.0 / 1000.0;
	} else {
	    str = str + "K";
	    rate = bitrate / 1000.0;
	}
	str = str + "bps";
	if (bitrate / 1000.0 / 100.0 > 1.0)
	    return String.format("%.1f %s", rate, str);
	if (bitrate / 1000.0 > 1.0)
	    return String.format("%.0f %s", rate, str);
	else
	    return String.format("%.1f %s", rate, str);
    }

    /**
     * Formats size in bytes without decimals, where size is followed by B,
     * KB, MB or GB.
     */
    public static String formatSize(double size) {
	double d = size;
	if (Double.isNaN(d))
	    return "N/A";
	String unit;
	// A unit is chosen only when the value is strictly greater than it, so 1024 gives "1024 B".
	// Rounding is half-up, so 1536 gives "2 KB".
	if (d / 1024D / 1024D / 1024D > 1) {
	    unit = "GB";
	    d = size / 1024.0 / 1024.0 / 1024.0;
	} else if (d / 1024D / 1024D > 1) {
	    unit = "MB";
	    d = size / 1024.0 / 1024.0;
	} else if (d / 1024D > 1) {
	    unit = "KB";
	    d = size / 1024.0;
	} else {
	    unit = "B";
	}
	return String.format("%.0f %s", d, unit);
    }

    /**
     * Formats a duration into minutes and seconds.
     */
    static public String formatDuration(long durationMillis) {
	// Minutes are not capped at 59, so 3,600,000 ms gives "60:00". 125,000 ms gives "02:05".
	long minutes = durationMillis / 1000 / 60;
	long seconds = durationMillis / 1000 % 60;
	return String.format("%02d:%02d", minutes, seconds);
    }

    /**
     * Formats one IPv4 address into string.
     */
    public static String formatIPv4(byte address[]) {
	// The & 255 turns signed bytes into 0..255. Only the first four bytes are read, and a shorter
	// array throws.
	return new StringBuffer().append(address[0] & 255).append(".").append(
		address[1] & 255).append(".").append(address[2] & 255)
		.append(".").append(address[3] & 255).toString();
    }

    /**
     * Correct address to the boundary according to mask length.
     */
    public static InetAddress truncate(InetAddress address, int maskLength) {
	// Checks if maskLength is out of range.
	int family = addressFamily(address);
	// The address length is in bits: 32 for IPv4 and 128 for IPv6.
	int addrLength = addressLength(family) << 3;
	if (maskLength < 0
		|| (maskLength != 0 && (maskLength > addrLength | maskLength < 0)))
	    throw new IllegalArgumentException("invalid mask length");
	// Returns the original address when length equals address length.
	if (maskLength == addrLength)
	    return address;
	byte addr[] = address.getAddress();
	// Sets all bytes after the boundary byte to 0
	int prefixLength = maskLength / 8 + 1;
	for (int i = prefixLength; i < addr.length; i++)
	    addr[i] = 0;
	int diff = maskLength % 8;
	int mask = 0;
	// Keeps only the leading prefix bits of the boundary byte
	for (int i = 0; i < diff; i++)
	    mask |= 1 << 7 - i;
	addr[maskLength / 8] = (byte) (mask & addr[maskLength / 8]);
	// get corrected address
	InetAddress correctedAddr = null;
	try {
	    correctedAddr = InetAddress.getByAddress(addr);
	} catch (UnknownHostException e) {
	    throw new IllegalArgumentException("invalid address");
	}
	return correctedAddr;
    }

    /**
     * Enables verbose logging on the classes listed in the verbose_logging
     * asset.
     */
    static public void enableVerboseLogging(Context context) {
	// The asset lists one fully qualified class name per line. A line that fails is logged and
	// skipped, and a missing asset only logs.
	InputStream is = null;
	try {
	    is = context.getAssets().open("verbose_logging");
	    BufferedReader r = new BufferedReader(new InputStreamReader(is));
	    String className;
	    while ((className = r.readLine()) != null) {
		try {
		    Class<?> c = Class.forName(className);
		    Field f = c.getField("mVerboseLogging");
		    // The field must be public and static, since null is passed as the instance. Other
		    // cases end up in the generic catch.
		    f.set(null, true);
		} catch (ClassNotFoundException e) {
		    Log.d("VerboseLogging", "Unable to find class " + className);
		} catch (Exception e) {
		    Log.d("VerboseLogging", "Class " + className
			    + " doesn't support verbose logging");
		}
	    }
	} catch (IOException e) {
	    Log.d("VerboseLogging", "No verbose logging: " + e.getMessage());
	} finally {
	    if (is != null) {
		try {
		    is.close();
		} catch (IOException e) {
		    // Nothing to do on close.
		}
	    }
	}
    }

    /**
     * Show a Toast with a customized view containing a text message.
     */
    static public void showToast(Context context, String msg, int duration,
	    int gravity) {
	final LayoutInflater layoutInflater = (LayoutInflater) context
		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	final View view = layoutInflater
		.inflate(R.layout.custom_toast, null);

	TextView textView = (TextView) view.findViewById(R.id.toast_text);
	textView.setText(msg);

	Toast toast = new Toast(context);
	toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 0);
	toast.setMargin(0, 0);
	toast.setDuration(duration);
	toast.setView(view);
	// This later call replaces the earlier gravity, so the caller's gravity with zero offsets
	// takes effect.
	toast.setGravity(gravity, 0, 0);
	toast.show();
    }

    /**
     * Returns true unless the uri uses the http, https or microcast scheme.
     */
    public static boolean hasUnsupportedScheme(Uri uri) {
	// A null uri or one without a scheme returns true. The scheme match is case-sensitive, so
	// "HTTP" also returns true.
	return uri == null
		|| uri.getScheme() == null
		|| !(uri.getScheme().equals("http")
			|| uri.getScheme().equals("https") || uri.getScheme()
			.equals("microcast"));
    }

    /**
     * Formats a size with a K, M or G suffix.
     */
    public static CharSequence formatSizeShort(long size) {
	String tag = "";
	double targetUnite = 0;
	double d = size;

	if (Double.isNaN(d)) {
	    return "N/A";
	} else if ((d / 102.4 / 1024.0 / 1024.0) > 1) {
	    tag = "G";
	    targetUnite = size / 1024.0 / 1024.0 / 1024.0;
	} else if ((d / 1024.0 / 1024.0) > 1) {
	    tag = "M";
	    targetUnite = size / 1024.0 / 1024.0;
	} else if ((d / 1024.0) > 1) {
	    tag = "K";
	    targetUnite = size / 1024.0;
	} else {
	    targetUnite = d;
	}

	String after = "";
	if ((d / 102.4 / 1024.0 / 1024.0) > 1) {
	    after = ".1f";

	} else {
	    after = ".0f";
	}
	// No space is put between the number and the suffix.
	return String.format("%" + after + "%s", targetUnite, tag);
    }

    /**
     * Returns the bytes as upper-case hex digits.
     */
    public static String toHex(byte[] buf) {
	ByteArrayOutputStream s = new ByteArrayOutputStream();
	char[] hex = "0123456789ABCDEF".toCharArray();
	for (int i = 0; i < buf.length; i++) {
	    int count = buf[i] & 0xff;
	    // Each nibble is 0..15, so it always indexes the table. An empty array gives "".
	    s.write(hex[count >> 4]);
	    s.write(hex[count & 0xf]);
	}
	return new String(s.toByteArray());
    }

    /**
     * Returns the binary unit prefix that fits the value.
     */
    public static String unitPrefix(long value) {

	if (value < 1024)
	    return "";
	else if (value < 1024 * 1024)
	    return "K";
	else if (value < 1024 * 1024 * 1024)
	    return "M";
	else if (value < 1024L * 1024 * 1024 * 1024)
	    return "G";
	else
	    return "T";
    }

    /**
     * Returns the value scaled to the unit chosen by unitPrefix(long).
     */
    public static double scaleToUnit(long value) {
	// The thresholds match unitPrefix(long), so 1536 gives 1.5 with "K".
	if (value < 1024)
	    return value;
	else if (value < 1024 * 1024)
	    return value / 1024.0;
	else {
	    if (value < 1024 * 1024 * 1024)
		return value / 1024.0 / 1024;
	    else if (value < 1024L * 1024 * 1024 * 1024)
		return value / 1024.0 / 1024 / 1024;
	    else
		return value / 1024.0 / 1024 / 1024 / 1024;
	}
    }
}
