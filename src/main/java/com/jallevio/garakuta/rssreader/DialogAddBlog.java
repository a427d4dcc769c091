/*
 * Shows a dialog with a title and one text box for entering a blog, built from the dialog_add_blog
 * layout. title and name are read only in onCreateDialog, so callers set them before the dialog is
 * created. The OK button forwards to mOkClickListener, and Cancel just closes the dialog. Touching
 * the root view hides the soft keyboard, and the dialog dismisses itself whenever the fragment
 * pauses.
 */
package com.jallevio.garakuta.rssreader;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.DialogFragment;

// ブログ追加ダイアログ
public class DialogAddBlog extends DialogFragment implements View.OnTouchListener {
    private static final String TAG = "DialogAddBlog";          // ログ用TAG

    private String title = null;                                // 題名
    private String name = null;                                 // 入力内容

    /**
     * Assigned in onCreateDialog and null before then; because it is public, outside code such as
     * mOkClickListener can read the typed text from it.
     */
    public AppCompatEditText mEditText;                         // 入力ボックス
    public DialogInterface.OnClickListener mOkClickListener;    // OKボタンリスナー

    /**
     * Set in onCreateDialog together with mView, and onTouch relies on both.
     */
    private InputMethodManager inputMethodManager;              // ローカルで使い回す
    private View mView;                                         // ビュー

    public void setTitle(String title) {
        this.title = title;
    }                       // 題名設定
    public void setName(String name) {
        this.name = name;
    }                         // 入力内容設定

    // データ更新
    private void update() {
        // With no name set, the box keeps the layout's initial content.
        if (name != null) {
            mEditText.setText(name);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Closes the keyboard using the root view's window token and moves focus to the root view,
        // away from the edit box; returning false lets the touch carry on to normal handling.
        inputMethodManager.hideSoftInputFromWindow(mView.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
        mView.requestFocus();
        return false;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Log.v(TAG, "onCreateDialog >>");

        LayoutInflater factory = getActivity().getLayoutInflater();
        mView = factory.inflate(R.layout.dialog_add_blog, null);
        mEditText = mView.findViewById(R.id.text_content);
        mView.setOnTouchListener(this);

        // Without a title, text_title keeps the text given in the layout.
        if (title != null) {
            TextView textTitle = mView.findViewById(R.id.text_title);
            textTitle.setText(title);
        }

        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        update();

        Log.v(TAG, "onCreateDialog <<");

        return new AlertDialog.Builder(getActivity())
                .setView(mView)
                .setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The field is read at click time, so the listener may be assigned at any
                        // point before OK is pressed.
                        if (mOkClickListener != null) {
                            mOkClickListener.onClick(dialogInterface, i);
                        }
                    }
                })
                .setNegativeButton(getString(R.string.dialog_cancel), null)
                .create();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissing on pause means the dialog does not survive the activity going to the
        // background or being recreated, and the typed text is dropped with it.
        dismiss();
    }
}
