/*
 * Receives the result of requesting review info. On success it launches the review flow and passes
 * itself to ReviewFlowListener, which reads the shared handler, runnable, flag and activity from
 * its fields. On failure it cancels the timeout and opens the store listing unless the shared flag
 * shows a fallback already ran.
 */
package org.welneto.televolution;

import android.os.Handler;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;

import androidx.annotation.NonNull;

public class ReviewInfoListener implements OnCompleteListener<ReviewInfo> {
    public final MainActivity activity;
    public final ReviewManager manager;
    public final Handler timeoutHandler;
    public final Runnable timeoutRunnable;
    public final boolean[] completed;

    public ReviewInfoListener(final MainActivity activity, final ReviewManager manager, final Handler timeoutHandler, final Runnable timeoutRunnable, final boolean[] completed) {
        this.activity = activity;
        this.manager = manager;
        this.timeoutHandler = timeoutHandler;
        this.timeoutRunnable = timeoutRunnable;
        this.completed = completed;
    }

    @Override
    public void onComplete(@NonNull final Task<ReviewInfo> task) {
        if (task.isSuccessful()) {
            Log.d(MainActivity.getLogTag(), "ReviewInfo obtido com sucesso");
            final ReviewInfo reviewInfo = task.getResult();
            // The timeout stays armed while the flow runs; ReviewFlowListener cancels it when the
            // flow completes.
            this.manager
                    .launchReviewFlow(this.activity, reviewInfo)
                    .addOnCompleteListener(new ReviewFlowListener(this));
        } else {
            this.timeoutHandler.removeCallbacks(this.timeoutRunnable);
            Log.e(
                    MainActivity.getLogTag(),
                    "Falha ao obter ReviewInfo, usando fallback para Play Store",
                    task.getException());

            // Checking the shared flag stops the store page from opening twice when the 3 s
            // timeout has already fired.
            if (!this.completed[0]) {
                this.completed[0] = true;
                this.activity.openPlayStoreListing();
            }
        }
    }
}
