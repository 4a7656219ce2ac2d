package app.util;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads a sound file's frame headers and counts its frames: MP3 (MPEG audio layer III) and
 * ADTS AAC, the two kinds that a recording can be.
 */
public class CheapSoundFile {

	/** Hears of a file's reading; the callers pass none. */
	public interface ProgressListener {
	}

	private static final int[] MPEG1_BITRATES = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
	private static final int[] MPEG2_BITRATES = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
	private static final int[] MPEG1_SAMPLE_RATES = {44100, 48000, 32000};
	private static final int[] ADTS_SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000,
			22050, 16000, 12000, 11025, 8000, 7350};

	private int sampleRate;
	private int samplesPerFrame;
	private int numFrames;

	/**
	 * Reads the file, or answers null when it is neither MP3 nor ADTS AAC.
	 */
	public static CheapSoundFile create(String fileName, ProgressListener progressListener) throws IOException {
		File file = new File(fileName);
		byte[] data = new byte[(int) file.length()];
		try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
			in.readFully(data);
		}
		CheapSoundFile soundFile = new CheapSoundFile();
		int start = skipId3(data);
		if (soundFile.readAdts(data, start) || soundFile.readMp3(data, start)) {
			return soundFile;
		}
		return null;
	}

	/** Where the audio starts: after an ID3v2 tag, if the file begins with one. */
	private static int skipId3(byte[] data) {
		if (data.length >= 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3') {
			return 10 + ((data[6] & 0x7f) << 21 | (data[7] & 0x7f) << 14 | (data[8] & 0x7f) << 7 | (data[9] & 0x7f));
		}
		return 0;
	}

	/** Counts the frames from an MPEG audio layer III frame header at pos onwards. */
	private boolean readMp3(byte[] data, int pos) {
		while (pos + 4 <= data.length && (data[pos] & 0xff) == 0xff && (data[pos + 1] & 0xe6) == 0xe2) {
			int version = (data[pos + 1] >> 3) & 3; // 3: MPEG 1, 2: MPEG 2, 0: MPEG 2.5
			int bitrateIndex = (data[pos + 2] >> 4) & 0xf;
			int rateIndex = (data[pos + 2] >> 2) & 3;
			if (version == 1 || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) {
				break;
			}
			int rate = MPEG1_SAMPLE_RATES[rateIndex] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
			int bitrate = (version == 3 ? MPEG1_BITRATES : MPEG2_BITRATES)[bitrateIndex] * 1000;
			int padding = (data[pos + 2] >> 1) & 1;
			sampleRate = rate;
			samplesPerFrame = version == 3 ? 1152 : 576;
			numFrames++;
			pos += samplesPerFrame / 8 * bitrate / rate + padding;
		}
		return numFrames > 0;
	}

	/** Counts the frames from an ADTS header at pos onwards; each holds 1024 samples. */
	private boolean readAdts(byte[] data, int pos) {
		while (pos + 7 <= data.length && (data[pos] & 0xff) == 0xff && (data[pos + 1] & 0xf6) == 0xf0) {
			int rateIndex = (data[pos + 2] >> 2) & 0xf;
			int frameLength = (data[pos + 3] & 3) << 11 | (data[pos + 4] & 0xff) << 3 | (data[pos + 5] & 0xff) >> 5;
			if (rateIndex >= ADTS_SAMPLE_RATES.length || frameLength < 7) {
				break;
			}
			sampleRate = ADTS_SAMPLE_RATES[rateIndex];
			samplesPerFrame = 1024;
			numFrames++;
			pos += frameLength;
		}
		return numFrames > 0;
	}

	public int getSampleRate() {
		return sampleRate;
	}

	public int getSamplesPerFrame() {
		return samplesPerFrame;
	}

	public int getNumFrames() {
		return numFrames;
	}
}
