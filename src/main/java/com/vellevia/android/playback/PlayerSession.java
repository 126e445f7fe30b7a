/*
 * Holds the one conversation row currently being played, in a static field shared across screens.
 */
package com.vellevia.android.playback;

import com.vellevia.models.ConversationRow;

/**
 * The transaction (message) whose vellevia is being shown.
 */
public class PlayerSession {

    /**
     * Null until set; each set replaces the earlier row.
     */
    private static ConversationRow sCurrentTransaction;

    public static ConversationRow getCurrentTransaction() {
        return sCurrentTransaction;
    }

    public static void setCurrentTransaction(ConversationRow transaction) {
        sCurrentTransaction = transaction;
    }
}
