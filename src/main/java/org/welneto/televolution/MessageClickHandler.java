/*
 * Click listener for rows of the favorites or sent list. It reaches the activity through the
 * ShowMessagesRunnable and LoadMessagesTask chain, reloads the screen with the chosen message and
 * closes the sheet.
 */
package org.welneto.televolution;

public class MessageClickHandler implements Play_Tele.MessageAdapter.OnMessageClickListener {
    // ShowMessagesRunnable contains enclosing LoadMessagesTask reference
    public final ShowMessagesRunnable runnable;

                public MessageClickHandler(final ShowMessagesRunnable runnable) {
                    this.runnable = runnable;
                }

                @Override
                public void onMessageClick(Play_Tele.MessageItem item) {
                    // Salvar informações da mensagem e reiniciar
                    runnable.task.playTele.saveAndRestartWith(item);
                    runnable.task.playTele.bottomSheetDialog.dismiss();
                }
            
}
