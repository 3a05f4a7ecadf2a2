/*
 * Lets the user type a phone number for a ContactPreference or pick one from the device contacts.
 * onBindDialogView fills the edit box from the preference and wires a search button that registers
 * this fragment as the static listener of findContactActivity, then starts that activity. The
 * activity asks for READ_CONTACTS if needed, opens the system phone picker and hands the chosen
 * number back through onKeySelected. The number is stored only when the dialog closes positively
 * and the change listener accepts it.
 */
package ua.com.brinolix.meriradionanny;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.preference.DialogPreference;
import androidx.preference.PreferenceDialogFragmentCompat;

import ua.com.brinolix.meriradionanny.free.R;

public class ContactPreferenceDialogFragmentCompat extends PreferenceDialogFragmentCompat implements KeySelectionListener {

    public EditText phoneNumberEdit;

    public static ContactPreferenceDialogFragmentCompat newInstance(String key) {
        ContactPreferenceDialogFragmentCompat fragment = new ContactPreferenceDialogFragmentCompat();
        Bundle args = new Bundle(1);
        // PreferenceDialogFragmentCompat reads this argument in getPreference to find the
        // preference this dialog edits.
        args.putString("key", key);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // The check keeps a newer fragment's registration intact when an older fragment is
        // destroyed later.
        if (findContactActivity.listener == this) {
            findContactActivity.setListener(null);
        }
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            // Clearing these window flags lets the dialog take focus, so the keyboard requested
            // here can appear for the edit box.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
        // phoneNumberEdit is assigned in onBindDialogView, which runs while the dialog is built
        // and so before onStart; the caret is then placed after the existing text.
        phoneNumberEdit.requestFocus();
        phoneNumberEdit.setSelection(phoneNumberEdit.getText().length());
    }

    @Override
    public void onKeySelected(String number) {
        // Replaces any typed text; the picked number is kept only if the dialog is later
        // confirmed.
        phoneNumberEdit.setText(number);
        phoneNumberEdit.requestFocus();
    }

    @Override
    protected void onBindDialogView(View view) {
        phoneNumberEdit = view.findViewById(R.id.etPhoneNumber);
        if (phoneNumberEdit == null) {
            throw new IllegalStateException("Dialog view must contain etPhoneNumber");
        }
        DialogPreference preference = getPreference();
        String number = preference instanceof ContactPreference ? ((ContactPreference) preference).getNumber() : null;
        if (number != null) {
            phoneNumberEdit.setText(number);
        }
        Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.search, null);
        TypedArray a = getContext().obtainStyledAttributes(new int[] {R.attr.colorAccent});
        int accentColor = a.getColor(0, ContextCompat.getColor(getContext(), R.color.colorAccent));
        a.recycle();
        if (drawable != null) {
            // SRC_ATOP tints the icon's opaque pixels with the theme accent, or with the
            // colorAccent resource when the theme lacks that attribute.
            drawable.setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);
        }
        ImageButton ibFindContact = view.findViewById(R.id.ibFindContact);
        ibFindContact.setImageDrawable(drawable);
        ibFindContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener goes in a static field before the activity starts because the
                // activity cannot be given this fragment directly. It keeps the fragment until the
                // next call replaces it or the fragment is destroyed.
                findContactActivity.setListener(ContactPreferenceDialogFragmentCompat.this);
                view.getContext().startActivity(new Intent(ContactPreferenceDialogFragmentCompat.this.getContext(), findContactActivity.class));
            }
        });
        super.onBindDialogView(view);
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        // A negative close discards both typed text and a picked number. callChangeListener can
        // also veto the new value, which leaves the stored number unchanged.
        if (positiveResult) {
            String newNumber = phoneNumberEdit.getText().toString();
            DialogPreference preference = getPreference();
            if (preference instanceof ContactPreference) {
                ContactPreference contactPreference = (ContactPreference) preference;
                if (contactPreference.callChangeListener(newNumber)) {
                    contactPreference.setNumber(newNumber);
                }
            }
        }
    }

    public static class findContactActivity extends Activity {

        /**
         * Shared between the fragment and this activity; when it is null no dialog is waiting, and
         * a picked number is dropped.
         */
        public static KeySelectionListener listener;

        public static void setListener(KeySelectionListener keySelectionListener) {
            listener = keySelectionListener;
        }

        void pickContact() {
            Intent i = new Intent(Intent.ACTION_PICK);
            // Request code 1 matches the check in onActivityResult, and the phone_v2 type limits
            // the picker to phone entries.
            i.setDataAndType(Uri.parse("content://contacts"), "vnd.android.cursor.dir/phone_v2");
            try {
                startActivityForResult(i, 1);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getApplicationContext(), "Contacts not found on your device!", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // A cancelled pick or any other request code skips straight to finish, so no callback
            // happens.
            if (requestCode == 1 && resultCode == RESULT_OK) {
                try {
                    String number = "";
                    Cursor cursor = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
                    if (cursor != null) {
                        cursor.moveToFirst();
                        cursor.close();
                    }
                    Uri uriContact = data.getData();
                    // The picked URI is read at its first row for the NUMBER column; if that
                    // column is missing, the number stays empty and the error toast shows.
                    Cursor cursorNum = getContentResolver().query(uriContact, null, null, null, null);
                    if (cursorNum != null) {
                        cursorNum.moveToFirst();
                    }
                    if (cursorNum != null) {
                        try {
                            int columnIndex = cursorNum.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                            if (columnIndex >= 0) {
                                number = cursorNum.getString(columnIndex);
                            }
                        } finally {
                            cursorNum.close();
                        }
                    }
                    if (number.isEmpty()) {
                        Toast.makeText(getApplicationContext(),
                                R.string.err_select_phone,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        if (listener != null) {
                            listener.onKeySelected(number);
                        }
                    }
                } catch (Exception ex) {
                    // Any failure while reading, such as a null data intent or an empty cursor, is
                    // only printed, and the activity still finishes below.
                    ex.printStackTrace();
                }
            }
            finish();
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Without the permission, picking waits for onRequestPermissionsResult with request
            // code 100.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.READ_CONTACTS}, 100);
            } else {
                pickContact();
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            switch (requestCode) {
                case 100: {
                    // An empty result array means the request was interrupted; it is treated like
                    // a denial, and the activity closes without a callback.
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        pickContact();
                    } else {
                        finish();
                    }
                    break;
                }
                default: break;
            }
        }

    }

}
