/*
 * Opens a downloaded file with whatever app handles a view intent for it, and returns whether an
 * activity was started. A missing file or a missing handler each shows a toast and passes an error
 * map to AnalyticsTracker.trackEvent before returning false.
 */
package utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.gson.Gson;

import java.io.File;
import java.util.Map;

import brarevo.minecraft.modsforminecraftpe.world.R;

public class FileOpener {

	public static boolean openFile(Context context, String filePath){
		File file = new File(filePath);
		if (file.exists() == false) {
			Toast.makeText(
					context,
					context.getString(R.string.error_install_not_found),
					Toast.LENGTH_LONG).show();
			Gson gson = new Gson();
			String json = "{'error':'not found addon'}";
			// Gson reads the single-quoted JSON leniently into a one-entry map.
			Map<String,String> params = gson.fromJson(json, Map.class);
			AnalyticsTracker.getInstance().trackEvent("Install Re-download",params);
			return false;
		}

		int index = filePath.lastIndexOf(".");
		String extension = filePath.substring(index);

		Intent intent = null;
		// From Android N on, the file is shared through the app's FileProvider content URI, read
		// permission is granted to the receiving app, and no type is set; older versions pass a
		// file URI with a type built from the extension.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			Uri contentUri = FileProvider.getUriForFile(context,
					"brarevo.minecraft.modsforminecraftpe.world.provider", file);
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.setData(contentUri);

		} else {
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file),
					"application/" + extension);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}

		return startIntentSafely(context, intent);
	}

	private static boolean startIntentSafely(Context context, Intent intent){
		try {
			context.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException anfe) {
			Toast.makeText(context,
					context.getString(R.string.error_not_found_mcpe_dir),
					Toast.LENGTH_LONG).show();
			Gson gson = new Gson();
			String json = "{'error':'not found minecraft'}";
			Map<String,String> params = gson.fromJson(json, Map.class);
			AnalyticsTracker.getInstance().trackEvent("Install Failed in List",params);
			return false;
		}
	}
}
