/*
 * Final stage of the in-app review: when the review flow finishes it cancels the timeout, opens
 * the store listing if the flow failed and no fallback has run yet, and then marks "never ask" in
 * every case.
 */
package org.welneto.televolution;

import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import androidx.annotation.NonNull;

public class ReviewFlowListener implements OnCompleteListener<Void> {
    public final ReviewInfoListener infoListener;

    public ReviewFlowListener(final ReviewInfoListener infoListener) {
        this.infoListener = infoListener;
    }

    @Override
    public void onComplete(@NonNull final Task<Void> task) {
        // Cancelled first so the timeout cannot open the store after the flow has ended.
        this.infoListener.timeoutHandler.removeCallbacks(this.infoListener.timeoutRunnable);
        if (task.isSuccessful()) {
            Log.d(MainActivity.getLogTag(), "In-App Review completado com sucesso");
            this.infoListener.completed[0] = true;
        } else {
            Log.e(MainActivity.getLogTag(), "Erro ao completar In-App Review", task.getException());
            if (!this.infoListener.completed[0]) {
                this.infoListener.completed[0] = true;
                MainActivity.openPlayStore(this.infoListener.activity);
            }
        }
        // Runs on success and on failure alike, so the rating prompt stops after one review
        // attempt.
        MainActivity.completeReviewFlow(this.infoListener.activity);
    }
}
