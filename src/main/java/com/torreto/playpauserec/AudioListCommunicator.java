/*
 * Actions the list adapter asks its fragment to perform on a recording.
 */
package com.torreto.playpauserec;

public interface AudioListCommunicator {

    void playAudio(String aname);
    void shareAudio(String sname);
    void deleteFileItem(String dname, boolean delrnmedia);
}
