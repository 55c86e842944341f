/*
 * A chat screen. Text typed into etDialog is added to an in-memory list, shown at once, cleared
 * from the field, and then passed to ParseService.sendMessage from an AsyncTask. Nothing is read
 * back from the service. The list is made new with each view, so earlier messages are gone after
 * the view is recreated.
 */
package com.evnetro.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.evnetro.R;
import com.evnetro.network.ParseApi;
import com.evnetro.network.ParseService;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Messages typed into etDialog are appended to the local list and sent through ParseService. The
 * list only ever shows what the user typed; a failed send shows the default error toast.
 */
public class DialogFragment extends Fragment {

    Button buttonDialog;
    ListView lvDialog;
    ParseService parseService;
    EditText etDialog;
    ArrayAdapter arrayAdapter;
    ArrayList<String> list;
    /**
     * Success needs no UI change because the message was listed before it was sent.
     */
    private final Callback<ParseApi.ParseResponse> parseResponseCallback = new Callback<ParseApi.ParseResponse>() {
        @Override
        public void success(ParseApi.ParseResponse parseResponse, Response response) {

        }

        @Override
        public void failure(RetrofitError retrofitError) {
            // The typed message stays listed; the user is told it was not sent.
            if (getContext() != null) {
                Toast.makeText(getContext(), R.string.error_message_default, Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Both parameters are ignored and no arguments are set; this is the same as calling the
     * constructor.
     */
    public static DialogFragment newInstance(String param1, String param2) {
        DialogFragment fragment = new DialogFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        // A new list for each view, so messages sent before the view was recreated are no longer
        // shown.
        list = new ArrayList<>();
        arrayAdapter = new ArrayAdapter<>(getContext(),android.R.layout.simple_list_item_1, list);
        lvDialog = (ListView) view.findViewById(R.id.lv);
        lvDialog.setAdapter(arrayAdapter);
        parseService = new ParseService(getContext());
        buttonDialog = (Button) view.findViewById(R.id.buttonDialog);
        etDialog = (EditText) view.findViewById(R.id.etDialog);

        buttonDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String message = etDialog.getText().toString();
                // Only an empty field is skipped; text made only of spaces is still listed and
                // sent.
                if (!message.isEmpty()) {
                    list.add(message);
                    arrayAdapter.notifyDataSetChanged();
                    // A new task per message, since an AsyncTask can be executed only once.
                    new ParseSendMessageTask(parseService, message).execute();
                    etDialog.setText("");

                }
            }
        });

    }

    /**
     * An inner, non-static class, so it keeps a reference to the fragment and can reach
     * parseResponseCallback.
     */
    public class ParseSendMessageTask extends AsyncTask<Void, Void, Void> {

        ParseService parseService;
        String text;

        public ParseSendMessageTask(ParseService parseService, String text) {
            this.parseService = parseService;
            this.text = text;
        }

        @Override
        protected Void doInBackground(Void... params) {
            parseService.sendMessage(text, parseResponseCallback);

            return null;
        }
    }
}
