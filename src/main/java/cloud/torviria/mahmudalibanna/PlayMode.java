package cloud.torviria.mahmudalibanna;

/**
 * How the episode screen plays a streamable episode that is not in the cache yet. The names are
 * the values of the DEFAULT_PLAY_MODE preference.
 */
public enum PlayMode {
    /** Play from the network. */
    STREAM,
    /** Download into the cache first; playback starts when the download ends. */
    DOWNLOAD_FIRST
}
