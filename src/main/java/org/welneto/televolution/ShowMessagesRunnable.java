/*
 * UI-thread step of the list loading: it hides the sheet's progress bar and either shows the empty
 * state or fills the RecyclerView with a MessageAdapter whose clicks go to MessageClickHandler.
 */
package org.welneto.televolution;

import android.view.View;

import java.util.List;

public class ShowMessagesRunnable implements Runnable {
    public final LoadMessagesTask task;
    public final List items;

    public ShowMessagesRunnable(final LoadMessagesTask task, final List items) {
        this.task = task;
        this.items = items;
    }

    @Override
    public void run() {
                    // Esconder progress bar
                    if (task.progressBar != null) {
                        task.progressBar.setVisibility(View.GONE);
                    }

                    // An empty list, which is also what loadMessages returns for an unknown type,
                    // shows the empty layout; any type other than "Fav" gets the sent-list text.
                    if (items.isEmpty()) {
                        task.recyclerView.setVisibility(View.GONE);
                        task.emptyLayout.setVisibility(View.VISIBLE);
                        task.emptyText.setText(task.type.equals("Fav") ? "Nenhum favorito encontrado" : "Nenhuma mensagem enviada");
                    } else {
                        task.recyclerView.setVisibility(View.VISIBLE);
                        task.emptyLayout.setVisibility(View.GONE);

                        Play_Tele.MessageAdapter adapter = new Play_Tele.MessageAdapter(items, new MessageClickHandler(this));
                        task.recyclerView.setAdapter(adapter);
                    }
                }
            
}
