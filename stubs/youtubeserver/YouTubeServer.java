// Replacement for the YouTube Data API server, which can't be reached here: it serves the one call
// that YoutubeUploader makes, a multipart video insert, on 127.0.0.1.
package youtubeserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

public class YouTubeServer implements HttpHandler
{
    /** A video that was inserted: its metadata as sent, with the id given to it, and its bytes. */
    public static class Upload
    {
        public final JSONObject video;
        public final byte[] media;

        Upload(JSONObject video, byte[] media)
        {
            this.video = video;
            this.media = media;
        }
    }

    private static final List<String> PRIVACY_STATUSES = Arrays.asList("private", "public", "unlisted");

    public final List<Upload> uploads = new CopyOnWriteArrayList<Upload>();
    private final HttpServer server;

    public YouTubeServer() throws IOException
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/upload/youtube/v3/videos", this);
        server.start();
    }

    /** The root URL to give the client, ending in a slash. */
    public String rootUrl()
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop()
    {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException
    {
        try
        {
            String query = exchange.getRequestURI().getQuery();
            if (!"POST".equals(exchange.getRequestMethod()) || query == null || !query.contains("uploadType=multipart"))
            {
                respond(exchange, 400, error(400, "Only multipart video inserts are served"));
                return;
            }
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            // Any bearer token is accepted, unlike the YouTube Data API, which rejects tokens that
            // are invalid or expired.
            if (authorization == null || !authorization.startsWith("Bearer "))
            {
                respond(exchange, 401, error(401, "Login Required"));
                return;
            }

            InputStream in = exchange.getRequestBody();
            if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding")))
            {
                in = new GZIPInputStream(in);
            }
            byte[][] parts = multipartBodies(in.readAllBytes(), boundary(exchange.getRequestHeaders().getFirst("Content-Type")));
            if (parts.length != 2)
            {
                respond(exchange, 400, error(400, "Expected metadata and media"));
                return;
            }

            JSONObject video = new JSONObject(new String(parts[0], StandardCharsets.UTF_8));
            JSONObject status = video.optJSONObject("status");
            if (status == null || !PRIVACY_STATUSES.contains(status.optString("privacyStatus")))
            {
                respond(exchange, 400, error(400, "Invalid privacy status"));
                return;
            }

            // Ids count up from video1, unlike YouTube's opaque ids, and the reply is the sent
            // metadata plus this id, not the fuller resource YouTube returns.
            video.put("id", "video" + (uploads.size() + 1));
            uploads.add(new Upload(video, parts[1]));
            respond(exchange, 200, video.toString());
        }
        catch (JSONException e)
        {
            respond(exchange, 400, error(400, "Invalid metadata: " + e.getMessage()));
        }
    }

    private static String boundary(String contentType)
    {
        String boundary = contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
        int end = boundary.indexOf(';');
        if (end >= 0)
        {
            boundary = boundary.substring(0, end);
        }
        return boundary.trim().replace("\"", "");
    }

    /** The bodies of a multipart body's parts, without their headers. */
    private static byte[][] multipartBodies(byte[] body, String boundary)
    {
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.US_ASCII);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.US_ASCII);
        byte[] all = new byte[body.length + 2];
        all[0] = '\r';
        all[1] = '\n';
        System.arraycopy(body, 0, all, 2, body.length);

        List<byte[]> parts = new ArrayList<byte[]>();
        int start = indexOf(all, delimiter, 0);
        while (start >= 0)
        {
            int partStart = start + delimiter.length;
            int next = indexOf(all, delimiter, partStart);
            if (next < 0 || all[partStart] == '-')
            {
                break;
            }
            int contentStart = indexOf(all, headerEnd, partStart) + headerEnd.length;
            parts.add(Arrays.copyOfRange(all, contentStart, next));
            start = next;
        }
        return parts.toArray(new byte[0][]);
    }

    private static int indexOf(byte[] data, byte[] pattern, int from)
    {
        for (int i = from; i <= data.length - pattern.length; i++)
        {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j])
            {
                j++;
            }
            if (j == pattern.length)
            {
                return i;
            }
        }
        return -1;
    }

    private static String error(int code, String message)
    {
        return "{\"error\":{\"code\":" + code + ",\"message\":" + JSONObject.quote(message) + "}}";
    }

    private static void respond(HttpExchange exchange, int code, String json) throws IOException
    {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }
}
