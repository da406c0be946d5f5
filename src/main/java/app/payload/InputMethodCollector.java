package app.payload;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.EnumSet;

/**
 * Watches one text field on a page: text put in at once is a paste, anything else a key press
 * (its kind, not the character, is kept).
 */
public class InputMethodCollector implements TextWatcher {
    private final WeakReference<View> viewRef;

    private final long pageId;

    public InputMethodCollector(View view, long pageId) {
        this.viewRef = new WeakReference<>(view);
        this.pageId = pageId;
    }

    public WeakReference<View> getViewRef() {
        return viewRef;
    }

    @Override
    public void beforeTextChanged(CharSequence text, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {
        UbaClient client = UbaClient.getInstance();
        if (client == null) {
            return;
        }
        if (count > 1) {
            client.pasteEvent(pageId, text.subSequence(start, start + count).toString());
        } else if (count == 1) {
            char typed = text.charAt(start);
            String kind = Character.isLetter(typed) ? "letter"
                    : Character.isDigit(typed) ? "digit" : "other";
            client.keypressEvent(pageId, client.getViewTag(viewRef), kind,
                    EnumSet.of(KeyEventData.KeyFlag.INSERT));
        } else if (before > 0) {
            client.keypressEvent(pageId, client.getViewTag(viewRef), "delete",
                    EnumSet.of(KeyEventData.KeyFlag.DELETE));
        }
    }

    @Override
    public void afterTextChanged(Editable text) {
    }
}
