/*
 * Lists the phone's paired Bluetooth devices and returns the row the user taps to the activity
 * that started this screen for a result. Each row's text is the device name and address joined by
 * a newline, and that whole string goes back under the extra "webserver" with RESULT_OK.
 */
package com.gmail.thompson.christine.bluetoothrobot;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class SelectWifiBluetooth extends AppCompatActivity {

    ListView deviceList;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_wifi_bluetooth);

        // Leaving without a pick hands back the "webserver" that MainActivity sent.
        setResult(RESULT_CANCELED, new Intent().putExtra("webserver", getIntent().getStringExtra("webserver")));

        // Paired Bluetooth devices, each as "<name>\n<bluetooth address>"
        ArrayList<String> list = new ArrayList<String>();
        for (BluetoothDevice bt : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
            list.add(bt.getName() + "\n" + bt.getAddress());
        }

        deviceList = (ListView) findViewById(R.id.deviceList);
        deviceList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, list));
        deviceList.setOnItemClickListener(deviceClickListener);
    }

    // Device selection AdapterView.OnItemClickListener
    AdapterView.OnItemClickListener deviceClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // The row view from simple_list_item_1 is a TextView, so its text is the full list
            // entry, e.g. "BT12\n98:D3:31:00:00:12", name and address together.
            setResult(RESULT_OK, new Intent().putExtra("webserver", ((TextView) v).getText().toString()));
            // finish() delivers this RESULT_OK result, which replaces the cancelled one set in
            // onCreate.
            finish();
        }
    };
}
