package evbenor.com.mkslaser.Common;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * Relays the link's handler codes from NewMainActivity to its tabs. The value is set at once on the
 * main thread, so every file-list chunk reaches the observers, and the last one stays for a tab that
 * subscribes later.
 */
public class SharedViewModel extends ViewModel {
    private final MutableLiveData<Data> data = new MutableLiveData<>();

    public void setData(int number, String text) {
        data.setValue(new Data(number, text));
    }

    public LiveData<Data> getData() {
        return data;
    }

    public static class Data {
        private final int number;
        private final String text;

        Data(int number, String text) {
            this.number = number;
            this.text = text;
        }

        public int getNumber() {
            return number;
        }

        public String getText() {
            return text;
        }
    }
}
