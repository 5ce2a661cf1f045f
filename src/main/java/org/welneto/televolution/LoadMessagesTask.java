/*
 * Background half of the message-list loading that showMessagesSheet starts. It reads favorites or
 * sent items through Play_Tele.loadMessages off the main thread, then passes the result and its
 * own view references to ShowMessagesRunnable on the UI thread.
 */
package org.welneto.televolution;

import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class LoadMessagesTask implements Runnable {
    /**
     * The activity that owns the database and the sheet. type is the list key passed to
     * loadMessages, "Fav" or "Send", and the four views belong to the one sheet being filled.
     */
    public final Play_Tele playTele;
    public final String type;
    public final ProgressBar progressBar;
    public final RecyclerView recyclerView;
    public final LinearLayout emptyLayout;
    public final TextView emptyText;

        public LoadMessagesTask(final Play_Tele playTele, final String type, final ProgressBar progressBar, final RecyclerView recyclerView, final LinearLayout emptyLayout, final TextView emptyText) {
            this.playTele = playTele;
            this.type = type;
            this.progressBar = progressBar;
            this.recyclerView = recyclerView;
            this.emptyLayout = emptyLayout;
            this.emptyText = emptyText;
        }

        @Override
        public void run() {
                    // Carregar dados em background
                    final List<Play_Tele.MessageItem> items = playTele.loadMessages(type);

                    // Atualizar UI na thread principal
                    playTele.runOnUiThread(new ShowMessagesRunnable(this, items));
                }
            
}
