/*
 * Stand-in for the BASS audio library (com.un4seen.bass.BASS), a native library that no registry
 * serves; only the members that the app calls are here. It sounds nothing and decodes nothing, as
 * that is the device's part. The rest it does for real: it connects to ICY and HTTP streams, plain
 * or over TLS, hands their header, audio bytes and metadata to the app, reads files, and runs
 * each channel's clock at the byte rate that the first MP3 or ADTS frame header gives.
 */
package com.un4seen.bass;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

public class BASS {

    public static final int BASS_POS_BYTE = 0;

    public static final int BASS_FILEPOS_CURRENT = 0;
    public static final int BASS_FILEPOS_END = 2;
    public static final int BASS_FILEPOS_CONNECTED = 4;
    public static final int BASS_FILEPOS_BUFFER = 5;

    public static final int BASS_STREAM_BLOCK = 0x1;
    public static final int BASS_STREAM_STATUS = 0x2;
    public static final int BASS_STREAM_AUTOFREE = 0x4;

    public static final int BASS_SYNC_END = 1;
    public static final int BASS_SYNC_META = 2;
    public static final int BASS_SYNC_OGG_CHANGE = 3;

    public static final int BASS_TAG_ICY = 1;
    public static final int BASS_TAG_HTTP = 2;
    public static final int BASS_TAG_META = 3;
    public static final int BASS_TAG_OGG = 4;

    private static final int BASS_ACTIVE_STOPPED = 0;
    public static final int BASS_ACTIVE_PLAYING = 1;
    private static final int BASS_ACTIVE_PAUSED = 3;

    /** ctype of an AAC stream, the value that the app checks; any other is MP3 here. */
    static final int CTYPE_AAC = 68352;
    static final int CTYPE_MP3 = 68357;

    /** Size of a live stream's download buffer, in bytes. */
    static final int NET_BUFFER = 64 * 1024;

    private static final int[] MPEG1_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] MPEG2_KBPS = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
    private static final int[] ADTS_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050,
            16000, 12000, 11025, 8000, 7350};

    public interface SYNCPROC {
        void SYNCPROC(int handle, int channel, int data, Object user);
    }

    public interface DOWNLOADPROC {
        void DOWNLOADPROC(ByteBuffer buffer, int length, Object user);
    }

    public static class BASS_CHANNELINFO {
        public int ctype;
    }

    private static final Map<Integer, Channel> channels = new ConcurrentHashMap<>();
    private static final AtomicInteger handles = new AtomicInteger();
    private static volatile boolean outputPaused;

    /**
     * Ignores device, frequency and flags, opens no output device and always returns true, unlike
     * BASS, where initializing the device can fail.
     */
    public static boolean BASS_Init(int device, int freq, int flags) {
        outputPaused = false;
        return true;
    }

    public static boolean BASS_Free() {
        for (Channel channel : channels.values()) {
            channel.free();
        }
        outputPaused = false;
        return true;
    }

    /**
     * Loads nothing; 0 is the value BASS returns when a plugin fails to load.
     */
    public static int BASS_PluginLoad(String file, int flags) {
        return 0; // AAC is known here without a plugin
    }

    /**
     * Ignores both option and value and returns true, whereas BASS applies the setting.
     */
    public static boolean BASS_SetConfig(int option, int value) {
        return true;
    }

    /** Pauses the output, and with it every channel. */
    public static boolean BASS_Pause() {
        return setOutputPaused(true);
    }

    /** Restarts the output. */
    public static boolean BASS_Start() {
        return setOutputPaused(false);
    }

    /** Keeps each channel's position where it is now, from which its clock goes on or waits. */
    private static boolean setOutputPaused(boolean paused) {
        for (Channel channel : channels.values()) {
            channel.freeze();
        }
        outputPaused = paused;
        return true;
    }

    public static int BASS_StreamCreateFile(String file, long offset, long length, int flags) {
        try {
            // offset and length are ignored and the whole file is read from its start, unlike
            // BASS, which begins the stream at offset and ends it after length bytes when length
            // is not 0.
            RandomAccessFile in = new RandomAccessFile(file, "r");
            byte[] head = new byte[(int) Math.min(in.length(), NET_BUFFER)];
            in.readFully(head);
            Channel channel = new Channel(flags);
            channel.file = in;
            channel.length = in.length();
            channel.downloaded = channel.length;
            if (!channel.readFormat(head, head.length)) {
                in.close();
                return 0;
            }
            return channel.open();
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * Connects to an http or https address (checking its certificate and host with the default
     * TLS context), asking for ICY metadata; 0 where it can't connect or the answer isn't 200. A
     * download thread then reads the body.
     */
    public static int BASS_StreamCreateURL(String url, int offset, int flags, DOWNLOADPROC proc, Object user) {
        // offset is ignored and the request always asks for the whole stream, unlike BASS, which
        // starts the download at that offset.
        Channel channel = new Channel(flags);
        try {
            URI uri = new URI(url);
            String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
            if (uri.getRawQuery() != null) {
                path += "?" + uri.getRawQuery();
            }
            boolean secure = "https".equalsIgnoreCase(uri.getScheme());
            int port = uri.getPort() < 0 ? (secure ? 443 : 80) : uri.getPort();
            Socket socket = new Socket();
            channel.socket = socket;
            socket.connect(new InetSocketAddress(uri.getHost(), port), 5000);
            if (secure) {
                SSLSocket tls = (SSLSocket) SSLContext.getDefault().getSocketFactory().createSocket(socket, uri.getHost(), port, true);
                SSLParameters parameters = tls.getSSLParameters();
                parameters.setEndpointIdentificationAlgorithm("HTTPS");
                tls.setSSLParameters(parameters);
                socket = tls;
                channel.socket = socket;
            }
            socket.setSoTimeout(10000);
            OutputStream out = socket.getOutputStream();
            out.write(("GET " + path + " HTTP/1.0\r\nHost: " + uri.getHost() + "\r\nIcy-MetaData: 1\r\n\r\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            InputStream in = socket.getInputStream();
            String status = readLine(in);
            String[] parts = status.split(" ");
            if (parts.length < 2 || !parts[1].equals("200")) {
                socket.close();
                return 0;
            }
            List<String> headers = new ArrayList<>();
            StringBuilder block = new StringBuilder(status).append('\0');
            int metaint = 0;
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                headers.add(line);
                block.append(line).append('\0');
                if (line.regionMatches(true, 0, "icy-metaint:", 0, 12)) {
                    metaint = Integer.parseInt(line.substring(12).trim());
                } else if (line.regionMatches(true, 0, "content-type:", 0, 13) && line.toLowerCase().contains("aac")) {
                    channel.ctype = CTYPE_AAC;
                }
            }
            String[] tags = headers.toArray(new String[0]);
            if (status.startsWith("ICY")) {
                channel.icyTags = tags;
            } else {
                channel.httpTags = tags;
            }
            socket.setSoTimeout(0);
            channel.connected = true;
            final int handle = channel.open();
            final byte[] header = block.append('\0').toString().getBytes(StandardCharsets.ISO_8859_1);
            final int interval = metaint;
            channel.thread = new Thread(() -> channel.download(in, interval,
                    (flags & BASS_STREAM_STATUS) != 0 ? header : null, proc, user), "BASS download " + handle);
            channel.thread.setDaemon(true);
            channel.thread.start();
            return handle;
        } catch (Exception e) {
            channel.free();
            return 0;
        }
    }

    public static boolean BASS_StreamFree(int handle) {
        Channel channel = channels.get(handle);
        if (channel == null) {
            return false;
        }
        channel.free();
        return true;
    }

    public static long BASS_StreamGetFilePosition(int handle, int mode) {
        Channel channel = channels.get(handle);
        if (channel == null) {
            return -1;
        }
        boolean live = channel.file == null;
        switch (mode) {
            case BASS_FILEPOS_CURRENT:
                return channel.position();
            case BASS_FILEPOS_END:
                return live ? NET_BUFFER : channel.length;
            case BASS_FILEPOS_BUFFER:
                return live ? Math.min(channel.downloaded - channel.position(), NET_BUFFER) : channel.length;
            case BASS_FILEPOS_CONNECTED:
                return live && !channel.connected ? 0 : 1;
            default:
                return -1;
        }
    }

    public static boolean BASS_ChannelGetInfo(int handle, BASS_CHANNELINFO info) {
        Channel channel = channels.get(handle);
        if (channel == null) {
            return false;
        }
        info.ctype = channel.ctype;
        return true;
    }

    public static Object BASS_ChannelGetTags(int handle, int tags) {
        Channel channel = channels.get(handle);
        if (channel == null) {
            return null;
        }
        switch (tags) {
            case BASS_TAG_ICY:
                return channel.icyTags;
            case BASS_TAG_HTTP:
                return channel.httpTags;
            case BASS_TAG_META:
                return channel.meta;
            default:
                return null;
        }
    }

    public static int BASS_ChannelSetSync(int handle, int type, long param, SYNCPROC proc, Object user) {
        Channel channel = channels.get(handle);
        if (channel == null) {
            return 0;
        }
        int sync = handles.incrementAndGet();
        channel.syncs.add(new Object[]{type, sync, proc, user});
        return sync;
    }

    public static boolean BASS_ChannelPlay(int handle, boolean restart) {
        Channel channel = channels.get(handle);
        if (channel == null) {
            return false;
        }
        channel.play(restart);
        return true;
    }

    public static int BASS_ChannelIsActive(int handle) {
        Channel channel = channels.get(handle);
        // Reports only stopped, playing or paused; BASS also reports stalled when playback is
        // waiting for data, which never happens here.
        if (channel == null || !channel.playing) {
            return BASS_ACTIVE_STOPPED;
        }
        return outputPaused ? BASS_ACTIVE_PAUSED : BASS_ACTIVE_PLAYING;
    }

    public static long BASS_ChannelGetLength(int handle, int mode) {
        Channel channel = channels.get(handle);
        // mode is ignored and the file's byte count is returned, whereas BASS returns the length
        // of the decoded sample data in the mode asked for.
        return channel == null || channel.file == null ? -1 : channel.length;
    }

    public static long BASS_ChannelGetPosition(int handle, int mode) {
        Channel channel = channels.get(handle);
        return channel == null ? -1 : channel.position();
    }

    public static boolean BASS_ChannelSetPosition(int handle, long pos, int mode) {
        Channel channel = channels.get(handle);
        if (channel == null || channel.file == null || pos < 0 || pos > channel.length) {
            return false;
        }
        channel.seek(pos);
        return true;
    }

    public static double BASS_ChannelBytes2Seconds(int handle, long pos) {
        Channel channel = channels.get(handle);
        if (channel == null || pos < 0) {
            return -1;
        }
        // Divides by the compressed byte rate taken from the first frame header, whereas BASS
        // converts decoded sample bytes using the channel's sample format, so the same byte count
        // stands for a different number of seconds here.
        return channel.byteRate == 0 ? 0 : (double) pos / channel.byteRate;
    }

    public static long BASS_ChannelSeconds2Bytes(int handle, double pos) {
        Channel channel = channels.get(handle);
        return channel == null ? -1 : (long) (pos * channel.byteRate);
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                throw new IOException("connection closed");
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    /** A stream: a file, or a live download. */
    private static class Channel {
        final int flags;
        int handle;
        RandomAccessFile file;
        Socket socket;
        Thread thread;
        long length;
        volatile long downloaded;
        volatile boolean connected;
        volatile boolean freed;
        volatile int byteRate;
        volatile int ctype = CTYPE_MP3;
        volatile String[] icyTags, httpTags;
        volatile String meta;
        final List<Object[]> syncs = new CopyOnWriteArrayList<>();
        // the clock: the position at startedAt, and whether it runs
        volatile boolean playing;
        private long basePosition;
        private long startedAt;

        Channel(int flags) {
            this.flags = flags;
        }

        int open() {
            handle = handles.incrementAndGet();
            channels.put(handle, this);
            return handle;
        }

        /** Takes the stream's kind and byte rate from its first MP3 or ADTS frame header. */
        boolean readFormat(byte[] data, int length) {
            for (int i = 0; i + 6 < length; i++) {
                if ((data[i] & 0xff) != 0xff) {
                    continue;
                }
                int b1 = data[i + 1] & 0xff, b2 = data[i + 2] & 0xff;
                if ((b1 & 0xf6) == 0xf0) { // ADTS
                    int rate = (b2 >> 2) & 0xf;
                    int frame = (data[i + 3] & 3) << 11 | (data[i + 4] & 0xff) << 3 | (data[i + 5] & 0xff) >> 5;
                    if (rate < ADTS_RATES.length && frame > 7) {
                        ctype = CTYPE_AAC;
                        byteRate = frame * ADTS_RATES[rate] / 1024;
                        return true;
                    }
                } else if ((b1 & 0xe6) == 0xe2 && (b1 & 0x18) != 0x08) { // MPEG audio layer III
                    int kbps = (b2 >> 4) == 15 ? 0 : ((b1 & 0x18) == 0x18 ? MPEG1_KBPS : MPEG2_KBPS)[b2 >> 4];
                    if (kbps > 0 && (b2 & 0x0c) != 0x0c) {
                        byteRate = kbps * 1000 / 8;
                        return true;
                    }
                }
            }
            return false;
        }

        synchronized long position() {
            long position = basePosition;
            if (playing && !outputPaused) {
                position += (System.currentTimeMillis() - startedAt) * byteRate / 1000;
            }
            return Math.min(position, downloaded);
        }

        /** Keeps the position where it is now, from which the clock goes on. */
        synchronized void freeze() {
            basePosition = position();
            startedAt = System.currentTimeMillis();
        }

        synchronized void seek(long position) {
            basePosition = position;
            startedAt = System.currentTimeMillis();
        }

        synchronized void play(boolean restart) {
            freeze();
            if (restart) {
                basePosition = 0;
            }
            playing = true;
            if (file != null && (thread == null || !thread.isAlive())) {
                thread = new Thread(this::watchEnd, "BASS clock " + handle);
                thread.setDaemon(true);
                thread.start();
            }
        }

        /** A file played to its end stops and fires its end syncs. */
        private void watchEnd() {
            while (!freed && playing) {
                if (position() >= length) {
                    playing = false;
                    end();
                    return;
                }
                pause(20);
            }
        }

        private void end() {
            fire(BASS_SYNC_END);
            if ((flags & BASS_STREAM_AUTOFREE) != 0) {
                free();
            }
        }

        void fire(int type) {
            for (Object[] sync : syncs) {
                if ((Integer) sync[0] == type) {
                    ((SYNCPROC) sync[2]).SYNCPROC((Integer) sync[1], handle, 0, sync[3]);
                }
            }
        }

        /**
         * Reads the body: audio bytes go to proc, the metadata blocks every interval bytes become
         * BASS_TAG_META. Waits while the download buffer is full.
         */
        void download(InputStream in, int interval, byte[] header, DOWNLOADPROC proc, Object user) {
            try {
                if (header != null && proc != null) {
                    proc.DOWNLOADPROC(ByteBuffer.wrap(header), 0, user);
                }
                byte[] buffer = new byte[8192];
                int untilMeta = interval;
                while (!freed) {
                    if (downloaded - position() >= NET_BUFFER) {
                        pause(10);
                        continue;
                    }
                    int n = in.read(buffer, 0, interval > 0 ? Math.min(buffer.length, untilMeta) : buffer.length);
                    if (n < 0) {
                        break;
                    }
                    if (byteRate == 0) {
                        readFormat(buffer, n);
                    }
                    downloaded += n;
                    if (proc != null) {
                        ByteBuffer block = ByteBuffer.allocate(n);
                        block.put(buffer, 0, n).flip();
                        proc.DOWNLOADPROC(block, n, user);
                    }
                    untilMeta -= n;
                    if (interval > 0 && untilMeta == 0) {
                        readMeta(in);
                        untilMeta = interval;
                    }
                }
            } catch (IOException e) {
                // the connection was closed
            }
            connected = false;
            if (!freed) {
                end();
            }
        }

        private void readMeta(InputStream in) throws IOException {
            int length = in.read() * 16;
            byte[] block = new byte[Math.max(length, 0)];
            for (int read = 0; read < block.length; ) {
                int n = in.read(block, read, block.length - read);
                if (n < 0) {
                    throw new IOException("connection closed");
                }
                read += n;
            }
            String text = new String(block, StandardCharsets.ISO_8859_1).replace("\0", "");
            if (text.contains("StreamTitle=") && !text.equals(meta)) {
                meta = text;
                fire(BASS_SYNC_META);
            }
        }

        void free() {
            freed = true;
            playing = false;
            channels.remove(handle);
            try {
                if (file != null) {
                    file.close();
                }
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
                // already closed
            }
        }

        private static void pause(long millis) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
