/*
 * Turns the screen into a remote control for a robot reached over Bluetooth, with a WebView beside
 * the controls for a live camera page. Each button passes a one-character code to setCommand.
 * setCommand wraps it as "#X~", writes it to the shared btSocket, waits up to a second for a reply
 * and shows the reply's first "~" field when it starts with "#". The robot is chosen in
 * SelectWifiBluetooth, started with request code 1. Its result sets webserver and address, and
 * only the name BT12 starts ConnectBT, which opens btSocket on a background thread. Sending stays
 * refused until webserver equals BT12, ignoring case.
 */
package com.gmail.thompson.christine.bluetoothrobot;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.UUID;

import okhttp3.OkHttpClient;

public class MainActivity extends AppCompatActivity {

    private Handler mHandler = new Handler();
    private BluetoothAdapter myBluetooth = null;
    final int RECIEVE_MESSAGE = 1;        // Status  for Handler
    //Server connection data
    public String httpServer;             // to hold Server Address
    public int httpPort;                  // to hold Server Port
    public String httpVideo;             // http address for live streaming

    private OkHttpClient client;
    public String url;
    /**
     * True while the WebView shows the live stream started by the video button; only
     * videoClickListener flips it.
     */
    Boolean videoswitch;
    /**
     * Raw text of the last reply, decoded from the first bytes entries of buffer in setCommand.
     */
    public String readMessage;
    public String check;
    public String command_parameter;
    public String command;
    public String savedCommand;
    public String robotSpeedValue;
    /**
     * Label text for the last button pressed. It is shown even when setCommand refused to send.
     */
    public String sentCommand;
    /**
     * readMessage split on "~" with trailing empty fields kept; only element 0 is ever inspected.
     */
    public String[] response;
    public String serverCommand;
    public String serverParameter;

    public TextView ipaddress;           // shows the selected robot
    public TextView unoResponse;
    public TextView httpResponse;
    /**
     * Number of bytes taken by the last read in setCommand, or 0 when nothing arrived within the
     * wait; it bounds the String decode.
     */
    int bytes;

    ImageButton selectWifi;
    ImageButton forward;
    ImageButton forwardLeft;
    ImageButton reverseLeft;
    ImageButton stop;
    ImageButton forwardRight;
    ImageButton reverseRight;
    ImageButton reverse;
    Button randomTurn;
    Button spinAround;
    Button threequartersSpeed;
    Button minimumSpeed;
    Button maximumSpeed;
    Button halfSpeed;
    Button whiteLightsOn;
    Button blueLightsOn;
    Button greenLightsOn;
    Button redLightsOn;
    Button lightsOFF;
    Button cameraLeft90;
    Button cameraRight90;
    Button cameraLeft45;
    Button cameraRight45;
    Button cameraUp;
    Button cameraDown;
    Button cameraCenter;
    Button cameraSweep;
    Button exitButton;
    Button oaStart;                      // Start Obstacle Avoidance
    Button oaStop;                       // Stop Obstacle Avoidance
    ImageButton video;                   // start/stop live video streaming, default is off
    Button webRefresh;

    WebView webview;
    public String htmlString;
    /**
     * Name of the selected robot, or placeholder text. setCommand sends only when this equals BT12
     * ignoring case, and openURL uses the same test.
     */
    public String webserver;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_page);

        // Starting state: no robot chosen, so webserver and address hold the placeholder until a
        // selection comes back.
        command = "0";
        command_parameter = "0";
        savedCommand = "0";
        robotSpeedValue = "100";
        httpServer = "http://192.168.42.1/live/";
        httpPort = 2001;
        videoswitch = false;
        webserver = "Not Selected";
        address = "Not Selected";


        // Find controls
        unoResponse = (TextView) findViewById(R.id.unoResponse);    // UNO Response string will be displayed here
        redLightsOn = (Button) findViewById(R.id.redLightsOn);
        whiteLightsOn = (Button) findViewById(R.id.whiteLightsOn);
        blueLightsOn = (Button) findViewById(R.id.blueLightsOn);
        greenLightsOn = (Button) findViewById(R.id.greenLightsOn);
        lightsOFF = (Button) findViewById(R.id.lightsOFF);
        randomTurn = (Button) findViewById(R.id.randomTurn);
        spinAround = (Button) findViewById(R.id.spinAround);
        threequartersSpeed = (Button) findViewById(R.id.threequartersSpeed);
        minimumSpeed = (Button) findViewById(R.id.minimumSpeed);
        maximumSpeed = (Button) findViewById(R.id.maximumSpeed);
        halfSpeed = (Button) findViewById(R.id.halfSpeed);

        forward = (ImageButton) findViewById(R.id.forward);
        forwardLeft = (ImageButton) findViewById(R.id.forwardLeft);
        reverseLeft = (ImageButton) findViewById(R.id.reverseLeft);
        stop = (ImageButton) findViewById(R.id.stop);
        forwardRight = (ImageButton) findViewById(R.id.forwardRight);
        reverseRight = (ImageButton) findViewById(R.id.reverseRight);
        reverse = (ImageButton) findViewById(R.id.reverse);
        selectWifi = (ImageButton) findViewById(R.id.selectWiFi);

        // start http response text label
        httpResponse = (TextView) findViewById(R.id.httpResponse);

        // text label showing the selected robot
        ipaddress =  (TextView) findViewById(R.id.ipaddress);
        exitButton = (Button) findViewById(R.id.exitButton);

       // obstacle avoidance
        oaStart = (Button) findViewById(R.id.oaStart);
        oaStop = (Button) findViewById(R.id.oaStop);

        cameraSweep = (Button) findViewById(R.id.cameraSweep);
        cameraUp = (Button) findViewById(R.id.cameraUp);
        cameraDown = (Button) findViewById(R.id.cameraDown);
        cameraLeft45 = (Button) findViewById(R.id.cameraLeft45);
        cameraLeft90 = (Button) findViewById(R.id.cameraLeft90);
        cameraRight45 = (Button) findViewById(R.id.cameraRight45);
        cameraRight90 = (Button) findViewById(R.id.cameraRight90);
        cameraCenter = (Button) findViewById(R.id.cameraCenter);

        // video start/stop button
        video = (ImageButton) findViewById(R.id.video);

        // Set listeners
        video.setOnClickListener(videoClickListener);
        cameraSweep.setOnClickListener(cameraSweepClickListener);
        cameraUp.setOnClickListener(cameraUpClickListener);
        cameraDown.setOnClickListener(cameraDownClickListener);
        cameraCenter.setOnClickListener(cameraCenterClickListener);
        cameraLeft45.setOnClickListener(cameraLeft45ClickListener);
        cameraRight45.setOnClickListener(cameraRight45ClickListener);
        cameraLeft90.setOnClickListener(cameraLeft90ClickListener);
        cameraRight90.setOnClickListener(cameraRight90ClickListener);

        exitButton.setOnClickListener(exitButtonClickListener);

        redLightsOn.setOnClickListener(redLightsOnClickListener);
        whiteLightsOn.setOnClickListener(whiteLightsOnClickListener);
        blueLightsOn.setOnClickListener(blueLightsOnClickListener);
        greenLightsOn.setOnClickListener(greenLightsOnClickListener);
        lightsOFF.setOnClickListener(lightsOFFClickListener);
        randomTurn.setOnClickListener(randomTurnClickListener);
        spinAround.setOnClickListener(spinAroundClickListener);
        threequartersSpeed.setOnClickListener(threequartersSpeedClickListener);
        minimumSpeed.setOnClickListener(minimumSpeedClickListener);
        maximumSpeed.setOnClickListener(maximumSpeedClickListener);
        halfSpeed.setOnClickListener(halfSpeedClickListener);

        forward.setOnClickListener(forwardClickListener);
        forwardLeft.setOnClickListener(forwardLeftClickListener);
        reverseLeft.setOnClickListener(reverseLeftClickListener);
        stop.setOnClickListener(stopClickListener);
        forwardRight.setOnClickListener(forwardRightClickListener);
        reverseRight.setOnClickListener(reverseRightClickListener);
        reverse.setOnClickListener(reverseClickListener);
        selectWifi.setOnClickListener(selectWifiClickListener);
        oaStart.setOnClickListener(oaStartClickListener);
        oaStop.setOnClickListener(oaStopClickListener);

        // Video feed WebView
        webview = (WebView) findViewById(R.id.videoFeed);
        // JavaScript is enabled for the stream page. Pinch zoom works but the on-screen zoom
        // buttons are hidden.
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setBuiltInZoomControls(true);
        webview.getSettings().setDisplayZoomControls(false);
        // Opaque background colour, given in Android's ARGB int form, shown behind pages that
        // don't paint their own.
        webview.setBackgroundColor(0xFF00FFFF);



        // Keeps followed links inside this WebView instead of handing them to another app.
        webview.setWebViewClient(new MyWebViewClient());

        // webserver is still the placeholder here, so this call always shows the "Camera not
        // available" page at creation.
        openURL();   // load the live video stream or a placeholder page
        ipaddress.setText(webserver);
    } // End onCreate

/**
 * Loads the stream only when BT12 is the selected robot, otherwise an inline HTML notice. It runs
 * only from onCreate, so a later selection does not reload it; the video button does that.
 */
private void openURL()
    { if (webserver.equalsIgnoreCase("BT12")) {
        webview.loadUrl(httpServer);
        webview.requestFocus();
      }   else {
            htmlString =
                    "<div id='MyEdit'>" +
                            "<b>Camera not available</b>" +
                            "</div>";
            // The MIME type carries the charset so the inline markup is decoded as UTF-8.
            webview.loadData(htmlString, "text/html; charset=utf-8", "UTF-8");
    }

    }

  @Override
  protected void onResume() {
    super.onResume();

      // This reloads whatever page the video WebView last showed.
      webview.reload();

  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

      // The robot's socket is released however the screen ends: back, or a failed connection.
      try {
          if (btSocket != null) {
              btSocket.close();
          }
      } catch (IOException e) {
          msg("Bluetooth Robot Communications could not be closed");
      }
  }

// GUI Controls
  // Camera center
  View.OnClickListener cameraCenterClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
           // Every control listener follows this order: send the code through setCommand, which
           // blocks until the reply or timeout, then show the label in httpResponse.
           setCommand("M");
          sentCommand = "Camera Center   ";
          httpResponse.setText(sentCommand);
      }
  };

  // Camera down
  View.OnClickListener cameraDownClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
          setCommand("S");
          sentCommand = "Camera Down   ";
          httpResponse.setText(sentCommand);
      }
  };

  // Camera up
  View.OnClickListener cameraUpClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
          setCommand("R");
          sentCommand = "Camera Up   ";
          httpResponse.setText(sentCommand);
      }
  };

  // Camera left 45
  View.OnClickListener cameraLeft45ClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
          setCommand("N");
          sentCommand = "Camera Left 45   ";
          httpResponse.setText(sentCommand);
      }
  };

  // Camera left 90
  View.OnClickListener cameraLeft90ClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
          setCommand("O");
          sentCommand = "Camera Left 90   ";
          httpResponse.setText(sentCommand);
      }
  };



  // Camera right 90
  View.OnClickListener cameraRight90ClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
          setCommand("Q");
          sentCommand = "Camera Right 90   ";
          httpResponse.setText(sentCommand);
      }
  };

  // Camera right 45
  View.OnClickListener cameraRight45ClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
          setCommand("P");
          sentCommand = "Camera Right 45   ";
          httpResponse.setText(sentCommand);
      }
  };

  // Camera sweep
    View.OnClickListener cameraSweepClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setCommand("T");
            sentCommand = "Camera Sweep     ";
            httpResponse.setText(sentCommand);
        }
    };

  //View.OnClickListener obstacle avoidance
  View.OnClickListener oaStartClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
          setCommand("U");
          sentCommand = "Obstacle Avoidance Started";
          httpResponse.setText(sentCommand);
      }
  };

  //View.OnClickListener obstacle avoidance
  View.OnClickListener oaStopClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
          setCommand("V");
          sentCommand = "Obstacle Avoidance Stopped";
          httpResponse.setText(sentCommand);
      }
  };

    //  Video ImageButton
    View.OnClickListener videoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // This label is overwritten in the start branch below, so it stays visible only when
            // the stream is being stopped.
            sentCommand = "Video Stopped     ";
            httpResponse.setText(sentCommand);
            // videoswitch starts false in onCreate, so the first press loads the stream. A press
            // while it is true clears the flag, unloads the stream and shows a toast.
            if (videoswitch)
            {
                // Video already Running - Stop Video
                videoswitch = false;
                // Loading a blank page drops the stream, so the WebView stops fetching it.
                webview.loadUrl("about:blank");
                Toast.makeText(MainActivity.this, "Video Stopped", Toast.LENGTH_SHORT).show();
            }
            else
            {
                sentCommand = "Video Started    ";
                httpResponse.setText(sentCommand);
                // Turn on Video
                videoswitch = true;
                // The stream address is set again on each start; it is the same one onCreate puts
                // in httpServer.
                httpVideo = "http://192.168.42.1/live/";
                webview.loadUrl(httpVideo);
                webview.requestFocus();
                Toast.makeText(MainActivity.this, "Video Started", Toast.LENGTH_SHORT).show();
            }
        }
    };


    // Exit View.OnClickListener
    View.OnClickListener exitButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // finish only schedules the end of the activity. The socket is therefore closed here
            // directly, before System.exit ends the whole process.
            finish(); // stop activity's execution.

            try {
                if (btSocket != null) {
                    btSocket.close();
                }
            } catch (IOException e) {
                msg("Bluetooth Robot Communications could not be closed");
            }
            System.exit(0);
        }
    };

    // Wifi/Bluetooth selection View.OnClickListener
    View.OnClickListener selectWifiClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // openWifiPage resets webserver to the placeholder first, so commands are refused
            // until a new result arrives. The ipaddress label keeps its old text until then.
            openWifiPage();
            sentCommand = "Wifi/Bluetooth Selection   ";
            // Unlike the other listeners, this one writes its label to unoResponse, where robot
            // replies normally appear.
            unoResponse.setText(sentCommand);
        }
    };

    // Forward Left View.OnClickListener
    View.OnClickListener forwardLeftClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            setCommand("D");
            sentCommand = "Forward Left   ";
            httpResponse.setText(sentCommand);
        }
    };

    // Reverse Left View.OnClickListener
    View.OnClickListener reverseLeftClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            setCommand("F");
            sentCommand = "Reverse Left   ";
            httpResponse.setText(sentCommand);
        }
    };

    // Stop View.OnClickListener
    View.OnClickListener stopClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            setCommand("A");
            sentCommand = "Stopped          ";
            httpResponse.setText(sentCommand);
        }
    };

    // Forward Right View.OnClickListener
    View.OnClickListener forwardRightClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setCommand("E");
            sentCommand = "Forward Right   ";
            httpResponse.setText(sentCommand);
        }
    };

    // Reverse Right View.OnClickListener
    View.OnClickListener reverseRightClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setCommand("G");
            sentCommand = "Reverse Right   ";
            httpResponse.setText(sentCommand);
        }
    };

    // Reverse View.OnClickListener
    View.OnClickListener reverseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setCommand("C");
            sentCommand = "Reverse   ";
            httpResponse.setText(sentCommand);
        }
    };

    // Forward View.OnClickListener
    View.OnClickListener forwardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setCommand("B");
            sentCommand = "Forward    ";
            httpResponse.setText(sentCommand);
        }
    };

    // Random turn  View.OnClickListener
    View.OnClickListener randomTurnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setCommand("I");
            sentCommand = "Random Turn     ";
            httpResponse.setText(sentCommand);
        }
    };

    // Spin around View.OnClickListener
    View.OnClickListener spinAroundClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setCommand("H");
            sentCommand = "Spin Around     ";
            httpResponse.setText(sentCommand);
        }
    };

    // three quarters speed View.OnClickListener
    View.OnClickListener threequartersSpeedClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setCommand("3");
            sentCommand = "New Speed: 75%    ";
            httpResponse.setText(sentCommand);
        }
    };

    // minimum speed View.OnClickListener
    View.OnClickListener minimumSpeedClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setCommand("1");
            sentCommand = "New Speed: Minimum    ";
            httpResponse.setText(sentCommand);
        }
    };

    // maximum View.OnClickListener
    View.OnClickListener maximumSpeedClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setCommand("4");
            sentCommand = "New Speed: Maximum    ";
            httpResponse.setText(sentCommand);
        }
    };

    // half speed  View.OnClickListener
    View.OnClickListener halfSpeedClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setCommand("2");
            sentCommand = "New Speed: 50%    ";
            httpResponse.setText(sentCommand);
        }
    };

    // OFF View.OnClickListener
    View.OnClickListener lightsOFFClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            setCommand("L");
            sentCommand = "Lights OFF   ";
            httpResponse.setText(sentCommand);
        }
    };

    // red lights on View.OnClickListener
    View.OnClickListener redLightsOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            setCommand("K");
            sentCommand = "Red Lights ON   ";
            httpResponse.setText(sentCommand);
        }
    };

    // green lights on View.OnClickListener
    View.OnClickListener greenLightsOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            setCommand("W");
            sentCommand = "Green Lights ON   ";
            httpResponse.setText(sentCommand);
        }
    };

    // blue lights on View.OnClickListener
    View.OnClickListener blueLightsOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            setCommand("X");
            sentCommand = "Blue Lights ON   ";
            httpResponse.setText(sentCommand);
        }
    };

    // white lights on View.OnClickListener
    View.OnClickListener whiteLightsOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            setCommand("Y");
            sentCommand = "White Lights ON   ";
            httpResponse.setText(sentCommand);
        }
    };


//Wifi Bluetooth Portion

    public void openWifiPage() {
        // Select Webcam WiFi or Bluetooth Robot
        webserver = "Not Selected";
        // An explicit intent with request code 1, the only code onActivityResult acts on.
        Intent i = new Intent();
        i.setClass(this, SelectWifiBluetooth.class);
        // The picker receives the placeholder value under the same "webserver" key it is expected
        // to return.
        i.putExtra("webserver", webserver);
        startActivityForResult(i, 1);

    }

    @Override
    public void onActivityResult(int requestcode, int resultcode, Intent i)
    {
        // For any other request code nothing changes, but the label at the end is still refreshed.
        switch (requestcode)
        {
            case 1:
                // The picker's answer arrives under the "webserver" extra.
                webserver = i.getStringExtra("webserver");

                // The placeholder means nothing was chosen, so webserver keeps it and no
                // connection starts.
                if (!webserver.equalsIgnoreCase("Not Selected")) {
                    // selection is "<name>\n<bluetooth address>"
                    String resultArray[] = webserver.split("\n");
                    webserver = resultArray[0];
                    address = resultArray[1];          // for Bluetooth only

                // Only "BT12" starts a connection. Every other device's name is overwritten with
                // the placeholder text, so setCommand keeps refusing to send.
                if (webserver.equalsIgnoreCase("BT12")) {
                          // ConnectBT runs on a worker thread. If a socket exists and
                          // isBtConnected is already true, it skips reconnecting and reports
                          // success.
                          new ConnectBT().execute(); // connect to the Bluetooth robot
                }

                else{
                    webserver = "Bluetooth Robot not Selected.";
                }
                }
                break;

            default:
                break;
        }

        // Runs for every result, so the label shows the chosen name or the placeholder text.
        ipaddress.setText(webserver);

    } //end onActivityResult

//////////////////////////////////////////////// BLUETOOTH ////////////////////////////////////////////////

    public String bluetooth;
    /**
     * Second line of the picker's result. ConnectBT reads it to find the remote device.
     */
    public String address;           //Bluetooth
    /**
     * Service UUID passed when creating the RFCOMM socket in ConnectBT.
     */
    static final UUID myUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Created and connected by ConnectBT, written and read by setCommand, and closed by the exit
     * button and onDestroy.
     */
    BluetoothSocket btSocket = null;
    private boolean isBtConnected = false;

    public String bluetoothCommand;

    /**
     * One read fills at most 256 bytes, so a longer reply is cut at that size.
     */
    byte[] buffer = new byte[256];  // buffer store for the stream

    /**
     * Runs on the UI thread because it is called from click listeners, so the screen is held for
     * the whole write, wait and read, up to about a second.
     */
    public void setCommand(String command) {

        // Anything but BT12, including the placeholder, gets an error toast and nothing is
        // written.
        if (!webserver.equalsIgnoreCase("BT12")) {
            Toast.makeText(this, "Communication Error with Robot", Toast.LENGTH_SHORT).show();
        } else {

            // Communicate to Bluetooth Robot
            bluetoothCommand = "#" + command + "~" ;

            try {
                // Encoded with the platform default charset; the codes the buttons send are single
                // ASCII characters.
                btSocket.getOutputStream().write(bluetoothCommand.getBytes());
                // The "Waiting..." text is replaced below in this same call when a "#" reply
                // comes; otherwise it stays.
                showWaiting();

                // The reply is awaited for up to a second, so a silent robot gives the error below
                // instead of blocking the screen.
                for (int waited = 0; waited < 1000 && btSocket.getInputStream().available() == 0; waited += 10) {
                    Thread.sleep(10);
                }
                // With nothing available, bytes is 0 and readMessage is "". A single read takes
                // only what has arrived so far, which may be part of the reply.
                bytes = btSocket.getInputStream().available() > 0 ? btSocket.getInputStream().read(buffer) : 0;
                readMessage = new String(buffer, 0, bytes);
                // Limit -1 keeps trailing empty fields. For example, "#OK~" splits to ["#OK", ""],
                // and "" splits to [""].
                response = readMessage.split("~", -1);
                check = response[0];
                // An empty or unframed reply fails this test and gets the error toast. For
                // example, "#OK" passes and "OK" is shown.
                if (check.startsWith("#")) {
                    unoResponse.setText(response[0].substring(1));
                }
                else
                {
                    Toast.makeText(this, "Communication Error with Robot", Toast.LENGTH_SHORT).show();
                    showWaiting();
                }
            } catch (IOException | InterruptedException e) {
                // Covers write or read failure on the socket and an interrupted sleep; a long
                // toast is shown and the labels are left as they were.
                msg("Bluetooth Robot Communications Error");
            }
        }
    }

    private void showWaiting()
    {

       unoResponse.setText("Waiting...");
    }

/**
 * Long toast on the application context, used for connection-level errors.
 */
private void msg(String message)
    {
       Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * The three callbacks run in order: onPreExecute on the UI thread, doInBackground on a worker
     * thread, and onPostExecute back on the UI thread with the outcome.
     */
    private class ConnectBT extends AsyncTask<Void, Void, Void>
    {
        /**
         * Becomes false only on an IOException, so a skipped reconnect counts as success.
         */
        private boolean ConnectSuccess = true;

        @Override
        protected void onPreExecute()
        {
            Toast.makeText(getApplicationContext(), "Bluetooth Connecting...", Toast.LENGTH_SHORT).show();
        }

        @Override
        protected Void doInBackground(Void... devices) // the connection is done in background
        {
            try {
                // A new socket is built only when none exists or the last attempt did not succeed.
                if (btSocket == null || !isBtConnected) {
                    myBluetooth = BluetoothAdapter.getDefaultAdapter();                 //ADAPTER
                    // The device is looked up by the address from the picker's result.
                    BluetoothDevice dispositivo = myBluetooth.getRemoteDevice(address);    //connects to the device's address and checks if it's available
                    btSocket = dispositivo.createInsecureRfcommSocketToServiceRecord(myUUID);    //create a RFCOMM (SPP) connection
                    // Any discovery still running is stopped before connecting, since discovery
                    // slows an RFCOMM connection.
                    BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                    // connect blocks until it succeeds or throws, which is why this runs off the
                    // UI thread.
                    btSocket.connect();     //start connection
                }
            }

            catch (IOException e) {
                ConnectSuccess = false;
            }

            return null;
        }
        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            // On failure the activity is finished, and onDestroy then closes btSocket if it was
            // created.
            if (!ConnectSuccess)
            {
                msg("Connection Failed. Is it a SPP Bluetooth? Try again.");
                finish();
            }
            else
            {
                Toast.makeText(getApplicationContext(), "Bluetooth Connected", Toast.LENGTH_SHORT).show();
                // Set on the UI thread after success, so a later ConnectBT skips reconnecting.
                isBtConnected = true;
            }
        }
    }

/////////////////////////////////////////////
    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }

}  // end  MainActivity
