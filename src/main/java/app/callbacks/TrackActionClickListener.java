/*
 * Click handler for the two actions of the track detail screen. Mode 0 opens a confirmation dialog
 * whose delete button carries an ActionClickListener in mode 2; every other mode shares the
 * track's GPX file. Sharing turns a file-scheme URI into a content URI under the app's
 * FileProvider authority, so the receiving app can be granted read access to it, and sends it
 * through a chooser; URIs with any other scheme are shared unchanged.
 */
package app.callbacks;

import android.content.ContentResolver;
import android.content.Intent;
import alert.DialogParams;
import dialogs.DialogBuilder;
import android.net.Uri;
import android.view.View;

import androidx.core.content.FileProvider;

import com.talterel.ppa.R;
import com.talterel.ppa.activity.TrackDetailActivity;
import com.talterel.ppa.entity.Track;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Objects;

public final class TrackActionClickListener implements View.OnClickListener {
	public final int mode;
	public final TrackDetailActivity activity;

	public TrackActionClickListener(TrackDetailActivity activity, int mode) {
		this.mode = mode;
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		TrackDetailActivity a = this.activity;
		switch (this.mode) {
			// Ask for confirmation before deleting the track
			case 0 -> {
				DialogBuilder builder = new DialogBuilder(a);
				DialogParams params = builder.params;
				params.title = params.context.getText(R.string.delete_track_title);
				params.message = params.context.getText(R.string.delete_track_message);
				builder.setPositiveButton(R.string.action_delete, new ActionClickListener(2, a));
				params.negativeButtonText = params.context.getText(R.string.action_cancel);
				params.negativeButtonListener = null;
				builder.create().show();
			}
			// Share the track's GPX file
			default -> {
				Track track = a.track;
				// Nothing happens when there is no track or no stored file URI.
				if (track != null && track.getFileUriString() != null) {
					Uri fileUri = Uri.parse(track.getFileUriString());
					Uri contentUri = null;
					if (fileUri != null) {
						if (Objects.equals(fileUri.getScheme(), ContentResolver.SCHEME_FILE)) {
							String path = fileUri.getPath();
							if (path != null) {
								// Map the file path to a content URI under the longest matching provider root
								File file = new File(path);
								// The strategy's roots map each configured root name to a
								// directory; the chosen name becomes the first segment of the
								// content path.
								FileProvider.SimplePathStrategy pathStrategy = FileProvider.getPathStrategy(a, "com.talterel.ppa.provider");
								String canonicalFilePath;
								try {
									// The canonical form resolves symbolic links and '..' so the
									// prefix test against the roots is made on the real location.
									canonicalFilePath = file.getCanonicalPath();
								} catch (IOException e) {
									// These exceptions are not caught here, so they escape
									// onClick.
									throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
								}
								Map.Entry<String, File> bestRootEntry = null;
								for (Map.Entry<String, File> entry : pathStrategy.mRoots.entrySet()) {
									String rootPath = entry.getValue().getPath();
									// When roots nest, the longest containing path wins, giving
									// the most specific root.
									if (FileProvider.SimplePathStrategy.belongsToRoot(canonicalFilePath, rootPath) && (bestRootEntry == null || rootPath.length() > bestRootEntry.getValue().getPath().length())) {
										bestRootEntry = entry;
									}
								}
								if (bestRootEntry == null) {
									throw new IllegalArgumentException("Failed to find configured root that contains " + canonicalFilePath);
								} else {
									String rootPath = bestRootEntry.getValue().getPath();
									String relPath;
									// Strip the root and its separator: for root
									// /data/files/tracks and file /data/files/tracks/run 1.gpx the
									// relative path is run 1.gpx, whether or not the root ends in
									// a slash.
									if (rootPath.endsWith("/")) {
										relPath = canonicalFilePath.substring(rootPath.length());
									} else {
										relPath = canonicalFilePath.substring(rootPath.length() + 1);
									}
									String encodedRoot = Uri.encode(bestRootEntry.getKey());
									// Slashes stay literal so subfolders remain path segments;
									// with root name tracks the encoded path becomes
									// tracks/run%201.gpx.
									String encodedRelPath = Uri.encode(relPath, "/");
									String encPath = encodedRoot + "/" + encodedRelPath;
									Uri.Builder uriBuilder = new Uri.Builder()
											.scheme(ContentResolver.SCHEME_CONTENT)
											.authority(pathStrategy.mAuthority)
											.encodedPath(encPath);
									contentUri = uriBuilder.build();
								}
							}
						} else {
							contentUri = fileUri;
						}
					}
					if (contentUri != null) {
						Intent shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("application/gpx+xml");
						shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
						// The receiving app may read the content URI.
						shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						a.startActivity(Intent.createChooser(shareIntent, a.getString(R.string.chooser_share)));
					}
				}
			}
		}
	}
}
