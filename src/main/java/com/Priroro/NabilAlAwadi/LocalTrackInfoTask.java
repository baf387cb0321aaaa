package com.Priroro.NabilAlAwadi;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the statistics of the stream server that serves a live stream, from the server's status
 * page /7.html, and hands them to a StreamStatsListener.
 */
final class LocalTrackInfoTask extends TrackInfoTask<String, StreamMetadata>
{

    /**
     * Receives the statistics on the UI thread.
     */
    interface StreamStatsListener
    {

        /**
         * @param metadata the server's statistics, or StreamMetadata.empty() when there are none
         */
        void onStreamStats(StreamMetadata metadata);

    }

    /**
     * Applies separately to connecting and to each read, so a slow server can take longer in all.
     */
    private static final int TIMEOUT_MS = 10000;

    private final StreamStatsListener listener;

    LocalTrackInfoTask(StreamStatsListener listener)
    {
        this.listener = listener;
    }

    /**
     * @param url the stream's URL; only its protocol, host and port are used
     * @return the statistics, or StreamMetadata.empty() when the page cannot be had or read
     */
    @Override
    protected StreamMetadata doInBackground(String... url)
    {
        HttpURLConnection connection = null;
        try
        {
            URL stream = new URL(url[0]);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // The server sends the audio stream instead of the page to agents other than browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
            // Anything but 200, including a redirect, gives empty statistics.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                return StreamMetadata.empty();
            }

            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) != -1)
            {
                bytes.write(buffer, 0, n);
            }
            in.close();
            // Decoded as UTF-8 whatever charset the server declares.
            String html = bytes.toString("UTF-8");

            // The body holds CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,
            // UNIQUELISTENERS,BITRATE,SONGTITLE; the song title may itself hold commas.
            int start = html.indexOf("<body>");
            // The end tag is searched only after the body tag.
            int end = html.indexOf("</body>", start);
            if (start < 0 || end < 0)
            {
                return StreamMetadata.empty();
            }
            // Adding 6 skips "<body>". The limit of 7 keeps commas in the title, so
            // "5,1,9,100,4,128,A, B" gives the title "A, B".
            String[] parts = html.substring(start + 6, end).split(",", 7);
            // Fewer than six fields, or a field that is not a number, throws and is caught below
            // as empty statistics.
            return new StreamMetadata(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()),
                    Integer.parseInt(parts[2].trim()), Integer.parseInt(parts[3].trim()),
                    Integer.parseInt(parts[4].trim()), Integer.parseInt(parts[5].trim()),
                    parts.length > 6 ? parts[6] : "");
        }
        catch (Exception e)
        {
            // Not a server with this status page, unreachable, or a page in another format.
            return StreamMetadata.empty();
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata)
    {
        // Never called with null; a failure arrives as StreamMetadata.empty().
        listener.onStreamStats(metadata);
    }

}
