/*
 * Fetches the stream server's status page on a background thread, splits it into six numbers and a
 * song title, and passes a status code and the result to a PlaybackListener on the main thread.
 * doInBackground stores the url and the code in fields that onPostExecute reads. The code moves
 * from NO_PAGE to BAD_PAGE once the page has arrived, and to 200 only when every field parses, so
 * each early return reports how far the lookup got.
 */
package syvito.somali;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks up the station status of a live stream. The stream's server publishes it on the
 * shoutcast-style page "7.html" at its root (e.g. http://host:8000/stream gives
 * http://host:8000/7.html), whose body reads "current listeners,status,peak,max,unique
 * listeners,bitrate,song title".
 */
class HtmlInfoLoader extends ItemTask<String, TrackResult> {

    /**
     * The status page could not be fetched: bad url, no connection or an HTTP error.
     */
    static final int NO_PAGE = -1;
    /**
     * The status page came, but not in the expected form.
     */
    static final int BAD_PAGE = -3;

    private final PlaybackListener listener;
    private String url;
    private int code;

    HtmlInfoLoader(PlaybackListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackResult doInBackground(String... urls) {
        url = urls[0];
        code = NO_PAGE;
        String page;
        try {
            URL streamUrl = new URL(url);
            // Only the path is replaced. For a url without a port, getPort is -1, which the URL
            // constructor takes as the protocol's default port.
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) statusUrl.openConnection();
            try {
                // Any status other than 200, redirects included, is reported as NO_PAGE rather
                // than as its own code.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return TrackResult.empty();
                }
                page = read(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return TrackResult.empty();
        }

        code = BAD_PAGE;
        // fromHtml removes any markup around the line. The limit of 7 keeps commas inside the
        // title, so "3,1,10,100,5,128,Artist, Song" gives "Artist, Song" as the seventh field.
        String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        if (fields.length < 7) {
            return TrackResult.empty();
        }
        TrackResult result = new TrackResult(fields[6].trim());
        try {
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.status = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return TrackResult.empty();
        }
        code = HttpURLConnection.HTTP_OK;
        return result;
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                page.write(buffer, 0, count);
            }
            return page.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    @Override
    protected void onPostExecute(TrackResult result) {
        listener.onResponse(url, code);
        listener.onTrackResult(result);
    }
}
