/*
 * Wraps one recording's file name and its length, which the constructor converts from milliseconds
 * to whole seconds. GetAudioDuration formats that length as hours, minutes and seconds.
 * getExtraInfo reads the file under the recording directory for its size and last-modified time.
 */
package com.torreto.playpauserec;

import java.io.File;
import java.util.Date;

public class AudioItem {

	private String audio_name = "";
	private long audio_length = 0;//stores seconds
	
	public AudioItem(String paudio_name, long paudio_length) {
		audio_name = paudio_name;
        // Negative lengths become zero, and integer division drops the remainder, so 1999 ms is
        // stored as 1 second.
        if (paudio_length < 0 ) {
            audio_length = 0;
        } else {
            // Milli seconds to sec
            audio_length = paudio_length/1000;
        }
	}

    public String GetAudioName () {
        return audio_name;
    }

    public String GetAudioDuration() {
        String ret;

        // Any length under 1000 ms is stored as 0 and gives an empty string; 3725 s gives "01 Hr
        // 02 Min 05 Sec".
        if (audio_length <= 0) {
            ret = "";
        } else {
            // seconds 0 - 59
            long nSecs  = audio_length % 60;
            // Minutes 0 - 59
            long nMins  = (audio_length/60) % 60;
            // Hours
            long nHours = audio_length / 3600;

            ret = String.format("%02d Hr %02d Min %02d Sec",
                    nHours, nMins, nSecs);
        }
        return ret;
    }

    public class AudioExtraInfo {
        public String audio_size     = null;
        public String audio_lastmod = null;
    }

    public AudioExtraInfo getExtraInfo() {
        AudioExtraInfo info = new AudioExtraInfo();
        File f = new File(RecordingService.getRecordingDirPath(), audio_name);
        Date lastModified = new Date(f.lastModified());
        info.audio_lastmod = lastModified.toString();
        double sizeInKb = (double)f.length()/1024;
        // Sizes from 1024 Kb up are shown in Mb, e.g. 1572864 bytes is 1536 Kb, shown as "1.50
        // Mb".
        if (sizeInKb >= 1024) {
            double sizeInMb = sizeInKb/1024;
            info.audio_size = String.format("%.2f", sizeInMb) + " Mb";
        } else {
            info.audio_size = String.format("%.2f", sizeInKb) + " Kb";
        }

        return info;
    }
}
