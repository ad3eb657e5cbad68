/*
 * Rejects any insertion that contains a character above 127 by returning an empty replacement;
 * returning null keeps the input unchanged.
 */
package evbenor.com.mkslaser.views;

import android.text.InputFilter;
import android.text.Spanned;

class EnglishInputFilter implements InputFilter{

    @Override
    public CharSequence filter(CharSequence source, int start, int end,
                               Spanned dest, int dstart, int dend) {
        for (int i = start; i < end; i++) {
            if(source.charAt(i) > 127){
                return "";
            }
        }
        return null;
    }
    
}
