/*
 * Fetches the rider's cards from the taxi server on a background thread and fills two parallel
 * lists with each card's id and last digits. It then shows one masked row per card, and a tap
 * returns the entries at that row's position. The request runs once, from onCreate, and the list
 * stays empty until the reply has been handled.
 */
package com.brivenia.appypie.taxi;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.brivenia.appypie.R;
import com.brivenia.appypie.taxi.utilities.SessionManager;
import com.brivenia.appypie.taxi.utilities.Utility;
import com.brivenia.appypie.taxi.utilities.VariableConstants;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Lists the rider's saved cards; the tapped one goes back as "ID" and "NUMB" (its last digits). */
public class ChangeCardActivity extends Activity {
    /**
     * cardIds and cardNumbers are filled together in reply order, so one position names the same
     * card in both lists and in the rows built from cardNumbers.
     */
    private final List<String> cardIds = new ArrayList<String>();
    private final List<String> cardNumbers = new ArrayList<String>();
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.taxi_change_card);
        listView = (ListView) findViewById(R.id.lv_cards);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                intent.putExtra("ID", cardIds.get(position));
                intent.putExtra("NUMB", cardNumbers.get(position));
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        // No card can be tapped before the reply arrives, because the adapter is only set in
        // onPostExecute.
        new GetCards().execute();
    }

    class GetCards extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... voids) {
            SessionManager session = new SessionManager(ChangeCardActivity.this);
            Map<String, String> kvPairs = new HashMap<String, String>();
            kvPairs.put("ent_sess_token", session.getSessionToken());
            kvPairs.put("ent_dev_id", session.getDeviceId());
            // ent_date_time comes from the GMT clock, not the device's time zone.
            kvPairs.put("ent_date_time", new Utility().getCurrentGmtTime());
            try {
                HttpResponse response = Utility.doPost(VariableConstants.BASE_URL + "getCards", kvPairs);
                return EntityUtils.toString(response.getEntity());
            } catch (Exception e) {
                e.printStackTrace();
                // Any network or read failure gives null, which the JSON parse in onPostExecute
                // then rejects.
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                JSONArray cards = new JSONObject(result).getJSONArray("cards");
                for (int i = 0; i < cards.length(); i++) {
                    cardIds.add(cards.getJSONObject(i).getString("id"));
                    cardNumbers.add(cards.getJSONObject(i).getString("last4"));
                }
            } catch (Exception e) {
                // A failure part-way leaves the cards read so far in both lists; the adapter below
                // is set anyway, possibly with no rows.
                Toast.makeText(ChangeCardActivity.this, R.string.server_error, Toast.LENGTH_SHORT).show();
            }
            List<String> rows = new ArrayList<String>();
            for (String number : cardNumbers) {
                // A card with last4 "4242" shows as **** **** **** 4242.
                rows.add("**** **** **** " + number);
            }
            listView.setAdapter(new ArrayAdapter<String>(ChangeCardActivity.this,
                    android.R.layout.simple_list_item_1, rows));
        }
    }
}
