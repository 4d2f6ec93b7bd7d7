package com.prirovex.laguperpisahansekolah;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

/**
 * Asks a stream's server for its Shoutcast status page, 7.html.
 */
public class ShoutcastTask extends TrackInfoTask<String, ShoutcastInfo> {

    public interface Callback {
        /** Called on the main thread; ShoutcastInfo.empty() where the server has no status. */
        void onResult(ShoutcastInfo info);
    }

    private final Callback callback;

    public ShoutcastTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... streamUris) {
        HttpURLConnection connection = null;
        try {
            URI stream = URI.create(streamUris[0]);
            URL page = new URL(stream.getScheme(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            // Shoutcast servers send the stream itself, not the page, to players
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return ShoutcastInfo.empty();
            }
            // The page is short; read no more than a page's worth of whatever comes
            Reader in = new InputStreamReader(connection.getInputStream(), "ISO-8859-1");
            char[] buf = new char[4096];
            int len = 0;
            for (int n; len < buf.length && (n = in.read(buf, len, buf.length - len)) > 0; ) {
                len += n;
            }
            return ShoutcastInfo.parse(new String(buf, 0, len));
        } catch (Exception e) {
            return ShoutcastInfo.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        callback.onResult(info);
    }
}
