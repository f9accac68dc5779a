package com.cynelia.antidogbarking;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's status from the page /7.html of its server: listeners, status, bitrate
 * and the current song.
 */
public final class StreamInfoTask extends InfoTask<String> {

	public interface Listener {
		void onInfoLoaded(PlaylistResult result);

		void onInfoFailed();
	}

	/** The page is a single short line; a server that sends more is not sending that page. */
	private static final int MAX_PAGE_CHARS = 16384;

	private final Listener listener;
	private PlaylistResult result;

	StreamInfoTask(Listener listener) {
		// It reports a PlaylistResult to its own listener, not tags.
		super(null);
		this.listener = listener;
	}

	@Override
	boolean load(String streamUrl) throws Exception {
		URL stream = new URL(streamUrl);
		URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
		HttpURLConnection connection = (HttpURLConnection)page.openConnection();
		try {
			// Ten seconds each way, so an unreachable server fails instead of holding the task.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			// Servers send the stream itself instead of the page to clients that are not browsers.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			if ( connection.getResponseCode() != HttpURLConnection.HTTP_OK ) {
				return false;
			}
			StringBuilder body = new StringBuilder();
			Reader reader = new InputStreamReader(connection.getInputStream(),
					StandardCharsets.UTF_8);
			try {
				char[] buffer = new char[1024];
				int n;
				// Stops once the limit is reached. The last read may pass it by up to 1023 chars.
				while ( body.length() < MAX_PAGE_CHARS && (n = reader.read(buffer)) != -1 ) {
					body.append(buffer, 0, n);
				}
			} finally {
				reader.close();
			}
			// Tags are stripped first, so "<body>1,1,...</body>" parses as the bare line. A null
			// parse makes load return false.
			result = PlaylistResult.parse(body.toString().replaceAll("<[^>]*>", ""));
			return result != null;
		} finally {
			connection.disconnect();
		}
	}

	@Override
	void onLoaded() {
		listener.onInfoLoaded(result);
	}

	@Override
	void onFailed() {
		listener.onInfoFailed();
	}
}
