/*
 * Builds an input bar: two dividers, hidden until asked for, around a row of an EditText and a
 * text post button. Every edit refreshes the button, then tells the listener; the button is
 * enabled only while the bar is enabled and the text is not blank. The button and the keyboard's
 * send action both go through submit, which hands the untrimmed text to the listener. Submitting
 * does not empty the field; clear does that.
 */
package im.getsocial.sdk.core.UI.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.configuration.Configuration;
import im.getsocial.sdk.core.strings.Localisation;

/**
 * A text field with a post button. The button (or the keyboard's send action) hands the text to the
 * {@link OnSubmitListener}; it is enabled only while there is some text.
 */
@SuppressLint("ViewConstructor")
public class Input extends LinearLayout {

    /**
     * onSubmit gets the bar and its raw text; onTextChanged is called after every edit, including
     * those made by clear.
     */
    public interface OnSubmitListener {
        void onSubmit(Input input, String text);

        void onTextChanged();
    }

    private final OnSubmitListener onSubmitListener;
    private final EditText editText;
    private final TextView postButton;
    private final View topDivider;
    private final View bottomDivider;

    public Input(Context context, String placeholder, OnSubmitListener onSubmitListener) {
        super(context);
        this.onSubmitListener = onSubmitListener;

        Configuration configuration = GetSocial.getConfiguration();
        int padding = configuration.scaleHardcodedValue(10);

        setOrientation(VERTICAL);

        topDivider = createDivider(context, configuration);
        addView(topDivider);

        LinearLayout row = new LinearLayout(context);
        row.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // Right padding is 0, so the post button sits against the row's right edge with its own
        // padding.
        row.setPadding(padding, padding / 2, 0, padding / 2);
        addView(row);

        editText = new EditText(context);
        // Zero width with weight 1: the field takes all the width the post button leaves.
        editText.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        editText.setBackgroundColor(configuration.getColor("input.bg-color"));
        editText.setPadding(padding, padding, padding, padding);
        Utilities.setTextStyle(editText, configuration.getTextStyle("input.text-style"));
        editText.setHintTextColor(configuration.getColor("input.hint-color"));
        editText.setHint(placeholder);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        editText.setImeOptions(EditorInfo.IME_ACTION_SEND);
        editText.setContentDescription("Input Text");
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Submits on the send action or on the down event of an Enter key. The Enter up
                // event and other actions return false and get the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEND
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    submit();
                    return true;
                }
                return false;
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after each change: typing into an empty field enables the button, then
                // notifies the listener.
                updatePostButton();
                Input.this.onSubmitListener.onTextChanged();
            }
        });
        row.addView(editText);

        postButton = new TextView(context);
        postButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        postButton.setGravity(Gravity.CENTER);
        postButton.setPadding(padding, 0, padding, 0);
        Utilities.setTextStyle(postButton, configuration.getTextStyle("input-post-button.text-style"));
        postButton.setText(Localisation.getLanguageStrings().PostButton);
        postButton.setContentDescription("Post Button");
        postButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        row.addView(postButton);

        bottomDivider = createDivider(context, configuration);
        addView(bottomDivider);

        // Sets the starting state: with no text the button is disabled and half transparent.
        updatePostButton();
    }

    private static View createDivider(Context context, Configuration configuration) {
        View divider = new View(context);
        divider.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, configuration.getDimension("divider.height")));
        divider.setBackgroundColor(configuration.getColor("divider.bg-color"));
        divider.setVisibility(GONE);
        return divider;
    }

    private void submit() {
        // Checked again here because the keyboard's send action does not pass through the button's
        // enabled state.
        if (isEnabled() && isPostEnabled()) {
            onSubmitListener.onSubmit(this, getText());
        }
    }

    private void updatePostButton() {
        boolean enabled = isEnabled() && isPostEnabled();
        postButton.setEnabled(enabled);
        postButton.setAlpha(enabled ? 1f : 0.5f);
    }

    public boolean isPostEnabled() {
        // Whitespace only counts as empty: "  " disables posting, while " hi " enables it and is
        // submitted untrimmed.
        return getText().trim().length() > 0;
    }

    public String getText() {
        return editText.getText().toString();
    }

    public void clear() {
        // Goes through the text watcher, so the button is disabled and the listener's
        // onTextChanged runs.
        editText.setText("");
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Disabling the bar also disables the field and the button; enabling brings the button
        // back only if the text is not blank.
        super.setEnabled(enabled);
        editText.setEnabled(enabled);
        updatePostButton();
    }

    public void showTopDivider() {
        topDivider.setVisibility(VISIBLE);
    }

    /**
     * Both dividers are GONE from construction, and these two methods are the only way to show
     * them.
     */
    public void showBottomDivider() {
        bottomDivider.setVisibility(VISIBLE);
    }

    public void setBackgroundConfiguration(Configuration configuration, String colorKey) {
        setBackgroundColor(configuration.getColor(colorKey));
    }
}
