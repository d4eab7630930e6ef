package com.evnelio.common.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evnelio.common.utils.UiUtils;
import com.evnelio.common.utils.QrCodeUtils;

import java.util.HashMap;
import java.util.Map;

import app.dashboard.charts3.TranslationManager;
import core.ColorIds;
import res.DrawableRes;
import res.LayoutRes;
import vb.StyleableRes;
import core.ViewIds;

/**
 * Specialized code field for serial numbers.
 */
public class EnterSerialView extends LinearLayout {

    /**
     * Length of the serial number.
     */
    private enum SerialLength {
        SHORT,
        LONG
    }

    /**
     * Interface for the listener of a serial number that is being changed;
     */
    public interface SerialInputListener {
        void onSerialChanged(String newSerial);
    }

    private SerialLength serialLength;
    private TextWatcher textWatcher;
    private SerialInputListener inputChangeListener;
    private TextView prefixText, errorText;
    private EditText serialEditText;
    private String hintSymbol, serialPrefix, serialHint;
    /**
     * longDashPosition keeps its default of 6 for SHORT, but every read is paired with a LONG
     * check.
     */
    private int dashPosition, longDashPosition = 6;
    private int maxLength;
    private int cursorPosition;
    private int newDigitCount, oldDigitCount;
    private int hintColor;
    /**
     * Tri-state cursor hint for afterTextChanged. true steps back after a delete, false steps
     * forward after an insert, and null leaves the cursor in place.
     */
    private Boolean lastEditWasDelete = null;
    /**
     * serialBuilder holds the text before the edit, or the full hint mask when the field was
     * empty. inputBuilder holds the text after the edit.
     */
    private StringBuilder inputBuilder, serialBuilder;
    private LinearLayout errorContainer;

    public EnterSerialView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EnterSerialView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        serialPrefix = "";
        initView(context, attrs, defStyle);
    }

    /**
     * Inflate layout and init fields and buttons.
     *
     * @param context  Context.
     * @param attrs    AttributeSet.
     * @param defStyle int.
     */
    private void initView(Context context, AttributeSet attrs, int defStyle) {
        LayoutInflater mInflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mRootView = mInflater.inflate(LayoutRes.ENTER_SERIAL_VIEW, this);
        prefixText = (TextView) mRootView.findViewById(ViewIds.PREFIX_TEXT);
        serialEditText = (EditText) mRootView.findViewById(ViewIds.SERIAL_EDIT_TEXT);
        errorText = (TextView) mRootView.findViewById(ViewIds.ERROR_TEXT);
        errorContainer = (LinearLayout) mRootView.findViewById(ViewIds.ERROR_CONTAINER);
        TypedArray ta = context.obtainStyledAttributes(attrs, StyleableRes.ENTER_SERIAL_VIEW, defStyle, 0);

        String prefix = ta.getString(StyleableRes.PREFIX);
        String serialNumberPrefix = ta.getString(StyleableRes.SERIAL_PREFIX);
        // Must be set before updateLengths, which shortens the LONG mask by this prefix's length.
        serialPrefix = TextUtils.isEmpty(serialNumberPrefix) ? "" : serialNumberPrefix;
        String tintSymbol = ta.getString(StyleableRes.HINT_SYMBOL);
        int prefixColor = ta.getColor(StyleableRes
                .PREFIX_COLOR, getResources().getColor(ColorIds.DEFAULT_PREFIX_COLOR));
        // This local shadows the hintColor field, which is only assigned through setHintColor.
        int hintColor = ta.getColor(StyleableRes
                .HINT_COLOR, getResources().getColor(ColorIds.DEFAULT_HINT_COLOR));
        boolean isEnabled = ta.getBoolean(StyleableRes.ENABLED, true);
        // The length attribute is used as an ordinal: 0 is SHORT, 1 is LONG, and other values
        // throw.
        serialLength = SerialLength.values()[ta.getInt(StyleableRes.SERIAL_LENGTH, 0)];

        if (!isEnabled) {
            serialEditText.setClickable(false);
            serialEditText.setFocusable(false);
        }
        // Order matters. Lengths must exist before the length filter and the hint mask are built,
        // and the hint symbol must be set before the mask.
        setPrefix(prefix, serialNumberPrefix);
        updateLengths();
        setHintSymbol(tintSymbol);
        applyLengthFilter();
        buildSerialHint();
        setPrefixColor(prefixColor);
        setHintColor(hintColor);
        UiUtils.setAllCapsFilter(serialEditText);
        serialEditText.setLongClickable(false);

        textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                cursorPosition = serialEditText.getSelectionStart();
                if (start != 0) {
                    cursorPosition = start;
                }
                serialBuilder = new StringBuilder(serialEditText.getText().toString());
                if (TextUtils.isEmpty(serialBuilder)) {
                    serialBuilder = new StringBuilder(serialHint);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                showError(false);
                if (TextUtils.isEmpty(s)) {
                    lastEditWasDelete = null;
                    return;
                }
                // Masking calls setText, which would re-enter this watcher. Every path below that
                // returns must re-add it.
                serialEditText.removeTextChangedListener(textWatcher);
                inputBuilder = new StringBuilder(s.toString());
                if (handleFirstCharInsert(s)) {
                    return;
                }
                if (handleInlineEdit(start, before, count)) {
                    return;
                }
                // More digits than before means a character was typed; handleShorterInput deals
                // with that case.
                oldDigitCount = countDigits(serialBuilder);
                newDigitCount = countDigits(inputBuilder);
                if (oldDigitCount < newDigitCount) {
                    handleShorterInput(start, before);
                } else {
                    handleLongerInput(start, before);
                }
                serialEditText.addTextChangedListener(textWatcher);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Reads the field's current text, which is the re-masked text written in
                // onTextChanged.
                int nextPos = cursorPosition;
                String input = serialEditText.getText().toString();
                if (lastEditWasDelete != null) {
                    // Steps back over dash slots. Example for SHORT (dash at 9): a cursor at 10
                    // goes to 9, which is the dash, so it ends at 8.
                    if (lastEditWasDelete) {
                        nextPos -= 1;
                        if (nextPos == longDashPosition && serialLength == SerialLength.LONG) {
                            nextPos -= 1;
                        }
                        if (nextPos == dashPosition) {
                            nextPos -= 1;
                        }
                    } else {
                        // Steps forward over dash slots. Example: typing at 8 gives 9, which is
                        // the dash, so the cursor lands on 10.
                        nextPos += 1;
                        if ((nextPos == longDashPosition && serialLength == SerialLength.LONG) || nextPos == dashPosition) {
                            nextPos += 1;
                        }
                    }
                }
                // Moves on to the next empty slot (hint symbol), stopping at maxLength or at the
                // text's end.
                while (!TextUtils.isEmpty(input) && nextPos < maxLength && nextPos > -1 && nextPos < input.length() &&
                        input.charAt(nextPos) != hintSymbol.charAt(0)) {
                    nextPos += 1;
                }
                if (input.isEmpty()) {
                    nextPos = 0;
                }
                // A position at the very end of the text is never applied as a selection.
                if (nextPos > -1 && nextPos < input.length()) {
                    serialEditText.setSelection(nextPos);
                }
                if (inputChangeListener != null) {
                    // For LONG, the listener is not told until the cursor has passed the long
                    // dash.
                    if (serialLength == SerialLength.LONG && nextPos < longDashPosition + 1) {
                        return;
                    }
                    if (serialLength == SerialLength.LONG) {
                        input = input.substring(longDashPosition + 1);
                    }
                    inputChangeListener.onSerialChanged(input);
                }
            }
        };

        if (isEnabled) {
            serialEditText.addTextChangedListener(textWatcher);
        }

        ta.recycle();
    }

    /**
     * Handle first char insert into empty serial number.
     *
     * @param s CharSequence.
     * @return a boolean.
     */
    private boolean handleFirstCharInsert(CharSequence s) {
        // Exactly one digit typed into an empty mask always lands at index 0. Example for SHORT:
        // typing 5 gives "5XXXXXXXX-XX".
        if (countDigits(inputBuilder) == 1 && countDigits(serialBuilder) == 0) {
            lastEditWasDelete = false;
            char digit = findDifferingChar(serialBuilder, inputBuilder);
            inputBuilder = new StringBuilder(serialBuilder.toString());
            inputBuilder.setCharAt(0, digit);
            setTintText(inputBuilder);
            serialEditText.addTextChangedListener(textWatcher);
            return true;
        }
        return false;
    }

    /**
     * Handle inline edit - when we delete chars from the existing serial number.
     *
     * @param start  position.
     * @param before number.
     * @param count  number.
     * @return a boolean.
     */
    private boolean handleInlineEdit(int start, int before, int count) {
        // Handles deletions only (count 0). Single-char deletes at index 0, at the dash or at the
        // LONG dash fall through to the digit-count path.
        if ((start != 0 || before != 0) && count == 0) {
            if (start == dashPosition && before == 1) {
                return false;
            }
            if (start == longDashPosition && before == 1
                    && serialLength == SerialLength.LONG) {
                return false;
            }
            if (start == 0 && before == 1) {
                return false;
            }

            lastEditWasDelete = null;
            // Re-masks the deleted range in place. Example: deleting 3 chars from index 2 re-masks
            // indices 2 to 4, keeping the cursor where it is.
            fillMask(serialBuilder, start, start + before - 1);
            setTintText(serialBuilder);
            serialEditText.addTextChangedListener(textWatcher);
            return true;
        }
        return false;
    }

    /**
     * Handle case when the input has more digits than before, i.e. the user inserted a char.
     *
     * @param start  number.
     * @param before number.
     */
    private void handleShorterInput(int start, int before) {
        // An empty old mask, or an edit reaching past maxLength, is handled as a whole-text
        // replacement such as a paste.
        if (oldDigitCount == 0 || before >= maxLength || start >= maxLength) {
            lastEditWasDelete = null;
            if (!inputBuilder.toString().contains("-")) {
                reformatLongSerial();
            }
            // The new input is shown only when the field was empty. Otherwise the previous text is
            // restored and the edit dropped.
            setTintText(oldDigitCount == 0 ? inputBuilder : serialBuilder);
        } else {
            int insertedPosition = start == 0 ? before : start;
            // The typed char overwrites the slot, so the mask length never changes.
            char insertedChar = findDifferingChar(serialBuilder, inputBuilder);
            setCharAndTint(insertedPosition, insertedChar);
        }
    }

    /**
     * Handle case when the input has no more digits than before, i.e. the user deleted a char or the digits stayed
     * the same.
     *
     * @param start  number.
     * @param before number.
     */
    private void handleLongerInput(int start, int before) {
        // Same digit count and same chars means nothing real changed, so the old text is shown
        // again.
        if ((oldDigitCount != newDigitCount) || !(serialBuilder.toString().equalsIgnoreCase(inputBuilder.toString()) ||
                hasSameDigits())) {
            // nextPos is one past the slot to clear. Starting at the dash targets dash+1, so the
            // slot before the dash gets cleared.
            int nextPos = start == dashPosition ? dashPosition + 1 : before;
            if (start == longDashPosition && serialLength == SerialLength.LONG) {
                nextPos = longDashPosition + 1;
            }
            fillDashAndTint(nextPos);
        } else {
            lastEditWasDelete = null;
            setTintText(serialBuilder);
        }
    }

    /**
     * Detect current number of digits in the serial number.
     *
     * @param input StringBuilder.
     * @return a number.
     */
    private int countDigits(StringBuilder input) {
        int digitCount = 0;
        for (int i = 0; i < input.length(); i++) {
            // Example: "12XXXXXXX-XX" with hint X counts 2.
            if (input.charAt(i) != hintSymbol.charAt(0) && input.charAt(i) != '-') {
                digitCount++;
            }
        }
        return digitCount;
    }

    /**
     * Find which char the user typed by comparison of the char counts of the input with those of the existing
     * serial number.
     *
     * @param currentSerialNumber StringBuilder.
     * @param inputSerialNumber   StringBuilder.
     * @return a Character.
     */
    private Character findDifferingChar(StringBuilder currentSerialNumber, StringBuilder inputSerialNumber) {
        // Compares per-char counts, ignoring dashes. Example: "1X" gives {1:1, X:1} and "12X"
        // gives {1:1, 2:1, X:1}, so the result is '2'. With several differing chars, HashMap order
        // decides which one is returned.
        Map<Character, Integer> currentMap = new HashMap<>();
        Map<Character, Integer> inputMap = new HashMap<>();
        for (int i = 0; i < currentSerialNumber.length(); i++) {
            if (currentSerialNumber.charAt(i) == '-') {
                continue;
            }
            Integer count = currentMap.get(currentSerialNumber.charAt(i));
            if (count == null) {
                currentMap.put(currentSerialNumber.charAt(i), 1);
            } else {
                currentMap.put(currentSerialNumber.charAt(i), count + 1);
            }
        }
        for (int i = 0; i < inputSerialNumber.length(); i++) {
            if (inputSerialNumber.charAt(i) == '-') {
                continue;
            }
            Integer count = inputMap.get(inputSerialNumber.charAt(i));
            if (count == null) {
                inputMap.put(inputSerialNumber.charAt(i), 1);
            } else {
                inputMap.put(inputSerialNumber.charAt(i), count + 1);
            }
        }
        Map<Character, Integer> bigger;
        Map<Character, Integer> smaller;
        // On equal key counts the input map is taken as the bigger one.
        if (currentMap.size() > inputMap.size()) {
            bigger = currentMap;
            smaller = inputMap;
        } else {
            bigger = inputMap;
            smaller = currentMap;
        }
        Character changedChar = null;
        for (Map.Entry<Character, Integer> biggerEntry : bigger.entrySet()) {
            if (smaller.get(biggerEntry.getKey()) == null) {
                if (biggerEntry.getKey() != hintSymbol.charAt(0)) {
                    changedChar = biggerEntry.getKey();
                    break;
                }
            } else if (!smaller.get(biggerEntry.getKey()).equals(biggerEntry.getValue())) {
                if (biggerEntry.getKey() != hintSymbol.charAt(0)) {
                    changedChar = biggerEntry.getKey();
                    break;
                }
            }
        }

        if (changedChar != null) {
            return changedChar;
        }
        // Returning the hint symbol means no difference was found; hasSameDigits relies on this.
        return hintSymbol.charAt(0);
    }

    /**
     * Check whether the input holds the same chars as the current serial number.
     *
     * @return a boolean.
     */
    private boolean hasSameDigits() {
        return findDifferingChar(serialBuilder, inputBuilder) == hintSymbol.charAt(0);
    }

    /**
     * For a long serial, insert the dashes into the input builder at their positions.
     */
    private void reformatLongSerial() {
        String input = inputBuilder.toString();
        if (serialLength == SerialLength.LONG) {
            if (input.length() >= dashPosition) {
                // Example with no prefix (long dash 6, dash 16): 17 chars become 6 + "-" + 9 + "-"
                // + 2 = 19 chars.
                input = input.substring(0, longDashPosition) + "-" + input.substring(longDashPosition, dashPosition - 1) + "-" + input.substring(dashPosition - 1);
            } else {
                StringBuilder formattedInput = new StringBuilder();
                if (input.length() >= longDashPosition) {
                    formattedInput.append(input.substring(0, longDashPosition));
                    formattedInput.append("-");
                    formattedInput.append(input.substring(longDashPosition));
                    // Pads with mask chars up to maxLength. Example: 8 chars become 9 with the
                    // dash, then indices 9 to 18 are appended.
                    fillMask(formattedInput, input.length() + 1, maxLength - 1);
                    input = formattedInput.toString();
                }
            }
            inputBuilder = new StringBuilder(input);
        }
    }

    /**
     * When the user types into an empty slot, set the determined char into temporary builder, then tint it,
     * then display it in edit text.
     *
     * @param position int.
     * @param digit    Character.
     */
    private void setCharAndTint(int position, Character digit) {
        lastEditWasDelete = false;
        serialBuilder.setCharAt(position, digit);
        setTintText(serialBuilder);
    }

    /**
     * Put the hint symbol back at the deleted position (and before a dash when the position follows one) into the
     * temporary builder and set that, tinted, into displayed text.
     *
     * @param start int.
     */
    private void fillDashAndTint(int start) {
        lastEditWasDelete = true;
        if (start - 1 < maxLength) {
            // A dash at the cleared slot is kept.
            if (serialBuilder.charAt(start - 1) != '-') {
                serialBuilder.setCharAt(start - 1, hintSymbol.charAt(0));
            }
        }
        // Right after a dash, the slot before the dash is cleared. Example for SHORT: start 10
        // keeps index 9 ('-') and masks index 8.
        if (start == (longDashPosition + 1) && serialLength == SerialLength.LONG) {
            serialBuilder.setCharAt(start - 2, hintSymbol.charAt(0));
        }
        if (start == dashPosition + 1) {
            serialBuilder.setCharAt(start - 2, hintSymbol.charAt(0));
        }
        setTintText(serialBuilder);
    }

    /**
     * Fill the positions from startFill to endFill with hint symbols and dashes. Chars are replaced when the range
     * lies inside the input, else they are appended.
     *
     * @param input     StringBuilder
     * @param startFill int.
     * @param endFill   int.
     */
    private void fillMask(StringBuilder input, int startFill, int endFill) {
        // The append branch assumes startFill equals the builder's length, so index i is the
        // position written.
        if (startFill > -1 && endFill < input.length()) {
            for (int i = startFill; i <= endFill; i++) {
                char digit = i == dashPosition || (i == longDashPosition && serialLength == SerialLength.LONG) ? '-' : hintSymbol.charAt(0);
                input.setCharAt(i, digit);
            }
        } else {
            for (int i = startFill; i <= endFill; i++) {
                char digit = i == dashPosition || (i == longDashPosition && serialLength == SerialLength.LONG) ? '-' : hintSymbol.charAt(0);
                input.append(digit);
            }
        }

    }

    /**
     * Based on the serial length, set hint symbols to be displayed on the serial. This guides user about
     * actual serial length.
     */
    private void buildSerialHint() {
        StringBuilder hint = new StringBuilder();
        // Examples with hint X: SHORT gives "XXXXXXXXX-XX". LONG without a prefix gives 6 X, "-",
        // 9 X, "-", 2 X.
        for (int i = 0; i < maxLength; i++) {
            if (i == longDashPosition && serialLength == SerialLength.LONG) {
                hint.append("-");
            } else if (i == dashPosition) {
                hint.append("-");
            } else {
                hint.append(hintSymbol);
            }
        }
        setSerialHint(hint.toString());
    }

    /**
     * Prepare important serial constants.
     */
    private void updateLengths() {
        // SHORT: length 12, dash at 9. LONG with prefix length p: long dash at 6-p, length 19-p,
        // dash at 16-p.
        switch (serialLength) {
            case SHORT:
                maxLength = 12;
                break;
            case LONG:
                longDashPosition = 6 - serialPrefix.length();
                maxLength = 19 - serialPrefix.length();
                break;
        }
        dashPosition = maxLength - 3;
    }

    /**
     * Set color of hint symbol tint.
     *
     * @param color int.
     */
    private void setHintColor(int color) {
        hintColor = color;
        serialEditText.setHintTextColor(color);
    }

    /**
     * Set tint symbol. If none symbol was specified, default value is "X".
     *
     * @param tintSymbol String.
     */
    private void setHintSymbol(String tintSymbol) {
        // Only the first char marks empty slots, but validation checks for the whole string.
        hintSymbol = tintSymbol == null ? "X" : tintSymbol;
    }

    /**
     * Set color of prefix symbol.
     *
     * @param color int.
     */
    private void setPrefixColor(int color) {
        prefixText.setTextColor(color);
    }

    /**
     * Display text in edit text with applied tint symbol colors where user does not type in chars yet.
     *
     * @param input StringBuilder.
     */
    private void setTintText(StringBuilder input) {
        Spannable spannable = new SpannableString(input);
        for (int i = 0; i < input.length(); i++) {
            if (input.charAt(i) == hintSymbol.charAt(0)) {
                // Only mask chars get the hint color; typed chars keep the default text color.
                spannable.setSpan(new ForegroundColorSpan(hintColor), i, i + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        }
        serialEditText.setText(spannable);
    }

    /**
     * Return the last 11 chars of the entered serial number, with the "SEDG-" prefix if requested.
     *
     * @param fromAllApi boolean.
     * @return a String.
     */
    public String getSerialWithPrefix(boolean fromAllApi) {
        String serialNumberValue = serialEditText.getText().toString();
        if (!TextUtils.isEmpty(serialNumberValue)) {
            // Keeps the last 11 chars. For a 12-char SHORT serial this drops the first char.
            if (serialNumberValue.length() >= 11) {
                serialNumberValue = serialNumberValue.substring(serialNumberValue.length() - 11);
            }
        }
        StringBuilder builder = new StringBuilder();
        if (fromAllApi) {
            builder.append("SEDG-");
        }
        builder.append(serialNumberValue);
        return builder.toString();
    }

    /**
     * Check that the entered serial number is complete and matches its checksum.
     *
     * @return a boolean.
     */
    public boolean isValidSerial() {
        String serialNumberValue = serialEditText.getText().toString();
        if (!TextUtils.isEmpty(serialNumberValue) && !serialNumberValue.contains(hintSymbol)) {
            serialNumberValue = getSerialWithPrefix(false);
            // A checksum check happens only when the kept tail splits into exactly two parts.
            String[] serialParts = serialNumberValue.split("-");
            if (serialParts.length == 2) {
                return QrCodeUtils.isChecksumValid(serialParts[0], serialParts[1]);
            }
        }
        return false;
    }

    /**
     * Validate entered serial number by user. The serial must be complete, have the expected length and must also
     * match the checksum.
     *
     * @return a boolean.
     */
    public boolean validateInput() {
        // Checks run in order: blank, incomplete mask, length, checksum. The first failure shows
        // its error and returns.
        String serialNumberValue = serialEditText.getText().toString();
        if (TextUtils.isEmpty(serialNumberValue)) {
            setAndShowError(TranslationManager.getInstance().translate("API_MyEvneLio_SignUp_Validation_Blank_Field__MAX_100"));
            return false;
        }
        if (serialNumberValue.contains(hintSymbol)) {
            setAndShowError(TranslationManager.getInstance().translate("API_MyEvneLio_SignUp_Validation_Serial_Number__MAX_100"));
            return false;
        }
        // The length filter allows maxLength+1, so this check still rejects an overlong text.
        if (serialNumberValue.length() != maxLength) {
            setAndShowError(TranslationManager.getInstance().translate("API_MyEvneLio_SignUp_Validation_Serial_Number__MAX_100"));
            return false;
        }
        if (!isValidSerial()) {
            setAndShowError(TranslationManager.getInstance().translate("API_MyEvneLio_SignUp_Validation_Serial_Number__MAX_100"));
            return false;
        } else {
            return true;
        }
    }

    /**
     * Fill in the constant serial prefix.
     *
     * @param serialInkHighPrefix String.
     * @param serialNumberPrefix  String.
     */
    public void setPrefix(String serialInkHighPrefix, String serialNumberPrefix) {
        // Only changes the displayed prefix; serialPrefix and the lengths stay as they are.
        String prefix = "";
        if (!TextUtils.isEmpty(serialInkHighPrefix)) {
            prefix += serialInkHighPrefix;
        }
        if (!TextUtils.isEmpty(serialNumberPrefix)) {
            prefix += serialNumberPrefix;
        }

        prefixText.setText(prefix);
    }

    /**
     * Applies filter to current edit text, according to serial length.
     */
    public void applyLengthFilter() {
        InputFilter[] filterArray = new InputFilter[1];
        // One spare char lets a typed char over a full mask reach the watcher before it is folded
        // into a slot.
        filterArray[0] = new InputFilter.LengthFilter(maxLength + 1);
        serialEditText.setFilters(filterArray);
    }

    /**
     * Show or hide the error text together with its background.
     *
     * @param showError boolean.
     */
    public void showError(boolean showError) {
        if (showError) {
            errorContainer.setBackgroundResource(DrawableRes.ERROR_BACKGROUND);
            errorText.setVisibility(VISIBLE);
            errorText.setAlpha(0f);
            // Clearing the listener keeps an earlier hide's end callback from hiding this text
            // again.
            errorText.animate().alpha(1f).setDuration(200).setListener(null).start();
        } else {
            errorText.animate().alpha(0f).setDuration(200).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // INVISIBLE keeps the layout space. The background is reset only once the fade
                    // has ended.
                    errorText.setVisibility(INVISIBLE);
                    errorContainer.setBackgroundResource(DrawableRes.NORMAL_BACKGROUND);
                }
            }).start();
        }
    }

    /**
     * @return full serial number (with prefix).
     */
    public String getFullSerialNumber() {
        StringBuilder sb = new StringBuilder(serialPrefix);
        sb.append(serialEditText.getText());
        return sb.toString();
    }

    /**
     * @return serial number (without prefix).
     */
    public String getSerialNumber() {
        return serialEditText.getText().toString();
    }

    public void setAndShowError(String message){
        errorText.setText(message);
        showError(true);
    }

    public void setInputChangeListener(SerialInputListener listener) {
        this.inputChangeListener = listener;
    }

    /**
     * Sets the serial text with the tinting applied.
     *
     * @param serialInput input.
     */
    public void setInputText(String serialInput) {
        // The watcher stays attached here, so this text goes through the same masking as typed
        // input.
        StringBuilder sbInput = new StringBuilder(serialInput);
        setTintText(sbInput);
    }

    /**
     * Set the serial hint builder that would be displayed in edit text.
     * @param serialHint String.
     */
    public void setSerialHint(String serialHint) {
        serialEditText.setHint(serialHint);
        this.serialHint = serialHint;
    }
}
