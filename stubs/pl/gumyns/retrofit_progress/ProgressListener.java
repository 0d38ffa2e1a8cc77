// Stand-in for retrofit-progress (pl.gumyns.retrofit_progress), which is not served here: only the
// listener type the project hands to its importer, told how many bytes of how many were read.
package pl.gumyns.retrofit_progress;

public interface ProgressListener {
    void update(long bytesRead, long contentLength);
}
