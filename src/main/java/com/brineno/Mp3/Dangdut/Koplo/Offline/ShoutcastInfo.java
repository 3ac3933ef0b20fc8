package com.brineno.Mp3.Dangdut.Koplo.Offline;

/**
 * What a SHOUTcast status page tells of a stream: the song it plays now.
 */
class ShoutcastInfo {
    final String currentSong;

    ShoutcastInfo(String currentSong) {
        this.currentSong = currentSong;
    }
}
