package app.util;

import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * this class provides information about audio duration.
 */
public class Duration {

    public Duration() {

    }

    /**
     * this method computes the duration and returns it.
     * @param mSoundFile this is an sound file object.
     * @return duration in milliseconds, or -1 if there is no sound file.
     */
    public long getDuration(CheapSoundFile mSoundFile) {
        if (mSoundFile == null) {
            return -1;
        } else {
            int mSampleRate = mSoundFile.getSampleRate();
            int mSamplesPerFrame = mSoundFile.getSamplesPerFrame();
            // The long cast makes the product use 64-bit math so long clips do not overflow int,
            // and the division truncates, e.g. 100 frames of 1152 samples at 44100 Hz gives 2612
            // ms.
            int mFrames = mSoundFile.getNumFrames();

            //Duration of audio clip in miliseconds..
            return ((long) mFrames * mSamplesPerFrame * 1000) / mSampleRate;
        }
    }

    /**
     * this method loads the sound file and returns its duration.
     * @param mFileName file name.
     * @return duration in milliseconds, or -1 on failure.
     */
    private long getDuration(String mFileName) {

        // Null or empty names return -1 without loading anything.
        if (mFileName != null && mFileName.length() > 0) {

            // Load the sound file via CheapSoundFile.
            try {
                return getDuration(CheapSoundFile.create(mFileName, null));

            } catch (final FileNotFoundException e) {
                e.printStackTrace();
                return -1;
            } catch (final IOException e) {
                e.printStackTrace();
                return -1;
            } catch (final Exception e) {
                e.printStackTrace();
                return -1;
            }
        }
        return -1;
    }

    /**
     * this method get file and return this duration.
     * @param mFileName the file name.
     * @return duration.
     */
    private String getDurationOfFile(String mFileName) {
        long fileDuration = getDuration(mFileName);
        // Seconds are the remainder within the minute and are not zero-padded, so 65000 ms reads
        // as 1:5.
        String seconds = String.valueOf((fileDuration % 60000L) / 1000L);
        Log.v("seconds","sec "+ seconds);
        String minutes = String.valueOf(fileDuration / 60000L);
        String durationOfSound = minutes+":"+seconds;
        Log.v("minutes", "MIns "+ minutes);
        // A failed load gives -1, and both -1 / 60000 and -1 % 60000 / 1000 are 0, so failures and
        // clips under one second both come out as unknown.
        if(Integer.parseInt(minutes) > 0) {
            return (durationOfSound+ " mins");
        } else if (durationOfSound.equals("0:0")) {
            return ( "unknown");
        } else {
            return (durationOfSound + " secs");
        }
    }
}
