package cloud.torviria.hassansaleh;

/** How the episode screen plays a remote episode that is not in the cache. */
public enum PlayMode {
    STREAM,
    DOWNLOAD_AND_PLAY
}
