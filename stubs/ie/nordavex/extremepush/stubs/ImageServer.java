// Stand-in for the image hosts that push messages link to (icon, picture): GET /<width>x<height>.png answers a PNG
// of that size, drawn on request; anything else is 404.
package ie.nordavex.extremepush.stubs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public final class ImageServer {
    private static final Pattern PATH = Pattern.compile("/(\\d+)x(\\d+)\\.png");
    private final MockWebServer server = new MockWebServer();

    public static ImageServer start() throws IOException {
        final ImageServer s = new ImageServer();
        s.server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return s.answer(request);
            }
        });
        s.server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        return s;
    }

    public String url(int width, int height) {
        return server.url("/" + width + "x" + height + ".png").toString();
    }

    private MockResponse answer(RecordedRequest request) {
        Matcher m = PATH.matcher(request.getPath());
        if (!"GET".equals(request.getMethod()) || !m.matches()) return new MockResponse().setResponseCode(404);
        BufferedImage image = new BufferedImage(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            return new MockResponse().setResponseCode(500);
        }
        return new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(png.toByteArray()));
    }

    public void shutdown() throws IOException {
        server.shutdown();
    }
}
