/*
 * Lists the user's billing history from a local database table and then refreshes that table from
 * the billing service. The list is first filled from rows stored earlier. A background task then
 * asks BillingService for all records of the user's number. On success the table is cleared and
 * refilled from the response JSON, with a date-title row before each new calendar day, and the
 * adapter's cursor is swapped. A network failure shows an info dialog.
 */
package com.evnetro.fragments;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.evnetro.R;
import com.evnetro.adapters.BillingAdapter;
import com.evnetro.helpers.LucyDialogBuilder;
import com.evnetro.models.BillingItem;
import com.evnetro.network.BillingService;
import com.evnetro.network.BuyMinutesApi;
import com.evnetro.preferences.Preferences;
import com.evnetro.utils.DBAdapter;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

public class ResumeFragment extends Fragment {

    /**
     * Description value that marks a row as a day header rather than a real billing entry.
     */
    public static final String IS_DATE_TITLE = "isDateTitle";
    BillingAdapter billingAdapter;
    BillingService billingService;
    DBAdapter dbAdapter;
    ListView billingListView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_resume, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        dbAdapter = new DBAdapter(getContext());
        billingListView = (ListView) view.findViewById(R.id.billingListView);
        displayListView();
    }

    /**
     * Stored rows are shown immediately, so earlier history is visible before the network reply
     * arrives.
     */
    private void displayListView() {

        // Open database
        dbAdapter.open();

        // Retrieve data from database
        Cursor cursor = dbAdapter.getAllRows(DBAdapter.DATABASE_TABLE_BILLING);
        billingAdapter = new BillingAdapter(getContext(), cursor);

        billingListView.setAdapter(billingAdapter);

        // Close database
        dbAdapter.close();

        billingService = new BillingService(getContext());
        new BillingTask(billingService).execute();
    }

    public class BillingTask extends AsyncTask<Void, Void, Void> {

        BillingService billingService;
        String e164;

        public BillingTask(BillingService billingService) {
            this.billingService = billingService;
            // The country code and number strings are joined directly, with no '+' or separator
            // between them.
            this.e164 = Preferences.getString(Preferences.Key.PHONE_COUNTRY_CODE) + Preferences.getString(Preferences.Key.PHONE_NUMBER);
        }

        @Override
        protected Void doInBackground(Void... params) {
            billingService.allRecords(e164, billingResponseCallback);
            return null;
        }
    }

    private final Callback<BuyMinutesApi.ProductsListResponse> billingResponseCallback = new Callback<BuyMinutesApi.ProductsListResponse>() {
        @Override
        public void success(BuyMinutesApi.ProductsListResponse productsResponse, Response response) {

            dbAdapter.open();
            // The table is emptied before parsing, so a parse failure leaves only the rows
            // inserted before the error.
            dbAdapter.deleteAllRows(DBAdapter.DATABASE_TABLE_BILLING);

            TypedByteArray body = (TypedByteArray) response.getBody();
            String strResponse = new String(body.getBytes());
            Log.d("debug_billing", "billing \n" + strResponse);

            try {
                JSONObject obj = new JSONObject(strResponse);
                JSONArray history = obj.getJSONArray("history");

                String pastTime = null;
                int count = 0;

                for (int i = 0; i < history.length(); i++) {

                    //retrieve data
                    BillingItem billingItem = new BillingItem();
                    billingItem.setAccount(history.getJSONObject(i).getString("account"));
                    String time = history.getJSONObject(i).getString("calldate");
                    billingItem.setCalldate(time);
                    billingItem.setAni(history.getJSONObject(i).getString("ani"));
                    billingItem.setDest(history.getJSONObject(i).getString("dest"));
                    billingItem.setDetail(history.getJSONObject(i).getString("detail"));
                    billingItem.setType(history.getJSONObject(i).getInt("type"));
                    billingItem.setDescription(history.getJSONObject(i).getString("description"));
                    billingItem.setBilsec(history.getJSONObject(i).getLong("billsec"));
                    billingItem.setAmount(history.getJSONObject(i).getDouble("amount"));

                    // compare day to create title for list
                    if (!billingItem.getDescription().equals("")) {
                        // The count check comes first, so isDateTitle is never called with a null
                        // pastTime.
                        if ((count == 0) || (isDateTitle(pastTime, time))) {
                            BillingItem dateTitleItem = new BillingItem();
                            dateTitleItem.setCalldate(time);
                            dateTitleItem.setDescription(IS_DATE_TITLE);
                            dbAdapter.insertBillingItem(dateTitleItem);
                        }
                        dbAdapter.insertBillingItem(billingItem);
                        pastTime = time;
                        count++;
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Runs even after a parse exception, so the list shows whatever rows were stored.
            Cursor cursor = dbAdapter.getAllRows(DBAdapter.DATABASE_TABLE_BILLING);
            billingAdapter.changeCursor(cursor);
            billingAdapter.notifyDataSetChanged();
            dbAdapter.close();
        }

        @Override
        public void failure(RetrofitError error) {
            error.getStackTrace();
            // Only network-kind failures reach the user; HTTP and conversion errors are silent.
            if (error.getKind().equals(RetrofitError.Kind.NETWORK)) {
                showLucyMessage(getString(R.string.products_request_fail_message));

            }
        }
    };

    /**
     * Both strings must match "yyyy-MM-dd HH:mm:ss" or ParseException is thrown. Two times on the
     * same day in the default time zone return false, and a change of year or day-of-year returns
     * true.
     */
    private boolean isDateTitle(String past, String courrent) throws ParseException {
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar calendar = Calendar.getInstance();

        calendar.setTime(formatter.parse(past));
        int yearPast = calendar.get(Calendar.YEAR);
        int dayPast = calendar.get(Calendar.DAY_OF_YEAR);

        calendar.setTime(formatter.parse(courrent));
        int yearCourrent = calendar.get(Calendar.YEAR);
        int dayCourrent = calendar.get(Calendar.DAY_OF_YEAR);

        return (yearPast != yearCourrent || dayPast != dayCourrent);
    }

    private void showLucyMessage(String message) {
        LucyDialogBuilder builder = new LucyDialogBuilder(getContext()).setMessage(message)
                .setTitle(getString(R.string.title_lucy_info, Preferences.getString(Preferences.Key.NAME)));
        // The null listener means OK only dismisses the dialog.
        builder.setPositiveButton(android.R.string.ok, null);
        builder.show();
    }
}
