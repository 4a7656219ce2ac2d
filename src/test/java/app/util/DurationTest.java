/*
 * Writes byte runs to a temporary file, parses it with CheapSoundFile.create and measures it with
 * Duration.getDuration, whose answers the tests pin in milliseconds.
 */
package app.util;

import app.radioservice.IcyStation;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.junit.Assert.assertEquals;

public class DurationTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private long duration(String name, byte[]... parts) throws IOException {
        File file = folder.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            for (byte[] part : parts) {
                out.write(part);
            }
        }
        return new Duration().getDuration(CheapSoundFile.create(file.getAbsolutePath(), null));
    }

    @Test
    public void mp3AfterAnId3TagIsMeasured() throws IOException {
        // Bytes 6 to 9 are a syncsafe size: 0, 0, 1, 0 gives 1 << 7 = 128, so skipId3 returns 138;
        // each mp3Frames header reads as MPEG 1 at 128 kbit/s and 44100 Hz, and 115200 samples /
        // 44100 = 2.612 s.
        byte[] id3 = {'I', 'D', '3', 4, 0, 0, 0, 0, 1, 0}; // a tag of 128 bytes after its header
        // 100 frames of 1152 samples at 44100 Hz
        assertEquals(2612, duration("song.mp3", id3, new byte[128], IcyStation.mp3Frames(100)));
    }

    @Test
    public void adtsAacIsMeasured() throws IOException {
        // 43 frames of 1024 samples at 44100 Hz, 200 bytes each
        byte[] frames = new byte[43 * 200];
        for (int i = 0; i < frames.length; i += 200) {
            frames[i] = (byte) 0xFF;
            frames[i + 1] = (byte) 0xF1;
            frames[i + 2] = (byte) 0x50; // AAC LC, 44100 Hz
            frames[i + 3] = (byte) 0x80;
            frames[i + 4] = (byte) (200 >> 3);
            // readAdts takes the length 25 << 3 = 200 from bytes 3 to 5 and reads none of the
            // other set bits here; 43 × 1024 = 44032 samples / 44100 = 0.998 s.
            frames[i + 5] = (byte) ((200 & 7) << 5 | 0x1F);
            frames[i + 6] = (byte) 0xFC;
        }
        assertEquals(998, duration("radio.aac", frames));
    }

    @Test
    public void otherFilesHaveNoDuration() throws IOException {
        // The text starts with 'n', not 0xFF, so neither reader finds a frame, create returns
        // null, and the duration comes back as -1.
        assertEquals(-1, duration("notes.txt", "not a sound".getBytes()));
    }
}
