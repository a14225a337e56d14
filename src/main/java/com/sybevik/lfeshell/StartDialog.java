/*
 * Non-cancelable dialog for picking a start URL. setListener must be called before the view is
 * created, because onCreateView reads the URL suggestions and the current URL from the listener.
 * Start passes the typed text, Default and Clear call their callbacks, Skip calls nothing, and
 * every button closes the dialog.
 */
package com.sybevik.lfeshell;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

public class StartDialog extends DialogFragment implements View.OnClickListener {
    StartDialogListener listener;
    AutoCompleteTextView urlText;

    public interface StartDialogListener {
        public void onStart(String url);
        public void onDefaultUrl();
        public void onClear();
        public String getUrl();
        public ArrayAdapter<String> getUrlList();
    }

    public void setListener(StartDialogListener listener) {
        this.listener = listener;
    }
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.start_options_layout, parent, false);
        urlText = view.findViewById(R.id.urlText);
        urlText.setAdapter(listener.getUrlList());
        urlText.setText(listener.getUrl());
        // Suggestions from the adapter appear after the first typed character.
        urlText.setThreshold(1);
        urlText.clearFocus();

        view.findViewById(R.id.skipButton).setOnClickListener(this);
        view.findViewById(R.id.startButton).setOnClickListener(this);
        view.findViewById(R.id.defaultButton).setOnClickListener(this);
        view.findViewById(R.id.clearButton).setOnClickListener(this);
        // Initial focus goes to the Start button rather than the URL field.
        view.findViewById(R.id.startButton).requestFocus();
        setCancelable(false);
        return view;
    }

    /**
     * Only the four buttons registered in onCreateView reach here. Any id other than Start,
     * Default or Clear, such as Skip, just dismisses.
     */
    @Override public void onClick(View view) {
        if(view.getId() == R.id.startButton)
            listener.onStart(urlText.getText().toString());
        else if(view.getId() == R.id.defaultButton)
            listener.onDefaultUrl();
        else if(view.getId() == R.id.clearButton)
            listener.onClear();
        dismiss();
    }
}
