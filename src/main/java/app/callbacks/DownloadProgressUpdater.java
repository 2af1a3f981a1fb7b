/*
 * Applies one download progress snapshot on the UI thread: it sets the bar position, a percent
 * label and a megabyte size label. A null view is skipped, so a caller can pass only the views it
 * has.
 */
package app.callbacks;

import android.widget.ProgressBar;
import android.widget.TextView;

public final class DownloadProgressUpdater implements Runnable {

    public final ProgressBar progressBar;
    public final int progress;
    public final TextView percentText;
    public final TextView sizeText;
    public final double downloadedMb;
    public final double totalMb;

    public DownloadProgressUpdater(ProgressBar progressBar, int progress, TextView percentText, TextView sizeText,
                                   double downloadedMb, double totalMb) {
        this.progressBar = progressBar;
        this.progress = progress;
        this.percentText = percentText;
        this.sizeText = sizeText;
        this.downloadedMb = downloadedMb;
        this.totalMb = totalMb;
    }

    @Override
    public void run() {
        if (progressBar != null) {
            progressBar.setProgress(progress);
        }
        if (percentText != null) {
            percentText.setText(progress + "%");
        }
        if (sizeText != null) {
            // String.format uses the default locale, so the decimal separator can be a comma; for
            // example, 2.34 and 10.0 give "2.3 MB / 10.0 MB".
            sizeText.setText(String.format("%.1f MB / %.1f MB", downloadedMb, totalMb));
        }
    }
}
