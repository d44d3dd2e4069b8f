/* Stand-in for ijkplayer's IjkTimedText (not served): a subtitle handed to OnTimedTextListener. */
package tv.danmaku.ijk.media.player;

/**
 * One piece of timed text (subtitle) of the media played.
 */
public class IjkTimedText {
    final String text;

    IjkTimedText(String text) {
        this.text = text;
    }
}
