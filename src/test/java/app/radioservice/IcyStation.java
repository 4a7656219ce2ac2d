package app.radioservice;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Duration;
import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A Shoutcast-style station on loopback for the tests: MP3 frames (MPEG 1 layer III, 128 kbit/s,
 * 44.1 kHz, silent payload) with a StreamTitle metadata block every METAINT bytes. It sends only
 * the blocks that the test lets it, so that a title changes when the test says.
 */
public class IcyStation implements AutoCloseable {

    public static final String NAME = "Test FM";
    /** What BASS_ChannelIsActive answers. */
    public static final int STOPPED = 0, PLAYING = 1, PAUSED = 3;
    static final int METAINT = 8192;
    static final int FRAME = 417;

    private final HttpServer server;
    private final Semaphore blocks = new Semaphore(0);
    private final ByteArrayOutputStream audio = new ByteArrayOutputStream();
    private volatile String title;
    private volatile boolean ended;

    public IcyStation(String title, int blocks) throws IOException {
        this(title, blocks, null);
    }

    /** A station that speaks TLS with this context's certificate. */
    public IcyStation(String title, int blocks, SSLContext tls) throws IOException {
        this.title = title;
        this.blocks.release(blocks);
        if (tls == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } else {
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            ((HttpsServer) server).setHttpsConfigurator(new HttpsConfigurator(tls));
        }
        server.createContext("/stream", exchange -> {
            exchange.getResponseHeaders().add("icy-name", NAME);
            exchange.getResponseHeaders().add("icy-metaint", String.valueOf(METAINT));
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 0);
            byte[] stream = mp3Frames(2000);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int at = 0; !ended; at = (at + METAINT) % (stream.length - METAINT)) {
                    if (!this.blocks.tryAcquire(50, java.util.concurrent.TimeUnit.MILLISECONDS)) {
                        continue;
                    }
                    out.write(stream, at, METAINT);
                    synchronized (audio) {
                        audio.write(stream, at, METAINT);
                    }
                    byte[] meta = ("StreamTitle='" + this.title + "';").getBytes(StandardCharsets.ISO_8859_1);
                    int length = (meta.length + 15) / 16;
                    out.write(length);
                    out.write(meta);
                    out.write(new byte[length * 16 - meta.length]);
                    out.flush();
                }
            } catch (InterruptedException | IOException e) {
                // the listener went away
            }
        });
        server.start();
    }

    public String url() {
        return (server instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    /** A new certificate for 127.0.0.1, made by keytool, which the default context trusts from now on. */
    public static SSLContext trustedCertificate(File folder) throws Exception {
        File store = new File(folder, "station.p12");
        char[] password = "station".toCharArray();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", store.getPath(), "-storepass", "station", "-alias", "station", "-keyalg", "RSA",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1").inheritIO().start();
        assertTrue(keytool.waitFor() == 0);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        SSLContext.setDefault(tls);
        return tls;
    }

    /** Sends more blocks, with this title from now on. */
    public void send(String title, int blocks) {
        this.title = title;
        this.blocks.release(blocks);
    }

    /** The audio bytes sent so far, without the metadata. */
    public String audio() {
        synchronized (audio) {
            return new String(audio.toByteArray(), StandardCharsets.ISO_8859_1);
        }
    }

    /** Ends the stream: the server closes the connection. */
    public void end() {
        ended = true;
    }

    @Override
    public void close() {
        ended = true;
        server.stop(0);
    }

    /** MP3 frames with silent payloads: 1152 samples each at 44100 Hz. */
    public static byte[] mp3Frames(int count) {
        byte[] data = new byte[count * FRAME];
        for (int i = 0; i < count; i++) {
            data[i * FRAME] = (byte) 0xFF;
            data[i * FRAME + 1] = (byte) 0xFB;
            data[i * FRAME + 2] = (byte) 0x90;
        }
        return data;
    }

    /** Runs the main looper, as the device would, until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }
}
