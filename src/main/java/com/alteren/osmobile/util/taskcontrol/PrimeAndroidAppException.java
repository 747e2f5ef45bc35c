package com.alteren.osmobile.util.taskcontrol;

import com.alteren.osmobile.R;

/**
 * Application error carrying the string resource of the message to show. Without a resource the
 * generic unexpected-failure message is used. The mode chooses how screens show it (10 = toast,
 * anything else = dialog).
 */
public class PrimeAndroidAppException extends Exception {

    private static final long serialVersionUID = 4172856193021657201L;

    /**
     * No constructor chooses the toast mode, so screens show these errors in a dialog.
     */
    private static final int MODE_DIALOG = 0;

    private int messageFromResource = R.string.conn_unexpected_failure;

    public PrimeAndroidAppException() {
        super();
    }

    public PrimeAndroidAppException(int messageFromResource) {
        super();
        this.messageFromResource = messageFromResource;
    }

    public PrimeAndroidAppException(String message) {
        super(message);
    }

    public PrimeAndroidAppException(Exception cause) {
        super(cause);
    }

    public int getMessageFromResource() {
        return messageFromResource;
    }

    public int getMode() {
        return MODE_DIALOG;
    }
}
