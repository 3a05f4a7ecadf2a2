package ua.com.brinolix.meriradionanny;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import ua.com.brinolix.meriradionanny.free.R;
import ua.com.brinolix.meriradionanny.preferences.DialogPreferenceFix;

public class ContactPreference extends DialogPreferenceFix {

    private String number;

    public ContactPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContactPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
        persistString(number);
    }

    @Override
    public int getDialogLayoutResource() {
        return R.layout.pref_contact_picker;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Null when the attribute is unset, and then onSetInitialValue may set a null number.
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        // Only a null result from getPersistedString falls back to the default given here.
        String persistedNumber = getPersistedString(number);
        setNumber(persistedNumber == null ? (String) defaultValue : persistedNumber);
    }

}
