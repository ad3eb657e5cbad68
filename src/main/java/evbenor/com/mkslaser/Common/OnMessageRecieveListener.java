package evbenor.com.mkslaser.Common;

/**
 * Progress and result codes reported by SliceService, called from its worker threads.
 */
public interface OnMessageRecieveListener {
    void onRecieve(int code, int value);
}
