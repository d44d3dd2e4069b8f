/* Stand-in for the unserved danikula video cache library: names the cache file of a URL. */
package com.danikula.videocache.file;

/**
 * Maps a source URL to the name of its file in the cache directory.
 */
public interface FileNameGenerator {

    String generate(String url);
}
